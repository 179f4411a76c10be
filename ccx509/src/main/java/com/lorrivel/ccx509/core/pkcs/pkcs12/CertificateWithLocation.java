/*
 * Pairs a certificate with the SafeContents and SafeBag that hold it inside a PFX.
 * PfxObjectLocation keeps the location, and this class keeps the certificate.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;

/**
 * Сертифікат разом з SafeContents і SafeBag, у яких він зберігається в PFX.
 */
public class CertificateWithLocation extends PfxObjectLocation {

	protected CCX509Certificate certificate;

	/**
	 * owningSafeContents і owningSafeBag дорівнюють null для сертифіката, ще не записаного в PFX.
	 */
	public CertificateWithLocation(
			CCX509Certificate certificate,
			SafeContents owningSafeContents,
			SafeBag owningSafeBag) {
		
		super(owningSafeContents, owningSafeBag);
		
		this.certificate = certificate;
	}

	public CCX509Certificate getCertificate() {
		return certificate;
	}
}
