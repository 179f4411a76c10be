/*
 * A GOST 28147 secret key built on G28147Key, reporting algorithm "GOST28147" and format "RAW".
 * Its constructors copy another key or take raw int or byte key material, which the superclass
 * checks and may reject with InvalidKeyException.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.ixrodor.security.G28147Key;

import java.security.InvalidKeyException;
import java.util.Arrays;

public final class Gost28147SecretKey extends G28147Key {
	
	private static final long serialVersionUID = -6647097092633831099L;

	public Gost28147SecretKey(final G28147Key right) {
		super(right);
	}

	public Gost28147SecretKey(final Gost28147SecretKey right) {
		super(right);
	}

	public Gost28147SecretKey(final int[] nKey) throws InvalidKeyException{
		super(nKey);
	}

	public Gost28147SecretKey(final byte[] byKey) throws InvalidKeyException{
		super(byKey);
	}
	
    public String getAlgorithm() {
        return "GOST28147";
    }

    public String getFormat() {
        return "RAW";
    }
    
    public byte[] getEncoded() {
        return super.getEncoded();
    }
    
    /**
     * Any G28147Key, not only this subclass, counts as equal when its raw key bytes match. A null
     * argument fails the instanceof test and returns false.
     */
    public boolean equals(Object right) {
    	if (!(right instanceof G28147Key))
    		return false;
    	byte[] other_key_bytes = ((G28147Key) right).get_key_bytes();
    	byte[] key_bytes = this.get_key_bytes();
    	return Arrays.equals(key_bytes, other_key_bytes);
    }
    
}
