/*
 * Pairs a PrivateKeyInfo with the SafeContents and SafeBag that hold it inside a PFX, and
 * PfxObjectLocation keeps the location. The key is the first constructor argument.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.core.pkcs.PrivateKeyInfo;

/**
 * Особистий ключ у вигляді PrivateKeyInfo (ключ, який не вдалося розібрати як ключ ДСТУ 4145)
 * разом з SafeContents і SafeBag, у яких він зберігається в PFX.
 */
public class PrivateKeyInfoWithLocation extends PfxObjectLocation {

	protected PrivateKeyInfo privateKeyInfo;

	public PrivateKeyInfoWithLocation(
			PrivateKeyInfo privateKeyInfo,
			SafeContents owningSafeContents,
			SafeBag owningSafeBag) {
		
		super(owningSafeContents, owningSafeBag);
		
		this.privateKeyInfo = privateKeyInfo;
	}

	public PrivateKeyInfo getPrivateKeyInfo() {
		return privateKeyInfo;
	}
}
