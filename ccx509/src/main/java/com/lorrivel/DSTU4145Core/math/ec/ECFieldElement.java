/*
 * Binary-field arithmetic for the DSTU 4145 curve code. The abstract type names the operations,
 * and F2m implements them for GF(2^m) on BigInteger bit strings: addition is xor, multiplication
 * is shift-and-xor, and squaring spreads bits, with one reduce routine bringing results below
 * degree m. ECPoint uses the package-only inversion, trace and half-trace for division,
 * compression and decompression.
 */
package com.lorrivel.DSTU4145Core.math.ec;

import com.lorrivel.DSTU4145Core.DSTUField;

import java.math.BigInteger;

/**
 * An element of a finite field.
 */
public abstract class ECFieldElement
{
	/** @return the value as a number; for GF(2^m) bit i is the coefficient of x^i */
	public abstract BigInteger toBigInteger();

	/**
	 * In GF(2^m) addition is coefficient-wise xor, so every element is its own negative and add
	 * also serves as subtraction.
	 */
	public abstract ECFieldElement add(ECFieldElement b);

	public abstract ECFieldElement multiply(ECFieldElement b);

	public abstract ECFieldElement square();

	/** @return the greatest common divisor of the two values taken as polynomials */
	public abstract ECFieldElement gcd(ECFieldElement b);

	/** @return this raised to the power e */
	public abstract ECFieldElement power2mod(BigInteger e);

	/**
	 * An element of GF(2^m) in polynomial basis, the field being given by the basis polynomial
	 * f = x^m + x^k3 + x^k2 + x^k1 + 1 (k2 = k1 = 0 for the trinomial x^m + x^k3 + 1).
	 * <br>
	 * The constructors keep the value as given: a value of degree m or more (the polynomial f
	 * itself, say) stays unreduced until it enters a multiplication. add and gcd work on the values
	 * as they are; multiply, square and power2mod give results reduced modulo f.
	 */
	public static class F2m extends ECFieldElement
	{
		/** Spreads the 4 bits of a nibble over the even bits of a byte: 1111 -> 01010101. */
		private static final byte[] s_Spread = { 0x00, 0x01, 0x04, 0x05, 0x10, 0x11, 0x14, 0x15, 0x40,
				0x41, 0x44, 0x45, 0x50, 0x51, 0x54, 0x55 };

		protected final int m_m, m_k3, m_k2, m_k1;
		/** f - x^m: the terms x^k3 + x^k2 + x^k1 + 1 that x^m is replaced with */
		protected final BigInteger m_bnR;
		/**
		 * The coefficient bits of the value: never negative, but possibly of degree m or more,
		 * since no constructor reduces it.
		 */
		protected final BigInteger m_bnX;

		/**
		 * @param m the degree of the field
		 * @param k3 the highest middle exponent of the basis polynomial
		 * @param k2 the second one, 0 for a trinomial
		 * @param k1 the lowest one, 0 for a trinomial
		 * @param x the value; it is not reduced
		 */
		public F2m(int m, int k3, int k2, int k1, BigInteger x)
		{
			if (x.signum() < 0)
				throw new IllegalArgumentException("Negative value of a field element");
			m_m = m;
			m_k3 = k3;
			m_k2 = k2;
			m_k1 = k1;
			// Bit 0 is always set, for the constant 1 of f; for f = x^5 + x^2 + 1 (k3 = 2), m_bnR
			// is 0b101 = 5.
			BigInteger r = BigInteger.ONE.setBit(k3);
			if (k2 != 0)
				r = r.setBit(k2);
			if (k1 != 0)
				r = r.setBit(k1);
			m_bnR = r;
			m_bnX = x;
		}

		public F2m(DSTUField field, BigInteger x)
		{
			this(field.getM(), field.getK3(), field.getK2(), field.getK1(), x);
		}

		/** An element of the same field as like. */
		F2m(F2m like, BigInteger x)
		{
			m_m = like.m_m;
			m_k3 = like.m_k3;
			m_k2 = like.m_k2;
			m_k1 = like.m_k1;
			m_bnR = like.m_bnR;
			m_bnX = x;
		}

		@Override
		public BigInteger toBigInteger()
		{
			return m_bnX;
		}

		@Override
		public ECFieldElement add(ECFieldElement b)
		{
			return new F2m(this, m_bnX.xor(b.toBigInteger()));
		}

		@Override
		public ECFieldElement multiply(ECFieldElement b)
		{
			BigInteger a = m_bnX;
			BigInteger c = b.toBigInteger();
			BigInteger acc = BigInteger.ZERO;
			// Every set bit i of c adds a shifted left by i. For c = 0, getLowestSetBit returns
			// -1, the i >= 0 test ends the loop at once, and the product is 0.
			for (int i = c.getLowestSetBit(); i >= 0 && i < c.bitLength(); i++)
			{
				if (c.testBit(i))
					acc = acc.xor(a.shiftLeft(i));
			}
			return new F2m(this, reduce(acc));
		}

		@Override
		public ECFieldElement square()
		{
			byte[] in = m_bnX.toByteArray();
			byte[] out = new byte[in.length * 2];
			for (int i = 0; i < in.length; i++)
			{
				// Squaring over GF(2) turns x^i into x^2i, so each nibble is spread through
				// s_Spread: 0x03 (x + 1) becomes 0x0005 (x^2 + 1). A leading zero byte from
				// toByteArray only adds leading zeros.
				out[2 * i] = s_Spread[(in[i] >>> 4) & 0xF];
				out[2 * i + 1] = s_Spread[in[i] & 0xF];
			}
			return new F2m(this, reduce(new BigInteger(1, out)));
		}

		@Override
		public ECFieldElement gcd(ECFieldElement b)
		{
			BigInteger u = m_bnX;
			BigInteger v = b.toBigInteger();
			// The loop condition keeps the divisor nonzero, which polyMod needs; gcd(0, v) returns
			// v, and gcd(0, 0) returns 0.
			while (v.signum() != 0)
			{
				BigInteger t = polyMod(u, v);
				u = v;
				v = t;
			}
			return new F2m(this, u);
		}

		@Override
		public ECFieldElement power2mod(BigInteger e)
		{
			F2m base = new F2m(this, reduce(m_bnX));
			ECFieldElement result = new F2m(this, BigInteger.ONE);
			// Square-and-multiply from the top bit: for e = 5 (binary 101) result runs through
			// base, base^2, base^4 and base^5, and e = 0 gives 1.
			for (int i = e.bitLength() - 1; i >= 0; i--)
			{
				result = result.square();
				if (e.testBit(i))
					result = result.multiply(base);
			}
			return result;
		}

		/** @return the inverse modulo the basis polynomial, by the extended Euclidean algorithm */
		F2m invert()
		{
			BigInteger u = reduce(m_bnX);
			if (u.signum() == 0)
				throw new ArithmeticException("Zero has no inverse");
			BigInteger v = m_bnR.setBit(m_m);
			BigInteger g1 = BigInteger.ONE;
			BigInteger g2 = BigInteger.ZERO;
			// Invariant: g1·value ≡ u and g2·value ≡ v modulo f, so once u reaches 1, g1 is the
			// inverse.
			while (!u.equals(BigInteger.ONE))
			{
				// j is the difference in degree; swapping when it is negative keeps u the operand
				// of higher or equal degree, so the xor cancels the top term of u.
				int j = u.bitLength() - v.bitLength();
				if (j < 0)
				{
					BigInteger t = u;
					u = v;
					v = t;
					t = g1;
					g1 = g2;
					g2 = t;
					j = -j;
				}
				u = u.xor(v.shiftLeft(j));
				g1 = g1.xor(g2.shiftLeft(j));
				// only with a reducible basis polynomial that shares a factor with the value
				if (u.signum() == 0)
					throw new ArithmeticException("The value has no inverse modulo the basis polynomial");
			}
			return new F2m(this, reduce(g1));
		}

		/** @return Tr(this) = this + this^2 + this^4 + ... + this^(2^(m-1)), which is 0 or 1 */
		int trace()
		{
			ECFieldElement t = new F2m(this, reduce(m_bnX));
			BigInteger sum = t.toBigInteger();
			// The squares are reduced, so the sum of the m conjugates is the field element 0 or 1;
			// for odd m, Tr(1) = 1 because m ones xor to 1.
			for (int i = 1; i < m_m; i++)
			{
				t = t.square();
				sum = sum.xor(t.toBigInteger());
			}
			return sum.intValue();
		}

		/**
		 * @return H(this) = this + this^4 + this^16 + ... + this^(4^((m-1)/2)); for odd m and
		 *         Tr(this) = 0 it solves z^2 + z = this
		 */
		F2m halfTrace()
		{
			ECFieldElement t = new F2m(this, reduce(m_bnX));
			BigInteger sum = t.toBigInteger();
			// For m = 163 the loop runs 81 times and sums 82 terms this^(4^i).
			for (int i = 1; i <= (m_m - 1) / 2; i++)
			{
				t = t.square().square();
				sum = sum.xor(t.toBigInteger());
			}
			return new F2m(this, sum);
		}

		int getM()
		{
			return m_m;
		}

		/** The remainder of c modulo the basis polynomial. */
		private BigInteger reduce(BigInteger c)
		{
			// Each pass moves the part hi above x^m back down as hi·m_bnR, since x^m ≡ m_bnR
			// modulo f, and repeats while that product still reaches degree m. For m = 5, m_bnR =
			// 5 and c = x^6 = 64: hi = 2, and c becomes 2·5 = 10, which is x^3 + x.
			while (c.bitLength() > m_m)
			{
				BigInteger hi = c.shiftRight(m_m);
				c = c.xor(hi.shiftLeft(m_m));
				for (int i = 0; i < m_bnR.bitLength(); i++)
				{
					if (m_bnR.testBit(i))
						c = c.xor(hi.shiftLeft(i));
				}
			}
			return c;
		}

		/** The remainder of a divided by b in GF(2)[x]. */
		private static BigInteger polyMod(BigInteger a, BigInteger b)
		{
			int nb = b.bitLength();
			// b must be nonzero, since with nb = 0 the loop condition always holds; each pass
			// cancels the top bit of a with a shifted copy of b.
			while (a.bitLength() >= nb)
				a = a.xor(b.shiftLeft(a.bitLength() - nb));
			return a;
		}

		/** Elements of one field are equal when their reduced values are. */
		@Override
		public boolean equals(Object o)
		{
			if (o == this)
				return true;
			if (!(o instanceof F2m))
				return false;
			F2m b = (F2m) o;
			// Comparing reduced values makes 0 and f itself, an unreduced zero, equal.
			return m_m == b.m_m && m_bnR.equals(b.m_bnR) && reduce(m_bnX).equals(reduce(b.m_bnX));
		}

		@Override
		public int hashCode()
		{
			return m_m ^ reduce(m_bnX).hashCode();
		}

		@Override
		public String toString()
		{
			return m_bnX.toString(16);
		}
	}
}
