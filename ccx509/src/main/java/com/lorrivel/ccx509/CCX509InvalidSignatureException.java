/*
 * Kept apart from CCX509SignatureException, so callers can tell failed verification from failed
 * signing; the message and optional cause go to CCX509Exception.
 */
package com.lorrivel.ccx509;

/**
 * Цифровий підпис недійсний.
 */
public class CCX509InvalidSignatureException extends CCX509Exception {
	private static final long serialVersionUID = 1L;

	public CCX509InvalidSignatureException(String message) {
		super(message);
	}

	public CCX509InvalidSignatureException(String message, Throwable cause) {
		super(message, cause);
	}
}
