/*
 * Accepts a certificate only when its wrapped certificate yields a Diffie-Hellman public key for
 * encryption, and turns a null key into a not-valid exception. No key usage bits are read, and the
 * date is unused.
 */
package com.lorrivel.ccx509.core.policy;

import com.lorrivel.DSTU4145Core.DSTUDHPublicKey;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.util.Date;

/**
 * Проверка на возможность заверения ключа согласования.
 * 
 * 
 */
public class EncryptionCertificatePolicy implements ICertificateVerifyPolicy {

	@Override
	public void verify(CCX509Certificate cert, Date date) throws CCX509Exception {
		DSTUDHPublicKey dh_pub_key = cert.getCertificate().getEncryptionPublicKey();
		if (dh_pub_key == null) {
			throw new CCX509CertificateNotValidException(cert, "Сертифікат не може бути використаний для шифрування, тому що у ньому відсутній відкритий ключ Діффі-Гелльмана.");
		}
	}
}
