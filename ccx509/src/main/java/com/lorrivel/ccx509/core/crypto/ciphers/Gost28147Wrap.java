/*
 * Wraps a 32-byte key under a GOST 28147 key-encryption key into 44 bytes and recovers it again.
 * wrap builds IV || CEK || MAC and encrypts the last 36 bytes under a random IV. It then reverses
 * all 44 bytes and encrypts them again under the fixed WRAP_IV. unwrap undoes the same steps in
 * the opposite order and rejects the result unless the recomputed MAC matches. Both directions
 * share mac and cfb, and both must use the same kek and substitution box.
 */
package com.lorrivel.ccx509.core.crypto.ciphers;

import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;
import com.lorrivel.ccx509.core.crypto.DataIntegrityException;
import com.ixrodor.security.G28147;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.util.PLYUtils;

import java.security.MessageDigest;

/**
 * Захист ключа шифрування даних (32 байти) ключем шифрування ключа за ГОСТ 28147-89, як у
 * зашифрованих повідомленнях CMS:
 * <ol>
 * <li>імітовставка ключа (4 байти);</li>
 * <li>ключ || імітовставка шифруються гамуванням зі зворотним зв'язком на випадковій синхропосилці IV;</li>
 * <li>до результату спереду дописується IV, порядок байтів усієї послідовності обертається;</li>
 * <li>результат ще раз шифрується гамуванням зі зворотним зв'язком на сталій синхропосилці.</li>
 * </ol>
 * The wrapped key is 8 + 32 + 4 = 44 bytes. IVs are read as two little-endian words, as
 * everywhere else in the project.
 */
public final class Gost28147Wrap {

	/** Довжина ключа, що захищається. */
	public static final int CEK_LENGTH = 32;

	/** Довжина імітовставки у захищеному ключі. */
	public static final int MAC_LENGTH = 4;

	/** Довжина синхропосилки. */
	public static final int IV_LENGTH = 8;

	/** Довжина захищеного ключа. */
	public static final int WRAPPED_LENGTH = IV_LENGTH + CEK_LENGTH + MAC_LENGTH;

	/** Стала синхропосилка другого кроку шифрування (та сама, що в RFC 3217). */
	private static final byte[] WRAP_IV = {
		(byte) 0x4a, (byte) 0xdd, (byte) 0xa2, (byte) 0x2c, (byte) 0x79, (byte) 0xe8, (byte) 0x21, (byte) 0x05 };

	/**
	 * Every member is static, so no instance is ever made.
	 */
	private Gost28147Wrap() {
	}

	/**
	 * Захищає ключ cek ключем kek.
	 * @param cek ключ шифрування даних, 32 байти.
	 * @param kek ключ шифрування ключа.
	 * @param sbox блок підстановок, або null для стандартного.
	 * @return захищений ключ, 44 байти.
	 * @throws IllegalArgumentException якщо довжина cek не дорівнює 32 байтам.
	 */
	public static byte[] wrap(byte[] cek, G28147Key kek, G28147Sblock sbox) {
		// The length is checked first because mac() runs over all of cek while only 32 bytes of it
		// are copied, so any other length would produce a MAC that unwrap could not reproduce.
		if (cek.length != CEK_LENGTH)
			throw new IllegalArgumentException("Неприпустима довжина ключа, що захищається: " + cek.length);
		// A null sbox selects the default substitution box, as in unwrap, so both sides must pass
		// matching boxes or both pass null.
		if (sbox == null)
			sbox = new G28147Sblock();

		// A fresh IV is drawn on every call, so wrapping the same cek twice gives different
		// 44-byte results. The IV sits unencrypted in the first 8 bytes until the outer layer is
		// applied.
		byte[] iv = new byte[IV_LENGTH];
		new DSTUSecureRandom().nextBytes(iv);

		// IV || CFB(iv, CEK || MAC)
		byte[] temp = new byte[WRAPPED_LENGTH];
		System.arraycopy(iv, 0, temp, 0, IV_LENGTH);
		System.arraycopy(cek, 0, temp, IV_LENGTH, CEK_LENGTH);
		// The MAC is taken over the plaintext cek before any encryption, which is what unwrap
		// recomputes after decrypting.
		System.arraycopy(mac(cek, kek, sbox), 0, temp, IV_LENGTH + CEK_LENGTH, MAC_LENGTH);
		// Only bytes 8..43 are encrypted here, while the IV stays readable. That is 36 bytes,
		// which cfb handles as 4 full blocks plus a 4-byte tail.
		cfb(0, temp, IV_LENGTH, CEK_LENGTH + MAC_LENGTH, iv, kek, sbox);

		// After the reversal the byte-reversed IV occupies the last 8 bytes and the first inner
		// ciphertext byte lands last.
		PLYUtils.reverse_array(temp, 0, temp.length);
		// The outer layer covers all 44 bytes, which is 5 blocks plus a 4-byte tail, under the
		// constant IV.
		cfb(0, temp, 0, temp.length, WRAP_IV, kek, sbox);
		return temp;
	}

	/**
	 * Відновлює ключ, захищений {@link #wrap}.
	 * @param wrapped захищений ключ, 44 байти.
	 * @param kek ключ шифрування ключа.
	 * @param sbox блок підстановок, або null для стандартного.
	 * @return ключ шифрування даних, 32 байти.
	 * @throws IllegalArgumentException якщо довжина wrapped не дорівнює 44 байтам.
	 * @throws DataIntegrityException якщо імітовставка не збігається (невірний ключ kek або пошкоджені дані).
	 */
	public static byte[] unwrap(byte[] wrapped, G28147Key kek, G28147Sblock sbox) throws DataIntegrityException {
		if (wrapped.length != WRAPPED_LENGTH)
			throw new IllegalArgumentException("Неприпустима довжина захищеного ключа: " + wrapped.length);
		if (sbox == null)
			sbox = new G28147Sblock();

		// The buffer is cloned because cfb works in place, so the caller's wrapped array is left
		// unchanged even on a MAC failure.
		byte[] temp = wrapped.clone();
		cfb(1, temp, 0, temp.length, WRAP_IV, kek, sbox);
		PLYUtils.reverse_array(temp, 0, temp.length);

		byte[] iv = new byte[IV_LENGTH];
		System.arraycopy(temp, 0, iv, 0, IV_LENGTH);
		// The recovered IV decrypts the same 36-byte region that wrap encrypted.
		cfb(1, temp, IV_LENGTH, CEK_LENGTH + MAC_LENGTH, iv, kek, sbox);

		byte[] cek = new byte[CEK_LENGTH];
		System.arraycopy(temp, IV_LENGTH, cek, 0, CEK_LENGTH);
		byte[] storedMac = new byte[MAC_LENGTH];
		System.arraycopy(temp, IV_LENGTH + CEK_LENGTH, storedMac, 0, MAC_LENGTH);

		// A mismatch means a wrong kek, a different sbox, or damaged input. The decrypted cek is
		// never returned in that case.
		if (!MessageDigest.isEqual(storedMac, mac(cek, kek, sbox)))
			throw new DataIntegrityException("Порушено цілісність захищеного ключа.");
		return cek;
	}

	/**
	 * Імітовставка: перше слово стану G28147.Imit, молодший байт першим.
	 */
	private static byte[] mac(byte[] data, G28147Key key, G28147Sblock sbox) {
		int[] imit = new int[2];
		// Imit runs over data.length / 8 whole blocks, which is 4 for a 32-byte key. Bytes beyond
		// the last multiple of 8 would not count.
		G28147.Imit(data, 0, data.length / 8, imit, key, sbox);
		// Of the two state words only MAC_LENGTH / 4 = 1 is converted, giving 4 bytes.
		return PLYUtils.intsToBytes(imit, 0, MAC_LENGTH / 4);
	}

	/**
	 * Гамування зі зворотним зв'язком in place over len bytes; a trailing partial block is coded
	 * through a zero-padded copy, as Gost28147StreamProcessor does.
	 * @param mode 0 - зашифрування, 1 - розшифрування.
	 */
	private static void cfb(int mode, byte[] data, int offset, int len, byte[] iv, G28147Key key, G28147Sblock sbox) {
		// The synchronisation value is built once per call from iv. The tail step below reuses the
		// same sync array after the full blocks.
		int[] sync = PLYUtils.bytesToInts(iv, 0, IV_LENGTH);
		int blocks = len / 8;
		G28147.CoderGammaFB(mode, data, data, offset, blocks, offset, sync, key, sbox);
		// tail is len mod 8. With 36 bytes this gives 4 blocks and tail 4, and with 44 bytes it
		// gives 5 blocks and tail 4.
		int tail = len - blocks * 8;
		if (tail > 0) {
			// The tail is copied into a zeroed 8-byte block and coded as a single block. Only the
			// first tail bytes are copied back, so data keeps its length.
			byte[] last = new byte[8];
			System.arraycopy(data, offset + blocks * 8, last, 0, tail);
			G28147.CoderGammaFB(mode | 2, last, last, 0, 1, 0, sync, key, sbox);
			System.arraycopy(last, 0, data, offset + blocks * 8, tail);
		}
	}
}
