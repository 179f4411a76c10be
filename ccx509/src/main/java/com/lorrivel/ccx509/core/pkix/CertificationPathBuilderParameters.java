package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateCache;
import com.lorrivel.ccx509.core.certs.ICertStore;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;

import java.util.Collection;

/**
 * Параметры построителя пути сертификации.
 */
public class CertificationPathBuilderParameters {

    /**
     * Носитель ключей.
     */
    private KeyMediaProvider keyMedia;

    /**
     * Хранилище сертификатов.
     */
    private ICertStore certStore;

    /**
     * Дополнительные сертификаты.
     */
    private CertificateCache additionalCertificates;

    /**
     * Флаг, указывающий, разрешена ли загрузка сертификатов издателей
     * по адресам, указанным в сертификате.
     */
    private boolean useIssuerCertUrl = true;

    /**
     * Флаг, указывающий нужно ли сохранять найденные или загруженные
     * сертификаты и пути во внешнем кеше.
     */
    private boolean enableCertificateCaching = true;


    /**
     * Конструктор.
     */
    public CertificationPathBuilderParameters() {
        // This cache is created once here and is never replaced later, so getExtraCertificates
        // never returns null. The setters only clear and refill it.
        additionalCertificates = new CertificateCache();
    }


    /**
     * Установка флага, указывающего нужно ли кэшировать
     * найденные и полученные сертификаты.
     *
     * @param enable флаг кэширования
     * @return указатель на себя
     */
    public CertificationPathBuilderParameters setEnableCertificateCaching(boolean enable) {
        // This affects only writes to the external cache. The builder's own cache and reads from
        // the external cache are not affected.
        enableCertificateCaching = enable;
        return this;
    }


    /**
     * Установка флага, указывающего нужно ли загружать сертификаты издателей
     * по адресам, указанным в сертификате.
     *
     * @param enabled флаг загрузки
     * @return указатель на себя
     */
    public CertificationPathBuilderParameters setUseIssuerCertUrl(boolean enabled) {
        // When this is off, an issuer that no store or key media holds cannot be found, and path
        // building fails with a not-found exception.
        useIssuerCertUrl = enabled;
        return this;
    }


    /**
     * Установка ключевого носителя.
     *
     * @param keyMedia носитель долговременных ключей.
     * @return указатель на себя.
     */
    public CertificationPathBuilderParameters setKeyMedia(KeyMediaProvider keyMedia) {
        this.keyMedia = keyMedia;
        return this;
    }


    /**
     * Установка хранилища сертификатов.
     *
     * @param certStore хранилище сертификатов.
     * @return указатель на себя.
     */
    public CertificationPathBuilderParameters setCertStore(ICertStore certStore) {
        this.certStore = certStore;
        return this;
    }


    /**
     * Установка дополнительных сертификатов издателей.
     *
     * @param certs сертификаты издателей.
     * @return указатель на себя.
     */
    public CertificationPathBuilderParameters setCertificates(Collection<? extends CCX509Certificate> certs) {
        // Replaces the extra certificates instead of adding to them. A null or empty collection
        // leaves the set empty.
        additionalCertificates.clear();

        if ((certs != null) && !certs.isEmpty()) {
            additionalCertificates.addAll(certs);
        }

        return this;
    }


    /**
     * Установка дополнительных сертификатов.
     *
     * @param certs сертификаты издателей.
     * @return указатель на себя.
     */
    public CertificationPathBuilderParameters setCertificates(CCX509Certificate[] certs) {
        // Same replacing behaviour as the collection overload: a null or empty array leaves the
        // set empty.
        additionalCertificates.clear();

        if ((certs != null) && (certs.length > 0)) {
            additionalCertificates.putAll(certs);
        }

        return this;
    }


    /**
     * Добавление дополнительных сертификатов издателей.
     *
     * @param certs сертификаты издателей.
     * @return указатель на себя.
     */
    public CertificationPathBuilderParameters addCertificates(Collection<? extends CCX509Certificate> certs) {
        // Keeps the certificates already present. A null or empty collection changes nothing.
        if ((certs != null) && !certs.isEmpty()) {
            additionalCertificates.addAll(certs);
        }

        return this;
    }


    /**
     * Добавление дополнительных сертификатов.
     *
     * @param certs сертификаты издателей.
     * @return указатель на себя.
     */
    public CertificationPathBuilderParameters addCertificates(CCX509Certificate[] certs) {
        // Keeps the certificates already present. A null or empty array changes nothing.
        if ((certs != null) && (certs.length > 0)) {
            additionalCertificates.putAll(certs);
        }

        return this;
    }


    /**
     * Добавление одного дополнительного сертификата.
     *
     * @param cert сертификат издателя.
     * @return указатель на себя.
     */
    public CertificationPathBuilderParameters addCertificate(CCX509Certificate cert) {
        // The argument goes to the cache with no null check here.
        additionalCertificates.add(cert);
        return this;
    }


    /**
     * Получение носителя ключей.
     *
     * @return носитель ключей.
     */
    public KeyMediaProvider getKeyMedia() {
        return keyMedia;
    }


    /**
     * Получение хранилища сертификатов.
     *
     * @return хранилище сертификатов.
     */
    public ICertStore getCertStore() {
        return certStore;
    }


    /**
     * Получение хранилища дополнительных сертификатов.
     *
     * @return сертификаты.
     */
    public CertificateCache getExtraCertificates() {
        // Returns the live cache, not a copy. The builder reads it on every lookup, so changes
        // made through it apply to later searches.
        return additionalCertificates;
    }


    /**
     * Получение флага, указывающего нужно ли загружать
     * сертификаты издателей по адресам, указанным в сертификате.
     *
     * @return флаг
     */
    public boolean getUseIssuerCertUrl() {
        // Defaults to true, so by default a builder may load issuer certificates from the URLs in
        // a certificate.
        return useIssuerCertUrl;
    }


    /**
     * Получение флага, указывающего нужно ли кэшировать
     * найденные и полученные сертификаты.
     *
     * @return флаг
     */
    public boolean certificateCachingEnabled() {
        // Defaults to true, so by default built paths and downloaded certificates also go to the
        // external cache.
        return enableCertificateCaching;
    }

}
