/*
 * Checks the GOST 28147-89 routines of G28147 against a second implementation and against
 * themselves. The MAC from Imit must equal the one GOST28147Mac computes with the same key and
 * S-box. Imit and both gamma modes must also give the same output whether the data goes through in
 * one call or is split across calls that share the state array. The fixed Random seed makes the
 * keys and data identical on every run.
 */
package com.ixrodor.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.ixrodor.util.PLYUtils;
import java.util.Arrays;
import java.util.Random;
import org.junit.jupiter.api.Test;
import ply.bouncycastle.crypto.macs.GOST28147Mac;
import ply.bouncycastle.crypto.params.KeyParameter;
import ply.bouncycastle.crypto.params.ParametersWithSBox;

class G28147Test {

	private final Random random = new Random(28147);

	private byte[] bytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	@Test
	void imitMatchesAnIndependentMacAndCarriesItsState() throws Exception {
		byte[] keyBytes = bytes(32);
		byte[] data = bytes(40);
		G28147Key key = new G28147Key(keyBytes);
		G28147Sblock sblock = new G28147Sblock();

		int[] imit = new int[2];
		// The count argument is in 8-byte blocks, so 5 blocks cover all 40 bytes of data.
		G28147.Imit(data, 0, 5, imit, key, sblock);
		byte[] mac = PLYUtils.intsToBytes(imit, 0, 2);

		GOST28147Mac reference = new GOST28147Mac();
		reference.init(new ParametersWithSBox(new KeyParameter(keyBytes), sblock.GetSblock()));
		reference.update(data, 0, data.length);
		byte[] expected = new byte[4];
		reference.doFinal(expected, 0);
		// expected holds the 4-byte MAC written by doFinal, so only the first 4 bytes of the Imit
		// result are compared.
		assertArrayEquals(expected, Arrays.copyOf(mac, 4));

		int[] split = new int[2];
		G28147.Imit(data, 0, 2, split, key, sblock);
		// The second call starts at byte 16, right after the 2 blocks of the first call, and
		// continues from the state that the first call left in split.
		G28147.Imit(data, 16, 3, split, key, sblock);
		assertArrayEquals(imit, split);
	}

	@Test
	void gammaModesContinueFromTheStateInSync() throws Exception {
		G28147Key key = new G28147Key(bytes(32));
		G28147Sblock sblock = new G28147Sblock();
		byte[] plain = bytes(48);
		int[] iv = { random.nextInt(), random.nextInt() };

		byte[] whole = new byte[48];
		// iv is cloned for every run because the calls advance the state array in place; reusing
		// one array would start the next run from a later state.
		G28147.CoderGamma(0, plain, whole, 0, 6, 0, iv.clone(), key, sblock);
		byte[] parts = new byte[48];
		int[] sync = iv.clone();
		G28147.CoderGamma(0, plain, parts, 0, 2, 0, sync, key, sblock);
		// The second call covers blocks 2 to 5 from byte 16 of both arrays and continues from
		// sync, so the two parts must equal the single run.
		G28147.CoderGamma(2, plain, parts, 16, 4, 16, sync, key, sblock);
		assertArrayEquals(whole, parts);

		byte[] cfb = new byte[48];
		G28147.CoderGammaFB(0, plain, cfb, 0, 6, 0, iv.clone(), key, sblock);
		sync = iv.clone();
		G28147.CoderGammaFB(0, plain, parts, 0, 3, 0, sync, key, sblock);
		// This run is split into 3 and 3 blocks, so the second call starts at byte offset 24 = 3 *
		// 8.
		G28147.CoderGammaFB(2, plain, parts, 24, 3, 24, sync, key, sblock);
		assertArrayEquals(cfb, parts);

		byte[] back = cfb.clone();
		sync = iv.clone();
		// The ciphertext is decrypted in place, with back as both input and output, in parts of 1
		// and 5 blocks (offset 8), and the result must give back the plaintext.
		G28147.CoderGammaFB(1, back, back, 0, 1, 0, sync, key, sblock);
		G28147.CoderGammaFB(3, back, back, 8, 5, 8, sync, key, sblock);
		assertArrayEquals(plain, back);
	}
}
