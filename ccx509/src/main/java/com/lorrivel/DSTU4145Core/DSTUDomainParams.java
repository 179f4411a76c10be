/*
 * Holds and checks the curve data shared by DSTU 4145 signature and key-agreement parameters. A
 * subclass fills the fields either through init, which can validate explicit values, or through
 * setNamedCurve from s_NamedCurves. One of the two must run before anything else, since
 * decodePoint, encodePoint and the comparisons read m_Field, m_A and m_B. decodePoint and
 * encodePoint convert between DSTUPoint numbers and ECPoint, always with big-endian bytes; the
 * byte-order flag only tells subclasses how to turn their own encodings around. equals compares
 * the curve and the S-box, while equalsCurve compares the curve alone.
 */
package com.lorrivel.DSTU4145Core;

import com.lorrivel.DSTU4145Core.math.ec.ECPoint;
import com.ixrodor.security.G28147Sblock;

import java.math.BigInteger;

/**
 * Domain parameters of DSTU 4145-2002: the field GF(2^m), the curve y^2 + xy = x^3 + ax^2 + b,
 * the base point P and its order n, and the S-box of GOST 28147-89 that goes with them (for
 * GOST 34.311 hashing). Common part of the signature and the key agreement parameters.
 */
public abstract class DSTUDomainParams
{
	/**
	 * The recommended curves of DSTU 4145-2002, in the order of their named-curve numbers 0..9:
	 * m, a, b, n, x(P), y(P). The basis polynomial of each is the one DSTUField lists for its m.
	 */
	static final String[][] s_NamedCurves =
	{
		{ "163", "1", "5ff6108462a2dc8210ab403925e638a19c1455d21",
				"400000000000000000002bec12be2262d39bcf14d",
				"2e2f85f5dd74ce983a5c4237229daf8a3f35823be",
				"3826f008a8c51d7b95284d9d03ff0e00ce2cd723a" },
		{ "167", "1", "6ee3ceeb230811759f20518a0930f1a4315a827dac",
				"3fffffffffffffffffffffb12ebcc7d7f29ff7701f",
				"7a1f6653786a68192803910a3d30b2a2018b21cd54",
				"5f49eb26781c0ec6b8909156d98ed435e45fd59918" },
		{ "173", "0", "108576c80499db2fc16eddf6853bbb278f6b6fb437d9",
				"800000000000000000000189b4e67606e3825bb2831",
				"4d41a619bcc6eadf0448fa22fad567a9181d37389ca",
				"10b51cc12849b234c75e6dd2028bf7ff5c1ce0d991a1" },
		{ "179", "1", "4a6e0856526436f2f88dd07a341e32d04184572beb710",
				"3ffffffffffffffffffffffb981960435fe5ab64236ef",
				"6ba06fe51464b2bd26dc57f48819ba9954667022c7d03",
				"25fbc363582dcec065080ca8287aaff09788a66dc3a9e" },
		{ "191", "1", "7bc86e2102902ec4d5890e8b6b4981ff27e0482750fefc03",
				"40000000000000000000000069a779cac1dabc6788f7474f",
				"714114b762f2ff4a7912a6d2ac58b9b5c2fcfe76daeb7129",
				"29c41e568b77c617efe5902f11db96fa9613cd8d03db08da" },
		{ "233", "1", "6973b15095675534c7cf7e64a21bd54ef5dd3b8a0326aa936ece454d2c",
				"1000000000000000000000000000013e974e72f8a6922031d2603cfe0d7",
				"3fcda526b6cdf83ba1118df35b3c31761d3545f32728d003eeb25efe96",
				"9ca8b57a934c54deeda9e54a7bbad95e3b2e91c54d32be0b9df96d8d35" },
		{ "257", "0", "1cef494720115657e18f938d7a7942394ff9425c1458c57861f9eea6adbe3be10",
				"800000000000000000000000000000006759213af182e987d3e17714907d470d",
				"2a29ef207d0e9b6c55cd260b306c7e007ac491ca1b10c62334a9e8dcd8d20fb7",
				"10686d41ff744d4449fccf6d8eea03102e6812c93a9d60b978b702cf156d814ef" },
		{ "307", "1", "393c7f7d53666b5054b5e6c6d3de94f4296c0c599e2e2e241050df18b6090bdc90186904968bb",
				"3ffffffffffffffffffffffffffffffffffffffc079c2f3825da70d390fbba588d4604022b7b7",
				"216ee8b189d291a0224984c1e92f1d16bf75ccd825a087a239b276d3167743c52c02d6e7232aa",
				"5d9306bacd22b7faeb09d2e049c6e2866c5d1677762a8f2f2dc9a11c7f7be8340ab2237c7f2a0" },
		{ "367", "1", "43fc8ad242b0b7a6f3d1627ad5654447556b47bf6aa4a64b0c2afe42cadab8f93d92394c79a79755437b56995136",
				"40000000000000000000000000000000000000000000009c300b75a3fa824f22428fd28ce8812245ef44049b2d49",
				"324a6eddd512f08c49a99ae0d3f961197a76413e7be81a400ca681e09639b5fe12e59a109f78bf4a373541b3b9a1",
				"1ab597a5b4477f59e39539007c7f977d1a567b92b043a49c6b61984c3fe3481aaf454cd41ba1f051626442b3c10" },
		{ "431", "1", "3ce10490f6a708fc26dfe8c3d27c4f94e690134d5bff988d8d28aaeaede975936c66bac536b18ae2dc312ca493117daa469c640caf3",
				"3fffffffffffffffffffffffffffffffffffffffffffffffffffffba3175458009a8c0a724f02f81aa8a1fcbaf80d90c7a95110504cf",
				"1a62ba79d98133a16bbae7ed9a8e03c32e0824d57aef72f88986874e5aae49c27bed49a2a95058068426c2171e99fd3b43c5947c857d",
				"70b5e1e14031c1f70bbefe96bdde66f451754b4ca5f48da241f331aa396b8d1839a855c1769b1ea14ba53308b5e2723724e090e02db9" },
	};

	/**
	 * The copy constructor copies this field; it does not share it.
	 */
	protected DSTUField m_Field;
	/**
	 * After init or setNamedCurve, a is 0 or 1.
	 */
	protected BigInteger m_A;
	protected BigInteger m_B;
	/**
	 * init takes n as given; only validate tests it.
	 */
	protected BigInteger m_BasePointOrder;
	/** null when the parameters carry no base point */
	protected ECPoint m_BasePointEC;
	/** null stands for the default S-box */
	protected G28147Sblock m_Sblock;
	/** the number of the named curve, -1 for explicit parameters */
	protected int m_nNamedCurve = -1;
	/** byte order of the encodings the parameters go with: DSTU (big-endian) or little-endian */
	protected boolean m_bBigEndian = false;

	protected DSTUDomainParams()
	{
	}

	/**
	 * Only the field is copied; the numbers, the base point and the S-box stay shared references
	 * with right.
	 */
	protected DSTUDomainParams(DSTUDomainParams right)
	{
		m_Field = new DSTUField(right.m_Field);
		m_A = right.m_A;
		m_B = right.m_B;
		m_BasePointOrder = right.m_BasePointOrder;
		m_BasePointEC = right.m_BasePointEC;
		m_Sblock = right.m_Sblock;
		m_nNamedCurve = right.m_nNamedCurve;
		m_bBigEndian = right.m_bBigEndian;
	}

	/**
	 * Sets explicit parameters and, with bValidate, checks them: the basis polynomial is
	 * irreducible, a is 0 or 1, 0 &lt; b &lt; 2^m, n is a prime above 2^160 whose multiple n*h
	 * (h = 2 for a = 1, 4 for a = 0) lies within the Hasse bound of 2^m + 1, and the base point
	 * lies on the curve and has order n.
	 *
	 * @param bp the base point: both coordinates, or compressed; null for none
	 */
	protected void init(DSTUField f, BigInteger a, BigInteger b, BigInteger n, DSTUPoint bp,
			G28147Sblock Sblock, boolean bValidate)
			throws DSTUInvalidDomainParamsException, DSTUInvalidPolyException
	{
		// The DSTUField built here with the check flag serves only to throw
		// DSTUInvalidPolyException for a reducible polynomial; the object is then dropped.
		if (bValidate)
			new DSTUField(f.getM(), f.getK3(), f.getK2(), f.getK1(), true);
		int m = f.getM();
		if (a.signum() < 0 || a.compareTo(BigInteger.ONE) > 0)
			throw new DSTUInvalidDomainParamsException("Коефіцієнт A має дорівнювати 0 або 1.");
		// b must be nonzero and fit in m bits, so for m = 163 any b from 1 to 2^163 - 1 passes.
		if (b.signum() <= 0 || b.bitLength() > m)
			throw new DSTUInvalidDomainParamsException("Коефіцієнт B лежить поза полем.");
		// The fields are set before the base point is decoded, since decodePoint reads m_Field,
		// m_A and m_B.
		m_Field = new DSTUField(f);
		m_A = a;
		m_B = b;
		m_BasePointOrder = n;
		m_Sblock = Sblock;
		// These are reset so a re-initialised object is not still reported as named and does not
		// keep an older base point.
		m_nNamedCurve = -1;
		m_BasePointEC = null;
		if (bp != null)
		{
			// A compressed bp is decompressed; a full one is range-checked and tested on the
			// curve.
			m_BasePointEC = decodePoint(bp);
			if (m_BasePointEC == null)
				throw new DSTUInvalidDomainParamsException("Базова точка не лежить на кривій.");
		}
		// validate runs last because it reads the base point just set.
		if (bValidate)
			validate();
	}

	private void validate() throws DSTUInvalidDomainParamsException
	{
		int m = m_Field.getM();
		BigInteger n = m_BasePointOrder;
		// A bitLength above 160 means n is at least 2^160, and isProbablePrime(64) errs with
		// probability at most 2^-64.
		if (n.bitLength() <= 160 || !n.isProbablePrime(64))
			throw new DSTUInvalidDomainParamsException("Порядок базової точки не є простим числом, більшим за 2^160.");
		// The cofactor h is 4 when a = 0 and 2 when a = 1, so n*h should equal the curve order.
		BigInteger h = BigInteger.valueOf(m_A.signum() == 0 ? 4 : 2);
		BigInteger diff = n.multiply(h).subtract(BigInteger.ONE.shiftLeft(m).add(BigInteger.ONE)).abs();
		// Hasse: |n*h - (2^m + 1)| <= 2 * 2^(m/2), that is, its square <= 2^(m+2)
		if (diff.multiply(diff).compareTo(BigInteger.ONE.shiftLeft(m + 2)) > 0)
			throw new DSTUInvalidDomainParamsException("Порядок базової точки не відповідає порядку кривої.");
		if (m_BasePointEC != null)
		{
			// This repeats the curve test and also refuses the point at infinity, which
			// decodePoint lets through.
			if (m_BasePointEC.isInfinity() || !m_BasePointEC.isOnCurve())
				throw new DSTUInvalidDomainParamsException("Базова точка не лежить на кривій.");
			// With n prime and P finite, nP being infinity means P has order exactly n.
			if (!m_BasePointEC.multiply(n).isInfinity())
				throw new DSTUInvalidDomainParamsException("Порядок базової точки не дорівнює n.");
		}
	}

	/**
	 * Sets the named curve index (0..9) with the S-box Sblock.
	 */
	protected void setNamedCurve(int index, G28147Sblock Sblock)
	{
		// The valid range 0..9 follows from the table length.
		if (index < 0 || index >= s_NamedCurves.length)
			throw new IllegalArgumentException("Неприпустимий номер іменованої кривої: " + index);
		String[] c = s_NamedCurves[index];
		int m = Integer.parseInt(c[0]);
		// The basis polynomial comes from DSTUField's table row for m; entries 1 to 3 are passed
		// in the K3, K2, K1 order that init reads them.
		int[] poly = DSTUField.s_ValidPolyTable[DSTUField.GetDegreeTableIndex(m)];
		try
		{
			// The field is built without the check, so a refusal here can only come from the fixed
			// tables and is rethrown unchecked.
			m_Field = new DSTUField(m, poly[1], poly[2], poly[3], false);
		}
		catch (DSTUInvalidPolyException e)
		{
			throw new IllegalStateException(e);
		}
		m_A = new BigInteger(c[1], 16);
		m_B = new BigInteger(c[2], 16);
		m_BasePointOrder = new BigInteger(c[3], 16);
		// Table coordinates are used without the curve and order tests of validate.
		m_BasePointEC = new ECPoint(m_Field, m_A, m_B, new BigInteger(c[4], 16), new BigInteger(c[5], 16));
		m_Sblock = Sblock;
		// m_bBigEndian is left as it was.
		m_nNamedCurve = index;
	}

	/**
	 * @return the point of these parameters, decompressed if need be, or null when it does not
	 *         lie on the curve
	 */
	protected ECPoint decodePoint(DSTUPoint pt)
	{
		// A point given with y zero also lands here, because DSTUPoint stores a zero y as null.
		if (pt.isCompressed())
			return ECPoint.decompress(m_Field, m_A, m_B, pt.getX());
		int m = m_Field.getM();
		// Each coordinate must be a non-negative number of at most m bits, that is a field
		// element, before the curve equation is tested.
		if (pt.getX().bitLength() > m || pt.getY().bitLength() > m || pt.getX().signum() < 0 || pt.getY().signum() < 0)
			return null;
		ECPoint p = new ECPoint(m_Field, m_A, m_B, pt.getX(), pt.getY());
		return p.isOnCurve() ? p : null;
	}

	/** @return the compressed form of p as (m + 7) / 8 bytes, big-endian */
	protected byte[] encodePoint(ECPoint p)
	{
		// For m = 163 this gives 21 bytes.
		return new DSTUPoint(p.compress(), null).getXAsBytes(m_Field.getM());
	}

	public BigInteger getA()
	{
		return m_A;
	}

	public BigInteger getB()
	{
		return m_B;
	}

	public BigInteger getBasePointOrder()
	{
		return m_BasePointOrder;
	}

	/** @return the base point, or null when the parameters have none */
	public ECPoint getBasePointEC()
	{
		return m_BasePointEC;
	}

	public DSTUField getField()
	{
		return m_Field;
	}

	/** @return the S-box, or null when none was given (the default one applies) */
	public G28147Sblock getSblock()
	{
		return m_Sblock;
	}

	/**
	 * Changing the S-box changes what equals compares but not hashCode.
	 */
	public void setSblock(G28147Sblock Sblock)
	{
		m_Sblock = Sblock;
	}

	public boolean isNamedCurve()
	{
		return m_nNamedCurve >= 0;
	}

	/** @return the number (0..9) of the named curve, or -1 */
	public int getNamedCurveIndex()
	{
		return m_nNamedCurve;
	}

	public boolean is_big_endian()
	{
		return m_bBigEndian;
	}

	/** The curves are compared; the S-box, the byte order and the naming are not. */
	protected boolean equalsCurve(DSTUDomainParams p)
	{
		if (!m_Field.equals(p.m_Field) || !m_A.equals(p.m_A) || !m_B.equals(p.m_B)
				|| !m_BasePointOrder.equals(p.m_BasePointOrder))
			return false;
		// A null base point matches only another null.
		return m_BasePointEC == null ? p.m_BasePointEC == null : m_BasePointEC.equals(p.m_BasePointEC);
	}

	/** The curves and the S-boxes (null as the default one) are compared. */
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		// The classes must match exactly, so objects of different subclasses never compare equal,
		// even on the same curve.
		if (o == null || o.getClass() != getClass())
			return false;
		DSTUDomainParams p = (DSTUDomainParams) o;
		// A null S-box is replaced by a default instance, so null and an explicit default table
		// compare equal.
		G28147Sblock l = m_Sblock == null ? new G28147Sblock() : m_Sblock;
		G28147Sblock r = p.m_Sblock == null ? new G28147Sblock() : p.m_Sblock;
		return equalsCurve(p) && l.equals(r);
	}

	@Override
	public int hashCode()
	{
		// Only m, b and n are used, all of which equals compares, so equal objects hash alike; the
		// S-box is left out.
		return (m_Field.getM() * 31 + m_B.hashCode()) * 31 + m_BasePointOrder.hashCode();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		if (isNamedCurve())
			sb.append("named curve ").append(m_nNamedCurve).append(", ");
		sb.append("field ").append(m_Field).append(", A=").append(m_A.toString(16)).append(", B=")
				.append(m_B.toString(16)).append(", n=").append(m_BasePointOrder.toString(16));
		if (m_BasePointEC != null)
			sb.append(", P=").append(m_BasePointEC);
		sb.append(m_bBigEndian ? ", big-endian" : ", little-endian");
		// A null S-box and the default one both print nothing.
		if (m_Sblock != null && !m_Sblock.is_default())
			sb.append(", own S-box");
		return sb.toString();
	}
}
