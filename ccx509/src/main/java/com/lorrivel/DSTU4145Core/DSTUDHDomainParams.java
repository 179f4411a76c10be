/*
 * Domain parameters for DSTU 4145 key agreement, filled either from explicit values through the
 * inherited init or from the named-curve table through setNamedCurve. The public constructor takes
 * the base point big-endian, while getEncodedBP can return it in either byte order. Named
 * instances start from the private no-argument constructor, which leaves every field unset until
 * setNamedCurve fills it.
 */
package com.lorrivel.DSTU4145Core;

import com.ixrodor.security.G28147Sblock;

import java.math.BigInteger;

/**
 * Parameters of the Diffie-Hellman key agreement on a DSTU 4145 curve. Their encodings (the
 * base point, the public keys) are little-endian.
 */
public class DSTUDHDomainParams extends DSTUDomainParams
{
	/**
	 * @param f the field GF(2^m)
	 * @param a the coefficient a, 0 or 1
	 * @param b the coefficient b
	 * @param n the order of the base point
	 * @param bp the compressed base point, big-endian (as {@link #getEncodedBP(boolean)
	 *        getEncodedBP(true)} gives it); null for none
	 * @param Sblock the S-box of GOST 28147-89 for the agreed keys, null for the default one
	 * @param bValidate check the parameters (see {@link DSTUDomainParams})
	 * @throws DSTUInvalidDomainParamsException the parameters fail a check
	 * @throws DSTUInvalidPolyException the basis polynomial is reducible (checked with bValidate)
	 */
	public DSTUDHDomainParams(DSTUField f, BigInteger a, BigInteger b, BigInteger n, byte[] bp,
			G28147Sblock Sblock, boolean bValidate)
			throws DSTUInvalidDomainParamsException, DSTUInvalidPolyException
	{
		// A null bp leaves the parameters without a base point; otherwise the bytes are read as an
		// unsigned big-endian number and decoded as a compressed point.
		init(f, a, b, n, bp == null ? null : new DSTUPoint(bp), Sblock, bValidate);
	}

	public DSTUDHDomainParams(DSTUDHDomainParams right)
	{
		super(right);
	}

	private DSTUDHDomainParams()
	{
	}

	/**
	 * @return the named curve index (0..9) of DSTU 4145-2002 with the default S-box
	 */
	public static DSTUDHDomainParams getNamedInstance(int index)
	{
		// A fresh default S-box is made on each call.
		return getNamedInstance(index, new G28147Sblock());
	}

	/**
	 * @return the named curve index (0..9) of DSTU 4145-2002 with the S-box Sblock
	 */
	public static DSTUDHDomainParams getNamedInstance(int index, G28147Sblock Sblock)
	{
		DSTUDHDomainParams params = new DSTUDHDomainParams();
		params.setNamedCurve(index, Sblock);
		return params;
	}

	/**
	 * @param be big-endian, otherwise little-endian
	 * @return the compressed base point as (m + 7) / 8 bytes, or null when there is none
	 */
	public byte[] getEncodedBP(boolean be)
	{
		if (m_BasePointEC == null)
			return null;
		// encodePoint yields big-endian bytes, so only a little-endian request is reversed.
		byte[] bp = encodePoint(m_BasePointEC);
		return be ? bp : DSTUUtils.reverseArray(bp);
	}
}
