/*
 * Rejects a certificate whose wrapped certificate reports no right to sign time stamps, by
 * throwing a not-valid exception that carries the certificate; the date is ignored.
 */
package com.lorrivel.ccx509.core.policy;

import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.util.Date;

/**
 * Проверка на право TSA издавать отметки времени.
 * 
 * 
 */
public class TSACertificatePolicy implements ICertificateVerifyPolicy {

	@Override
	public void verify(CCX509Certificate cert, Date date) throws CCX509Exception {
		var dstu_cert = cert.getCertificate();
		if (dstu_cert.canTimeStampSigning() == false) {
			throw new CCX509CertificateNotValidException(cert, "Сертифікат не має прав видавати позначки часу.");
		}
	}
}
