package com.lorrivel.ccx509.utils;

/**
 * Транслятор URL серверів (параметри OcspURLMapper, TsaURLMapper). Клас реалізації задається в параметрі
 * конфігурації як "ім'я_класу;аргумент" і повинен мати відкритий конструктор без аргументів або
 * з одним аргументом String.
 */
public interface URLMapperSpi {

	/**
	 * Перетворює URL.
	 *
	 * @param url вихідний URL
	 * @return новий URL, або {@code null}, щоб залишити вихідний
	 */
	String map(String url);
}
