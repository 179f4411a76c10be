/*
 * Rejects a certificate whose wrapped certificate reports that it cannot sign revocation lists, by
 * throwing a not-valid exception that carries the certificate; it returns normally otherwise and
 * never reads the date.
 */
package com.lorrivel.ccx509.core.policy;

import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.util.Date;

/**
 * Проверка на право издавать другие списки аннулированных сертификатов.
 * 
 * 
 */
public class CRLCertificatePolicy implements ICertificateVerifyPolicy {

	@Override
	public void verify(CCX509Certificate cert, Date date) throws CCX509Exception {
		var dstu_cert = cert.getCertificate();
		if (dstu_cert.canCrlSign() == false) {
			throw new CCX509CertificateNotValidException(cert, "Сертифікат не має повноважень видавати списки відкликаних сертифікатів.");
		}
	}

}
