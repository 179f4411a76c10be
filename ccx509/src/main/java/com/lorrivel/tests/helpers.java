/*
 * Test helper that turns GOST 28147-89 reference word tables into the byte order the coders take.
 */
package com.lorrivel.tests;

/**
 * Conversions shared by the self-tests.
 */
public class helpers {

	/**
	 * Turns words listed most significant first, as the reference tables of ГОСТ 28147-89 give
	 * them, into the little-endian bytes the coders take: the word order is reversed, then each
	 * word is written low byte first.
	 */
	public static byte[] ConvertLongKeyFromGost28147(int[] nWords) {
		byte[] byData = new byte[nWords.length * 4];
		for (int i = 0; i < nWords.length; i++) {
			// Example: words {0x11223344, 0x55667788} give bytes 88 77 66 55 44 33 22 11.
			int w = nWords[nWords.length - 1 - i];
			for (int j = 0; j < 4; j++)
				byData[i * 4 + j] = (byte) (w >>> 8 * j);
		}
		return byData;
	}
}
