package com.lorrivel.ccx509.core.config;

import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CertificateAuthorityConfig;
import com.lorrivel.ccx509.utils.TriStateBoolean;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Класс конфигурации. Читает настроечные параметры из источника; в случае
 * ошибки в конфигурации бросает исключение CCX509ConfigException.
 * 
 *
 */
public class CCX509ConfigImpl implements CCX509Config {

	/**
	 * Конструктор класса конфигурации.
	 * 
	 * @param config источник настроечных параметров.
	 * @throws CCX509ConfigException в случае ошибки с настроечными параметрами.
	 */
	public CCX509ConfigImpl(ConfigPropertiesSource config) throws CCX509ConfigException {
		// Every setting is read once, here, and the object does not change afterwards. Absent URLs
		// and credentials stay null.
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

		// Таймауты
		ldapReadTimeout = config.getIntegerPropertyDefault("LdapReadTimeout", DEFAULT_OCSP_TIMEOUT);
		// All three timeouts fall back to DEFAULT_OCSP_TIMEOUT (30000 ms), LDAP included. The
		// fallback applies only when no layer has the key.
		ocspReadTimeout = config.getIntegerPropertyDefault("OcspReadTimeout", DEFAULT_OCSP_TIMEOUT);
		tsaReadTimeout = config.getIntegerPropertyDefault("TsaReadTimeout", DEFAULT_OCSP_TIMEOUT);

		// Корректировка таймаутов на случай ошибочной настройки.
		if (ldapReadTimeout > 0 && ldapReadTimeout < 1000) {
			// A value from 1 to 999 is taken as seconds and converted to milliseconds, so 30
			// becomes 30000. A value of 1000 or more is kept as milliseconds, and 0 or a negative
			// value passes through unchanged.
			ldapReadTimeout *= 1000;
		}
		if (ocspReadTimeout > 0 && ocspReadTimeout < 1000) {
			ocspReadTimeout *= 1000;
		}
		if (tsaReadTimeout > 0 && tsaReadTimeout < 1000) {
			tsaReadTimeout *= 1000;
		}

		// The fallbacks in the calls below apply only when no layer holds the key. With the
		// factory's built-in defaults, several keys always have a default string. For example,
		// TsaRequestCertificates starts from "true", not from the false fallback below.
		ignoreCertificateOcsp = config.getBooleanPropertyDefault("IgnoreCertificateOcsp", false);
		// Должна ли выполняться проверка аннулированности сертификата при
		// инициализации.
		revocationCheckOnInit = config.getBooleanPropertyDefault("enable_revocation_check_on_init", false);

		// Должны ли проксирования игнорировать данные аутентификации клиента.
		proxyIgnoreClientLdapCredentials = config.getBooleanPropertyDefault("IgnoreClientLdapCredentials", true);

		// Надо ли в запросе tsl включать сертификаты.
		tsaRequestCertificates = config.getBooleanPropertyDefault("TsaRequestCertificates", false);

		// Должен ли выполняться подробный вывод отладочной информации.
		enableDebug = config.getBooleanPropertyDefault("enableDebug", false);

		// Поле Authority Information Access при создании сертификата.
		useIssuerInfoAccess = config.getBooleanPropertyDefault("UseIssuerInfoAccess", true);

		// URL сервера проксирования CMP запросов на оффлайн сервис Issuer
		cmpServerUrl = config.getStringProperty("CMPServerUrl", false);

		// Правило трансляции URL OCSP ресурсов из полей сертификатов
		ocspURLMapper = config.getStringProperty("OcspURLMapper", false);

		// Разрешенные типы содержимого ответного сообщения на OCSP запросы.
		String allowedContentTypes = config.getStringProperty("OcspAllowedContentTypes", false);
		// The set is never null and is empty when the key is absent. Entries are split on ';',
		// trimmed and lower-cased, and empty entries are dropped. For example, " Application/X
		// ;;application/x" yields {"application/x"}.
		ocspAllowedContentTypes = new HashSet<String>();
		if (allowedContentTypes != null) {
			StringTokenizer tokenizer = new StringTokenizer(allowedContentTypes, ";");
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken().trim().toLowerCase();
				if (!token.isEmpty()) {
					ocspAllowedContentTypes.add(token);
				}
			}
		}
		// Количество сертификатов для кэширования
		certCacheLimit = config.getIntegerPropertyDefault("CertificateCacheLimit", DEFAULT_CERTIFICATE_CACHE_LIMIT);

		// This value comes only from layers that hold objects; system properties return null here.
		// It must be a Collection whose every element is a CertificateAuthorityConfig, or
		// construction fails with CCX509ConfigException.
		Object value = config.getPropertyObject("CertificateAuthorities");
		if (value != null) {
			try {
				// A value that is not a Collection throws ClassCastException here, which is
				// rethrown below as a configuration error.
				Collection certAuthorities = (Collection) value;
				for (Object obj : certAuthorities) {
					// A null element fails this test, and obj.getClass() then throws
					// NullPointerException instead of the configuration error.
					if (!(obj instanceof CertificateAuthorityConfig))
						throw new CCX509ConfigException(String.format(
								"Неприпустиме значення елемента списку параметра конфігурації '%s': %s",
								"CertificateAuthorities", obj.getClass().getName()));
				}
				// The caller's collection is wrapped as a read-only view, not copied, so later
				// changes to it show through.
				authorityConfigList = Collections.unmodifiableCollection(certAuthorities);
			} catch (ClassCastException e) {
				throw new CCX509ConfigException(
						String.format("Неприпустиме значення параметру конфігурації '%s': %s",
								"CertificateAuthorities", value.getClass().getName()));
			}
		} else {
			// The list is empty rather than null, so callers can iterate it without a check.
			authorityConfigList = Collections.emptyList();
		}

		// Учитывать особенности:
		// "В ATTRIBUTE CERTIFICATE в элементе
		// [1]GenericCertificateResps[1]CMSSignedData[2]SignerInfo[2]unsignedAttrs[0]Attribute[1]Attribute.Values[0]SIDPresent(signerIDs[0])
		// поменять поля SignerIdentifier [1]SubjectKeyIdentifer на
		// [0]IssuerSerial".
		caCertRefsIITQuirks = getTriStateBoolean(config, "EnableCACertRefsIITQuirks");

		// data.getRespID() MUST NOT be null.
		// OCSPResponse as execution [3]successful(0)
		// ResponseBytes id-pkix-ocsp-basic(1.3.6.1.5.5.7.48.1.2)
		// BasicOCSPResponse
		// tbsResponseData
		// ResponseData
		// responderID null
		// producedAt, that is, it MUST be present;
		quirkRevRefsAddNullsIIT = getTriStateBoolean(config, "QuirksIITRevRefsAddNulls");

		// В пакете OCSP удалить из секции ResponseData.certs все сертификаты,
		// оставив только те, которые являются цепочкой от первого сертификата в
		// SingleResponse * ResponseData.responses.
		quirkLimitOCSPResponseCerts = getTriStateBoolean(config, "QuirksLimitOcspResponseCertsToServerCert");

		// Не использовать секцию BasicOCSPResponse.certs при проверке подписи
		// OCSP ресурса.
		quirkLimitOcspResponsesToSignerOnly = getTriStateBoolean(config, "QuirksLimitOcspResponsesToSignerOnly");

		// Дополнительный, внутренний сертификат
		cACertificateSource = config.getPropertyObject("caCertificateChain");
	}

	/**
	 * Возвращает настроечный параметр в виде трехстоячного булевого значения.
	 * 
	 * @param config источник настроечных параметров.
	 * @param propName имя настроечного параментра.
	 * @return значение настроечного параметра.
	 */
	private static TriStateBoolean getTriStateBoolean(ConfigPropertiesSource config, String propName) {
		// Any exception from getBooleanProperty yields UNDEFINED, so UNDEFINED means no boolean
		// was obtained. Otherwise the parsed value maps to its tri-state form.
		TriStateBoolean value;
		try {
			boolean boolValue = config.getBooleanProperty(propName, true);
			value = TriStateBoolean.valueOf(boolValue);
		} catch (Exception e) {
			value = TriStateBoolean.UNDEFINED;
		}
		return value;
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
	 * This getter is not part of CCX509Config, so callers need a CCX509ConfigImpl reference to
	 * reach it.
	 */
	public boolean getProxyIgnoreClientLdapCredentials() {
		return proxyIgnoreClientLdapCredentials;
	}

	@Override
	public boolean getTsaRequestCertificates() {
		return tsaRequestCertificates;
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
	public String getOcspURLMapper() {
		return ocspURLMapper;
	}

	@Override
	public Set<String> getOcspAllowedContentTypes() {
		// A new read-only view is returned on each call, so callers can never modify the stored
		// set.
		return Collections.unmodifiableSet(ocspAllowedContentTypes);
	}

	@Override
	public int getCertCacheLimit() {
		return certCacheLimit;
	}

	@Override
	public Collection<? extends CertificateAuthorityConfig> getCertificateAuthorities() {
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
		// This may be null or any type; its meaning is left to the code that reads it.
		return cACertificateSource;
	}

	/**
	 * URL локального TSET/TSPA сервера.
	 */
	private String tsaServer;

	/**
	 * URL локального LDAP сервера.
	 */
	private String ldapServer;

	/**
	 * DN для поиска CRL.
	 */
	private String ldapBaseDN;

	/**
	 * Имя для авторизации с локальном LDAP сервере.
	 */
	private String ldapLogin;

	/**
	 * Пароль для авторизации с локальном LDAP сервере.
	 */
	private String ldapPassword;

	/**
	 * URL удаленного LDAP сервера.
	 */
	private String crlUrl;

	/**
	 * URL локального OCSP сервера.
	 */
	private String ocspServer;

	/**
	 * Использование проксивания LDAP запросов на удаленный сервер.
	 */
	private boolean useLdapProxy;

	/**
	 * Использование проксивания OCSP запросов на удаленный сервер.
	 */
	private boolean useOcspProxy;

	/**
	 * Использование проксивания TSP запросов на удаленный сервер.
	 */
	private boolean useTsaProxy;

	/**
	 * Таймаут ожидания ответа с LDAP сервера.
	 */
	private int ldapReadTimeout;

	/**
	 * Таймаут ожидания ответа с OCSP сервера.
	 */
	private int ocspReadTimeout;

	/**
	 * Таймаут ожидания ответа с TSP сервера.
	 */
	private int tsaReadTimeout;

	/**
	 * Игнорирование данных OCSP из сертификата, если он есть.
	 */
	private boolean ignoreCertificateOcsp;

	/**
	 * Должна ли выполняться проверка аннулированности сертификата при
	 * инициализации.
	 */
	private boolean revocationCheckOnInit;

	/**
	 * Должны ли проксирования игнорировать данные аутентификации клиента.
	 */
	private boolean proxyIgnoreClientLdapCredentials;

	/**
	 * Выполняется ли подробный вывод отладочной информации.
	 */
	private boolean enableDebug;

	/**
	 * Надо ли в запросе tsl включать сертификаты.
	 */
	private boolean tsaRequestCertificates;

	/**
	 * Включено ли заполннение поля Authority Information Access при создании
	 * сертфиката.
	 */
	private boolean useIssuerInfoAccess;

	/**
	 * URL сервера проксирования CMP запросов на оффлайн сервис Issuer.
	 */
	private String cmpServerUrl;

	/**
	 * Правило трансляции URL OCSP ресурсов из полей сертификатов.
	 */
	private String ocspURLMapper;

	/**
	 * Список типов разрешенного содержимого ответного сообщения на OCSP запросы.
	 */
	private Set<String> ocspAllowedContentTypes;

	/**
	 * Количество сертификатов для кэширования
	 */
	private int certCacheLimit;

	/**
	 * Список конфигураций удостоверяющих центров.
	 */
	private Collection<? extends CertificateAuthorityConfig> authorityConfigList;

	/**
	 * Учитывать особенности:
	 * "В ATTRIBUTE CERTIFICATE в элементе
	 * [1]GenericCertificateResps[1]CMSSignedData[2]SignerInfo[2]unsignedAttrs[0]Attribute[1]Attribute.Values[0]SIDPresent(signerIDs[0])
	 * поменять поля SignerIdentifier [1]SubjectKeyIdentifer на [0]IssuerSerial".
	 */
	private TriStateBoolean caCertRefsIITQuirks;

	/**
	 * data.getRespID() MUST NOT be null. OCSPResponse as execution
	 * [3]successful(0) ResponseBytes id-pkix-ocsp-basic(1.3.6.1.5.5.7.48.1.2)
	 * BasicOCSPResponse tbsResponseData ResponseData responderID null producedAt,
	 * that is, it MUST be present;
	 */
	private TriStateBoolean quirkRevRefsAddNullsIIT;

	/**
	 * В пакете OCSP удалить из секции ResponseData.certs все сертификаты, оставив
	 * только те, которые являются цепочкой от первого сертификата в SingleResponse
	 * - ResponseData.responses.
	 */
	private TriStateBoolean quirkLimitOCSPResponseCerts;

	/**
	 * Не использовать секцию BasicOCSPResponse.certs при проверке подписи OCSP
	 * ресурса.
	 */
	private TriStateBoolean quirkLimitOcspResponsesToSignerOnly;

	/**
	 * Дополнительные, внутренние сертфикаты CA.
	 */
	private Object cACertificateSource;

}
