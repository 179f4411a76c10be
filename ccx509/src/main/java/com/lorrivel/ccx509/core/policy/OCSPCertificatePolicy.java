/*
 * Rejects a certificate whose wrapped certificate reports no right to sign OCSP status responses,
 * by throwing a not-valid exception; the date argument plays no part in the decision.
 */
package com.lorrivel.ccx509.core.policy;

import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.util.Date;

/**
 * Сертификат на возможность подписи сведений о состоянии сертификатов по
 * протоколу OCSP.
 * 
 * 
 */
public class OCSPCertificatePolicy implements ICertificateVerifyPolicy {

	@Override
	public void verify(CCX509Certificate cert, Date date) throws CCX509Exception {
		var dstu_cert = cert.getCertificate();
		if (dstu_cert.canOCSPSigning() == false) {
			throw new CCX509CertificateNotValidException(cert, "Сертифікат не має прав видавати відповіді про стан сертифікатів.");
		}
	}

}
