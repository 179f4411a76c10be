package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CCX509CertificateStorage;
import com.lorrivel.ccx509.core.certs.CertificateCache;
import com.lorrivel.ccx509.core.certs.ICertStore;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.utils.X509CertHelper;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Инструмент построения путей сертификации согласно описанным настройкам.
 *
 * <p>Пример использования:
 *
 * <pre>
 * CertificationPathBuilderParameters parameters = new CertificationPathBuilderParameters()
 *     .setCertStore(certStore)
 *     .setKeyMedia(keyMedia)
 *     .setUseIssuerCertUrl(false)
 *     .setEnableCertificateCaching(true);
 *
 * CertificationPathBuilder builder = new CertificationPathBuilder(certStorage, parameters);
 *
 * CertificateSelector selector = new CertificateSelector();
 * selector.setSubjectKeyId(keyId);
 * CertificationPath certPath = builder.buildPath(selector);
 * </pre>
 *
 * <p>Построенные пути сохраняются во встроенном кеше; во внешний кеш они
 * записываются, только если включено свойство enableCertificateCaching.
 */
public class CertificationPathBuilder {

    /**
     * Параметры.
     */
    private CertificationPathBuilderParameters parameters;

    /**
     * Локальный кеш сертификатов.
     */
    private CertificateCache cache;

    /**
     * Внешний кеш сертификатов.
     */
    private CertificateCache externalCache;


    /**
     * Конструктор.
     *
     * @param certStorage объект для работы с хранилищем сертификатов
     * @param parameters   параметры
     */
    public CertificationPathBuilder(CCX509CertificateStorage certStorage, CertificationPathBuilderParameters parameters) {
        // Parameters are required, but the storage is optional. Without a storage there is no
        // external cache, and paths are kept only in this builder's own cache.
        if (parameters == null)
            throw new NullPointerException();

        this.parameters = parameters;
        // This local cache lives as long as the builder. It holds built paths and every
        // certificate fetched by URL, whatever the caching flag says.
        cache = new CertificateCache();

        // Установка внешнего кеша, если он есть
        if (certStorage != null) {
            this.externalCache = certStorage.getCache();
        } else {
            this.externalCache = null;
        }
    }


    /**
     * Конструктор.
     *
     * @param parameters параметры
     */
    public CertificationPathBuilder(CertificationPathBuilderParameters parameters) {
        this(null, parameters);
    }


    /**
     * Получение параметров.
     *
     * @return параметры
     */
    public CertificationPathBuilderParameters getParameters() {
        return parameters;
    }


    /**
     * Установка параметров.
     *
     * @param parameters параметры
     */
    public void setParameters(CertificationPathBuilderParameters parameters) {
        if (parameters == null)
            throw new NullPointerException();

        this.parameters = parameters;
    }


    /**
     * Поиск и загрузка сертификата.
     *
     * <p>Поиск сначала проводится в кеше, далее во внешних хранилищах.
     *
     * @param certSelector критерии отбора сертификата
     * @return единственный найденный сертификат или null, если сертификат не найден
     * @throws com.lorrivel.ccx509.CCX509CertificateLoadException - если критериям удовлетворяет более одного сертификата
     */
    private CCX509Certificate loadCert(CertificateSelector certSelector) throws CCX509CertificateLoadException {

        // Попытаться обнаружить сертфикаты во внутреннем кеше
        Collection<? extends CCX509Certificate> trustedCerts = null;
        // Sources are searched in a fixed order: local cache, extra certificates, key media,
        // certificate store. A later source is asked only if every earlier one found nothing.
        trustedCerts = cache.get(certSelector);


        if (trustedCerts.isEmpty()) { // Во внитреннем хранилище сертификатов не найден - попытка обнаружив в другом хранилище
            // Cleared so that the result comes from the later sources alone, never from the local
            // cache's empty collection.
            trustedCerts = null;
            // Попытка получить сертификаты из дополнительного хранилища
            CertificateCache xtraCerts = parameters.getExtraCertificates();

            if (xtraCerts != null) {
                trustedCerts = xtraCerts.get(certSelector);
            }

            // Если не удалось получить сертификаты из дополнительного хранилища,
            // попытаться получить из ключевого носителя
            if ((trustedCerts == null) || trustedCerts.isEmpty()) {
                KeyMediaProvider keyMedia = parameters.getKeyMedia();

                if (keyMedia != null) {
                    trustedCerts = keyMedia.getCertificates(certSelector);
                }

                // Если не удалось получить сертификаты из ключевого носителя,
                // попытка найти в хранилище сертификатов, предположительно
                // содержащего проверенные сертификаты
                if ((trustedCerts == null) || trustedCerts.isEmpty()) {
                    ICertStore certStore = parameters.getCertStore();

                    // Получение сертификата из доверенного хранилища сертификатов
                    if (certStore != null) {
                        trustedCerts = certStore.getCertificates(certSelector);
                    }
                }
            }
        }

        // Проверка количества найденных сертификатов
        if (trustedCerts == null) {
            return null;
        } else if (trustedCerts.size() > 1) {
            // When several certificates match, the lookup fails instead of picking one, because
            // the caller cannot tell which one is meant.
            throw new CCX509CertificateLoadException("Критерії пошуку не дають можливості вибрати один сертифікат з декількох.");
        } else if (trustedCerts.size() == 1) {
            return trustedCerts.iterator().next();
        }

        return null;
    }


    /**
     * Обнаружение и загрузка сертификата издателя для указанного сертификата.
     * Поиск сначала выполняется в хранилищах сертификатов, затем по адресам
     * сертификатов издателя, указанным в сертификате.
     *
     * @param certificate сертификат, для которого нужно найти и загрузить
     *                    сертификат издателя
     * @return сертификат издателя указанного сертификата
     * @throws com.lorrivel.ccx509.CCX509CertificateLoadException
     *             - если произошла ошибка при загрузке сертификата
     * @throws com.lorrivel.ccx509.CCX509CertificateNotFoundException
     *             - если не удалось найти сертификат
     */
    protected CCX509Certificate loadIssuerCert(CCX509Certificate certificate)
            throws CCX509CertificateLoadException, CCX509CertificateNotFoundException {
        // Holds the last load failure, which is attached as the cause if no issuer is found in the
        // end.
        CCX509CertificateLoadException loadException = null;

        // Получение идентификатора ключа издателя
        KeyIdentifier issuerKeyId = certificate.getIssuerKeyId();

        // Создание фильтра выбора сертификата издателя
        CertificateSelector filter = new CertificateSelector();
        filter.setSubjectKeyId(issuerKeyId);

        // Получение сертификата из кеша
        CCX509Certificate issuerCert = null;

        try {
            // An ambiguous match in the stores does not stop the search. The error is kept and the
            // issuer URLs are still tried.
            issuerCert = loadCert(filter);

            if (issuerCert != null) {
                return issuerCert;
            }
        } catch (CCX509CertificateLoadException ex) {
            loadException = ex;
        }

        if (parameters.getUseIssuerCertUrl()) {
            // The URLs are tried in the order the certificate lists them. The first certificate
            // that matches the selector wins, and the remaining URLs are not fetched.
            Collection<String> urls = certificate.getCertificate().getIssuerCertificateUrls();
            CertificateListUrlLoader urlLoader = new CertificateListUrlLoader();

            for (String url : urls) {
                try {
                    Collection<? extends CCX509Certificate> issuerCerts = urlLoader.load(url);

                    // The external cache gets the downloaded certificates only when caching is
                    // enabled. The local cache below always gets them, including ones that do not
                    // match, so later lookups find them without another download.
                    if (parameters.certificateCachingEnabled()) {
                        if (externalCache != null) {
                            externalCache.addAll(issuerCerts);
                        }
                    }

                    cache.addAll(issuerCerts);

                    for (CCX509Certificate cert : issuerCerts) {
                        if (filter.matches(cert)) {
                            return cert;
                        }
                    }
                } catch (CCX509CertificateLoadException lex) {
                    // A failing URL does not stop the loop. Only the last failure is kept as the
                    // cause.
                    loadException = lex;
                }
            }
        }

        String msg = String.format("Не знайдено сертифікат видавця з Ід.ключа=%s, який потрібен для перевірки сертифіката:\n%s.", issuerKeyId.toString(), X509CertHelper.getCertNamesSerialAndKeyIdText(certificate));

        if (loadException != null) {
            throw new CCX509CertificateNotFoundException(msg, loadException);
        } else {
            throw new CCX509CertificateNotFoundException(msg);
        }
    }


    /**
     * Построение пути сертификации для указанного сертификата пользователя.
     *
     * @param userCertificate сертификат пользователя, для которого нужно выстроить
     *                        путь сертификации
     * @return путь сертификации
     * @throws com.lorrivel.ccx509.CCX509CertificateLoadException
     *             - если произошла ошибка при загрузке сертификата
     * @throws com.lorrivel.ccx509.CCX509CertificateNotFoundException
     *             - если не удалось найти сертификат
     */
    public CertificationPath buildPath(CCX509Certificate userCertificate)
            throws CCX509CertificateLoadException, CCX509CertificateNotFoundException {
        if (userCertificate == null) {
            throw new NullPointerException();
        }

        // Обнаружение пути сертификации для указанного сертификата среди
        // созданных путей во внутреннем кеше
        CertificationPath cached = cache.getCertPath(userCertificate);

        // A cached path is returned as is, so changing the parameters later does not rebuild paths
        // that were already built.
        if (cached != null) {
            return cached;
        }

        // Обнаружение пути сертификации для указанного сертификата среди
        // созданных путей во внешнем кеше
        if (externalCache != null) {
            // The external cache is read even when caching is disabled. The flag only controls
            // writes to it.
            cached = externalCache.getCertPath(userCertificate);

            if (cached != null) {
                return cached;
            }
        }

        // Формирование списка CA сертификатов согласно указанному пользователскому сертификату
        ArrayList<CCX509Certificate> caCerts = new ArrayList<CCX509Certificate>();
        CCX509Certificate cert = userCertificate;

        while (!cert.isRoot()) {
            // Поиск и вставка сертификата издателя впереди списка
            CCX509Certificate issuer = loadIssuerCert(cert);
            caCerts.add(0, issuer);

            // В качестве текущего выбрать сертификат издателя
            cert = issuer;
        }

        // Throws IllegalArgumentException if the collected certificates cannot be linked again by
        // key identifiers.
        CertificationPath certPath = new CertificationPath(userCertificate, caCerts);

        // Помещение пути во внутренний кеш сертификатов
        cache.put(certPath);

        // Помещение пути во внешний кеш сертификатов
        if (parameters.certificateCachingEnabled()) {
            if (externalCache != null) {
                externalCache.put(certPath);
            }
        }

        return certPath;
    }


    /**
     * Построение пути сертификации для сертификата пользователя,
     * удовлетворяющего указанным условиям
     *
     * @param filter критерии отбора сертификата пользователя
     * @return путь сертификации
     * @throws com.lorrivel.ccx509.CCX509CertificateLoadException
     *             - если произошла ошибка при загрузке сертификата
     * @throws com.lorrivel.ccx509.CCX509CertificateNotFoundException
     *             - если не удалось найти сертификат
     */
    public CertificationPath buildPath(CertificateSelector filter)
            throws CCX509CertificateLoadException, CCX509CertificateNotFoundException {
        // Finding more than one matching user certificate throws a load exception. Finding none is
        // reported below as not found.
        CCX509Certificate userCertificate = loadCert(filter);

        if (userCertificate == null) {
            String msg = String.format("Не знайдено сертифікат %s", filter);
            throw new CCX509CertificateNotFoundException(msg);
        }

        return buildPath(userCertificate);
    }

}
