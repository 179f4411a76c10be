/*
 * A CCX509KeyContainerException subtype, so handlers of container errors also catch it. Every
 * constructor takes a cause, optionally with a message and an error code.
 */
package com.lorrivel.ccx509;

/**
 * Помилка доступу до активного носія ключової інформації (PKCS#11).
 */
public class CCX509ActiveMediaAccessException extends CCX509KeyContainerException {
	private static final long serialVersionUID = 1L;

	public CCX509ActiveMediaAccessException(Throwable cause) {
		super(cause);
	}

	public CCX509ActiveMediaAccessException(String message, Throwable cause) {
		super(message, cause);
	}

	public CCX509ActiveMediaAccessException(int error_code, String message, Throwable cause) {
		super(error_code, message, cause);
	}
}
