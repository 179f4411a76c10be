package com.lorrivel.ccx509.core.certs;

import com.lorrivel.DSTU4145Core.DSTUDomainParams;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Hash;

import java.util.Arrays;

import ply.bouncycastle.asn1.dstu.DSTU4145PublicKeyIdGenerator;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Класс ключа для сравнения по hash от открытого ключа (того же) субъекта
 * сертификата
 */

public class KeyIdentifier implements Comparable {
    /** SubjectKeyIdentifier */
    private final byte[] id;

    private final int hash_code;
    
    /**
     * Получить Subject Key Identifier
     * 
     * @param subjPublKey
     *            Открытый ключ субъекта
     * @param domainParams
     *            Доменные параметры, которые использовались при генерации
     *            ключа субъекта
     * @return Идентификатор ключа
     */
    public static KeyIdentifier getInstance(byte[] subjPublKey, DSTUDomainParams domainParams) {
	return new KeyIdentifier(DSTU4145PublicKeyIdGenerator.generate(subjPublKey, domainParams));
    }
    
    public static KeyIdentifier getInstance(DSTUPublicKey pub_key){
	return new KeyIdentifier(DSTU4145PublicKeyIdGenerator.generate(pub_key));
    }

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
	    // No key is passed, so the hash takes its parameters from digestAlgId alone.
	    Hash md = DigestFactory.getInstance(digestAlgId, null);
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
     * Creates the key identifier, giving it direct id
     * 
     * @param id
     *            ключевой идентификатор
     */
    public KeyIdentifier(byte[] id) {
        // The array is stored without copying, and getBytes returns it. Its contents must not
        // change afterwards, or the hash goes stale while equals follows the new bytes.
        this.id = id;
        int hash = 0;
        for(byte b : id){
            // Bytes are added as signed values. For example, {1, -1} gives 1*31 - 1 = 30, and an
            // empty array gives 0.
            hash = hash * 31 + b;
        }
        hash_code = hash;
    }

    /**
     * Returns key identifier's direct conternt
     * 
     * @return Содержимое ключа
     */
    public byte[] getBytes() {
        return id;
    }

    public int hashCode() {
        return hash_code;
    }

    /**
     * Проверяет на равенство ключей
     */
    
    public boolean equals(Object obj) {
	if(obj == null || !(obj instanceof KeyIdentifier))
	    return false;
	if(this == obj)
	    return true;
	return Arrays.equals(id, ((KeyIdentifier)obj).id);
    }

    /**
     * Строковое представление ключа
     */
    
    public String toString() {
        return DSTUUtils.toHex(this.id, 0, id.length);
    }
    
    /**
     * Shorter ids sort first. Equal lengths compare byte by byte as unsigned values, so the result
     * is 0 exactly when equals is true.
     */
    public int compareTo(Object arg0) {
	KeyIdentifier right = (KeyIdentifier)arg0;
	if(id.length != right.id.length)
	    return id.length - right.id.length;
	for(int i = 0; i < id.length; i++)
	    if(id[i] != right.id[i])
		return (id[i] & 0xff) - (right.id[i] & 0xff);
	return 0;
    }

}
