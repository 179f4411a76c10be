/*
 * Subtype of CCX509CertificateNotValidException; the certificate and reason go to the superclass
 * constructor unchanged.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;

/**
 * Сертифікат ще не діє: поточний час передує початку терміну його дії.
 */
public class CCX509CertificateNotYetValidException extends CCX509CertificateNotValidException {
	private static final long serialVersionUID = 1L;

	public CCX509CertificateNotYetValidException(CCX509Certificate certificate, String reason) {
		super(certificate, reason);
	}
}
