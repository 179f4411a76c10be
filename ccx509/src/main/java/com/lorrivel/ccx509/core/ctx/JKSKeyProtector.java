/*
 * Recovers private key bytes that are protected by the JKS key-protection scheme. The constructor
 * converts the password to bytes once and obtains a SHA-1 digest. recoverKeyBytes checks the
 * algorithm OID, splits the protected blob, XORs the key with a keystream of chained digests and
 * verifies the trailing check digest. Every call reuses the same MessageDigest, so calls on one
 * instance must not overlap.
 */
package com.lorrivel.ccx509.core.ctx;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

import sun.security.pkcs.EncryptedPrivateKeyInfo;

/**
 * Захист особистих ключів у сховищі JKS (стандартний алгоритм JKS, OID
 * 1.3.6.1.4.1.42.2.17.1.1).
 * <p>
 * Захищений ключ має вигляд salt (20 байтів) || ключ XOR гама || перевірочний геш (20 байтів).
 * Гама складається з блоків SHA-1(пароль || попередній блок), перший блок - від salt. Перевірочний
 * геш - SHA-1(пароль || відкритий ключ). Пароль береться як два байти на символ, старший першим.
 */
public class JKSKeyProtector {

	private static final String KEY_PROTECTOR_OID = "1.3.6.1.4.1.42.2.17.1.1";
	private static final int SALT_LEN = 20;
	private static final int DIGEST_LEN = 20;

	private final byte[] passwdBytes;
	private final MessageDigest md;

	public JKSKeyProtector(char[] password) throws NoSuchAlgorithmException {
		passwdBytes = new byte[password.length * 2];
		for (int i = 0, j = 0; i < password.length; i++) {
			// Each char becomes two bytes, high byte first: 'A' (0x0041) gives 00 41.
			passwdBytes[j++] = (byte)(password[i] >> 8);
			passwdBytes[j++] = (byte)password[i];
		}
		md = MessageDigest.getInstance("SHA");
	}

	/**
	 * Відновлює відкриті байти особистого ключа (закодований PKCS#8 PrivateKeyInfo). Інший
	 * алгоритм захисту, а також невірний пароль або пошкоджені дані дають
	 * UnrecoverableKeyException.
	 */
	public byte[] recoverKeyBytes(EncryptedPrivateKeyInfo epki) throws UnrecoverableKeyException {
		String algOid;
		try {
			// The algorithm identifier is re-encoded and then parsed with the ASN.1 library to
			// read its OID as a string. A malformed encoding becomes an UnrecoverableKeyException.
			algOid = AlgorithmIdentifier.getInstance(
					ASN1Object.fromByteArray(epki.getAlgorithm().encode())).getAlgorithm().getId();
		} catch (IOException | IllegalArgumentException e) {
			throw new UnrecoverableKeyException("Неприпустимий формат алгоритму захисту ключа.");
		}
		if (!KEY_PROTECTOR_OID.equals(algOid)) {
			throw new UnrecoverableKeyException("Непідтримуваний алгоритм захисту ключа: " + algOid);
		}

		byte[] protectedKey = epki.getEncryptedData();
		// A blob shorter than 40 bytes is rejected, and a blob of exactly 40 bytes yields an empty
		// key. A 100-byte blob gives encrKeyLen 60.
		int encrKeyLen = protectedKey.length - SALT_LEN - DIGEST_LEN;
		if (encrKeyLen < 0) {
			throw new UnrecoverableKeyException("Неприпустима довжина захищеного ключа.");
		}

		byte[] salt = Arrays.copyOfRange(protectedKey, 0, SALT_LEN);
		byte[] encrKey = Arrays.copyOfRange(protectedKey, SALT_LEN, SALT_LEN + encrKeyLen);

		// Гама: блоки SHA-1(пароль || попередній блок), перший - від salt; останній блок
		// обрізається до довжини ключа.
		byte[] xorKey = new byte[encrKeyLen];
		byte[] digest = salt;
		// digest() resets md, so each block hashes only the password and the previous block. For
		// encrKeyLen 65 the loop runs at offsets 0, 20, 40 and 60, copying 20, 20, 20 and 5 bytes.
		for (int xorOffset = 0; xorOffset < encrKeyLen; xorOffset += DIGEST_LEN) {
			md.update(passwdBytes);
			md.update(digest);
			digest = md.digest();
			System.arraycopy(digest, 0, xorKey, xorOffset, Math.min(DIGEST_LEN, encrKeyLen - xorOffset));
		}

		byte[] plainKey = new byte[encrKeyLen];
		for (int i = 0; i < encrKeyLen; i++) {
			plainKey[i] = (byte)(encrKey[i] ^ xorKey[i]);
		}

		md.update(passwdBytes);
		md.update(plainKey);
		digest = md.digest();

		if (!MessageDigest.isEqual(digest,
				Arrays.copyOfRange(protectedKey, SALT_LEN + encrKeyLen, protectedKey.length))) {
			throw new UnrecoverableKeyException("Невірний пароль або порушено цілісність ключа.");
		}

		return plainKey;
	}
}
