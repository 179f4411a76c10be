/*
 * Adapts Gost34311Hash to the JCA MessageDigest SPI, with one hash object per instance that all
 * calls share. An array update with offset -1 replaces that object with one built on the given
 * S-box. That both sets the S-box and drops any bytes hashed so far. engineDigest returns the
 * finished value.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.ccx509.core.crypto.digests.Gost34311Hash;
import com.ixrodor.security.G28147Sblock;

import java.security.InvalidKeyException;
import java.security.MessageDigestSpi;

/**
 * MessageDigest "GOST34311" провайдера CipherJCE (ГОСТ 34.311-95 над {@link Gost34311Hash}).
 * <p>
 * Блок підстановок, відмінний від стандартного, задається викликом update(sbox, -1, sbox.length)
 * з 128-байтовим (або 64-байтовим) блоком: such a call starts a new hash with that S-box instead
 * of hashing the bytes. Reset keeps the S-box.
 */
public class Gost34311MessageDigest extends MessageDigestSpi {

	protected Gost34311Hash hash = new Gost34311Hash();

	public Gost34311MessageDigest() {
	}

	@Override
	protected int engineGetDigestLength() {
		return Gost34311Hash.HASH_LENGTH;
	}

	@Override
	protected void engineUpdate(byte input) {
		hash.update(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		if (offset == -1) {
			byte[] sbox = new byte[len];
			// The S-box is copied from index 0 because the offset is only the marker, so input
			// must hold at least len bytes.
			System.arraycopy(input, 0, sbox, 0, len);
			try {
				hash = new Gost34311Hash(new G28147Sblock(sbox));
			} catch (InvalidKeyException e) {
				throw new IllegalArgumentException("Неприпустимий блок підстановок ГОСТ 34.311: " + e.getLocalizedMessage(), e);
			}
			return;
		}
		hash.update(input, offset, len);
	}

	@Override
	protected byte[] engineDigest() {
		return hash.doFinal();
	}

	@Override
	protected void engineReset() {
		hash.reset();
	}
}
