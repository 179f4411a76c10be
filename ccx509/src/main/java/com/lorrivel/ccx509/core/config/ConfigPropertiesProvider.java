package com.lorrivel.ccx509.core.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * Общий способ хранения настроечных параметров.
 * 
 *
 */
public class ConfigPropertiesProvider extends ConfigPropertiesSource {

	/**
	 * Статичный класс, контейнер для хранения настроечных параметров.
	 */
	static class ConfigPropertiesBag {

		/**
		 * Конструктор контейнера.
		 * 
		 * @param properties контейнер с настроечными параметрами.
		 * @param priority приоритет.
		 */
		public ConfigPropertiesBag(ConfigPropertiesSource properties, int priority) {
			this.priority = priority;
			this.properties = properties;
		}

		/**
		 * Возвращает контейнер с настроечными параметрами.
		 * @return контейнер с настроечными параметрами.
		 */
		public ConfigPropertiesSource getProperties() {
			return properties;
		}

		/**
		 * Возвращает приоритет контейнера.
		 * @return приоритет контейнера.
		 */
		public int getPriority() {
			return priority;
		}

		/**
		 * Приоритет контейнера.
		 */
		private int priority;

		/**
		 * Контейнер с настроечными параметрами.
		 */
		private ConfigPropertiesSource properties;

	}

	/**
	 * Конструктор.
	 * 
	 * @param config контейнер с настроечными параметрами.
	 * @param defaults настроечные параметры по умолчанию.
	 * @param packageName наименование пакета, с использованием кого.
	 */
	public ConfigPropertiesProvider(ConfigPropertiesSource config, Properties defaults, final String packageName) {

		// The layers have these priorities: defaults 1, config 99, system properties 100. After
		// sorting, the highest priority is consulted first.
		if (config == null)
			throw new NullPointerException();

		this.propertiesList = new ArrayList<ConfigPropertiesBag>();

		// Значения по умолчанию.
		if (defaults != null) {
			propertiesList.add(new ConfigPropertiesBag(new ConfigProperties(defaults), 1));
		}

		// Значения из config
		propertiesList.add(new ConfigPropertiesBag(config, 99));

		boolean ignoreSystemConfig = false;

		// Игнорировать ли настроечные параметры в системных св-вах.
		String ignoreConfigValue = getProperty("IgnoreConfigFromSystemProperties");
		// The lookup runs before the system layer is added, so this switch can come only from
		// config or defaults. Only "true", in any case, turns system properties off.
		if (ignoreConfigValue != null && ignoreConfigValue.equalsIgnoreCase("true")) {
			ignoreSystemConfig = true;
		}

		// Значения из системных параметров под префиксом packageName
		if (!ignoreSystemConfig && packageName != null) {
			propertiesList.add(new ConfigPropertiesBag(new ConfigPropertiesFromSystem(packageName), 100));
		}

		// Набор настроечных параметров будет отсортирован на основании их
		// приоритета.
		Collections.sort(propertiesList, new Comparator<ConfigPropertiesBag>() {
			@Override
			public int compare(ConfigPropertiesBag o1, ConfigPropertiesBag o2) {
				// The comparison is negated to give descending order. Collections.sort is stable,
				// so layers of equal priority keep their insertion order.
				return -Integer.compare(o1.getPriority(), o2.getPriority());
			}
		});
	}

	/**
	 * Возвращает значение настроечного параметра.
	 */
	@Override
	public String getProperty(String name) {
		// The first layer with a non-null value wins, and that value is trimmed. A blank value
		// therefore returns "" instead of falling through to lower layers.
		for (ConfigPropertiesBag bag : propertiesList) {
			String value = bag.getProperties().getProperty(name);
			if (value != null) {
				return value.trim();
			}
		}
		return null;
	}

	@Override
	public Object getPropertyObject(String name) {
		// This follows the same first-non-null rule as getProperty, but the values are returned as
		// they are, without trimming.
		for (ConfigPropertiesBag bag : propertiesList) {
			Object value = bag.getProperties().getPropertyObject(name);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Список контейнеров с настроечными параметрами.
	 */
	private List<ConfigPropertiesBag> propertiesList;
}
