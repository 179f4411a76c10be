/*
 * Affine point arithmetic on the DSTU 4145 binary curve, built on ECFieldElement.F2m. add, twice
 * and negate use the chord-and-tangent formulas for this curve, multiply chains doubling and
 * adding, and compress and decompress convert to and from a single number. Every point carries a
 * and b so results stay on the same curve, and null coordinates mark infinity.
 */
package com.lorrivel.DSTU4145Core.math.ec;

import com.lorrivel.DSTU4145Core.DSTUField;

import java.math.BigInteger;

/**
 * A point, in affine coordinates, of the elliptic curve y^2 + xy = x^3 + ax^2 + b over GF(2^m)
 * (DSTU 4145-2002). The point at infinity has no coordinates: getX and getY return null.
 * <br>
 * Compressed form (DSTU 4145-2002, 6.9): the x coordinate with its lowest bit replaced by
 * Tr(y/x). The lowest bit can be given up because every point of odd order has Tr(x) = Tr(a).
 */
public class ECPoint
{
	protected final ECFieldElement.F2m m_a, m_b;
	protected final ECFieldElement.F2m m_x, m_y;

	/**
	 * @param field the field of the curve
	 * @param a the coefficient a
	 * @param b the coefficient b
	 * @param x the x coordinate, below 2^m
	 * @param y the y coordinate, below 2^m
	 */
	public ECPoint(DSTUField field, BigInteger a, BigInteger b, BigInteger x, BigInteger y)
	{
		int m = field.getM();
		// bitLength > m rejects values of 2^m and up: for m = 163, 2^163 has bitLength 164. a and
		// b are not range-checked.
		if (x.signum() < 0 || y.signum() < 0 || x.bitLength() > m || y.bitLength() > m)
			throw new IllegalArgumentException("A coordinate lies outside GF(2^" + m + ")");
		m_a = new ECFieldElement.F2m(field, a);
		m_b = new ECFieldElement.F2m(field, b);
		m_x = new ECFieldElement.F2m(field, x);
		m_y = new ECFieldElement.F2m(field, y);
	}

	/** x and y null give the point at infinity. */
	ECPoint(ECFieldElement.F2m a, ECFieldElement.F2m b, ECFieldElement.F2m x, ECFieldElement.F2m y)
	{
		m_a = a;
		m_b = b;
		m_x = x;
		m_y = y;
	}

	/**
	 * Restores a point from its compressed form.
	 *
	 * @param xc the compressed point, below 2^m
	 * @return the point, or null when the curve has no point of odd order with this x
	 */
	public static ECPoint decompress(DSTUField field, BigInteger a, BigInteger b, BigInteger xc)
	{
		if (xc.signum() < 0 || xc.bitLength() > field.getM())
			return null;
		ECFieldElement.F2m fa = new ECFieldElement.F2m(field, a);
		ECFieldElement.F2m fb = new ECFieldElement.F2m(field, b);
		if (xc.signum() == 0)
		{
			// (0, sqrt(b)); the square root of b is b^(2^(m-1))
			ECFieldElement y = fb.power2mod(BigInteger.ONE.shiftLeft(field.getM() - 1));
			return new ECPoint(fa, fb, new ECFieldElement.F2m(fa, BigInteger.ZERO), (ECFieldElement.F2m) y);
		}
		// k, the lowest bit of xc, carries Tr(y/x); the true lowest bit of x is restored next from
		// the rule Tr(x) = Tr(a).
		int k = xc.testBit(0) ? 1 : 0;
		ECFieldElement.F2m x = new ECFieldElement.F2m(fa, xc.clearBit(0));
		// For odd m, adding 1 flips the trace because Tr(1) = 1, so setting bit 0 makes Tr(x)
		// match Tr(a).
		if (x.trace() != fa.trace())
			x = new ECFieldElement.F2m(fa, x.toBigInteger().setBit(0));
		// x = 0 remains only for xc = 1 with Tr(a) = 0, and the division by x^2 below needs x
		// nonzero.
		if (x.toBigInteger().signum() == 0)
			return null;
		// z = y/x solves z^2 + z = x + a + b/x^2
		ECFieldElement.F2m w = (ECFieldElement.F2m) x.add(fa).add(fb.multiply(((ECFieldElement.F2m) x.square()).invert()));
		// z^2 + z = w has a solution only when Tr(w) = 0; otherwise no point has this x.
		if (w.trace() != 0)
			return null;
		ECFieldElement.F2m z = w.halfTrace();
		// The two roots are z and z + 1, whose traces differ for odd m, so flipping bit 0 picks
		// the root whose trace equals k.
		if (z.trace() != k)
			z = new ECFieldElement.F2m(fa, z.toBigInteger().flipBit(0));
		return new ECPoint(fa, fb, x, (ECFieldElement.F2m) z.multiply(x));
	}

	/** @return the compressed form of the point (not at infinity) */
	public BigInteger compress()
	{
		BigInteger x = m_x.toBigInteger();
		if (x.signum() == 0)
			return x;
		// Tr(y/x) tells the point from its negative (x, x + y), whose y/x is larger by 1.
		int k = ((ECFieldElement.F2m) m_y.multiply(m_x.invert())).trace();
		return k == 1 ? x.setBit(0) : x.clearBit(0);
	}

	public ECFieldElement getX()
	{
		return m_x;
	}

	public ECFieldElement getY()
	{
		return m_y;
	}

	public boolean isInfinity()
	{
		return m_x == null;
	}

	/** @return true for the point at infinity and for a point whose coordinates satisfy the equation */
	public boolean isOnCurve()
	{
		if (isInfinity())
			return true;
		ECFieldElement xx = m_x.square();
		ECFieldElement left = m_y.square().add(m_x.multiply(m_y));
		ECFieldElement right = xx.multiply(m_x).add(m_a.multiply(xx)).add(m_b);
		return left.equals(right);
	}

	public ECPoint negate()
	{
		if (isInfinity())
			return this;
		// The negative of (x, y) on this curve is (x, x + y).
		return new ECPoint(m_a, m_b, m_x, (ECFieldElement.F2m) m_x.add(m_y));
	}

	public ECPoint add(ECPoint q)
	{
		if (isInfinity())
			return q;
		if (q.isInfinity())
			return this;
		// For points on the curve, equal x leaves only two cases: q is this point or its negative.
		if (m_x.equals(q.m_x))
		{
			if (m_y.equals(q.m_y))
				return twice();
			// q = -this
			return new ECPoint(m_a, m_b, null, null);
		}
		ECFieldElement.F2m sx = (ECFieldElement.F2m) m_x.add(q.m_x);
		ECFieldElement lambda = m_y.add(q.m_y).multiply(sx.invert());
		ECFieldElement x3 = lambda.square().add(lambda).add(sx).add(m_a);
		ECFieldElement y3 = lambda.multiply(m_x.add(x3)).add(x3).add(m_y);
		return new ECPoint(m_a, m_b, (ECFieldElement.F2m) x3, (ECFieldElement.F2m) y3);
	}

	public ECPoint twice()
	{
		// A point with x = 0 equals its own negative (0, y), so doubling it gives infinity; this
		// also keeps invert away from zero.
		if (isInfinity() || m_x.toBigInteger().signum() == 0)
			return new ECPoint(m_a, m_b, null, null);
		ECFieldElement lambda = m_x.add(m_y.multiply(m_x.invert()));
		ECFieldElement x3 = lambda.square().add(lambda).add(m_a);
		ECFieldElement y3 = m_x.square().add(lambda.multiply(x3)).add(x3);
		return new ECPoint(m_a, m_b, (ECFieldElement.F2m) x3, (ECFieldElement.F2m) y3);
	}

	/** @return k times this point, by doubling and adding from the top bit of k */
	public ECPoint multiply(BigInteger k)
	{
		if (k.signum() < 0)
			return negate().multiply(k.negate());
		ECPoint r = new ECPoint(m_a, m_b, null, null);
		// Double-and-add from the top bit: for k = 6 (binary 110) r runs through P, 2P, 3P and 6P,
		// and k = 0 gives infinity.
		for (int i = k.bitLength() - 1; i >= 0; i--)
		{
			r = r.twice();
			if (k.testBit(i))
				r = r.add(this);
		}
		return r;
	}

	/** Points are equal when both are at infinity or both coordinates are. */
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof ECPoint))
			return false;
		ECPoint p = (ECPoint) o;
		// Infinity equals only infinity; coordinates are compared through F2m.equals on reduced
		// values.
		if (isInfinity() || p.isInfinity())
			return isInfinity() && p.isInfinity();
		return m_x.equals(p.m_x) && m_y.equals(p.m_y);
	}

	@Override
	public int hashCode()
	{
		// Gives 0 for infinity and otherwise combines the reduced coordinate hashes, matching
		// equals.
		return isInfinity() ? 0 : m_x.hashCode() * 31 + m_y.hashCode();
	}

	@Override
	public String toString()
	{
		return isInfinity() ? "(infinity)" : "(" + m_x + ", " + m_y + ")";
	}
}
