/*
 * Subtype of CCX509CertificateNotValidException that passes the certificate and a
 * CCX509RevokedInfo, rather than a reason string, to the superclass constructor.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crl.CCX509RevokedInfo;

/**
 * Сертифікат відкликано. Причину (один з кодів {@link RevocationReasonCodes}) і дату
 * відкликання повертають get_reason_code() та get_revocation_date().
 */
public class CCX509CertificateRevokedException extends CCX509CertificateNotValidException {
	private static final long serialVersionUID = 1L;

	public CCX509CertificateRevokedException(CCX509Certificate certificate, CCX509RevokedInfo info) {
		super(certificate, info);
	}
}
