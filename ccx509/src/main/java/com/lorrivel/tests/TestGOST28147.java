/*
 * Runs fixed known-answer vectors through the G28147 cipher in three modes: simple replacement
 * (CoderSS), gamma (CoderGamma) and gamma with feedback (CoderGammaFB). Each vector's int words
 * are turned into byte arrays by helpers.ConvertLongKeyFromGost28147, then wrapped in G28147Key
 * and G28147Sblock objects. The output is compared with the reference bytes through
 * DSTUUtils.equals. Each mode method counts its own mismatches. Test runs all three and reports
 * success only when every case matched; the silent flag only controls console output.
 */
package com.lorrivel.tests;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.ixrodor.security.G28147;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;

import java.security.InvalidKeyException;

public class TestGOST28147 {
	/**
	 * S-box table for the simple-replacement encryption case: 128 values, each from 0 to 15, which
	 * read as eight groups of sixteen.
	 */
	static byte[] Sblock1_2 = { 4, 10, 9, 2, 13, 8, 0, 14, 6, 11, 1, 12, 7, 15, 5, 3, 14, 11, 4, 12,
			6, 13, 15, 10, 2, 3, 8, 1, 0, 7, 5, 9, 5, 8, 1, 13, 10, 3, 4, 2, 14, 15, 12, 7, 6, 0, 9,
			11, 7, 13, 10, 1, 0, 8, 9, 15, 14, 4, 6, 12, 11, 2, 5, 3, 6, 12, 7, 1, 5, 15, 13, 8, 4,
			10, 9, 14, 0, 3, 11, 2, 4, 11, 10, 0, 7, 2, 1, 13, 3, 6, 8, 5, 9, 12, 15, 14, 13, 11, 4,
			1, 3, 15, 5, 9, 0, 10, 14, 7, 6, 8, 2, 12, 1, 15, 13, 0, 5, 7, 10, 4, 9, 2, 3, 14, 6, 11,
			8, 12 };
	/**
	 * Key of eight 32-bit words (256 bits), used with a two-word input and reference, which is one
	 * 64-bit block each.
	 */
	static int[] key_ss1_2 = { (int) 0x73736720, (int) 0x61656965, (int) 0x686d7273, (int) 0x20206f6f,
			(int) 0x656c2070, (int) 0x67616570, (int) 0x616e6875, (int) 0x73697453 };
	static int[] datain_ss1_2 = { 0x00000000, 0x00000000 };
	static int[] dataref_ss1_2 = { (int) 0xfa67e757, (int) 0xdafe3ad9 };

	/**
	 * S-box table for the simple-replacement decryption case, in eight rows of sixteen entries.
	 */
	static byte[] Sblock1_17 = { 12, 13, 10, 14, 0, 3, 8, 2, 11, 4, 1, 5, 15, 9, 7, 6,
			10, 0, 1, 15, 11, 4, 12, 3, 9, 2, 13, 14, 7, 6, 8, 5,
			13, 5, 4, 9, 14, 11, 1, 0, 6, 12, 15, 10, 2, 3, 8, 7,
			13, 3, 12, 10, 0, 4, 14, 15, 5, 8, 6, 2, 1, 11, 7, 9,
			5, 3, 9, 15, 10, 11, 12, 4, 7, 14, 13, 2, 1, 0, 6, 8,
			5, 6, 15, 2, 11, 13, 8, 10, 4, 14, 1, 0, 7, 3, 12, 9,
			6, 2, 15, 10, 8, 14, 12, 9, 7, 1, 5, 13, 3, 0, 4, 11,
			14, 3, 12, 11, 9, 1, 13, 5, 2, 0, 15, 6, 4, 8, 10, 7 };
	static int[] key_ss1_17 = { 0x03DC0ED0, 0xF4CD26BC, 0x8B595F13, 0xF5A4A55E, 0xA8B063CB, 0xED3D7325,
			0x6511662A, 0x7963008D };
	static int[] datain_ss1_17 = { 0xD4BA9249, 0x674B2338 };
	static int[] dataref_ss1_17 = { 0xA3D97E7E, 0xA744CB43 };

	/**
	 * Both gamma cases share this S-box table, while each case has its own key, sync, input and
	 * reference.
	 */
	static byte[] Sblock1_2_2 = { 14, 3, 12, 13, 1, 15, 10, 9, 11, 6, 2, 7, 5, 0, 8, 4,
			13, 9, 0, 4, 7, 1, 3, 11, 6, 12, 2, 10, 15, 14, 5, 8,
			8, 11, 10, 7, 1, 13, 5, 12, 6, 3, 9, 0, 15, 14, 2, 4,
			13, 7, 12, 9, 15, 0, 5, 8, 10, 2, 11, 6, 4, 3, 1, 14,
			11, 4, 6, 5, 0, 15, 1, 12, 9, 14, 13, 8, 3, 7, 10, 2,
			13, 15, 9, 4, 2, 12, 5, 10, 6, 0, 3, 8, 7, 14, 1, 11,
			15, 14, 9, 5, 11, 2, 1, 8, 6, 0, 13, 3, 4, 7, 12, 10,
			10, 3, 14, 2, 0, 1, 4, 6, 11, 8, 12, 7, 13, 5, 15, 9 };
	/**
	 * Gamma case with an all-zero input block, paired with a two-word sync value.
	 */
	static int[] key_gm1_2_2 = { 0x3D088A1B, 0xBDFA61AA, 0x94B97995, 0x040CB741, 0x0CB74151, 0xE2A09D7C,
			0xFE3CDF27, 0x95BEA0B1 };
	static int[] sync_gm1_2_2 = { 0x08AA4C24, 0x47E26AFD };
	static int[] datain_gm1_2_2 = { 0x00000000, 0x00000000 };
	static int[] dataref_gm1_2_2 = { 0x460503c7, 0xebc57a3a };

	/**
	 * Second gamma case, run in encryption mode with the same S-box table as the first.
	 */
	static int[] key_gm1_2_3 = { 0x13D178A5, 0xA3F56152, 0x84C97712, 0xA41CF7A1, 0xDCE74C5B, 0xDFA0217C,
			0xE2DFD227, 0xED37D3FB };
	static int[] sync_gm1_2_3 = { 0x98BCAC2F, 0x03A692FD };
	static int[] datain_gm1_2_3 = { 0x0023A860, 0xFAD34721 };
	static int[] dataref_gm1_2_3 = { 0x9586CC0C, 0x603061EF };

	/**
	 * S-box table for both gamma-with-feedback cases.
	 */
	static byte[] Sblock2_3_2 = { 15, 4, 3, 6, 13, 2, 9, 8, 0, 12, 1, 14, 7, 5, 10, 11,
			14, 3, 12, 2, 13, 9, 1, 11, 5, 4, 6, 10, 0, 15, 8, 7,
			4, 8, 12, 1, 14, 7, 0, 15, 11, 2, 9, 6, 5, 3, 10, 13,
			1, 9, 8, 5, 14, 15, 10, 11, 0, 12, 7, 3, 13, 6, 2, 4,
			9, 3, 4, 12, 1, 0, 11, 5, 6, 15, 13, 14, 7, 2, 10, 8,
			14, 4, 9, 13, 10, 3, 15, 1, 11, 7, 8, 5, 6, 12, 2, 0,
			2, 10, 6, 14, 5, 13, 12, 3, 7, 8, 15, 0, 9, 11, 1, 4,
			11, 9, 8, 1, 10, 6, 13, 4, 0, 5, 2, 12, 14, 15, 3, 7 };
	static int[] key_gfb2_3_2 = { 0x3D088A1B, 0xBDFA61AA, 0x94B97995, 0x040CB741, 0x0CB74151, 0xE2A09D7C,
			0xFE3CDF27, 0x95BEA0B1 };
	static int[] sync_gfb2_3_2 = { 0x08AA4C24, 0x47E26AFD };
	static int[] datain_gfb2_3_2 = { 0xAADEC211, 0x23CB7951, 0xABC123FA, 0xFEDAC451 };
	static int[] dataref_gfb2_3_2 = { 0x786ac166, 0xd488ab99, 0x80e43831, 0x02a1609b };

	/**
	 * Feedback decryption case with eight words of input and reference, which is four 64-bit
	 * blocks.
	 */
	static int[] key_gfb2_3_7 = { 0x65676173, 0x3352C745, 0x08AA4C24, 0xA3D97E7E, 0x06140773, 0x7D473785,
			0x3E7278A1, 0x047E26FD };
	static int[] sync_gfb2_3_7 = { 0xA0877631, 0x790DD7A1 };
	static int[] datain_gfb2_3_7 = { 0xF5471B0B, 0x3215F4C9, 0x035A87E3, 0x237ED173, 0xC1F5CDBD,
			0xA6D23E90, 0x067B71E3, 0x50CBAF72 };
	static int[] dataref_gfb2_3_7 = { 0x11D54878, 0x0BACAC13, 0xFAD34678, 0x00AFC13A, 0x00ADC670,
			0x7D473785, 0x06140773, 0x7D473785 };

	/**
	 * Runs one encryption and one decryption simple-replacement vector and returns true only if
	 * both outputs match their references.
	 */
	static boolean TestSS(boolean silent) {
		int errors = 0;

		try {
			if (!silent)
				System.out.print("зашифрование простая замена: ");
			G28147Sblock Sblock = new G28147Sblock(Sblock1_2);
			G28147Key key = new G28147Key(helpers.ConvertLongKeyFromGost28147(key_ss1_2));
			byte[] datain = helpers.ConvertLongKeyFromGost28147(datain_ss1_2);
			byte[] dataref = helpers.ConvertLongKeyFromGost28147(dataref_ss1_2);
			byte[] dataout = new byte[datain.length];
			// The block count is the byte length divided by 8 with integer division, so any
			// trailing bytes short of a full block are not passed as a block.
			G28147.CoderSS(0, // режим: шифрование
					datain, // исходные данные
					dataout, // результат
					0, // смещение по исходным данным
					datain.length / 8, // число блоков
					0, // смещение по результату
					key, // ключ
					Sblock); // таблицы замен
			// A mismatch only increments errors, so the second case still runs after the first one
			// fails.
			if (!DSTUUtils.equals(dataout, dataref)) {
				if (!silent)
					System.out.println("тест НЕ ПРОШЁЛ");
				errors++;
			} else if (!silent)
				System.out.println("тест прошёл");

			if (!silent)
				System.out.print("расшифрование простая замена: ");
			// Every object is rebuilt from the second vector, and dataout is reallocated to that
			// vector's input length.
			Sblock = new G28147Sblock(Sblock1_17);
			key = new G28147Key(helpers.ConvertLongKeyFromGost28147(key_ss1_17));
			datain = helpers.ConvertLongKeyFromGost28147(datain_ss1_17);
			dataref = helpers.ConvertLongKeyFromGost28147(dataref_ss1_17);
			dataout = new byte[datain.length];
			G28147.CoderSS(1, // режим: расшифрование
					datain, // исходные данные
					dataout, // результат
					0, // смещение по исходным данным
					datain.length / 8, // число блоков
					0, // смещение по результату
					key, // ключ
					Sblock); // таблицы замен
			if (!DSTUUtils.equals(dataout, dataref)) {
				if (!silent)
					System.out.println("тест НЕ ПРОШЁЛ");
				errors++;
			} else if (!silent)
				System.out.println("тест прошёл");

		} catch (InvalidKeyException e) {
			// The stack trace is printed even when silent is true. Any case not yet run in this
			// method is skipped, and the method reports failure.
			e.printStackTrace();
			return false;
		}

		return errors == 0;
	}

	/**
	 * Runs two gamma-mode encryption vectors, each with its own key and sync, and returns true
	 * only if both match.
	 */
	static boolean TestGamma(boolean silent) {
		// One two-word sync array is reused across both cases and filled anew before each call.
		int[] sync = new int[2];

		int errors = 0;

		try {
			if (!silent)
				System.out.print("шифрование гаммирование: ");
			G28147Sblock Sblock = new G28147Sblock(Sblock1_2_2);
			G28147Key key = new G28147Key(helpers.ConvertLongKeyFromGost28147(key_gm1_2_2));
			byte[] datain = helpers.ConvertLongKeyFromGost28147(datain_gm1_2_2);
			byte[] dataref = helpers.ConvertLongKeyFromGost28147(dataref_gm1_2_2);
			byte[] dataout = new byte[datain.length];
			// The sync words are passed in reverse of their order in the vector table: element 1
			// goes first, then element 0.
			sync[0] = sync_gm1_2_2[1];
			sync[1] = sync_gm1_2_2[0];
			G28147.CoderGamma(0, // режим: шифрование
					datain, // исходные данные
					dataout, // результат
					0, // смещение по исходным данным
					datain.length / 8, // число блоков
					0, // смещение по результату
					sync, // cинхропосылка
					key, // ключ
					Sblock); // таблицы замен
			if (!DSTUUtils.equals(dataout, dataref)) {
				if (!silent)
					System.out.println("тест НЕ ПРОШЁЛ");
				errors++;
			} else if (!silent)
				System.out.println("тест прошёл");

			if (!silent)
				System.out.print("шифрование гаммирование: ");
			Sblock = new G28147Sblock(Sblock1_2_2);
			key = new G28147Key(helpers.ConvertLongKeyFromGost28147(key_gm1_2_3));
			datain = helpers.ConvertLongKeyFromGost28147(datain_gm1_2_3);
			dataref = helpers.ConvertLongKeyFromGost28147(dataref_gm1_2_3);
			dataout = new byte[datain.length];
			// Both sync words are overwritten here, so nothing the first CoderGamma call may have
			// left in the array reaches this call.
			sync[0] = sync_gm1_2_3[1];
			sync[1] = sync_gm1_2_3[0];
			G28147.CoderGamma(0, // режим: шифрование
					datain, // исходные данные
					dataout, // результат
					0, // смещение по исходным данным
					datain.length / 8, // число блоков
					0, // смещение по результату
					sync, // cинхропосылка
					key, // ключ
					Sblock); // таблицы замен
			if (!DSTUUtils.equals(dataout, dataref)) {
				if (!silent)
					System.out.println("тест НЕ ПРОШЁЛ");
				errors++;
			} else if (!silent)
				System.out.println("тест прошёл");
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return false;
		}

		return errors == 0;
	}

	/**
	 * Runs one encryption and one decryption vector in gamma-with-feedback mode and returns true
	 * only if both match. Each vector spans more than one block.
	 */
	static boolean TestGammaFB(boolean silent) {
		int[] sync = new int[2];

		int errors = 0;

		try {
			if (!silent)
				System.out.print("зашифрование гаммирование c ОС: ");
			G28147Sblock Sblock = new G28147Sblock(Sblock2_3_2);
			G28147Key key = new G28147Key(helpers.ConvertLongKeyFromGost28147(key_gfb2_3_2));
			byte[] datain = helpers.ConvertLongKeyFromGost28147(datain_gfb2_3_2);
			byte[] dataref = helpers.ConvertLongKeyFromGost28147(dataref_gfb2_3_2);
			byte[] dataout = new byte[datain.length];
			// As in the gamma test, the sync words are swapped from their table order before the
			// call.
			sync[0] = sync_gfb2_3_2[1];
			sync[1] = sync_gfb2_3_2[0];
			G28147.CoderGammaFB(0, // режим: шифрование
					datain, // исходные данные
					dataout, // результат
					0, // смещение по исходным данным
					datain.length / 8, // число блоков
					0, // смещение по результату
					sync, // cинхропосылка
					key, // ключ
					Sblock); // таблицы замен
			if (!DSTUUtils.equals(dataout, dataref)) {
				if (!silent)
					System.out.println("тест НЕ ПРОШЁЛ");
				errors++;
			} else if (!silent)
				System.out.println("тест прошёл");

			if (!silent)
				System.out.print("расшифрование гаммирование с ОС: ");
			Sblock = new G28147Sblock(Sblock2_3_2);
			key = new G28147Key(helpers.ConvertLongKeyFromGost28147(key_gfb2_3_7));
			datain = helpers.ConvertLongKeyFromGost28147(datain_gfb2_3_7);
			dataref = helpers.ConvertLongKeyFromGost28147(dataref_gfb2_3_7);
			dataout = new byte[datain.length];
			sync[0] = sync_gfb2_3_7[1];
			sync[1] = sync_gfb2_3_7[0];
			// Mode 1 selects decryption here, so datain holds ciphertext and dataref holds the
			// expected plaintext.
			G28147.CoderGammaFB(1, // режим: расшифрование
					datain, // исходные данные
					dataout, // результат
					0, // смещение по исходным данным
					datain.length / 8, // число блоков
					0, // смещение по результату
					sync, // cинхропосылка
					key, // ключ
					Sblock); // таблицы замен
			if (!DSTUUtils.equals(dataout, dataref)) {
				if (!silent)
					System.out.println("тест НЕ ПРОШЁЛ");
				errors++;
			} else if (!silent)
				System.out.println("тест прошёл");
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return false;
		}

		return errors == 0;
	}

	/**
	 * Aggregates the three mode tests into a single pass or fail result.
	 */
	public static boolean Test(boolean silent) {
		int errors = 0;

		// Each mode test runs whatever the previous result was, so a failure in one mode does not
		// hide the results of the others.
		boolean result = TestSS(silent);
		if (result == false)
			errors++;

		result = TestGamma(silent);
		if (result == false)
			errors++;

		result = TestGammaFB(silent);
		if (result == false)
			errors++;

		// Returns true only when errors stayed at zero, meaning all three mode tests returned
		// true.
		return errors == 0;
	}

}
