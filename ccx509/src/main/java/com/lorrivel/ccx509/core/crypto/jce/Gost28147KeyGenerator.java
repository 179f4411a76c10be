/*
 * Produces 256-bit GOST 28147-89 secret keys by passing a SecureRandom to G28147KeyGenerator and
 * wrapping the result as Gost28147SecretKey. The init methods only record the random source.
 * generateKey creates a DSTUSecureRandom the first time none was given and keeps it for later
 * keys.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;
import com.ixrodor.security.G28147KeyGenerator;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * KeyGenerator "GOST28147" провайдера CipherJCE: випадкові 256-бітні ключі ГОСТ 28147-89
 * (G28147KeyGenerator). Without a SecureRandom the DSTU 4145 generator is used.
 */
public class Gost28147KeyGenerator extends KeyGeneratorSpi {

	public static final int KEY_SIZE = 256;

	protected SecureRandom random;

	public Gost28147KeyGenerator() {
	}

	@Override
	protected void engineInit(SecureRandom random) {
		this.random = random;
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
		// No parameter spec is accepted, null included, because the key has one size and no
		// options.
		throw new InvalidAlgorithmParameterException("Генератор ключів ГОСТ 28147-89 не має параметрів.");
	}

	@Override
	protected void engineInit(int keysize, SecureRandom random) {
		// Only KEY_SIZE is allowed; a null random passed here is also replaced later by
		// generateKey.
		if (keysize != KEY_SIZE)
			throw new InvalidParameterException("Довжина ключа ГОСТ 28147-89 - 256 біт, а не " + keysize);
		this.random = random;
	}

	@Override
	protected SecretKey engineGenerateKey() {
		if (random == null)
			random = new DSTUSecureRandom();
		return new Gost28147SecretKey(new G28147KeyGenerator(random).generate());
	}
}
