package com.lorrivel.ccx509.core.config;

import com.lorrivel.ccx509.CCX509ConfigException;

import java.util.Properties;

/**
 * Фабрика классов конфигурации приложения.
 * 
 *
 */
public class CCX509ConfigFactory {

	/**
	 * Имя пакета по умолчанию.
	 */
	private final static String packageName = "com.lorrivel.ccx509";

	/**
	 * Значения по умолчанию.
	 */
	private static final Properties configDefaults;

	static {
		// These are strings, parsed later by the typed readers of the source. This layer has the
		// lowest priority (1), so the caller's Properties and the system properties both override
		// it.
		configDefaults = new Properties();
		configDefaults.put("LdapReadTimeout", "30000");
		configDefaults.put("OcspReadTimeout", "30000");
		configDefaults.put("IgnoreCertificateOcsp", "так");
		configDefaults.put("enable_revocation_check_on_init", "ні");
		configDefaults.put("Use_LDAP_proxy", "false");
		configDefaults.put("Use_OCSP_proxy", "disable");
		configDefaults.put("Use_TSA_proxy", "disabled");
		configDefaults.put("EnableTempCert", "no");
		configDefaults.put("enableDebug", "да");
		configDefaults.put("IgnoreClientLdapCredentials", "false");
		configDefaults.setProperty("TsaRequestCertificates", "true");
	}

	/**
	 * Конструктор.
	 */
	private CCX509ConfigFactory() {
	};

	/**
	 * Возвращает класс конфигурации по умолчанию.
	 * 
	 * @param config набор значений параметров конфигурации.
	 * @return конфигурация приложения.
	 * @throws CCX509ConfigException в случае ошибки создания объекта класса.
	 */
	public static CCX509Config getInstance(Properties config) throws CCX509ConfigException {
		// The caller's Properties get priority 99. System properties named
		// "com.lorrivel.ccx509.<key>" get priority 100 and override them, unless
		// IgnoreConfigFromSystemProperties is "true".
		ConfigPropertiesProvider prov = new ConfigPropertiesProvider(new ConfigProperties(config), configDefaults,
				packageName);
		return new CCX509ConfigImpl(prov);
	}

	/**
	 * Возвращает класс конфигурации по умолчанию
	 * 
	 * @param config набор значений параметров конфигурации.
	 * @param configDefaults набор параметров конфигурации по умолчанию.
	 * @param packageName наименование пакета, с использованием кого.
	 * @return конфигурация приложения.
	 * @throws CCX509ConfigException в случае ошибки создания объекта класса.
	 */
	public static CCX509Config getInstance(Properties config, Properties configDefaults, String packageName)
			throws CCX509ConfigException {
		// This builds the same chain with the caller's defaults and prefix. Null defaults leave
		// out the default layer, and a null packageName leaves out system properties.
		ConfigPropertiesProvider prov = new ConfigPropertiesProvider(new ConfigProperties(config), configDefaults,
				packageName);
		return new CCX509ConfigImpl(prov);
	}

}
