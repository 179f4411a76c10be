/*
 * Carries a point of a DSTU 4145 curve as plain numbers, with no field or curve attached, and
 * serves as the interchange form between bytes and ECPoint. A null y marks the compressed form,
 * which the domain parameters decompress. getXAsBytes gives the fixed-length big-endian bytes of x
 * used for encodings and hashing.
 */
package com.lorrivel.DSTU4145Core;

import java.math.BigInteger;

/**
 * A point of a DSTU 4145 curve as numbers: either both affine coordinates, or, with y null or
 * zero, the compressed form (x with its lowest bit replaced by Tr(y/x)) in x.
 */
public class DSTUPoint
{
	protected BigInteger m_bnX;
	protected BigInteger m_bnY;

	/**
	 * @param x the x coordinate, or the compressed point
	 * @param y the y coordinate, or null (or zero) for a compressed point
	 */
	public DSTUPoint(BigInteger x, BigInteger y)
	{
		m_bnX = x;
		// A zero y cannot be told apart from a compressed point, so it is stored as null.
		m_bnY = (y == null || y.signum() == 0) ? null : y;
	}

	/**
	 * @param compressed the compressed point, big-endian
	 */
	public DSTUPoint(byte[] compressed)
	{
		// The bytes are read as unsigned, so a leading byte of 0x80 or more still gives a positive
		// number.
		this(new BigInteger(1, compressed), null);
	}

	public BigInteger getX()
	{
		return m_bnX;
	}

	/** @return the y coordinate, or null for a compressed point */
	public BigInteger getY()
	{
		return m_bnY;
	}

	public boolean isCompressed()
	{
		return m_bnY == null;
	}

	/**
	 * @param m the degree of the field
	 * @return x as (m + 7) / 8 bytes, big-endian
	 */
	public byte[] getXAsBytes(int m)
	{
		byte[] out = new byte[(m + 7) / 8];
		// toByteArray may add a leading zero sign byte or return fewer bytes than needed; copying
		// the low n bytes right-aligned drops the former and zero-pads the latter, e.g. x = 0x80
		// gives 0x00 0x80, and for m = 8 only 0x80 is kept.
		byte[] x = m_bnX.toByteArray();
		int n = Math.min(x.length, out.length);
		System.arraycopy(x, x.length - n, out, out.length - n, n);
		return out;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof DSTUPoint))
			return false;
		DSTUPoint p = (DSTUPoint) o;
		if (!m_bnX.equals(p.m_bnX))
			return false;
		// A null y equals only another null y.
		return m_bnY == null ? p.m_bnY == null : m_bnY.equals(p.m_bnY);
	}

	@Override
	public int hashCode()
	{
		return m_bnX.hashCode() * 31 + (m_bnY == null ? 0 : m_bnY.hashCode());
	}

	@Override
	public String toString()
	{
		return m_bnY == null ? "(" + m_bnX.toString(16) + ")" : "(" + m_bnX.toString(16) + ", " + m_bnY.toString(16) + ")";
	}
}
