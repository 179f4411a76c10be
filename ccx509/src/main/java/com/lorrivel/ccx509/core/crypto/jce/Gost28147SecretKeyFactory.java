/*
 * Converts between JCA secret key forms and Gost28147SecretKey for GOST 28147-89. generateSecret
 * and translateKey both end in toKey, which demands exactly 32 bytes. getKeySpec goes the other
 * way and returns the key's encoding in a SecretKeySpec named GOST28147.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.ixrodor.security.G28147Key;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * SecretKeyFactory "GOST28147" провайдера CipherJCE. Ключ задається SecretKeySpec з 32 байтами
 * ключа (порядок байтів - як у G28147Key) і повертається як Gost28147SecretKey.
 */
public class Gost28147SecretKeyFactory extends SecretKeyFactorySpi {

	public Gost28147SecretKeyFactory() {
	}

	@Override
	protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
		if (!(keySpec instanceof SecretKeySpec))
			throw new InvalidKeySpecException("Очікується SecretKeySpec.");
		try {
			return toKey(((SecretKeySpec) keySpec).getEncoded());
		} catch (InvalidKeyException e) {
			throw new InvalidKeySpecException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
		// isAssignableFrom accepts SecretKeySpec and its supertypes such as KeySpec; null or any
		// other class is refused.
		if (keySpec == null || !keySpec.isAssignableFrom(SecretKeySpec.class))
			throw new InvalidKeySpecException("Непідтримувана специфікація ключа.");
		byte[] encoded = key.getEncoded();
		if (encoded == null)
			throw new InvalidKeySpecException("Ключ не має кодування.");
		return new SecretKeySpec(encoded, Gost28147Cipher.ALGORITHM);
	}

	@Override
	protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
		// A G28147Key that is not yet a Gost28147SecretKey is wrapped directly, with no length
		// check here; other keys need a 32-byte encoding.
		if (key instanceof Gost28147SecretKey)
			return key;
		if (key instanceof G28147Key)
			return new Gost28147SecretKey((G28147Key) key);
		if (key == null || key.getEncoded() == null)
			throw new InvalidKeyException("Ключ не має кодування.");
		return toKey(key.getEncoded());
	}

	private static SecretKey toKey(byte[] encoded) throws InvalidKeyException {
		// For example, a 16-byte array fails with a message naming 16.
		if (encoded.length != 32)
			throw new InvalidKeyException("Довжина ключа ГОСТ 28147-89 має бути 32 байти, а не " + encoded.length);
		return new Gost28147SecretKey(encoded);
	}
}
