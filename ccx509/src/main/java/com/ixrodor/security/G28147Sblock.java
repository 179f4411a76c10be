/*
 * Holds a GOST 28147-89 substitution table, always in its 128-byte expanded form, whatever form it
 * was built from. The constructors convert or check the input and GetSblock hands out copies, so a
 * table cannot change after construction. equals and hashCode compare the expanded bytes, so a
 * table built from the 64-byte form equals the same table given expanded. compress and the private
 * expand convert between the two layouts.
 */
package com.ixrodor.security;

import java.security.InvalidKeyException;
import java.util.Arrays;

/**
 * Substitution table (S-box) of ГОСТ 28147-89.
 * <br>
 * The expanded form holds 128 bytes: 8 rows of 16 values, row i replaces nibble i of the word,
 * counted from the low end. The compressed form (DKE) holds 64 bytes, two values a byte, the high
 * nibble first.
 */
public class G28147Sblock {

	/** The default table of DSTU 4145, compressed. */
	private static final byte[] DEFAULT_DKE = {
		(byte) 0xa9, (byte) 0xd6, (byte) 0xeb, (byte) 0x45, (byte) 0xf1, (byte) 0x3c, (byte) 0x70, (byte) 0x82,
		(byte) 0x80, (byte) 0xc4, (byte) 0x96, (byte) 0x7b, (byte) 0x23, (byte) 0x1f, (byte) 0x5e, (byte) 0xad,
		(byte) 0xf6, (byte) 0x58, (byte) 0xeb, (byte) 0xa4, (byte) 0xc0, (byte) 0x37, (byte) 0x29, (byte) 0x1d,
		(byte) 0x38, (byte) 0xd9, (byte) 0x6b, (byte) 0xf0, (byte) 0x25, (byte) 0xca, (byte) 0x4e, (byte) 0x17,
		(byte) 0xf8, (byte) 0xe9, (byte) 0x72, (byte) 0x0d, (byte) 0xc6, (byte) 0x15, (byte) 0xb4, (byte) 0x3a,
		(byte) 0x28, (byte) 0x97, (byte) 0x5f, (byte) 0x0b, (byte) 0xc1, (byte) 0xde, (byte) 0xa3, (byte) 0x64,
		(byte) 0x38, (byte) 0xb5, (byte) 0x64, (byte) 0xea, (byte) 0x2c, (byte) 0x17, (byte) 0x9f, (byte) 0xd0,
		(byte) 0x12, (byte) 0x3e, (byte) 0x6d, (byte) 0xb8, (byte) 0xfa, (byte) 0xc5, (byte) 0x79, (byte) 0x04 };

	private final byte[] m_bySblock;

	/** The default table. */
	public G28147Sblock() {
		// The default is expanded anew for each instance, so instances never share the array.
		m_bySblock = get_default_sbox();
	}

	/**
	 * @param bySblock the 128-byte expanded or the 64-byte compressed table
	 * @throws InvalidKeyException for another length or a value above 15 in the expanded form
	 */
	public G28147Sblock(byte[] bySblock) throws InvalidKeyException {
		if (bySblock == null)
			throw new InvalidKeyException("No S-box");
		if (bySblock.length == 64) {
			// Expanded values are nibbles by construction, so the 64-byte form needs no range
			// check.
			m_bySblock = expand(bySblock);
		} else if (bySblock.length == 128) {
			for (byte b : bySblock)
				if ((b & 0xF0) != 0)
					throw new InvalidKeyException("Invalid S-box value " + b);
			// The input is cloned so later changes to the caller's array do not reach this table.
			m_bySblock = bySblock.clone();
		} else {
			throw new InvalidKeyException("Invalid S-box length " + bySblock.length);
		}
	}

	/** @return a copy of the 128-byte expanded table */
	public byte[] GetSblock() {
		return m_bySblock.clone();
	}

	/** Packs the 128-byte expanded table into the 64-byte form. */
	public static byte[] compress(byte[] bySblock) {
		// Each output byte packs two neighbours, e.g. 0x5 and 0x2 become 0x52; with an odd length
		// the last value is dropped.
		byte[] packed = new byte[bySblock.length / 2];
		for (int i = 0; i < packed.length; i++)
			packed[i] = (byte) ((bySblock[2 * i] & 0xF) << 4 | (bySblock[2 * i + 1] & 0xF));
		return packed;
	}

	/** @return the 128-byte expanded default table */
	public static byte[] get_default_sbox() {
		return expand(DEFAULT_DKE);
	}

	public boolean is_default() {
		// The default is expanded on each call and compared byte by byte.
		return Arrays.equals(m_bySblock, get_default_sbox());
	}

	private static byte[] expand(byte[] packed) {
		byte[] bySblock = new byte[packed.length * 2];
		for (int i = 0; i < packed.length; i++) {
			// The high nibble goes to the even index; the mask removes the sign bits that >>>
			// brings in from a negative byte.
			bySblock[2 * i] = (byte) (packed[i] >>> 4 & 0xF);
			bySblock[2 * i + 1] = (byte) (packed[i] & 0xF);
		}
		return bySblock;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof G28147Sblock && Arrays.equals(m_bySblock, ((G28147Sblock) other).m_bySblock);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(m_bySblock);
	}
}
