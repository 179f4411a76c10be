/*
 * Lets a G28147Key serve as a javax.crypto.SecretKey; both constructors pass int or byte key
 * material straight to the superclass constructor.
 */
package com.lorrivel.ccx509.core.crypto.ciphers.g28147;

import com.ixrodor.security.G28147Key;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

public class G28147SecretKey extends G28147Key implements SecretKey {
	public G28147SecretKey(int[] nKey) throws InvalidKeyException {
		super(nKey);
	}

	public G28147SecretKey(byte[] byKey) throws InvalidKeyException {
		super(byKey);
	}

}
