/*
 * Derives key bytes from a password with PBKDF2, using the supplied HMac as the pseudorandom
 * function. Password, salt and iteration count are the inherited PBEParametersGenerator fields, so
 * init must run before any generation call. The public methods turn bit sizes into bytes and slice
 * the output of generateDerivedKey. generateDerivedKey keys the HMac once with the password, then
 * has F fill each block with that same keyed HMac.
 */
package com.lorrivel.ccx509.core.crypto.kdf;

import ply.bouncycastle.crypto.CipherParameters;
import ply.bouncycastle.crypto.PBEParametersGenerator;
import ply.bouncycastle.crypto.macs.HMac;
import ply.bouncycastle.crypto.params.KeyParameter;
import ply.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Генератор ключа на основі пароля PBKDF2 (PKCS#5 v2, RFC 2898) з псевдовипадковою функцією,
 * заданою екземпляром HMac (напр. HMAC ГОСТ 34.311).
 * <p>
 * DK = T_1 || T_2 || ..., T_i = U_1 xor ... xor U_c, U_1 = PRF(P, S || INT(i)), U_j = PRF(P, U_{j-1}).
 */
public class PKCS5S2ParametersGenerator extends PBEParametersGenerator {

	private final HMac hMac;

	/**
	 * @param hMac псевдовипадкова функція; її стан змінюється під час генерації.
	 */
	public PKCS5S2ParametersGenerator(HMac hMac) {
		this.hMac = hMac;
	}

	/**
	 * @param dkLen довжина ключа в байтах.
	 */
	private byte[] generateDerivedKey(int dkLen) {
		int hLen = hMac.getMacSize();
		// The block count is rounded up: hLen 32 and dkLen 40 give (40 + 31) / 32 = 2 blocks, so
		// dk holds 64 bytes and only the first 40 are returned. dkLen 0 gives no blocks and an
		// empty key.
		int blocks = (dkLen + hLen - 1) / hLen;
		byte[] dk = new byte[blocks * hLen];
		byte[] counter = new byte[4];

		hMac.init(new KeyParameter(password));
		for (int i = 1; i <= blocks; i++) {
			// The counter is INT(i), big-endian, so i = 1 gives 00 00 00 01.
			counter[0] = (byte) (i >>> 24);
			counter[1] = (byte) (i >>> 16);
			counter[2] = (byte) (i >>> 8);
			counter[3] = (byte) i;
			F(salt, iterationCount, counter, dk, (i - 1) * hLen);
		}
		byte[] result = new byte[dkLen];
		System.arraycopy(dk, 0, result, 0, dkLen);
		return result;
	}

	/**
	 * Обчислює блок T_i у out з позиції outOff; HMac уже ініціалізовано паролем.
	 */
	private void F(byte[] S, int c, byte[] counter, byte[] out, int outOff) {
		int hLen = hMac.getMacSize();
		byte[] u = new byte[hLen];

		if (S != null)
			hMac.update(S, 0, S.length);
		hMac.update(counter, 0, counter.length);
		// HMac.doFinal resets the MAC to its password-keyed state, so each U_j starts fresh
		// without calling init again.
		hMac.doFinal(u, 0);
		System.arraycopy(u, 0, out, outOff, hLen);

		// When c is 1 or less this loop is skipped, and T_i is U_1 alone.
		for (int j = 1; j < c; j++) {
			hMac.update(u, 0, hLen);
			hMac.doFinal(u, 0);
			for (int k = 0; k < hLen; k++)
				out[outOff + k] ^= u[k];
		}
	}

	/**
	 * @param keySize довжина ключа в бітах.
	 * @return KeyParameter з ключем.
	 */
	@Override
	public CipherParameters generateDerivedParameters(int keySize) {
		// Any remainder bits are dropped: 256 bits give 32 bytes, and 260 bits also give 32.
		keySize = keySize / 8;
		return new KeyParameter(generateDerivedKey(keySize), 0, keySize);
	}

	/**
	 * @param keySize довжина ключа в бітах.
	 * @param ivSize довжина синхропосилки в бітах; вона береться з байтів, що йдуть за ключем.
	 * @return ParametersWithIV з ключем і синхропосилкою.
	 */
	@Override
	public CipherParameters generateDerivedParameters(int keySize, int ivSize) {
		keySize = keySize / 8;
		ivSize = ivSize / 8;
		// The key and the IV come from one derivation: keySize 256 and ivSize 64 derive 40 bytes,
		// with bytes 0-31 forming the key and bytes 32-39 the IV.
		byte[] dk = generateDerivedKey(keySize + ivSize);
		return new ParametersWithIV(new KeyParameter(dk, 0, keySize), dk, keySize, ivSize);
	}

	/**
	 * @param keySize довжина ключа в бітах.
	 */
	@Override
	public CipherParameters generateDerivedMacParameters(int keySize) {
		// A MAC key is derived exactly like a cipher key.
		return generateDerivedParameters(keySize);
	}
}
