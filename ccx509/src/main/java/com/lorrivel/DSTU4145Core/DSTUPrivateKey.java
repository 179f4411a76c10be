/*
 * Holds the secret scalar d of a DSTU 4145 key, checking its range once in the constructor.
 * getPublicKey derives the public point from d each time it is called. verify compares that
 * freshly computed point with another key's point, and getEncoded writes d out at the byte size of
 * n.
 */
package com.lorrivel.DSTU4145Core;

import com.ixrodor.util.PLYUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;

/**
 * Private key of the DSTU 4145-2002 digital signature: a number d, 0 &lt; d &lt; n.
 */
public class DSTUPrivateKey extends DSTUKey implements PrivateKey
{
	private static final long serialVersionUID = -1198226395014416683L;

	protected BigInteger m_d;

	/**
	 * @throws InvalidKeyException d is not in 1..n-1
	 */
	public DSTUPrivateKey(DSTUSignParams params, BigInteger d) throws InvalidKeyException
	{
		// signum() <= 0 rejects zero and negative values, and compareTo(n) >= 0 rejects n and
		// everything above it; with n = 11, d = 10 is accepted and d = 11 is not.
		if (d.signum() <= 0 || d.compareTo(params.getBasePointOrder()) >= 0)
			throw new InvalidKeyException("Особистий ключ лежить поза межами 0 < d < n.");
		m_params = params;
		m_d = d;
	}

	public BigInteger getPrivateKey()
	{
		return m_d;
	}

	/** @return the public key Q = -dP */
	public DSTUPublicKey getPublicKey()
	{
		return new DSTUPublicKey(m_params, m_params.getBasePointEC().multiply(m_d).negate());
	}

	/** @return true when pubKey belongs to this key */
	public boolean verify(DSTUPublicKey pubKey)
	{
		return pubKey != null && getPublicKey().toECPoint().equals(pubKey.toECPoint());
	}

	/** @return d, big-endian, as many bytes as n takes */
	@Override
	public byte[] getEncoded()
	{
		// The length handed to BigIntegerToBytes is the byte size of n, (bitLength + 7) / 8; a
		// 163-bit n gives 21.
		return PLYUtils.reverseArray(PLYUtils.BigIntegerToBytes(m_d, (m_params.getBasePointOrder().bitLength() + 7) / 8), 0, -1, 0);
	}
}
