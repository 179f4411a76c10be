/*
 * Narrows the key agreement check: a certificate passes only if checkKeyUsage reports bit 4 set
 * and bit 7 not set.
 */
package com.lorrivel.ccx509.core.policy;

import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.util.Date;

/**
 * Проверка сертификата на предмет использования для расшифрования.
 * 
 * 
 */
public class DecipherOnlyCertificatePolicy extends KeyAgreementCertificatePolicy {

	@Override
	public void verify(CCX509Certificate cert, Date date) throws CCX509Exception {
		// The parent runs first, so a certificate without bit 4 fails with the parent's message
		// before bit 7 is read.
		super.verify(cert, date);
		var dstu_cert = cert.getCertificate();
		// key usage bit 7
		if (dstu_cert.checkKeyUsage(7)) {
			throw new CCX509CertificateNotValidException(cert, "Сертифікат не може бути використаний для розшифрування.");	
		}
	}
}
