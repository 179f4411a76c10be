/*
 * Holds the secret scalar with its parameters and checks its range at construction. It can confirm
 * a public key by recomputing -dP, and getEncoded gives the scalar as a fixed-length byte string
 * sized by n.
 */
package com.lorrivel.DSTU4145Core;

import com.ixrodor.util.PLYUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;

/**
 * Private key of the Diffie-Hellman key agreement on a DSTU 4145 curve: a number d, 0 &lt; d &lt; n.
 */
public class DSTUDHPrivateKey implements PrivateKey
{
	private static final long serialVersionUID = -4712981067513092846L;

	protected DSTUDHDomainParams m_params;
	protected BigInteger m_d;

	/**
	 * @throws InvalidKeyException d is not in 1..n-1
	 */
	public DSTUDHPrivateKey(DSTUDHDomainParams params, BigInteger d) throws InvalidKeyException
	{
		// Zero, negative values and values at or above n are refused.
		if (d.signum() <= 0 || d.compareTo(params.getBasePointOrder()) >= 0)
			throw new InvalidKeyException("Особистий ключ лежить поза межами 0 < d < n.");
		m_params = params;
		m_d = d;
	}

	public DSTUDHDomainParams getParams()
	{
		return m_params;
	}

	public BigInteger getPrivateKey()
	{
		return m_d;
	}

	/** @return true when pubKey (Q = -dP) belongs to this key */
	public boolean verify(DSTUDHPublicKey pubKey)
	{
		// The recomputed -dP is compared with pubKey's point only; the parameters of pubKey are
		// not compared.
		return pubKey != null && m_params.getBasePointEC().multiply(m_d).negate().equals(pubKey.m_ptQ);
	}

	@Override
	public String getAlgorithm()
	{
		return "DSTU4145DH";
	}

	@Override
	public String getFormat()
	{
		return "RAW";
	}

	/** @return d, big-endian, as many bytes as n takes */
	@Override
	public byte[] getEncoded()
	{
		// The length comes from n: for the 163-bit order of named curve 0, (163 + 7) / 8 = 21
		// bytes.
		return PLYUtils.reverseArray(PLYUtils.BigIntegerToBytes(m_d, (m_params.getBasePointOrder().bitLength() + 7) / 8), 0, -1, 0);
	}
}
