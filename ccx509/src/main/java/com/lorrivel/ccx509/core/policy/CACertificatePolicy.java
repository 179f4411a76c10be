/*
 * Rejects a certificate whose wrapped certificate reports that it cannot sign other certificates,
 * by throwing a not-valid exception that carries the certificate; the date argument is ignored.
 */
package com.lorrivel.ccx509.core.policy;

import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.util.Date;

/**
 * Проверка на право удостоверяющего центра издавать другие сертификаты.
 * 
 * 
 */
public class CACertificatePolicy implements ICertificateVerifyPolicy {

	@Override
	public void verify(CCX509Certificate cert, Date date) throws CCX509Exception {
		var dstu_cert = cert.getCertificate();
		if (dstu_cert.canSignCerts() == false) {
			throw new CCX509CertificateNotValidException(cert, "Сертифікат не має повноважень видавати інші сертифікати.");
		}
	}

}
