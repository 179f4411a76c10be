/*
 * Draws a private scalar by rejection sampling and derives the public point from the base point of
 * the given parameters, which must carry one.
 */
package com.lorrivel.DSTU4145Core;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * Generates key pairs of the Diffie-Hellman key agreement on a DSTU 4145 curve: a random d,
 * 0 &lt; d &lt; n, and Q = -dP, as for signature keys.
 */
public class DSTUDHKeyPairGenerator
{
	protected SecureRandom m_rnd;

	public DSTUDHKeyPairGenerator(SecureRandom rnd)
	{
		m_rnd = rnd;
	}

	public KeyPair generate(DSTUDHDomainParams params)
	{
		BigInteger n = params.getBasePointOrder();
		BigInteger d;
		// Each draw has as many random bits as n, so it lies in 0..2^bitLength-1; since n is at
		// least half that range, more than half of the draws are kept.
		do
			d = new BigInteger(n.bitLength(), m_rnd);
		while (d.signum() == 0 || d.compareTo(n) >= 0);
		DSTUDHPublicKey pubKey = new DSTUDHPublicKey(params, params.getBasePointEC().multiply(d).negate());
		try
		{
			return new KeyPair(pubKey, new DSTUDHPrivateKey(params, d));
		}
		catch (java.security.InvalidKeyException e)
		{
			// d is in range by construction, so the key constructor is not expected to refuse it.
			throw new IllegalStateException(e);
		}
	}
}
