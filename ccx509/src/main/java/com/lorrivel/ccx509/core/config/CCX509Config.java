package com.lorrivel.ccx509.core.config;

import com.lorrivel.ccx509.CertificateAuthorityConfig;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.utils.TriStateBoolean;
import com.lorrivel.ccx509.utils.URLMapperSpi;

import java.util.Collection;
import java.util.Set;

/**
 * In CCX509ConfigImpl, DEFAULT_OCSP_TIMEOUT (30000) is the default read timeout for LDAP, OCSP and
 * TSA alike. DEFAULT_CERTIFICATE_CACHE_LIMIT is the default for getCertCacheLimit.
 */
public interface CCX509Config
{
	/**
	 * Таймаут, якщо не вказано інший таймаут.
	 */
	int DEFAULT_OCSP_TIMEOUT = 30 * 1000;

	/**
	 * Обмеження на кількість сертифікатів в кеші.
	 */
	int DEFAULT_CERTIFICATE_CACHE_LIMIT = 20000;
	
    /**
     * In CCX509ConfigImpl, this and the other LDAP strings are null when the property is absent.
     */
    String getLdapServer();

    String getLdapBaseDN();

    String getLdapLogin();

    String getLdapPassword();

    /**
     * The CRL, OCSP and TSA addresses are null when the property is absent in CCX509ConfigImpl.
     */
    String getCrlUrl();

    String getOcspServer();

    String getTsaServer();

    /**
     * Варто використовувати запит-трансмітер.
     * @return {@code true} якщо вказано використовувати проксі для звернення до сервера LDAP.
     */
    boolean getUseLdapProxy();

    /**
     * Варто використовувати запит-трансмітер.
     * @return {@code true} якщо вказано використовувати проксі для звернення до сервера OCSP.
     */
    boolean  getUseOcspProxy();

    /**
     * Варто використовувати запит-трансмітер.
     * @return {@code true} якщо вказано використовувати проксі для звернення до сервера TSA.
     */
    boolean getUseTsaProxy();

    /**
     * Таймаут читання від LDAP сервера.
     */
    int getLdapReadTimeOut();

    /**
     * Таймаут читання від OCSP сервера.
     */
    int getOcspReadTimeOut();

    /**
     * Таймаут читання від TSA сервера.
     */
    int getTsaReadTimeout();

    /**
     * Ігнорувати перевірку сертифіката через OCSP.
     */
    boolean getIgnoreCertificateOcsp();

    /**
     * Перевірка відкликання під час ініціалізації.
     */
    boolean getRevocationCheckOnInit();

    /**
     * Включено налагодження.
     */
    boolean getEnableDebug();

    /**
     * Запитувати сертифікати в запиті до TSA сервера.
     */
    boolean getTsaRequestCertificates();

    /**
     * Використовувати адреси TSA серверів, вказані в сертифікаті.
     */
    boolean getTsaUseServersFromCertificate();

    /**
     * Вказує на використання посилань «Доступ до даних видавця» при побудові
     * ланцюжків сертифікатів.
     */
    boolean getUseIssuerInfoAccess();

    /**
     * Рядок адреси CMP-сервера
     */
    String getCmpServerUrl();

    /**
     * @return URL maper for OCSP server.
     */
    URLMapperSpi getOcspURLMapper();

    /**
     * @return URL maper for TSA server.
     */
    URLMapperSpi getTsaURLMapper();

    /**
     * Дозволені типи вмісту відповідей OCSP-сервера.
     *
     * @return Набір типу відповідей.
     */
    Set<String> getOcspAllowedContentTypes();

    /**
     * Ліміт для кількості кешованих елементів.
     */
    int getCertCacheLimit();

    
    /**
     * CCX509ConfigImpl never returns null here: it gives an empty list when the property is
     * absent, and the collection is read-only.
     */
    Collection<? extends CertificateAuthorityConfig> getCertificateAuthorities();

    /**
     * Quirks IIT CA certificate refs.
     */
    TriStateBoolean getCACertRefsIITQuirks();

    /**
     * QuirkRevRefsAddNullsIIT
     */
    TriStateBoolean getQuirkRevRefsAddNullsIIT();

    /**
     * QuirkLimitOCSPResponseCerts
     */
    TriStateBoolean getQuirkLimitOCSPResponseCerts();

    /**
     * QuirkLimitOcspResponsesToSignerOnly
     */
    TriStateBoolean getQuirkLimitOcspResponsesToSignerOnly();

    /**
     * Returned exactly as stored, with no type check, so callers must test the type themselves.
     */
    Object getCertificateSource();

    /**
     * Use the global certificate cache.
     */
    boolean getUseGlobalCertCache();

    /**
     * CCX509ConfigImpl does not read this from properties; it always returns
     * CryptoConfig.getDefaultConfig().
     */
    CryptoConfig getCryptoConfig();

    /**
     * Defaults to false in CCX509ConfigImpl.
     */
    boolean getEnableRenewExpiredCertificates();
}
