/*
 * Checks that the CipherJCE provider, once it is registered with java.security, gives the same
 * results as the library's own primitives. Digests are tested against known answers and against
 * Gost34311Hash with a non-default S-box. DSTU 4145 key pairs from the provider's KeyPairGenerator
 * sign and verify under both digest pairings. The GOST 28147 ECB, counter, feedback, key-wrap and
 * MAC modes are compared byte for byte with the G28147 coders. A signature made through JCA is
 * checked by the context's older prefix/data/suffix verification API, and a CA-signed certificate
 * is checked through the provider.
 */
package com.lorrivel.ccx509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrodor.security.G28147;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;
import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147Wrap;
import com.lorrivel.ccx509.core.crypto.ciphers.g28147.G28147MacSpi;
import com.lorrivel.ccx509.core.crypto.digests.Gost34311Hash;
import com.lorrivel.ccx509.core.crypto.jce.CipherJCEProvider;
import com.lorrivel.ccx509.core.crypto.jce.Gost28147AlgorithmParameterSpec;
import com.lorrivel.ccx509.core.ctx.PrivateKeyWithId;
import com.lorrivel.ccx509.core.pkcs.pkcs12.PfxContainer;
import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Object;
import stubs.ca.CaStandIn;

/**
 * The CipherJCE provider through java.security / javax.crypto: its digests, DSTU 4145 signatures
 * and key pairs, GOST 28147 ciphers and MAC give the library's own results.
 */
class CipherJCEProviderTest {

	/**
	 * UTF-8 Cyrillic text of 53 bytes: 22 two-byte letters, 4 spaces and 3 ASCII letters, long
	 * enough to be cut to 40 and 37 bytes below.
	 */
	private static final byte[] DATA = "Документ для підпису через JCA".getBytes(StandardCharsets.UTF_8);

	/**
	 * Looked up by name after registration, so every getInstance call that names it uses this
	 * registered provider object.
	 */
	private static Provider provider;

	@BeforeAll
	static void register() {
		// Must come before getProvider, which returns null for a provider name that was never
		// registered.
		CipherJCEProvider.init();
		provider = Security.getProvider(CipherJCEProvider.provider_name);
	}

	private static byte[] hex(String s) {
		return HexFormat.of().parseHex(s);
	}

	@Test
	void digestsGiveKnownAnswers() throws Exception {
		// GOST 34.311 with the default S-box, in the order of G3411Hash.GetHash.
		MessageDigest gost = MessageDigest.getInstance("GOST34311");
		// No provider was named, so this shows CipherJCE answers the GOST34311 name among all the
		// registered providers.
		assertEquals(CipherJCEProvider.provider_name, gost.getProvider().getName());
		assertArrayEquals(hex("a34a53504d8ba070cb73a583146167a0a3c226d793440d9cea24465fe02251f2"),
				gost.digest("abc".getBytes(StandardCharsets.US_ASCII)));
		// The OID string resolves to the same GOST 34.311 digest; a second message checks the
		// alias against another known answer.
		assertArrayEquals(hex("ab68a193346fd3e8d00865701ac06d591d18d57052470c51df7d71e0aaeb352a"),
				MessageDigest.getInstance("1.2.804.2.1.1.1.1.2.1", provider)
						.digest("message digest".getBytes(StandardCharsets.US_ASCII)));

		// Another S-box given through update(sbox, -1, n), as JCEDigest does: the library's hash with
		// that S-box, not the default one.
		G28147Sblock sbox = otherSbox();
		byte[] sboxBytes = sbox.GetSblock();
		// The offset of -1 marks the bytes as an S-box and not as data; the digest(DATA) that
		// follows is hashed with that S-box.
		gost.update(sboxBytes, -1, sboxBytes.length);
		byte[] withOtherSbox = gost.digest(DATA);
		Gost34311Hash hash = new Gost34311Hash(sbox);
		hash.update(DATA);
		assertArrayEquals(hash.doFinal(), withOtherSbox);
		// A new instance with no S-box call uses the default one and gives a different digest, so
		// the S-box really took effect.
		assertFalse(Arrays.equals(withOtherSbox, MessageDigest.getInstance("GOST34311", provider).digest(DATA)));

		// Kupyna-256 (DSTU 7564:2014, example of the standard: the 64 bytes 00..3f).
		byte[] block = new byte[64];
		// Fills the block with 0x00 through 0x3f, the 64-byte message of the known answer.
		for (int i = 0; i < block.length; i++)
			block[i] = (byte) i;
		assertArrayEquals(hex("08f4ee6f1be6903b324c4e27990cb24ef69dd58dbe84813ee0a52f6631239875"),
				MessageDigest.getInstance("KUPYNA256", provider).digest(block));
		// The Kupyna-256 name and its OID give the same digest of the same data.
		assertArrayEquals(MessageDigest.getInstance("KUPYNA256", provider).digest(DATA),
				MessageDigest.getInstance("1.2.804.2.1.1.1.1.2.2.1", provider).digest(DATA));
		// The lengths alone identify the wider variants: 384 bits are 48 bytes and 512 bits are 64
		// bytes.
		assertEquals(48, MessageDigest.getInstance("KUPYNA384", provider).digest(DATA).length);
		assertEquals(64, MessageDigest.getInstance("KUPYNA512", provider).digest(DATA).length);
	}

	@Test
	void generatedKeyPairSignsAndVerifiesWithBothDigests() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSTU4145", provider);
		// Both pairs come from the same 163 size, so the second key is a valid key of the same
		// kind that must still fail to verify.
		kpg.initialize(163);
		KeyPair pair = kpg.generateKeyPair();
		KeyPair other = kpg.generateKeyPair();

		for (String name : new String[] { "GOST34311withDSTU4145", "KUPYNA256withDSTU4145" }) {
			Signature signer = Signature.getInstance(name, provider);
			signer.initSign(pair.getPrivate());
			signer.update(DATA);
			byte[] sig = signer.sign();

			Signature verifier = Signature.getInstance(name, provider);
			verifier.initVerify(pair.getPublic());
			verifier.update(DATA);
			assertTrue(verifier.verify(sig), name);

			byte[] changed = DATA.clone();
			// Flips the lowest bit of the first byte, the smallest change possible.
			changed[0] ^= 1;
			// After verify() a JCA Signature returns to its state after initVerify, so the changed
			// message is checked without calling initVerify again.
			verifier.update(changed);
			assertFalse(verifier.verify(sig), name + ": changed message");

			verifier.initVerify(other.getPublic());
			verifier.update(DATA);
			assertFalse(verifier.verify(sig), name + ": another key");
		}
	}

	@Test
	void cipherModesAndMacMatchTheLibraryCoders() throws Exception {
		KeyGenerator keyGen = KeyGenerator.getInstance("GOST28147", provider);
		SecretKey key = keyGen.generateKey();
		G28147Key g28147Key = (G28147Key) key;
		G28147Sblock sbox = otherSbox();
		// Two 32-bit words make one 8-byte GOST block of IV.
		int[] iv = { 0x01234567, 0x89abcdef };
		Gost28147AlgorithmParameterSpec spec = new Gost28147AlgorithmParameterSpec(sbox, iv);
		// copyOf truncates the 53 bytes to 40, five whole blocks, which ECB with no padding
		// requires.
		byte[] data = Arrays.copyOf(DATA, 40);
		// 37 bytes make four whole blocks and a last block of 5 bytes.
		byte[] tail = Arrays.copyOf(DATA, 37);

		// Simple replacement: whole blocks, the library's CoderSS.
		Cipher ecb = Cipher.getInstance("GOST28147/ECB/NoPadding", provider);
		ecb.init(Cipher.ENCRYPT_MODE, key, spec);
		byte[] encrypted = ecb.doFinal(data);
		byte[] expected = new byte[data.length];
		// data.length / 8 gives 5, the block count CoderSS expects; the other arguments are zero
		// offsets into the two arrays.
		G28147.CoderSS(0, data, expected, 0, data.length / 8, 0, g28147Key, sbox);
		assertArrayEquals(expected, encrypted);
		ecb.init(Cipher.DECRYPT_MODE, key, spec);
		assertArrayEquals(data, ecb.doFinal(encrypted));

		// Gamma and gamma with feedback: a short last block is allowed; the library's coders over
		// the zero-padded data give the same bytes.
		for (String mode : new String[] { "CNTR", "CFB" }) {
			Cipher cipher = Cipher.getInstance("GOST28147/" + mode + "/NoPadding", provider);
			cipher.init(Cipher.ENCRYPT_MODE, key, spec);
			// An 11-byte update ends 3 bytes into the second block, so the cipher must carry the
			// partial block over to doFinal.
			byte[] part = cipher.update(tail, 0, 11);
			byte[] rest = cipher.doFinal(tail, 11, tail.length - 11);
			byte[] ciphertext = new byte[part.length + rest.length];
			System.arraycopy(part, 0, ciphertext, 0, part.length);
			System.arraycopy(rest, 0, ciphertext, part.length, rest.length);

			// Pads the 37 bytes with three zeros to 40, because the library coders work only on
			// whole blocks (5 here).
			byte[] padded = Arrays.copyOf(tail, 40);
			byte[] coded = new byte[40];
			// Each coder gets a copy of iv, so whatever it does with its IV array leaves iv intact
			// for the next mode's round.
			if (mode.equals("CNTR"))
				G28147.CoderGamma(0, padded, coded, 0, 5, 0, iv.clone(), g28147Key, sbox);
			else
				G28147.CoderGammaFB(0, padded, coded, 0, 5, 0, iv.clone(), g28147Key, sbox);
			// In both gamma modes a byte of ciphertext depends only on the bytes before it, so the
			// first 37 bytes of the padded run must equal the cipher's output.
			assertArrayEquals(Arrays.copyOf(coded, tail.length), ciphertext, mode);

			cipher.init(Cipher.DECRYPT_MODE, key, spec);
			assertArrayEquals(tail, cipher.doFinal(ciphertext), mode);

			// Decryption without the IV is refused.
			Cipher noIv = Cipher.getInstance("GOST28147/" + mode + "/NoPadding", provider);
			assertThrows(InvalidAlgorithmParameterException.class,
					() -> noIv.init(Cipher.DECRYPT_MODE, key, new Gost28147AlgorithmParameterSpec(sbox, null)));
		}

		// Key wrap: the library's unwrap opens what the cipher wraps, and a changed byte is refused.
		Cipher wrap = Cipher.getInstance("GOST28147/GOSTWRAP/NoPadding", provider);
		wrap.init(Cipher.ENCRYPT_MODE, key, spec);
		// A fresh GOST key's encoded bytes act as the content-encryption key that is wrapped.
		byte[] cek = keyGen.generateKey().getEncoded();
		byte[] wrapped = wrap.doFinal(cek);
		assertArrayEquals(cek, Gost28147Wrap.unwrap(wrapped, g28147Key, sbox));
		wrap.init(Cipher.DECRYPT_MODE, key, spec);
		assertArrayEquals(cek, wrap.doFinal(wrapped));
		// Flipping one bit inside the wrapped key must make the unwrap's integrity check fail,
		// which the cipher reports as BadPaddingException.
		wrapped[20] ^= 1;
		assertThrows(BadPaddingException.class, () -> wrap.doFinal(wrapped));

		// MAC: the library's G28147MacSpi (Imit) over the same key and S-box.
		Mac mac = Mac.getInstance("GOST28147", provider);
		mac.init(key, spec);
		// The 37 bytes are fed in two parts of 5 and 32 bytes, so the MAC must buffer across block
		// boundaries and match the single update of the library's MAC.
		mac.update(tail, 0, 5);
		mac.update(tail, 5, tail.length - 5);
		byte[] macValue = mac.doFinal();
		G28147MacSpi libraryMac = new G28147MacSpi();
		libraryMac.initialize(key, spec);
		libraryMac.engineUpdate(tail, 0, tail.length);
		assertArrayEquals(libraryMac.engineDoFinal(), macValue);
		int[] imit = new int[2];
		// Imit runs over the zero-padded 40-byte copy, five blocks, and leaves its result in two
		// 32-bit words.
		G28147.Imit(Arrays.copyOf(tail, 40), 0, 5, imit, g28147Key, sbox);
		byte[] imitBytes = new byte[8];
		for (int i = 0; i < 8; i++)
			imitBytes[i] = (byte) (imit[i / 4] >>> (8 * (i % 4)));
		assertArrayEquals(imitBytes, macValue);
		// doFinal resets the Mac, so a one-shot doFinal(tail) with the same key must give the same
		// value again.
		assertArrayEquals(macValue, mac.doFinal(tail));
	}

	@Test
	void jcaSignatureOfUsersKeyVerifiesThroughCCX509Context() throws Exception {
		CaStandIn ca = TestPki.ca();
		ByteArrayContainerIO io = TestPki.user(ca, "JCA User");
		PfxContainer pfx = PfxContainer.loadFrom(io, TestPki.PASSWORD);
		KeyIdentifier keyId = pfx.get_active_key_id();
		CCX509Certificate cert = pfx.get_certificate(keyId);
		DSTUPrivateKey privateKey = null;
		// Selects the private key whose id matches the container's active key id, so that key
		// pairs with the certificate taken above.
		for (PrivateKeyWithId k : pfx.getPrivateKeys())
			if (k.getKeyId().equals(keyId))
				privateKey = k.getPrivateKey();
		assertNotNull(privateKey);

		// The older sign API of CCX509Context: the signature covers the prefix (signer and date),
		// then the data; its suffix holds the signature value byte-reversed.
		CCX509SignaturePrefix prefix = new CCX509SignaturePrefix(cert, new java.util.Date());
		Signature signer = Signature.getInstance("GOST34311withDSTU4145", provider);
		signer.initSign(privateKey);
		signer.update(prefix.getEncoded());
		signer.update(DATA);
		// The provider returns the signature as a DER OCTET STRING; only its octets go into the
		// suffix.
		byte[] raw = ((ASN1OctetString) ASN1Object.fromByteArray(signer.sign())).getOctets();
		CCX509SignatureSuffix suffix = CCX509SignatureSuffix.from_signature(DSTUUtils.reverseArray(raw));

		CCX509Context verifier = TestPki.context(ca, TestPki.user(ca, "Verifier"));
		// The verifier context must know the signer's certificate before it can check against the
		// prefix that names it.
		verifier.addCertificate(cert);
		verifier.beginVerifySign(prefix);
		verifier.updateSign(DATA, 0, DATA.length);
		assertTrue(verifier.finalizeVerifySign(suffix));
		byte[] changed = DATA.clone();
		changed[changed.length - 1] ^= 1;
		// Each verification starts again from beginVerifySign; the data differs only in its last
		// bit.
		verifier.beginVerifySign(prefix);
		verifier.updateSign(changed, 0, changed.length);
		assertFalse(verifier.finalizeVerifySign(suffix));
		verifier.close();

		// And the other way: the provider checks the certificate the library's CA signed.
		cert.verify(ca.caCertificate().getPublicKey(), CipherJCEProvider.provider_name);
		// The certificate is not self-signed, so its own public key cannot verify it and the
		// provider throws SignatureException.
		assertThrows(SignatureException.class, () -> cert.verify(cert.getPublicKey(), CipherJCEProvider.provider_name));
		pfx.close();
	}

	/** The default S-box with its rows in reverse order: a valid S-box that is not the default. */
	private static G28147Sblock otherSbox() throws Exception {
		// The default S-box is 8 rows of 16 bytes; row r moves to row 7 − r, so row 0 lands at
		// offset 112.
		byte[] rows = G28147Sblock.get_default_sbox();
		byte[] reversed = new byte[rows.length];
		for (int r = 0; r < 8; r++)
			System.arraycopy(rows, r * 16, reversed, (7 - r) * 16, 16);
		return new G28147Sblock(reversed);
	}
}
