/*
 * Fixes the three Kupyna hash sizes, each tied to a bit length, a JCE algorithm name and an OID
 * from CryptoOids. The getters only expose these values.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import com.lorrivel.ccx509.core.crypto.CryptoOids;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Довжини геш-значення ДСТУ 7564:2014 (Купина), з назвою алгоритму для JCE та OID.
 */
public enum DSTU7564DigestLength {

    /**
     * The length is in bits, so 256 means a 32-byte hash value (256 / 8).
     */
    KUPYNA256(256, "KUPYNA256", CryptoOids.id_Kupyna256),
    KUPYNA384(384, "KUPYNA384", CryptoOids.id_Kupyna384),
    KUPYNA512(512, "KUPYNA512", CryptoOids.id_Kupyna512);

    /**
     * All fields are final and set only by the constructor, so each constant always reports the
     * same triple.
     */
    private final int digestLength;
    private final String algName;
    private final ASN1ObjectIdentifier oid;

    DSTU7564DigestLength(int digestLength, String algName, ASN1ObjectIdentifier oid) {
        this.digestLength = digestLength;
        this.algName = algName;
        this.oid = oid;
    }

    /**
     * @return довжина геш-значення в бітах.
     */
    public int getDigestLength() {
        return digestLength;
    }

    /**
     * The name is also the digest part of the signature names, e.g. "KUPYNA256withDSTU4145".
     */
    public String getAlgName() {
        return algName;
    }

    public ASN1ObjectIdentifier getOid() {
        return oid;
    }
}
