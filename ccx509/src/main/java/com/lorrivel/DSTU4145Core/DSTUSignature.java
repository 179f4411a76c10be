/*
 * Holds a signature pair (r, s) and converts it to and from the byte form s || r. Decoding splits
 * the array into two equal halves read as unsigned numbers; encoding pads both numbers to one
 * common width.
 */
package com.lorrivel.DSTU4145Core;

import java.math.BigInteger;

/**
 * A DSTU 4145-2002 signature (r, s). Its big-endian form is s || r, both halves of one length.
 */
public class DSTUSignature
{
	protected BigInteger m_bnR;
	protected BigInteger m_bnS;

	public DSTUSignature(BigInteger r, BigInteger s)
	{
		m_bnR = r;
		m_bnS = s;
	}

	/**
	 * @param sign s || r, big-endian, of even length
	 */
	public DSTUSignature(byte[] sign)
	{
		// With an odd length the last byte belongs to neither half and is never read; an empty
		// array gives r = s = 0.
		int half = sign.length / 2;
		byte[] s = new byte[half];
		byte[] r = new byte[half];
		System.arraycopy(sign, 0, s, 0, half);
		System.arraycopy(sign, half, r, 0, half);
		m_bnS = new BigInteger(1, s);
		m_bnR = new BigInteger(1, r);
	}

	public BigInteger getR()
	{
		return m_bnR;
	}

	public BigInteger getS()
	{
		return m_bnS;
	}

	/**
	 * @param minBits the least length in bits (getMinSignSize of the engine); 0 for the shortest
	 * @return s || r, big-endian
	 */
	public byte[] getEncoded(int minBits)
	{
		// half is the larger of minBits / 16 rounded up and the byte size of the longer value. For
		// example, minBits = 326 gives 21, and values of up to 168 bits also give 21, so 42 bytes
		// are written.
		int half = Math.max((minBits + 15) / 16, (Math.max(m_bnR.bitLength(), m_bnS.bitLength()) + 7) / 8);
		byte[] out = new byte[2 * half];
		byte[] s = new DSTUPoint(m_bnS, null).getXAsBytes(8 * half);
		byte[] r = new DSTUPoint(m_bnR, null).getXAsBytes(8 * half);
		System.arraycopy(s, 0, out, 0, half);
		System.arraycopy(r, 0, out, half, half);
		return out;
	}
}
