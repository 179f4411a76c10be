/*
 * Builds the DSTU 4145 curve and S-box parameter set in three ways. The checking constructor
 * accepts only the polynomial basis and passes everything else to init. The copy constructor and
 * clone go through the superclass copy. getNamedInstance fills an empty private instance with
 * setNamedCurve. The remaining methods read the base point in full or compressed form, set the
 * byte-order flag and compare curves without the S-box.
 */
package com.lorrivel.DSTU4145Core;

import com.ixrodor.security.G28147Sblock;

import java.math.BigInteger;

/**
 * Parameters of the DSTU 4145-2002 digital signature.
 */
public class DSTUSignParams extends DSTUDomainParams implements Cloneable
{
	/**
	 * @param f the field GF(2^m)
	 * @param a the coefficient a, 0 or 1
	 * @param b the coefficient b
	 * @param n the order of the base point
	 * @param bp the base point: both coordinates, or compressed (y null or zero); null for none
	 * @param Sblock the S-box of GOST 34.311 hashing, null for the default one
	 * @param nBasis the basis of the field: 0, the polynomial basis (the only one supported)
	 * @param bValidate check the parameters (see {@link DSTUDomainParams})
	 * @throws DSTUInvalidDomainParamsException the parameters fail a check
	 * @throws DSTUInvalidPolyException the basis polynomial is reducible (checked with bValidate)
	 */
	public DSTUSignParams(DSTUField f, BigInteger a, BigInteger b, BigInteger n, DSTUPoint bp,
			G28147Sblock Sblock, int nBasis, boolean bValidate)
			throws DSTUInvalidDomainParamsException, DSTUInvalidPolyException
	{
		// The basis is checked before init, so a non-polynomial basis fails before any parameter
		// is stored or validated.
		if (nBasis != 0)
			throw new DSTUInvalidDomainParamsException("Підтримується лише поліноміальний базис.");
		init(f, a, b, n, bp, Sblock, bValidate);
	}

	public DSTUSignParams(DSTUSignParams right)
	{
		super(right);
	}

	private DSTUSignParams()
	{
	}

	/**
	 * @param index the number (0..9) of the curve: m = 163, 167, 173, 179, 191, 233, 257, 307,
	 *        367, 431
	 * @return the named curve of DSTU 4145-2002 with the default S-box
	 */
	public static DSTUSignParams getNamedInstance(int index)
	{
		// A new G28147Sblock object is made on every call, so two named instances never receive
		// the same S-box object.
		return getNamedInstance(index, new G28147Sblock());
	}

	/**
	 * @return the named curve index (0..9) of DSTU 4145-2002 with the S-box Sblock
	 */
	public static DSTUSignParams getNamedInstance(int index, G28147Sblock Sblock)
	{
		DSTUSignParams params = new DSTUSignParams();
		params.setNamedCurve(index, Sblock);
		return params;
	}

	/**
	 * @param compressed give the compressed form
	 * @return the base point, or null when the parameters have none
	 */
	public DSTUPoint getBasePoint(boolean compressed)
	{
		if (m_BasePointEC == null)
			return null;
		// The compressed form comes from ECPoint.compress: x with Tr(y/x) in its lowest bit, and y
		// left null.
		if (compressed)
			return new DSTUPoint(m_BasePointEC.compress(), null);
		return new DSTUPoint(m_BasePointEC.getX().toBigInteger(), m_BasePointEC.getY().toBigInteger());
	}

	public void set_big_endian(boolean bBigEndian)
	{
		// Keys keep this params object by reference, so a later change of the flag is seen by
		// every key built on it.
		m_bBigEndian = bBigEndian;
	}

	/** @return true when the curves (field, a, b, n, base point) are the same */
	public boolean equalsIgnoreSbox(DSTUSignParams right)
	{
		return right != null && equalsCurve(right);
	}

	@Override
	public Object clone()
	{
		return new DSTUSignParams(this);
	}
}
