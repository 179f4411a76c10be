/*
 * Requires checkKeyUsage(4) to report true and throws a not-valid exception otherwise. It is also
 * the base of the encipher-only and decipher-only policies, which call it before their own tests.
 */
package com.lorrivel.ccx509.core.policy;

import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.util.Date;

/**
 * Проверка сертификата на предмет использования для согласования ключей.
 * 
 * 
 */
public class KeyAgreementCertificatePolicy implements ICertificateVerifyPolicy {

	@Override
	public void verify(CCX509Certificate cert, Date date) throws CCX509Exception {
		var dstu_cert = cert.getCertificate();
		// key usage bit 4
		if (!dstu_cert.checkKeyUsage(4)) {
			throw new CCX509CertificateNotValidException(cert, "Сертифікат не може бути використаний для шифрування.");	
		}
	}
}
