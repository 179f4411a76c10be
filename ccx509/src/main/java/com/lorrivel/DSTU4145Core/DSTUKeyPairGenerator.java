/*
 * Follows the same procedure as the key-agreement generator but over DSTUSignParams: d comes from
 * rejection sampling, then -dP from the base point, which the parameters must carry.
 */
package com.lorrivel.DSTU4145Core;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * Generates key pairs of the DSTU 4145-2002 digital signature: a random d, 0 &lt; d &lt; n, and
 * Q = -dP.
 */
public class DSTUKeyPairGenerator
{
	protected SecureRandom m_rnd;

	public DSTUKeyPairGenerator(SecureRandom rnd)
	{
		m_rnd = rnd;
	}

	public KeyPair generate(DSTUSignParams params)
	{
		BigInteger n = params.getBasePointOrder();
		BigInteger d;
		// Draws stay below 2^bitLength(n), so fewer than two draws are needed on average.
		do
			d = new BigInteger(n.bitLength(), m_rnd);
		while (d.signum() == 0 || d.compareTo(n) >= 0);
		DSTUPublicKey pubKey = new DSTUPublicKey(params, params.getBasePointEC().multiply(d).negate());
		try
		{
			return new KeyPair(pubKey, new DSTUPrivateKey(params, d));
		}
		catch (java.security.InvalidKeyException e)
		{
			// d is in range by construction, so a refusal is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
