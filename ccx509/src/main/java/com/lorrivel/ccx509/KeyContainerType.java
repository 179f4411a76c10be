package com.lorrivel.ccx509;

/**
 * Формат ключового контейнера носія.
 */
public enum KeyContainerType {
	/** Контейнер бібліотеки CCX509. */
	CONTAINER_CCX509
}
