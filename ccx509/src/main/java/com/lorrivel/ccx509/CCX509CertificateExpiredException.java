/*
 * Subtype of CCX509CertificateNotValidException, so a handler for invalid certificates also
 * catches expiry; it passes the certificate and reason up unchanged.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;

/**
 * Термін дії сертифіката закінчився.
 */
public class CCX509CertificateExpiredException extends CCX509CertificateNotValidException {
	private static final long serialVersionUID = 1L;

	public CCX509CertificateExpiredException(CCX509Certificate certificate, String reason) {
		super(certificate, reason);
	}
}
