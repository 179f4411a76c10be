/*
 * Pairs a PrivateKeyWithId with the SafeContents and SafeBag that hold it inside a PFX, and
 * PfxObjectLocation keeps the location. The constructor takes the location first and the key last,
 * the reverse of CertificateWithLocation and PrivateKeyInfoWithLocation.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.core.ctx.PrivateKeyWithId;

/**
 * Особистий ключ з ідентифікатором разом з SafeContents і SafeBag, у яких він зберігається в
 * PFX.
 */
public class PrivateKeyWithLocation extends PfxObjectLocation {

	protected PrivateKeyWithId privateKey;

	/**
	 * owningSafeContents і owningSafeBag дорівнюють null для ключа, ще не записаного в PFX.
	 */
	public PrivateKeyWithLocation(
			SafeContents owningSafeContents,
			SafeBag owningSafeBag,
			PrivateKeyWithId privateKey) {
		
		super(owningSafeContents, owningSafeBag);
		
		this.privateKey = privateKey;
	}

	public PrivateKeyWithId getPrivateKey() {
		return privateKey;
	}
}
