/*
 * Reads library settings once from a ConfigPropertiesSource in the constructor and keeps them in
 * fields that the getters return unchanged. The one exception is the content-type set, which is
 * wrapped on each call. Absent values fall back to defaults: null for server strings, the
 * interface constants for timeouts and cache limit, and a fixed true or false for each flag. Some
 * values are normalised during loading: small timeouts are scaled, content types are split and
 * lower-cased, the authority list is type-checked and quirk flags map to three states. URL mapper
 * or authority-list errors leave the constructor as CCX509ConfigException, so no instance is built
 * with them.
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

/**
 * Клас-контейнер настройок бібліотеки
 *
 */
public class CCX509ConfigImpl implements CCX509Config
{
	private String ldapServer;
	private String ldapBaseDN;
	private String ldapLogin;
	private String ldapPassword;
	private String crlUrl;
	private String ocspServer;
	private String tsaServer;
	private boolean useLdapProxy;
	private boolean useOcspProxy;
	private boolean useTsaProxy;
	/**
	 * Read timeouts are held in milliseconds after the constructor's scaling.
	 */
	private int ldapReadTimeout;
	private int ocspReadTimeout;
	private int tsaReadTimeout;
	private boolean ignoreCertificateOcsp;
	private boolean revocationCheckOnInit;
	private boolean proxyIgnoreClientLdapCredentials;
	private boolean enableDebug;
	private boolean tsaRequestCertificates;
	private boolean tsaUseServersFromCertificate;
	private boolean useIssuerInfoAccess;
	private String cmpServerUrl;
	private URLMapperSpi ocspURLMapper;
	private URLMapperSpi tsaURLMapper;
	/**
	 * Lower-cased, trimmed, non-empty tokens; never null once the constructor has run.
	 */
	private Set<String> ocspAllowedContentTypes;
	private int certCacheLimit;
	/**
	 * After construction this is either an empty list or an unmodifiable view of the configured
	 * collection.
	 */
	private Collection<? extends CertificateAuthorityConfig> authorityConfigList;
	/**
	 * Each quirk is UNDEFINED whenever its property could not be read as a boolean.
	 */
	private TriStateBoolean caCertRefsIITQuirks;
	private TriStateBoolean quirkRevRefsAddNullsIIT;
	private TriStateBoolean quirkLimitOCSPResponseCerts;
	private TriStateBoolean quirkLimitOcspResponsesToSignerOnly;
	private Object cACertificateSource;
	private boolean useGlobalCertCache;
	private CryptoConfig cryptoConfig;
	private boolean enableRenewExpiredCertificates;


	/**
	 * Properties are read in a fixed order; an invalid URL mapper or authority list aborts
	 * construction with CCX509ConfigException.
	 */
	public CCX509ConfigImpl(ConfigPropertiesSource config) throws CCX509ConfigException {
		super();
        ldapServer = config.getStringPropertyDefault("LDAPServer", null);
        ldapBaseDN = config.getStringPropertyDefault("LDAPBaseDN", null);
        ldapLogin = config.getStringPropertyDefault("LDAPLogin", null);
        ldapPassword = config.getStringPropertyDefault("LDAPPassword", null);
        crlUrl = config.getStringPropertyDefault("CRL", null);
        ocspServer = config.getStringPropertyDefault("OCSP", null);
        tsaServer = config.getStringPropertyDefault("TSA", null);
        useOcspProxy = config.getBooleanPropertyDefault("Use_OCSP_proxy", false);
        useLdapProxy = config.getBooleanPropertyDefault("Use_LDAP_proxy", false);
        useTsaProxy = config.getBooleanPropertyDefault("Use_TSA_proxy", false);
        // All three timeouts, not just OCSP, default to DEFAULT_OCSP_TIMEOUT, that is 30000 ms.
        ldapReadTimeout = config.getIntegerPropertyDefault("LdapReadTimeout", DEFAULT_OCSP_TIMEOUT);
        ocspReadTimeout = config.getIntegerPropertyDefault("OcspReadTimeout", DEFAULT_OCSP_TIMEOUT);
        tsaReadTimeout = config.getIntegerPropertyDefault("TsaReadTimeout", DEFAULT_OCSP_TIMEOUT);
        // Values from 1 to 999 are treated as seconds and turned into milliseconds: 30 becomes
        // 30000, while 1500 stays 1500 and zero or negative values are kept unchanged.
        if (ldapReadTimeout > 0 && ldapReadTimeout < 1000) {
        	ldapReadTimeout *= 1000;
        }
        if (ocspReadTimeout > 0 && ocspReadTimeout < 1000) {
        	ocspReadTimeout *= 1000;
        }
        if (tsaReadTimeout > 0 && tsaReadTimeout < 1000) {
        	tsaReadTimeout *= 1000;
        }
        ignoreCertificateOcsp = config.getBooleanPropertyDefault("IgnoreCertificateOcsp", false);
        revocationCheckOnInit = config.getBooleanPropertyDefault("enable_revocation_check_on_init", false);
        // This flag defaults to true, as do TsaUseServersFromCertificate and UseIssuerInfoAccess;
        // the other flags default to false.
        proxyIgnoreClientLdapCredentials = config.getBooleanPropertyDefault("IgnoreClientLdapCredentials", true);
        tsaRequestCertificates = config.getBooleanPropertyDefault("TsaRequestCertificates", false);
        tsaUseServersFromCertificate = config.getBooleanPropertyDefault("TsaUseServersFromCertificate", true);
        enableDebug = config.getBooleanPropertyDefault("enableDebug", false);
        useIssuerInfoAccess = config.getBooleanPropertyDefault("UseIssuerInfoAccess", true);
        cmpServerUrl = config.getStringProperty("CMPServerUrl", false);

        // The mapper parameter string goes to createUrlMapper. Any failure is rethrown with a
        // message naming the OCSP mapper and the original exception as cause, so OCSP and TSA
        // errors can be told apart.
        try {
        	String ocspURLMapperParams = config.getStringProperty("OcspURLMapper", false);
        	ocspURLMapper = createUrlMapper(ocspURLMapperParams);
        }
        catch (CCX509ConfigException e) {
        	throw new CCX509ConfigException("Помилка ініціалізації транслятора URL серверів OCSP: "+ e.getLocalizedMessage(), e);
        }

        try {
        	String tsaURLMapperParams = config.getStringProperty("TsaURLMapper", false);
        	tsaURLMapper = createUrlMapper(tsaURLMapperParams);
        }
        catch (CCX509ConfigException e) {
        	throw new CCX509ConfigException("Помилка ініціалізації транслятора URL серверів TSA: "+ e.getLocalizedMessage(), e);
        }

        String allowedContentTypes = config.getStringProperty("OcspAllowedContentTypes", false);

        // The set is created even when the property is absent, so the getter never wraps null.
        ocspAllowedContentTypes = new HashSet<String>();
        if (null != allowedContentTypes) {
        	StringTokenizer tokenizer = new StringTokenizer(allowedContentTypes, ";");
        	while (tokenizer.hasMoreTokens()) {
        		// Tokens are split on ";", trimmed and lower-cased, and blanks are dropped. For
        		// example " Application/X ; ;text/y" yields {"application/x", "text/y"}, and
        		// repeated entries collapse in the set.
        		String token = tokenizer.nextToken().trim().toLowerCase();
        		
        		if (!token.isEmpty()) {
        			ocspAllowedContentTypes.add(token);
        		}
        	}
        }

        // No range check is applied; whatever integer is configured becomes the limit.
        certCacheLimit = config.getIntegerPropertyDefault("CertificateCacheLimit",
        		DEFAULT_CERTIFICATE_CACHE_LIMIT);

        useGlobalCertCache = config.getBooleanPropertyDefault("CertificateCacheUseGlobal", false);

        // This is a raw object rather than a string: it must be a Collection whose elements are
        // CertificateAuthorityConfig.
        Object value = config.getPropertyObject("CertificateAuthorities");
        if (value != null) {
            try {
                @SuppressWarnings("unchecked")
                Collection<?> certAuthorities = (Collection<?>) value;

                // Every element is checked before anything is stored, so one wrong element fails
                // the whole setting; the message names that element's class.
                for (Object obj : certAuthorities) {
                	if (!(obj instanceof CertificateAuthorityConfig)) {
                		throw new CCX509ConfigException(String.format("Неприпустиме значення елемента списку параметра конфігурації '%s': %s", "CertificateAuthorities", obj.getClass().getName()));
                	}
                }
                // The unchecked cast holds after the loop. unmodifiableCollection wraps the
                // caller's collection as a read-only view, not a copy.
                authorityConfigList = Collections.unmodifiableCollection((Collection<? extends CertificateAuthorityConfig>) certAuthorities);
            } catch (ClassCastException e) {
                // Reached when the value is not a Collection at all; the message names its actual
                // class.
                throw new CCX509ConfigException(String.format("Неприпустиме значення параметру конфігурації '%s': %s", "CertificateAuthorities", value.getClass().getName()));
            }
        } else {
            // An empty list lets callers iterate without a null check.
            authorityConfigList = Collections.emptyList();
        }

        caCertRefsIITQuirks = getTriStateBoolean(config, "EnableCACertRefsIITQuirks");
        quirkRevRefsAddNullsIIT = getTriStateBoolean(config, "QuirksIITRevRefsAddNulls");
        quirkLimitOCSPResponseCerts = getTriStateBoolean(config, "QuirksLimitOcspResponseCertsToServerCert");
        quirkLimitOcspResponsesToSignerOnly = getTriStateBoolean(config, "QuirksLimitOcspResponsesToSignerOnly");

        // Stored as a plain Object with no type check; how it is read is left to its consumers.
        cACertificateSource = config.getPropertyObject("caCertificateChain");
        
        // Always the default crypto configuration; no property influences it.
        cryptoConfig = CryptoConfig.getDefaultConfig();
        enableRenewExpiredCertificates = config.getBooleanPropertyDefault("RenewExpiredCertificates", false);
    }

    /**
     * valueOf maps the boolean to a two-valued TriStateBoolean. Any exception thrown while reading
     * the property yields UNDEFINED instead, so a quirk setting never makes construction fail.
     */
    private static TriStateBoolean getTriStateBoolean(ConfigPropertiesSource config, String propName) {
    	TriStateBoolean value;
        try {
            boolean boolValue = config.getBooleanProperty(propName, true);
            value = TriStateBoolean.valueOf(boolValue);
        }
        
        catch (Exception e) {
            value = TriStateBoolean.UNDEFINED;
        }
        
        return value;
    }

    /**
	 * Создание транслятора {@link com.lorrivel.ccx509.utils.URLMapperSpi} по строке параметров.
	 *
	 * @param classNameAndArgs строка параметров транслятора.
	 * @return созданный транслятор.
	 * @throws CCX509ConfigException при ошибке создания транслятора.
	 */
	private static URLMapperSpi createUrlMapper(String classNameAndArgs)
	    throws CCX509ConfigException {
		
		// Exceptions from URLMapper.getInstance pass through unchanged, and the constructor adds
		// the OCSP or TSA context.
		URLMapperSpi urlMapper = URLMapper.getInstance(classNameAndArgs);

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
	public String getCrlUrl() {
		return crlUrl;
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

	@Override
	public boolean getEnableDebug() {
		return enableDebug;
	}

	/**
	 * Not part of CCX509Config, so callers need the concrete class to read it.
	 */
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
		// Each call returns a fresh read-only view; the backing set is not modified after the
		// constructor.
		return Collections.unmodifiableSet(ocspAllowedContentTypes);
	}

	@Override
	public int getCertCacheLimit() {
		return certCacheLimit;
	}

	@Override
	public boolean getUseGlobalCertCache()
	{
		return useGlobalCertCache;
	}


	@Override
	public Collection<? extends CertificateAuthorityConfig> getCertificateAuthorities()
	{
		// Returned directly, since it is already unmodifiable or empty.
		return authorityConfigList;
	}

	@Override
	public TriStateBoolean getCACertRefsIITQuirks()
	{
		return caCertRefsIITQuirks;
	}

	@Override
	public TriStateBoolean getQuirkRevRefsAddNullsIIT()
	{
		return quirkRevRefsAddNullsIIT;
	}

	@Override
	public TriStateBoolean getQuirkLimitOCSPResponseCerts()
	{
		return quirkLimitOCSPResponseCerts;
	}
	
	@Override
	public TriStateBoolean getQuirkLimitOcspResponsesToSignerOnly()
	{
		return quirkLimitOcspResponsesToSignerOnly;
	}

	
	@Override
	public Object getCertificateSource()
	{
		return cACertificateSource;
	}

	
	@Override
	public CryptoConfig getCryptoConfig()
	{
		return cryptoConfig;
	}


	@Override
	public boolean getEnableRenewExpiredCertificates()
	{
		return enableRenewExpiredCertificates;
	}
}
