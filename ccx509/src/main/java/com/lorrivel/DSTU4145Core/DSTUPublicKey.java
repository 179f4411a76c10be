/*
 * Holds the public point Q of a DSTU 4145 key. The public constructor and set_key turn a DSTUPoint
 * into a curve point through the parameters' decodePoint, and can also require that n·Q is the
 * point at infinity. The package constructor takes a ready point without checks, which is how
 * DSTUPrivateKey.getPublicKey builds keys. A subclass starts from the empty constructor and must
 * call set_key before the key is used, since m_ptQ is otherwise unset.
 */
package com.lorrivel.DSTU4145Core;

import com.lorrivel.DSTU4145Core.math.ec.ECPoint;

import java.security.InvalidKeyException;
import java.security.PublicKey;

/**
 * Public key of the DSTU 4145-2002 digital signature: the point Q = -dP, d being the private key.
 */
public class DSTUPublicKey extends DSTUKey implements PublicKey
{
	private static final long serialVersionUID = 2874152003914276211L;

	protected ECPoint m_ptQ;

	/**
	 * @param params the signature parameters
	 * @param pt the point: both coordinates, or compressed
	 * @param bValidate check that the point has the order of the base point
	 * @throws InvalidKeyException the point is not on the curve, or fails the check
	 */
	public DSTUPublicKey(DSTUSignParams params, DSTUPoint pt, boolean bValidate) throws InvalidKeyException
	{
		set_key(params, pt, bValidate);
	}

	DSTUPublicKey(DSTUSignParams params, ECPoint ptQ)
	{
		m_params = params;
		m_ptQ = ptQ;
	}

	/** For subclasses, which call {@link #set_key}. */
	protected DSTUPublicKey()
	{
	}

	protected void set_key(DSTUSignParams params, DSTUPoint pt, boolean bValidate) throws InvalidKeyException
	{
		m_params = params;
		m_ptQ = params.decodePoint(pt);
		// A null from decodePoint is reported as a point off the curve, before any order check
		// runs.
		if (m_ptQ == null)
			throw new InvalidKeyException("Точка відкритого ключа не лежить на кривій.");
		if (bValidate && !verify())
			throw new InvalidKeyException("Невірне значення відкритого ключа.");
	}

	/**
	 * @param compressed give the compressed form
	 * @return the point of the key
	 */
	public DSTUPoint getPublicKey(boolean compressed)
	{
		if (compressed)
			return new DSTUPoint(m_ptQ.compress(), null);
		return new DSTUPoint(m_ptQ.getX().toBigInteger(), m_ptQ.getY().toBigInteger());
	}

	public ECPoint toECPoint()
	{
		return m_ptQ;
	}

	/**
	 * @return true when the point is not at infinity, lies on the curve and has the order of the
	 *         base point
	 */
	public boolean verify()
	{
		if (m_ptQ.isInfinity() || !m_ptQ.isOnCurve())
			return false;
		// Multiplying by the base-point order n gives infinity exactly when the order of Q divides
		// n.
		return m_ptQ.multiply(m_params.getBasePointOrder()).isInfinity();
	}

	/**
	 * @return a new array with the compressed point, (m + 7) / 8 bytes, big-endian
	 */
	@Override
	public byte[] getEncoded()
	{
		return m_params.encodePoint(m_ptQ);
	}

	/** Keys are equal when their points and parameters (the byte order aside) are. */
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof DSTUPublicKey))
			return false;
		DSTUPublicKey k = (DSTUPublicKey) o;
		return m_ptQ.equals(k.m_ptQ) && m_params.equals(k.m_params);
	}

	@Override
	public int hashCode()
	{
		// Uses only the point, which stays consistent with equals because keys that are equal
		// always have equal points.
		return m_ptQ.hashCode();
	}
}
