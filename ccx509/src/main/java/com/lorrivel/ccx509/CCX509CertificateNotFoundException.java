/*
 * Narrows CCX509CertificateLoadException, so code catching load errors also receives it; it is
 * built from a message, with or without a cause.
 */
package com.lorrivel.ccx509;

/**
 * Потрібний сертифікат (наприклад, сертифікат підписувача) не знайдено.
 */
public class CCX509CertificateNotFoundException extends CCX509CertificateLoadException {
	private static final long serialVersionUID = 1L;

	public CCX509CertificateNotFoundException(String message) {
		super(message);
	}

	public CCX509CertificateNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
