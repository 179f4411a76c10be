/*
 * Forwards a message, a cause or both to CCX509Exception. CCX509CertificateNotFoundException
 * extends it, so catching this type also covers a missing certificate.
 */
package com.lorrivel.ccx509;

/**
 * Помилка завантаження або пошуку сертифіката (файл, URL, LDAP, OCSP, носій).
 */
public class CCX509CertificateLoadException extends CCX509Exception {
	private static final long serialVersionUID = 1L;

	public CCX509CertificateLoadException(String message) {
		super(message);
	}

	public CCX509CertificateLoadException(Throwable cause) {
		super(cause);
	}

	public CCX509CertificateLoadException(String message, Throwable cause) {
		super(message, cause);
	}
}
