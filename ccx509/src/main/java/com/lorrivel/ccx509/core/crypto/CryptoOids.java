/*
 * Collects the ASN.1 object identifiers that the crypto tables and JCEHelper compare against,
 * mostly as aliases of BouncyCastle-style identifier classes and a few built from dotted strings.
 * The fields are immutable constants. CryptoAlgsConfig reads them when it registers digests, keys
 * and signatures, and JCEHelper reads them when it recognises DSTU 4145 keys by either byte order.
 */
package com.lorrivel.ccx509.core.crypto;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import ply.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * Ідентифікатори алгоритмів, з якими працює криптографічна конфігурація.
 * Where DSTUObjectIdentifiers or BouncyCastle already name an algorithm, the constant refers to
 * that object, so both spellings compare equal.
 */
public final class CryptoOids {

    /** ДСТУ 4145-2002, поліноміальний базис, little-endian (підпис з ГОСТ 34.311). */
    public static final ASN1ObjectIdentifier id_dstu4145_pb_le = DSTUObjectIdentifiers.dstu4145_pb_le;

    /** ДСТУ 4145-2002, поліноміальний базис, big-endian (підпис з ГОСТ 34.311). */
    public static final ASN1ObjectIdentifier id_dstu4145_pb_be = DSTUObjectIdentifiers.dstu4145_pb_dstu;

    /** ГОСТ 34.311-95. */
    public static final ASN1ObjectIdentifier id_gost34311 = DSTUObjectIdentifiers.gost34311hash;

    /** ГОСТ 28147-89, гамування зі зворотним зв'язком. */
    public static final ASN1ObjectIdentifier id_gost28147_cfb = DSTUObjectIdentifiers.gost28147_cfb;

    /** ДСТУ 7564:2014 (Купина), 256, 384 і 512 біт. */
    public static final ASN1ObjectIdentifier id_Kupyna256 = new ASN1ObjectIdentifier("1.2.804.2.1.1.1.1.2.2.1");
    /**
     * CryptoAlgsConfig registers the Kupyna digests with the OIDs from DSTU7564DigestLength, not
     * with these three fields.
     */
    public static final ASN1ObjectIdentifier id_Kupyna384 = new ASN1ObjectIdentifier("1.2.804.2.1.1.1.1.2.2.2");
    public static final ASN1ObjectIdentifier id_Kupyna512 = new ASN1ObjectIdentifier("1.2.804.2.1.1.1.1.2.2.3");

    /**
     * ДСТУ 4145-2002 (поліноміальний базис) з гешуванням за ДСТУ 7564:2014.
     * The signature algorithm arc of DSTU 4145 with DSTU 7564 (…1.1.3.6), polynomial basis (.1),
     * then one number per digest length, in the order of the Kupyna digest OIDs. No source in the
     * project names these three values; check them against the standard before exchanging such
     * signatures with other software.
     */
    public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna256PB = new ASN1ObjectIdentifier("1.2.804.2.1.1.1.1.3.6.1.1");
    /**
     * CryptoAlgsConfig registers each of these with the matching Kupyna digest and the
     * little-endian DSTU 4145 key, so getKeyGenAlgOidFromOid maps all three to id_dstu4145_pb_le.
     */
    public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna384PB = new ASN1ObjectIdentifier("1.2.804.2.1.1.1.1.3.6.1.2");
    public static final ASN1ObjectIdentifier id_Dstu4145PBWithKupyna512PB = new ASN1ObjectIdentifier("1.2.804.2.1.1.1.1.3.6.1.3");

    /** Відкритий ключ EC (X9.62). */
    public static final ASN1ObjectIdentifier id_ecPublicKey = X9ObjectIdentifiers.id_ecPublicKey;

    /** Відкритий ключ RSA (PKCS#1). */
    public static final ASN1ObjectIdentifier id_rsaEncryption = PKCSObjectIdentifiers.rsaEncryption;

    /**
     * CryptoAlgsConfig registers SHA-1 and SHA-256 under these fields, while the other SHA-2
     * digests take their OIDs straight from NISTObjectIdentifiers.
     */
    public static final ASN1ObjectIdentifier id_sha1 = OIWObjectIdentifiers.idSHA1;

    public static final ASN1ObjectIdentifier id_sha256 = NISTObjectIdentifiers.id_sha256;

    /**
     * Private constructor: the class only holds constants.
     */
    private CryptoOids() {
    }
}
