/*
 * Builds key identifiers by digesting a public key and wraps the resulting bytes as a value with
 * content-based equals, hashCode and ordering. The getInstance overloads funnel into the one
 * taking a SubjectPublicKeyInfo and a digest algorithm. That algorithm is either given by the
 * caller or chosen by CryptoConfig from the key's own algorithm. A PublicKey is first parsed from
 * its encoded form.
 */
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

public class KeyIdentifier implements Comparable<KeyIdentifier> {
    private final byte[] id;
    private final int hash_code;

    /**
     * Only the public key bit string is hashed, not the whole encoded structure with its algorithm
     * identifier; an unsupported digest surfaces as IllegalArgumentException.
     */
    public static KeyIdentifier getInstance
        (SubjectPublicKeyInfo spki, AlgorithmIdentifier keyIdAlgId)
    {
        try {
            Hash md = DigestFactory.getInstance(keyIdAlgId);

            byte[] derKey = spki.getPublicKeyData().getBytes();

            md.update(derKey);

            byte[] digestValue = md.doFinal();
            return new KeyIdentifier(digestValue);
        }
        catch (CCX509UnsupportedAlgorithmException e) {
            throw new IllegalArgumentException("Помилка обчислення ідентифікатора ключа: " + e.getLocalizedMessage(), e);
        }
    }

    public static KeyIdentifier getInstance
        (CryptoConfig cryptoConfig, SubjectPublicKeyInfo spki)
    {
        try {
            AlgorithmIdentifier algId = spki.getAlgorithmId();
            // The digest is looked up from the key's own algorithm identifier, so the caller needs
            // no digest choice of its own.
            AlgorithmIdentifier digestAlgId = cryptoConfig.getKeyIdAlgIdFromAlgId(algId);

            return getInstance(spki, digestAlgId);
        }
        catch (CCX509UnsupportedAlgorithmException e) {
            throw new IllegalArgumentException("Помилка обчислення ідентифікатора ключа: " + e.getLocalizedMessage(), e);
        }
    }

    public static KeyIdentifier getInstance
        (CryptoConfig cryptoConfig, PublicKey pub_key)
    {
        byte[] derSubjectPubKeyInfo = pub_key.getEncoded();
        SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(derSubjectPubKeyInfo);

        return getInstance(cryptoConfig, spki);
    }

    public static KeyIdentifier getInstance(PublicKey pub_key, AlgorithmIdentifier keyIdAlgId) {
        byte[] derSubjectPubKeyInfo = pub_key.getEncoded();
        SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(derSubjectPubKeyInfo);

        return getInstance(spki, keyIdAlgId);
    }

    /**
     * The array is kept as given and the hash is computed once, so the caller must not change it
     * afterwards. Bytes count as signed: {1, -1} gives 1, then 31*1 - 1 = 30.
     */
    public KeyIdentifier(byte[] id) {
        this.id = id;
        int hash = 0;
        for(byte b : id) {
            hash = hash * 31 + b;
        }
        this.hash_code = hash;
    }

    /**
     * Returns the internal array itself; writing to it alters this identifier but not its stored
     * hash.
     */
    public byte[] getBytes() {
        return id;
    }

    @Override
    public int hashCode() {
        return hash_code;
    }

    @Override
    public boolean equals(Object obj) {
        if (null != obj && obj instanceof KeyIdentifier) {
            if (this == obj) {
                return true;
            }
            return Arrays.equals(this.id, ((KeyIdentifier)obj).id);
        }
        return false;
    }

    @Override
    public String toString() {
        return DSTUUtils.toHex(this.id,0, this.id.length);
    }

    @Override
    public int compareTo(KeyIdentifier right) {
        // Shorter identifiers sort first; equal lengths compare byte by byte as unsigned values,
        // so 0xFF ranks above 0x01.
        if (this.id.length != right.id.length) {
            return this.id.length - right.id.length;
        }

        for (int index = 0; index < this.id.length; ++index) {
            if (this.id[index] != right.id[index]) {
                return (this.id[index] & 0xFF) - (right.id[index] & 0xFF);
            }
        }
        return 0;
    }
}
