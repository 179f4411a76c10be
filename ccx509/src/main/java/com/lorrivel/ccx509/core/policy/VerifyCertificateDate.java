/*
 * Checks that the given date falls within the certificate's validity period. It turns the two
 * standard java.security validity exceptions into this library's own exception types. Of these
 * policies, only this one uses the date argument.
 */
package com.lorrivel.ccx509.core.policy;

import com.lorrivel.ccx509.CCX509CertificateExpiredException;
import com.lorrivel.ccx509.CCX509CertificateNotYetValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;

/**
 * Проверка сертификата на счет даты начала и конца дествия сертификата.
 * 
 * 
 */
public class VerifyCertificateDate implements ICertificateVerifyPolicy {

	@Override
	public void verify(CCX509Certificate cert, Date date) throws CCX509Exception {
		try {
			cert.getCertificate().checkValidity(date);
		} catch (CertificateNotYetValidException e) {
			throw new CCX509CertificateNotYetValidException(cert, "Сертифікат ще не діє. " + e.getMessage() + ". Власник '"
					+ cert.getSubjectName() + "' Серійний номер " + cert.getCertificate().getSerial().toString() + ".");
		} catch (CertificateExpiredException e) {
			throw new CCX509CertificateExpiredException(cert, "Термін дії сертифіката закінчився. " + e.getMessage()
					+ ". Власник '" + cert.getSubjectName() + "' Серійний номер "
					+ cert.getCertificate().getSerial().toString() + ".");
		}
	}
}
