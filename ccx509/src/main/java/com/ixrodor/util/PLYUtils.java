/*
 * Adds two helpers to the conversions inherited from Utils: an in-place byte reversal and hex text
 * through DSTUUtils.
 */
package com.ixrodor.util;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.core.utils.Utils;

/**
 * The byte, int and BigInteger conversions of {@link Utils}, plus in-place reversal and hex output.
 */
public class PLYUtils extends Utils {

	/** Reverses nSize bytes of byData from nOffset, in place. */
	public static void reverse_array(byte[] byData, int nOffset, int nSize) {
		// Two indexes meet in the middle; nSize 0 or 1 changes nothing, and nSize 3 from offset 1
		// turns a,b,c,d into a,d,c,b.
		for (int i = nOffset, j = nOffset + nSize - 1; i < j; i++, j--) {
			byte t = byData[i];
			byData[i] = byData[j];
			byData[j] = t;
		}
	}

	public static String to_hex(byte[] byData) {
		return DSTUUtils.toHex(byData);
	}
}
