/*
 * Holds the public point Q with its parameters. The generator builds it from a point it has just
 * computed, while subclasses load it from bytes through set_key, which decodes the encoding and
 * can check the point's order. getEncoded reverses set_key's decoding for the same parameters.
 */
package com.lorrivel.DSTU4145Core;

import com.lorrivel.DSTU4145Core.math.ec.ECPoint;

import java.security.InvalidKeyException;
import java.security.PublicKey;

/**
 * Public key of the Diffie-Hellman key agreement on a DSTU 4145 curve: the point Q = -dP.
 */
public class DSTUDHPublicKey implements PublicKey
{
	private static final long serialVersionUID = 6317054452083145510L;

	protected DSTUDHDomainParams m_params;
	protected ECPoint m_ptQ;

	/**
	 * Package-private and used with a freshly computed -dP, so no checks run here.
	 */
	DSTUDHPublicKey(DSTUDHDomainParams params, ECPoint ptQ)
	{
		m_params = params;
		m_ptQ = ptQ;
	}

	/** For subclasses, which call {@link #set_key}. */
	protected DSTUDHPublicKey()
	{
	}

	/**
	 * @param encoded the compressed point in the byte order of params
	 * @param bValidate check that the point has the order of the base point
	 * @throws InvalidKeyException the point is not on the curve, or fails the check
	 */
	protected void set_key(DSTUDHDomainParams params, byte[] encoded, boolean bValidate) throws InvalidKeyException
	{
		m_params = params;
		// DSTUPoint(byte[]) reads big-endian, so little-endian input is reversed first.
		byte[] be = params.is_big_endian() ? encoded : DSTUUtils.reverseArray(encoded);
		// decodePoint returns null when the compressed value gives no point on the curve.
		m_ptQ = params.decodePoint(new DSTUPoint(be));
		if (m_ptQ == null)
			throw new InvalidKeyException("Точка відкритого ключа не лежить на кривій.");
		// With bValidate, the point at infinity is refused, and so is any Q for which nQ is not
		// the point at infinity; without it only the curve test applies.
		if (bValidate && (m_ptQ.isInfinity() || !m_ptQ.multiply(params.getBasePointOrder()).isInfinity()))
			throw new InvalidKeyException("Невірне значення відкритого ключа.");
	}

	public DSTUDHDomainParams getParams()
	{
		return m_params;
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

	/**
	 * @return a new array with the compressed point, (m + 7) / 8 bytes, in the byte order of the
	 *         parameters (little-endian unless they say otherwise)
	 */
	@Override
	public byte[] getEncoded()
	{
		byte[] be = m_params.encodePoint(m_ptQ);
		// encodePoint is big-endian, so only the little-endian form is reversed.
		return m_params.is_big_endian() ? be : DSTUUtils.reverseArray(be);
	}
}
