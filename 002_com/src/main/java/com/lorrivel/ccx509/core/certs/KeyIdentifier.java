package com.lorrivel.ccx509.core.certs;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Hash;

import java.security.PublicKey;
import java.util.Arrays;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Вказує хеш від ключа. Може використовуватися для знаходження особистого ключа
 * та його обєкта, для публічного ключа.
 * 
 */
public class KeyIdentifier implements Comparable<KeyIdentifier> {

	/**
	 * Ідентифікатор (наприклад SubjectKeyIdentifier).
	 */
	private final byte[] id;
	
	/**
	 * The hash is cached because id is fixed after construction. getBytes returns the internal
	 * array, so callers must not modify it. Otherwise hashCode and equals stop agreeing.
	 */
	private final int hash_code;
	
	/**
	 * Метод отримання ідентифікатора ключа виходячи із SubjectPublicKeyInfo та 
	 * ідентифікатора алгоритму дайджесту
	 * 
	 * @param spki SubjectPublicKeyInfo
	 * @param digestAlgId ідентифікатор алгоритму хешування
	 * @return ідентифікатор ключа
	 */
	public static KeyIdentifier getInstance(SubjectPublicKeyInfo spki, AlgorithmIdentifier digestAlgId) {
		try {
			Hash md = DigestFactory.getInstance(digestAlgId);
			// Only the bit-string contents are hashed, not the algorithm identifier. The same key
			// bytes with different parameters give equal identifiers.
			byte[] derKey = spki.getPublicKeyData().getBytes();
			md.update(derKey);
			byte[] digestValue = md.doFinal();
			return new KeyIdentifier(digestValue);
		} catch (CCX509UnsupportedAlgorithmException e) {
			// An unsupported digest becomes an unchecked IllegalArgumentException, so the
			// constructors that call this declare no checked exception.
			throw new IllegalArgumentException("Помилка обчислення ідентифікатора ключа: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Метод отримання ідентифікатора ключа виходячи із SubjectPublicKeyInfo та 
	 * ідентифікатора алгоритму хешування використовуваного за замовчуванням
	 * 
	 * @param cryptoConfig обєкт конфігурації
	 * @param spki
	 * @return ідентифікатор ключа
	 */
	public static KeyIdentifier getInstance(CryptoConfig cryptoConfig, SubjectPublicKeyInfo spki) {
		try {
			AlgorithmIdentifier algId = spki.getAlgorithmId();
			// The configuration picks the digest from the key's own algorithm id.
			AlgorithmIdentifier digestAlgId = cryptoConfig.getKeyIdAlgIdFromAlgId(algId); 
			return getInstance(spki, digestAlgId);
		} catch (CCX509UnsupportedAlgorithmException e) {
			throw new IllegalArgumentException("Помилка обчислення ідентифікатора ключа: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Метод отримання ідентифікатора ключа виходячи із відкритого ключа та 
	 * ідентифікатора алгоритму хешування використовуваного за замовчуванням
	 * 
	 * @param cryptoConfig обєкт конфігурації
	 * @param pub_key відкритий ключ
	 * @return ідентифікатор ключа
	 */
	public static KeyIdentifier getInstance(CryptoConfig cryptoConfig, PublicKey pub_key) {
		// The key must encode itself as an X.509 SubjectPublicKeyInfo. A key that returns null
		// from getEncoded cannot be identified this way.
		byte[] derSubjectPubKeyInfo = pub_key.getEncoded();
		SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(derSubjectPubKeyInfo);
		return getInstance(cryptoConfig, spki);
	}

	/**
	 * Метод отримання ідентифікатора ключа виходячи із відкритого та 
	 * ідентифікатора алгоритму хешування
	 * 
	 * @param pub_key відкритий ключ
	 * @param digestAlgId ідентифікатор алгоритму хешування
	 * @return ідентифікатор ключа
	 */
	public static KeyIdentifier getInstance(PublicKey pub_key, AlgorithmIdentifier digestAlgId) {
		byte[] derSubjectPubKeyInfo = pub_key.getEncoded();
		SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(derSubjectPubKeyInfo);
		return getInstance(spki, digestAlgId);
	}

	/**
	 * Конструктор
	 * 
	 * @param id байти ідентифікатора (дайджест публічного ключа).
	 */
	public KeyIdentifier(byte[] id) {
		// The array is copied, so later changes to the caller's array do not affect this
		// identifier. A null id throws NullPointerException here.
		this.id = Arrays.copyOf(id, id.length);
		
		// Compute the hash code from the identifier bytes
		int hash = 0;
		// This is like Arrays.hashCode, but it starts from 0, uses signed bytes and wraps on
		// overflow. For {1, 2}: 0*31+1 = 1, then 1*31+2 = 33. An empty id hashes to 0.
		for (byte b : id) {
			hash = hash * 31 + b;
		}
		this.hash_code = hash;
	}

	/**
	 * Отримане значення ідентифікатора.
	 * 
	 * @return ідентифікатор.
	 */
	public byte [] getBytes() {
		return id;
	}

	/**
	 * Обчислення хеш-суми.
	 * 
	 * @return хеш-сума.
	 */
	@Override
	public int hashCode() {
		return hash_code;
	}

	/**
	 * Порівняння з іншим КI (порівнюються тільки байти ідентифікаторів).
	 * 
	 * @param obj порівнюваний ідентифікатор
	 * @return <code>true</code> якщо ідентифікатори ідентичні.
	 */
	@Override
	public boolean equals(Object obj) {
		if (null == obj) {
			return false;
		}

		// instanceof also accepts subclasses. Equality still depends only on the id bytes.
		if (obj instanceof KeyIdentifier) {
		} else
			return false;

		if (this == obj) {
			return true;
		}

		return Arrays.equals(id, ((KeyIdentifier)obj).id);
	}

	/**
	 * Перетворення ідентифікатора в рядок.
	 * 
	 * @return hex представлення.
	 */
	@Override
	public String toString() {
		return DSTUUtils.toHex(id, 0, id.length);
	}
	
	/**
	 * Метод задає порівняння з іншим ідентифікатором.
	 * 
	 * @param right змінна типу KeyIdentifier для порівняння
	 * @return різниця довжин або першої відмінної пари байтів; 0 якщо ідентифікатори рівні
	 */
	@Override
	public int compareTo(KeyIdentifier right) {
		// Shorter ids sort first whatever their content. The length difference cannot overflow
		// because both lengths are non-negative.
		if (id.length != right.id.length) {
			return id.length - right.id.length;
		}
		for (int i = 0; i < id.length; i++) {
			if (id[i] != right.id[i]) {
				// Bytes are compared as unsigned values. 0x7F versus 0x80 gives 127 - 128 = -1, so
				// 0x7F sorts first. The result is 0 exactly when equals is true.
				return (id[i] & 0x000000ff) - (right.id[i] & 0x000000ff);
			}
		}
		return 0;
	}
}
