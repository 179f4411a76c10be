/*
 * Builds a key medium from an in-memory byte-array store and a new NullKeyContainer for the given
 * crypto configuration, and reports the CCX509 container type.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.KeyContainerType;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;

public class NullKeyMedia extends KeyMediaBase {
	
	public NullKeyMedia(CryptoConfig cryptoConfig) {
		super(new ByteArrayContainerIO(), new NullKeyContainer(cryptoConfig), "");
	}
	
	@Override
	public KeyContainerType getContainerType() {
		return KeyContainerType.CONTAINER_CCX509;		
	}
}
