/*
 * Implements the ГОСТ 28147-89 block transform and the modes built on it, working over byte
 * arrays. Each public coder fetches the key words and the expanded S-box once. It then moves every
 * 8-byte block into two int words, runs crypt (32 rounds) or the 16-round loop, and writes the
 * result back through writeBlock or xorBlock. The chaining modes start from the state in nSync
 * (nImit for the MAC) and store their final state there, so the caller owns that array and must
 * pass it back unchanged to continue a message. Only whole blocks are coded and no padding is
 * added.
 */
package com.ixrodor.security;

import com.ixrodor.util.PLYUtils;

/**
 * ГОСТ 28147-89 coders over 64-bit blocks: simple replacement, gamma, gamma with feedback and the
 * 16-round imitation insert (MAC).
 * <br>
 * Mode bit 0 selects decryption; bit 1 (mode | 2) continues from the state left in sync[] by the
 * previous call instead of starting from a fresh synchro message. The gamma coders always write
 * their state back to sync[], so a long message may be coded in several calls.
 */
public final class G28147 {

	/** Gamma constants: C2 is added to the low word mod 2^32, C1 to the high word mod 2^32-1. */
	private static final int C1 = 0x01010104;
	private static final int C2 = 0x01010101;

	private G28147() {
	}

	/** Simple replacement of nBlocks blocks from byIn to byOut. */
	public static void CoderSS(int mode, byte[] byIn, byte[] byOut, int nInOffset, int nBlocks, int nOutOffset,
			G28147Key key, G28147Sblock sblock) {
		// crypt indexes k[0..7], so the key must supply eight 32-bit words.
		int[] k = key.GetKey();
		byte[] s = sblock.GetSblock();
		int[] n = new int[2];
		for (int i = 0; i < nBlocks; i++) {
			readBlock(byIn, nInOffset + i * 8, n);
			// Only bit 0 of mode matters here; bit 1 has no effect in simple replacement.
			crypt(n, k, s, (mode & 1) != 0);
			writeBlock(n, byOut, nOutOffset + i * 8);
		}
	}

	/** Simple replacement of one block held as two words, in place. */
	public static void CoderSS_N(int mode, int[] nData, G28147Key key, G28147Sblock sblock) {
		crypt(nData, key.GetKey(), sblock.GetSblock(), (mode & 1) != 0);
	}

	/** Gamma (counter) mode; encryption and decryption are the same operation. */
	public static void CoderGamma(int mode, byte[] byIn, byte[] byOut, int nInOffset, int nBlocks, int nOutOffset,
			int[] nSync, G28147Key key, G28147Sblock sblock) {
		int[] k = key.GetKey();
		byte[] s = sblock.GetSblock();
		// The coder works on a copy of the synchro, so nSync changes only after all blocks are
		// done.
		int[] n = { nSync[0], nSync[1] };
		// With bit 1 clear, the synchro is first encrypted to form the starting counter. With it
		// set, nSync already holds the counter left by the previous call and is used as it is.
		if ((mode & 2) == 0)
			crypt(n, k, s, false);
		int[] g = new int[2];
		for (int i = 0; i < nBlocks; i++) {
			// The low word wraps mod 2^32 through int overflow.
			n[0] += C2;
			int sum = n[1] + C1;
			// addition mod 2^32-1: a carry out of the top bit wraps around as +1
			if (Integer.compareUnsigned(sum, C1) < 0)
				sum++;
			// Example: n[1] = 0xFFFFFFFF gives sum 0x01010103, which is below C1, so it becomes
			// 0x01010104; 0xFFFFFFFF counts as zero mod 2^32-1.
			n[1] = sum;
			// Only the copy g is encrypted into the gamma, so the next block still steps from the
			// plain counter.
			g[0] = n[0];
			g[1] = n[1];
			crypt(g, k, s, false);
			// Both directions just XOR, so mode bit 0 is ignored.
			xorBlock(byIn, nInOffset + i * 8, g, byOut, nOutOffset + i * 8);
		}
		nSync[0] = n[0];
		nSync[1] = n[1];
	}

	/** Gamma with feedback (CFB-64): the gamma of each block is the encrypted previous cipher block. */
	public static void CoderGammaFB(int mode, byte[] byIn, byte[] byOut, int nInOffset, int nBlocks, int nOutOffset,
			int[] nSync, G28147Key key, G28147Sblock sblock) {
		int[] k = key.GetKey();
		byte[] s = sblock.GetSblock();
		// Unlike CoderGamma, this coder never consults mode bit 1: the state in nSync is always
		// taken as it is.
		int[] n = { nSync[0], nSync[1] };
		int[] c = new int[2];
		for (int i = 0; i < nBlocks; i++) {
			int inPos = nInOffset + i * 8;
			int outPos = nOutOffset + i * 8;
			// n is encrypted in place to become this block's gamma, and it is replaced by the
			// cipher block below.
			crypt(n, k, s, false);
			if ((mode & 1) != 0) {
				// In decryption the cipher block is read from the input before the XOR, so byIn
				// and byOut may be the same array at the same offset.
				readBlock(byIn, inPos, c);
				xorBlock(byIn, inPos, n, byOut, outPos);
			} else {
				xorBlock(byIn, inPos, n, byOut, outPos);
				// In encryption the fresh output is the cipher block that feeds the next gamma.
				readBlock(byOut, outPos, c);
			}
			n[0] = c[0];
			n[1] = c[1];
		}
		nSync[0] = n[0];
		nSync[1] = n[1];
	}

	/** Imitation insert: each block is added to the state nImit[2] and passed through 16 rounds. */
	public static void Imit(byte[] byData, int nOffset, int nBlocks, int[] nImit, G28147Key key, G28147Sblock sblock) {
		int[] k = key.GetKey();
		byte[] s = sblock.GetSblock();
		int[] b = new int[2];
		for (int i = 0; i < nBlocks; i++) {
			readBlock(byData, nOffset + i * 8, b);
			// The previous state is XORed with the data block; the first block uses whatever nImit
			// holds on entry.
			int n1 = nImit[0] ^ b[0];
			int n2 = nImit[1] ^ b[1];
			// All 16 rounds swap the halves and use k[0]..k[7] twice, unlike crypt, whose last
			// round leaves them unswapped.
			for (int r = 0; r < 16; r++) {
				int t = n1;
				n1 = n2 ^ step(n1, k[r & 7], s);
				n2 = t;
			}
			nImit[0] = n1;
			nImit[1] = n2;
		}
	}

	/** 32 rounds on n[0] (N1) and n[1] (N2), in place. */
	private static void crypt(int[] n, int[] k, byte[] s, boolean decrypt) {
		int n1 = n[0];
		int n2 = n[1];
		// Rounds 0..30 swap the halves and the final round below does not. Encryption takes k0..k7
		// three times, then k7..k1. Decryption takes k0..k7 once, then k7..k0 twice, then k7..k1.
		// Both end with k0.
		for (int r = 0; r < 31; r++) {
			int j;
			if (decrypt)
				j = r < 8 ? r : 7 - (r & 7);
			else
				j = r < 24 ? r & 7 : 7 - (r & 7);
			int t = n1;
			n1 = n2 ^ step(n1, k[j], s);
			n2 = t;
		}
		n2 ^= step(n1, k[0], s);
		n[0] = n1;
		n[1] = n2;
	}

	/** Round function: add the key word, replace nibble i through row i, rotate left by 11. */
	private static int step(int n, int k, byte[] s) {
		// The key word is added mod 2^32 by int overflow.
		int x = n + k;
		int y = 0;
		// Example: a nibble 0 of 5 is replaced by s[5], and a nibble 1 of 3 by s[16 + 3]; the &
		// 0xF keeps each replacement inside its nibble.
		for (int i = 0; i < 8; i++)
			y |= (s[i * 16 + (x >>> (4 * i) & 0xF)] & 0xF) << (4 * i);
		return y << 11 | y >>> 21;
	}

	private static void readBlock(byte[] by, int nOffset, int[] n) {
		int[] w = PLYUtils.bytesToInts(by, nOffset, 8);
		n[0] = w[0];
		n[1] = w[1];
	}

	private static void writeBlock(int[] n, byte[] by, int nOffset) {
		PLYUtils.intsToBytes(n, 0, 2, by, nOffset);
	}

	private static void xorBlock(byte[] byIn, int nInOffset, int[] g, byte[] byOut, int nOutOffset) {
		// Byte j takes byte j % 4 of word j / 4, counted from the low end, so each word meets the
		// data low byte first; the cast drops the higher bits.
		for (int j = 0; j < 8; j++)
			byOut[nOutOffset + j] = (byte) (byIn[nInOffset + j] ^ (g[j / 4] >>> 8 * (j % 4)));
	}
}
