/*
 * Builds a URL mapper from a spec string of the form "className" or "className;argument", loads
 * that class by reflection and wraps the instance. map passes URLs through the wrapped mapper and
 * falls back to the input URL.
 */
package com.lorrivel.ccx509.core.utils;

import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.utils.URLMapperSpi;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class URLMapper implements URLMapperSpi {

	private URLMapperSpi mapper;
	
	public static URLMapper getDefaultInstance() {
		return new URLMapper(new DefaultURLMapper());
	}
	
	/**
	 * "com.x.M;cfg" loads com.x.M through its public String constructor with "cfg". "com.x.M" or
	 * "com.x.M;" uses its public no-argument constructor. A null spec, or a spec whose trimmed
	 * class part is empty, gives the identity mapper. Any load or instantiation failure becomes
	 * CCX509ConfigException.
	 */
	public static URLMapper getInstance(String spec) throws CCX509ConfigException {
		if (spec == null) {
			return getDefaultInstance();
		}
		String argument, className;
		int idx = spec.indexOf(';');
		if (idx >= 0) {
			argument = spec.substring(idx + 1).trim();
			className = spec.substring(0, idx).trim();
		} else {
			// Without ';' the spec is used untrimmed, so surrounding spaces stay in the class
			// name.
			className = spec;
			argument = null;
		}
		if (className.isEmpty()) {
			return getDefaultInstance();
		}
		Class<?> cls;
		try {
			cls = Class.forName(className);
			if (!URLMapperSpi.class.isAssignableFrom(cls)) {
				throw new CCX509ConfigException("Вказаний клас транслятора URL не реалізує потрібний інтерфейс.");
			}
		} catch (ClassNotFoundException e) {
			throw new CCX509ConfigException("Не знайден класс транслятора URL: " + className, e);
		}

		Constructor<?> ctr;
		URLMapperSpi mapperSpi = null;
		if ((argument == null) || argument.isEmpty()) {
			try {
				ctr = cls.getConstructor();
				try {
					mapperSpi = (URLMapperSpi) ctr.newInstance();
				} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
						| InvocationTargetException ce) {
					throw new CCX509ConfigException(
							String.format("Помилка створення екземпляра класса транслятора URL %s: %s", className,
									ce.getMessage()),
							ce);
				}
			} catch (NoSuchMethodException e) {
				DebugHelper.println("Class has no default constructor.");
				throw new CCX509ConfigException("У класса транслятора URL, відсутній конструктор за промовчанням.");
			}
		} else {
			try {
				ctr = cls.getConstructor(String.class);
				try {
					mapperSpi = (URLMapperSpi) ctr.newInstance(argument);
				} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
						| InvocationTargetException ce) {
					throw new CCX509ConfigException(
							String.format("Помилка створення екземпляра класса транслятора URL %s: %s", className,
									ce.getMessage()),
							ce);
				}
			} catch (NoSuchMethodException nm) {
				throw new CCX509ConfigException(
						"У класса транслятора URL відсутній конструктор із строковим аргументом.");
			}
		}
		return new URLMapper(mapperSpi);
	}
	
	public URLMapper(URLMapperSpi mapper) {
		this.mapper = mapper;
	}
	
	/**
	 * A null mapper or a null result leaves the URL unchanged.
	 */
	public String map(String url) {
		if (mapper != null) {
			String mappedUrl = mapper.map(url);
			if (mappedUrl != null) {
				return mappedUrl;
			}
		}
		return url;
	}

	private static class DefaultURLMapper implements URLMapperSpi {

		@Override
		public String map(String url) {
			return url;
		}
		
	}

}
