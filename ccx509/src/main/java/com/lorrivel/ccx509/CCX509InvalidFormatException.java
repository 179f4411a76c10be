/*
 * Carries a message and an optional cause, both passed unchanged to CCX509Exception.
 */
package com.lorrivel.ccx509;

/**
 * Дані (запит, контейнер, шаблон, підпис тощо) мають неприпустимий формат.
 */
public class CCX509InvalidFormatException extends CCX509Exception {
	private static final long serialVersionUID = 1L;

	public CCX509InvalidFormatException(String message) {
		super(message);
	}

	public CCX509InvalidFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
