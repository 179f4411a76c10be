package com.lorrivel.ccx509.core.config;

import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Класс чтения настроечных параметров из системных св-в.
 * 
 *
 */
public class ConfigPropertiesFromSystem extends ConfigPropertiesSource {

	/**
	 * Префикс для поиска значения.
	 */
	private final String prefix;

	/**
	 * Конструктор.
	 * 
	 * @param packageName префикс для поиска значения.
	 */
	public ConfigPropertiesFromSystem(String packageName) {
		this.prefix = packageName;
	}

	/**
	 * Возвращает значение параметра.
	 */
	@Override
	public String getProperty(String name) {
		// The key is the prefix, a dot, and the name. With prefix "com.lorrivel.ccx509", the name
		// "OCSP" reads "com.lorrivel.ccx509.OCSP".
		final String key = prefix + "." + name;
		try {
			// The read runs under this code's own permissions, not those of its callers.
			return AccessController.doPrivileged(new PrivilegedAction<String>() {
				@Override
				public String run() {
					return System.getProperty(key);
				}
			});
		} catch (AccessControlException e) {
			// A denied read counts as an absent key, so lower-priority layers still answer.
			DebugHelper.println(String.format("Denied access to system property '%s'", key));
			return null;
		}
	}

	@Override
	public Object getPropertyObject(String name) {
		// System properties hold only strings, so object-valued settings never come from this
		// source.
		return null;
	}

}
