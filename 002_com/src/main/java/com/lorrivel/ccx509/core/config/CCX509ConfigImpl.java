/*
 * Reads every setting once, in its constructor, from a ConfigPropertiesSource and then serves the
 * values through plain getters; no setters exist. Along the way it applies defaults, turns small
 * timeouts into milliseconds and parses the OCSP content-type list. It also checks the certificate
 * authority list and maps quirk properties to TriStateBoolean. Failures in URL mapper creation or
 * in the authority list reach the caller as CCX509ConfigException. The crypto settings are always
 * the library default and are not read from the source.
 */
package com.lorrivel.ccx509.core.config;

import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CertificateAuthorityConfig;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.utils.URLMapper;
import com.lorrivel.ccx509.utils.TriStateBoolean;
import com.lorrivel.ccx509.utils.URLMapperSpi;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class CCX509ConfigImpl implements CCX509Config {
	
    /**
     * These back the LDAP getters; null is the fallback passed for each of them.
     */
    private String ldapServer;
    private String ldapBaseDN;
    private String ldapLogin;
    private String ldapPassword;
	
    private String ocspServer;
    private String tsaServer;
    
    private boolean useLdapProxy;
    private boolean useOcspProxy;
    private boolean useTsaProxy;
    
    /**
     * All three hold milliseconds once the constructor has normalised them.
     */
    private int ldapReadTimeout;
    private int ocspReadTimeout;
    private int tsaReadTimeout;
    
    private boolean ignoreCertificateOcsp;
    private boolean revocationCheckOnInit;
    private boolean proxyIgnoreClientLdapCredentials;
    private boolean tsaRequestCertificates;
    private boolean tsaUseServersFromCertificate;
    private boolean useIssuerInfoAccess;
    
    private String cmpServerUrl;
    
    private URLMapperSpi ocspURLMapper;
    private URLMapperSpi tsaURLMapper;

    /**
     * Holds trimmed, lower-cased, non-empty tokens and is never null. Callers see it only through
     * an unmodifiable view.
     */
    private Set<String> ocspAllowedContentTypes;

    private int certCacheLimit;

    /**
     * Never null after construction: either an unmodifiable wrapper over the configured collection
     * or an empty list.
     */
    private Collection<? extends CertificateAuthorityConfig> authorityConfigList;

    /**
     * Each of these holds TRUE, FALSE or UNDEFINED, as chosen by getTriStateBoolean.
     */
    private TriStateBoolean caCertRefsIITQuirks;
    private TriStateBoolean quirkRevRefsAddNullsIIT;
    private TriStateBoolean quirkLimitOCSPResponseCerts;
    private TriStateBoolean quirkLimitOcspResponsesToSignerOnly;

    private Object cACertificateSource;
    private boolean cACertificateSourceNoFailLoad;

    
    private boolean useGlobalCertCache;

    /**
     * Always set from CryptoConfig.getDefaultConfig(); no property affects it.
     */
    private CryptoConfig cryptoConfig;

    private final boolean enableRenewExpiredCertificates;
    private final boolean skipNewKeysActivationOnInit;
    
    private final String certificates;
    
    /**
     * These are read last in the constructor and served by final getters, so subclasses cannot
     * override them.
     */
    private final boolean ocspCacheEnabled;
    private final int ocspCacheMaxSize;
    private final int ocspCacheTTL;
    private final int ocspCachePurgePeriod;
    
    private final boolean revCheckEmulateCZOQuirks;
    private final boolean quirksIITOcspRequireFreshResponse;
    
    /**
     * Properties are looked up by fixed key names, in order. The first CCX509ConfigException
     * aborts construction, so settings read later, such as the OCSP cache values, are never
     * reached on failure.
     */
    public CCX509ConfigImpl(ConfigPropertiesSource config) throws CCX509ConfigException {
        ldapServer = config.getStringPropertyDefault("LDAPServer", null);
        ldapBaseDN = config.getStringPropertyDefault("LDAPBaseDN", null);
        ldapLogin = config.getStringPropertyDefault("LDAPLogin", null);
        ldapPassword = config.getStringPropertyDefault("LDAPPassword", null);

        ocspServer = config.getStringPropertyDefault("OCSP", null);
        tsaServer = config.getStringPropertyDefault("TSA", null);

        useOcspProxy = config.getBooleanPropertyDefault("Use_OCSP_proxy", false);
        useLdapProxy = config.getBooleanPropertyDefault("Use_LDAP_proxy", false);
        useTsaProxy = config.getBooleanPropertyDefault("Use_TSA_proxy", false);
        
        
        // The LDAP timeout reuses the OCSP default, so all three fall back to 30000.
        ldapReadTimeout = config.getIntegerPropertyDefault("LdapReadTimeout", DEFAULT_OCSP_TIMEOUT);
        ocspReadTimeout = config.getIntegerPropertyDefault("OcspReadTimeout", DEFAULT_OCSP_TIMEOUT);
        tsaReadTimeout = config.getIntegerPropertyDefault("TsaReadTimeout", DEFAULT_OCSP_TIMEOUT);
        
        // Small values are treated as seconds and converted to milliseconds
        if (ldapReadTimeout > 0 && ldapReadTimeout < 1000)
        	ldapReadTimeout *= 1000;
        // Worked example: OcspReadTimeout=15 becomes 15000 and 999 becomes 999000. A value of 1000
        // stays 1000, and 0 or a negative value passes through unchanged.
        if (ocspReadTimeout > 0 && ocspReadTimeout < 1000)
        	ocspReadTimeout *= 1000;
        if (tsaReadTimeout > 0 && tsaReadTimeout < 1000)
        	tsaReadTimeout *= 1000;
                
        ignoreCertificateOcsp = config.getBooleanPropertyDefault("IgnoreCertificateOcsp", false);
        
        revocationCheckOnInit = config.getBooleanPropertyDefault("enable_revocation_check_on_init", false);
        
        // Unlike most flags here, this one defaults to true.
        proxyIgnoreClientLdapCredentials = config.getBooleanPropertyDefault("IgnoreClientLdapCredentials", true);        
        
        tsaRequestCertificates = config.getBooleanPropertyDefault("TsaRequestCertificates", false);
                
        tsaUseServersFromCertificate = config.getBooleanPropertyDefault("TsaUseServersFromCertificate", true);
        
        useIssuerInfoAccess = config.getBooleanPropertyDefault("UseIssuerInfoAccess", true);
        
        // No default is passed here, so the value is whatever the source returns for a missing
        // key.
        cmpServerUrl = config.getStringProperty("CMPServerUrl", false);

        // The OCSP and TSA mappers are built in separate try blocks, so the rethrown message says
        // which mapper failed. The original exception is kept as the cause.
        try {
            String ocspURLMapperParams = config.getStringProperty("OcspURLMapper", false);
            ocspURLMapper = createUrlMapper(ocspURLMapperParams);
            
        } catch (CCX509ConfigException ex) {
            throw new CCX509ConfigException(
                    "Помилка ініціалізації транслятора URL серверів OCSP: " + ex.getLocalizedMessage(), ex);
        }

        try {
            String tsaURLMapperParams = config.getStringProperty("TsaURLMapper", false);
            tsaURLMapper = createUrlMapper(tsaURLMapperParams);
            
        } catch (CCX509ConfigException ex) {
            throw new CCX509ConfigException(
                    "Помилка ініціалізації транслятора URL серверів TSA: " + ex.getLocalizedMessage(), ex);
        }
        
        String allowedContentTypes = 
                config.getStringProperty("OcspAllowedContentTypes", false);       
        
        
        // The set is created before parsing, so a missing property still yields an empty, non-null
        // set.
        ocspAllowedContentTypes = new HashSet<>();        
                
        if (null != allowedContentTypes) {
      
            // Example: " Application/OCSP-Response ; ;text/plain" gives
            // {"application/ocsp-response", "text/plain"}. The blank middle token is dropped.
            StringTokenizer tokenizer = new StringTokenizer(allowedContentTypes, ";");
                  
            while (tokenizer.hasMoreTokens()) {
                // Lower-casing makes entries that differ only in case collapse into one.
                String token = tokenizer.nextToken().trim().toLowerCase();
                if (!token.isEmpty())
                    ocspAllowedContentTypes.add(token);
            }
        }
        
        
        certCacheLimit = config.getIntegerPropertyDefault("CertificateCacheLimit",
                DEFAULT_CERTIFICATE_CACHE_LIMIT);
        
        useGlobalCertCache = 
                config.getBooleanPropertyDefault("CertificateCacheUseGlobal",  false);
                
        
        // Read as a raw object, because the value is expected to be a collection of
        // CertificateAuthorityConfig rather than a string.
        Object value = config.getPropertyObject("CertificateAuthorities");

        if (value != null) {
            try {
                // If value is not a Collection, this cast throws ClassCastException, which the
                // handler below turns into a configuration error. The CCX509ConfigException thrown
                // for a bad element is not caught there and propagates as is.
                Collection<?> certAuthorities = (Collection) value;
                
                for (Object obj : certAuthorities) {              
                    if (!(obj instanceof CertificateAuthorityConfig))
                        throw new CCX509ConfigException(String.format(
                                "Неприпустиме значення елемента списку параметра конфігурації '%s': %s",
                                        "CertificateAuthorities",
                                        obj.getClass().getName()));
                }
                
                // The unchecked cast rests on the element loop above. The unmodifiable wrapper
                // stops callers from adding or removing authorities through the getter.
                authorityConfigList = Collections.unmodifiableCollection(
                        (Collection<? extends CertificateAuthorityConfig>)certAuthorities);
                
            } catch (ClassCastException ex) {
                // The message names the actual class of the supplied value, to help spot a wrongly
                // typed configuration entry.
                throw new CCX509ConfigException(String.format(
                        "Неприпустиме значення параметру конфігурації '%s': %s",
                                "CertificateAuthorities",
                                value.getClass().getName()));                
            }
        } else {
            // With no property, the result is an empty immutable list, not null.
            authorityConfigList = Collections.emptyList();
        }

        // Специфічні наладки 
        caCertRefsIITQuirks = getTriStateBoolean(config, "EnableCACertRefsIITQuirks");
        // Each quirk resolves independently, so one unreadable key affects only its own flag.
        quirkRevRefsAddNullsIIT = getTriStateBoolean(config, "QuirksIITRevRefsAddNulls");
        quirkLimitOCSPResponseCerts = getTriStateBoolean(config, "QuirksLimitOcspResponseCertsToServerCert");
        quirkLimitOcspResponsesToSignerOnly = getTriStateBoolean(config, "QuirksLimitOcspResponsesToSignerOnly");
        
        cACertificateSource = config.getPropertyObject("caCertificateChain");
        cACertificateSourceNoFailLoad = 
                config.getBooleanProperty("caCertificateChainNoFailLoad", false);

        // The crypto settings come from the library default, not from ConfigPropertiesSource.
        cryptoConfig = CryptoConfig.getDefaultConfig();
        
        // The final fields are assigned here, at the end. The constructor must give each one
        // exactly one value on every path that completes.
        enableRenewExpiredCertificates =
                config.getBooleanPropertyDefault("RenewExpiredCertificates", false);
        skipNewKeysActivationOnInit =
                config.getBooleanPropertyDefault("SkipNewKeysActivationOnInit", false);
        certificates = 
        		config.getStringPropertyDefault("Certificates", null);
        
        // The OCSP cache defaults are: enabled, max size 1000, and the hex literals 0x14 for TTL
        // and 0xa for the purge period. No range check is applied to supplied values.
        ocspCacheEnabled = config.getBooleanPropertyDefault("OcspCacheEnabled", true);
        ocspCacheMaxSize = config.getIntegerPropertyDefault("OcspCacheMaxSize", 1000);
        ocspCacheTTL = config.getIntegerPropertyDefault("OcspCacheTTL", 0x14);
        ocspCachePurgePeriod = config.getIntegerPropertyDefault("OcspCachePurgePeriod", 0xa);
        revCheckEmulateCZOQuirks = config.getBooleanPropertyDefault("RevCheckEmulateCZOQuirks", true);
        // The key is matched exactly as spelled, including the lower-case "t" in "QuirksIIt".
        quirksIITOcspRequireFreshResponse = config.getBooleanPropertyDefault(
        		"QuirksIItRequireFreshOcspResponse", true);
    }

    // A missing or invalid property yields UNDEFINED
    private static TriStateBoolean getTriStateBoolean(ConfigPropertiesSource config, String propName) {
        TriStateBoolean value;
        try {
            boolean boolValue = config.getBooleanProperty(propName, true);
            value = TriStateBoolean.valueOf(boolValue);
        } catch (Exception ex) {
            value = TriStateBoolean.UNDEFINED;
        }

        return value;
    }
    
    /**
     * Delegates to URLMapper.getInstance. Any CCX509ConfigException it throws reaches the
     * constructor's catch blocks, which add the OCSP or TSA context.
     */
    private static URLMapperSpi createUrlMapper(String params) throws CCX509ConfigException {
            URLMapperSpi urlMapper = URLMapper.getInstance(params);
            return urlMapper;
    }

    @Override
    public String getLdapServer() {
        return ldapServer;
    }

    @Override
    public String getLdapBaseDN() {
        return ldapBaseDN;
    }

    @Override
    public String getLdapLogin() {
        return ldapLogin;
    }

    @Override
    public String getLdapPassword() {
        return ldapPassword;
    }
    
    @Override
    public String getOcspServer() {
        return ocspServer;
    }

    @Override
    public String getTsaServer() {
        return tsaServer;
    }

    @Override
    public boolean getUseLdapProxy() {
        return useLdapProxy;
    }

    @Override
    public boolean getUseOcspProxy() {
        return useOcspProxy;
    }
    
    @Override
    public boolean getUseTsaProxy() {
        return useTsaProxy;
    }
    
    @Override
    public int getLdapReadTimeOut() {
        return ldapReadTimeout;
    }
    
    @Override
    public int getOcspReadTimeOut() {
        return ocspReadTimeout;
    }
    
    @Override
    public int getTsaReadTimeout() {
        return tsaReadTimeout;
    }
    
    @Override
    public boolean getIgnoreCertificateOcsp() {
        return ignoreCertificateOcsp;
    }

    @Override
    public boolean getRevocationCheckOnInit() {
        return revocationCheckOnInit;
    }
    
    public boolean getProxyIgnoreClientLdapCredentials() {
        return proxyIgnoreClientLdapCredentials;
    }
    
    @Override
    public boolean getTsaRequestCertificates() {
        return tsaRequestCertificates;
    }
    
    @Override
    public boolean getTsaUseServersFromCertificate() {
        return tsaUseServersFromCertificate;
    }
    
    @Override
    public boolean getUseIssuerInfoAccess() {
        return useIssuerInfoAccess;
    }
        
    @Override
    public String getCmpServerUrl() {
        return cmpServerUrl;
    }
    
    @Override    
    public URLMapperSpi getOcspURLMapper() {
        return ocspURLMapper;
        
    }
    
    @Override
    public URLMapperSpi getTsaURLMapper() {
        return tsaURLMapper;
    }
    
    @Override
    public Set<String> getOcspAllowedContentTypes() {
        // Builds a new unmodifiable view on each call. Callers cannot change the set through it,
        // but they see the set the constructor filled.
        return Collections.unmodifiableSet(ocspAllowedContentTypes);
    }
        
    @Override
    public int getCertCacheLimit() {
        return certCacheLimit;        
    }
    
    @Override
    public boolean getUseGlobalCertCache() {
        return useGlobalCertCache;
    }

    @Override
    public Collection<? extends CertificateAuthorityConfig> getCertificateAuthorities() {
        // Returns the wrapper or empty list stored at construction, never null.
        return authorityConfigList;
    }

    @Override
    public TriStateBoolean getCACertRefsIITQuirks() {
        return caCertRefsIITQuirks;
    }

    @Override
    public TriStateBoolean getQuirkRevRefsAddNullsIIT() {
        return quirkRevRefsAddNullsIIT;
    }

    @Override
    public TriStateBoolean getQuirkLimitOCSPResponseCerts() {
        return quirkLimitOCSPResponseCerts;
    }

    @Override
    public TriStateBoolean getQuirkLimitOcspResponsesToSignerOnly() {
        return quirkLimitOcspResponsesToSignerOnly;
    }

    @Override
    public Object getCertificateSource() {
        return cACertificateSource;
    }

    @Override
    public boolean getCertificateSourceNoFailLoad() {
        return cACertificateSourceNoFailLoad;
    }

    @Override
    public CryptoConfig getCryptoConfig() {
        // Returns the same reference stored from CryptoConfig.getDefaultConfig() on every call.
        return cryptoConfig;
    }

    @Override
    public boolean getEnableRenewExpiredCertificates() {
        return enableRenewExpiredCertificates;
    }

    @Override
    public boolean getSkipNewKeysActivationOnInit() {
        return skipNewKeysActivationOnInit;
    }

    @Override
    public String getCertificates() {
		return certificates;
	}
    
    @Override
    public final int getOcspCacheMaxSize() {
    	return ocspCacheMaxSize;
    }
    
    @Override
    public final int getOcspCacheTTL() {
    	return ocspCacheTTL;
    }
    
    @Override
    public final int getOcspCachePurgePeriod() {
    	return ocspCachePurgePeriod;
    }

    @Override
    public final boolean getOcspCacheEnabled() {
    	return ocspCacheEnabled;
    }
        
    @Override
    public final boolean getRevCheckerEmulateCZOQuirks() {
    	return revCheckEmulateCZOQuirks;
    }
    
    @Override
    public final boolean getQuirksIITOcspRequireFreshOcsp() {
    	return quirksIITOcspRequireFreshResponse;
    }
}
