package com.lorrivel.sjwsa.ws;

import java.math.BigInteger;

import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Helper class for simple data encryption
 */

public class SslContextFactoryHelper {

	private static final BigInteger K = new BigInteger("00000000"); // NOSONAR

	/**
	 * Perform decoding of keystore password
	 *
	 * @param aSslContextFactory
	 *            SSL context factory
	 * @param aP
	 *            Encrypted keystore password
	 */

	public static void prepareKeyStore(SslContextFactory aSslContextFactory, String aP) {
		// aP must be a decimal integer string, otherwise NumberFormatException. The XOR result is
		// used as the password.
		String p = new BigInteger(aP).xor(K).toString();

		aSslContextFactory.setKeyStorePassword(p);
		// The keystore and the private key use the same password.
		aSslContextFactory.setKeyManagerPassword(p);
	}

}
