/*
 * Can be built from a message, a cause or both, each forwarded to CCX509Exception.
 */
package com.lorrivel.ccx509;

/**
 * Помилка вироблення цифрового підпису.
 */
public class CCX509SignatureException extends CCX509Exception {
	private static final long serialVersionUID = 1L;

	public CCX509SignatureException(String message) {
		super(message);
	}

	public CCX509SignatureException(Throwable cause) {
		super(cause);
	}

	public CCX509SignatureException(String message, Throwable cause) {
		super(message, cause);
	}
}
