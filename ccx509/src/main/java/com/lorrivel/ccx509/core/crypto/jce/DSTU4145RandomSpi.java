/*
 * Exposes the DSTU 4145 pseudorandom generator as a JCA SecureRandomSpi. Each SPI instance owns
 * one DSTUSecureRandom, created along with it, that serves both nextBytes and generateSeed.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;

import java.security.SecureRandomSpi;

/**
 * SecureRandom "DSTU4145" провайдера CipherJCE: генератор псевдовипадкової послідовності
 * ДСТУ 4145 (DSTU4145Rnd через {@link DSTUSecureRandom}).
 */
public class DSTU4145RandomSpi extends SecureRandomSpi {

	private static final long serialVersionUID = 1L;

	protected final DSTUSecureRandom random = new DSTUSecureRandom();

	public DSTU4145RandomSpi() {
	}

	/**
	 * The DSTU 4145 generator takes its key and synchro message from the platform source when it
	 * is created and has no way to add seed material later, so the seed is not used.
	 */
	@Override
	protected void engineSetSeed(byte[] seed) {
	}

	@Override
	protected void engineNextBytes(byte[] bytes) {
		random.nextBytes(bytes);
	}

	@Override
	protected byte[] engineGenerateSeed(int numBytes) {
		// Seed bytes come from the same generator stream as nextBytes, so a seed request also
		// advances that stream.
		byte[] seed = new byte[numBytes];
		random.nextBytes(seed);
		return seed;
	}
}
