/*
 * Exception raised when an algorithm or its parameters are not handled; CryptoAlgsConfig and
 * JCEHelper throw it for names and OIDs missing from their tables.
 */
package com.lorrivel.ccx509;

/**
 * Алгоритм або його параметри не підтримуються.
 */
public class CCX509UnsupportedAlgorithmException extends CCX509Exception {
	private static final long serialVersionUID = 1L;

	public CCX509UnsupportedAlgorithmException(String message) {
		super(message);
	}

	public CCX509UnsupportedAlgorithmException(Throwable cause) {
		super(cause);
	}

	public CCX509UnsupportedAlgorithmException(String message, Throwable cause) {
		super(message, cause);
	}
}
