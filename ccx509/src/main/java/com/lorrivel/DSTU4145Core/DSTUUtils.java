/*
 * Static helpers that print bytes, chars and ints as lowercase hex and parse even-length hex
 * strings back into bytes. They also reverse byte arrays, either into a copy or in place, keep the
 * low bits of a BigInteger and compare arrays.
 */
package com.lorrivel.DSTU4145Core;

import java.math.BigInteger;

/**
 * Hex output, byte order and comparison helpers of the DSTU 4145 core.
 */
public final class DSTUUtils {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private DSTUUtils() {
	}

	public static String toHex(byte[] data) {
		return toHex(data, 0, data.length);
	}

	public static String toHex(byte[] data, int offset, int length) {
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++)
			sb.append(toHex(data[i]));
		return sb.toString();
	}

	/** Bytes as hex pairs with sep between them. */
	public static String toHex(byte[] data, String sep) {
		StringBuilder sb = new StringBuilder(data.length * (2 + sep.length()));
		for (int i = 0; i < data.length; i++) {
			if (i > 0)
				sb.append(sep);
			sb.append(toHex(data[i]));
		}
		return sb.toString();
	}

	public static String toHex(byte b) {
		// b >>> 4 acts on the sign-extended int, but & 0xF keeps only the high nibble, so (byte)
		// 0xAB still gives "ab".
		return new String(new char[] { HEX[b >>> 4 & 0xF], HEX[b & 0xF] });
	}

	public static String toHex(char c) {
		// Values up to 0xFF print as two digits and larger ones as four: 'A' gives "41", and
		// 0x0457 gives "0457".
		return c > 0xFF ? String.format("%04x", (int) c) : toHex((byte) c);
	}

	public static String toHex(int value) {
		// %x prints a negative int in two's complement, so -1 gives "ffffffff".
		return String.format("%08x", value);
	}

	/**
	 * @throws IllegalArgumentException for an odd length or a character that is no hex digit
	 */
	public static byte[] hexToByteArray(String hex) {
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("Odd length of a hex string");
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("Not a hex string: " + hex);
			// Character.digit accepts both letter cases, so "1A" and "1a" both give 0x1A; an empty
			// string gives an empty array.
			data[i] = (byte) (hi << 4 | lo);
		}
		return data;
	}

	/** @return a reversed copy */
	public static byte[] reverseArray(byte[] data) {
		byte[] reversed = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			reversed[i] = data[data.length - 1 - i];
		return reversed;
	}

	/** Reverses data in place. */
	public static void reverse_bytes(byte[] data) {
		for (int i = 0, j = data.length - 1; i < j; i++, j--) {
			byte t = data[i];
			data[i] = data[j];
			data[j] = t;
		}
	}

	/** @return the lowest bits bits of value */
	public static BigInteger truncate(BigInteger value, int bits) {
		// mod never returns a negative result, so truncate(-1, 8) gives 255, and bits = 0 gives 0.
		return value.mod(BigInteger.ONE.shiftLeft(bits));
	}

	public static boolean equals(byte[] a, byte[] b) {
		return java.util.Arrays.equals(a, b);
	}
}
