/*
 * Adapts a java.util.Properties set to ConfigPropertiesSource, answering lookups straight from the
 * set it was given.
 */
package com.lorrivel.ccx509.core.config;

import java.util.Properties;

/**
 * Класс чтения настроечных параметров из набора {@link Properties}.
 * 
 *
 */
public class ConfigProperties extends ConfigPropertiesSource {

	/**
	 * Набор значений параметров.
	 */
	private final Properties properties;

	/**
	 * Конструктор.
	 * 
	 * @param properties набор значений параметров.
	 */
	public ConfigProperties(Properties properties) {
		// Holds the caller's object rather than a copy, so later changes to it show up in lookups.
		this.properties = properties;
	}

	/**
	 * Возвращает значение параметра.
	 */
	@Override
	public String getProperty(String name) {
		// Properties.getProperty also consults the set's own defaults, and gives null for a
		// value that is not a String.
		return properties.getProperty(name);
	}

	/**
	 * Возвращает значение параметра как объект, без преобразования.
	 */
	@Override
	public Object getPropertyObject(String name) {
		// Hashtable.get returns the raw mapped value and ignores the set's defaults, unlike
		// getProperty; null means there is no entry.
		return properties.get(name);
	}

}
