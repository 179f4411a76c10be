/*
 * Carries a message and an optional cause, forwarded unchanged to CCX509Exception.
 */
package com.lorrivel.ccx509;

/**
 * Помилка вироблення ключів або операція вироблення не підтримується носієм.
 */
public class CCX509KeyGenerationException extends CCX509Exception {
	private static final long serialVersionUID = 1L;

	public CCX509KeyGenerationException(String message) {
		super(message);
	}

	public CCX509KeyGenerationException(String message, Throwable cause) {
		super(message, cause);
	}
}
