/*
 * Declares the read-only settings that the library queries: server addresses, proxy flags, read
 * timeouts, URL mappers, cache limits, certificate authorities and quirk switches, on top of the
 * LDAP and OCSP-cache settings it inherits. CCX509ConfigImpl reads every value once in its
 * constructor, and every getter returns a stored field.
 */
package com.lorrivel.ccx509.core.config;

import com.lorrivel.ccx509.CertificateAuthorityConfig;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.utils.TriStateBoolean;
import com.lorrivel.ccx509.utils.URLMapperSpi;

import java.util.Collection;
import java.util.Set;

public interface CCX509Config  extends LdapConfig, OcspCacheConfig {
    /**
     * CCX509ConfigImpl uses this as the default for the LDAP, OCSP and TSA read timeouts. Because
     * 30000 is at least 1000, its seconds-to-milliseconds rule leaves this value unchanged.
     */
    public final static int DEFAULT_OCSP_TIMEOUT = 30000;    
    /**
     * Fallback that CCX509ConfigImpl passes for the CertificateCacheLimit property.
     */
    public final static int DEFAULT_CERTIFICATE_CACHE_LIMIT = 10000;
    
    String getOcspServer();

    String getTsaServer();

    boolean getUseLdapProxy();

    boolean getUseOcspProxy();

    boolean getUseTsaProxy();

    int getOcspReadTimeOut();	
    
    int getTsaReadTimeout();
    
    boolean getIgnoreCertificateOcsp();
    
    boolean getRevocationCheckOnInit();
    
    boolean getTsaRequestCertificates();
    
    boolean getTsaUseServersFromCertificate();
    
    boolean getUseIssuerInfoAccess();
            
    String getCmpServerUrl();
    
    URLMapperSpi getOcspURLMapper();


    URLMapperSpi getTsaURLMapper();
    
    Set<String> getOcspAllowedContentTypes();

    int getCertCacheLimit();


    Collection<? extends CertificateAuthorityConfig> getCertificateAuthorities();

    //
    // Quirks settings
    //

    TriStateBoolean getCACertRefsIITQuirks();

    /**
     * The quirk getters return TriStateBoolean rather than boolean. A property that cannot be read
     * comes back as UNDEFINED instead of being forced to false.
     */
    TriStateBoolean getQuirkRevRefsAddNullsIIT();

    TriStateBoolean getQuirkLimitOCSPResponseCerts();

    TriStateBoolean getQuirkLimitOcspResponsesToSignerOnly();

    /**
     * Taken as is from the caCertificateChain property, with no type check here.
     */
    Object getCertificateSource();

    boolean getCertificateSourceNoFailLoad();

    boolean getUseGlobalCertCache();

    CryptoConfig getCryptoConfig();


    /**
     * Включает автоматическую замену сертификатов ключевых пар по истечению срока их действия.
     */
    boolean getEnableRenewExpiredCertificates();

    /**
     * Предотвращает активацию новых ключевых пар при инициализации.
     */
    boolean getSkipNewKeysActivationOnInit();

    String getCertificates();    
    
    boolean getRevCheckerEmulateCZOQuirks();
    
    boolean getQuirksIITOcspRequireFreshOcsp();
}
