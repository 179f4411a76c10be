/*
 * Fills 32 bytes from the SecureRandom given at construction and wraps them as a G28147Key.
 */
package com.ixrodor.security;

import java.security.InvalidKeyException;
import java.security.SecureRandom;

/**
 * Generates random 256-bit ГОСТ 28147-89 keys.
 */
public class G28147KeyGenerator {

	private final SecureRandom m_random;

	public G28147KeyGenerator(SecureRandom random) {
		m_random = random;
	}

	public G28147Key generate() {
		byte[] byKey = new byte[32];
		m_random.nextBytes(byKey);
		try {
			return new G28147Key(byKey);
		} catch (InvalidKeyException e) {
			// A key the constructor refuses is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
