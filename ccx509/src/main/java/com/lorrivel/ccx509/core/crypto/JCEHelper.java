/*
 * Converts between algorithm OIDs, JCE algorithm names and key objects, using CryptoAlgsConfig's
 * tables for every OID and name lookup. Signature names are assembled and split around "with", and
 * OID lookups return key-algorithm names that select a JCE KeyFactory. DSTU 4145 keys bypass the
 * JCE in both directions: recognised by either byte-order OID, they are built from the library's
 * DSTU key classes. Other algorithms go through KeyFactory with X.509 or PKCS#8 encodings. Unknown
 * algorithms surface as CCX509UnsupportedAlgorithmException, or as IllegalArgumentException in the
 * private-key and SPKI methods.
 */
package com.lorrivel.ccx509.core.crypto;

import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.jce.AlgNames;
import com.lorrivel.ccx509.core.crypto.jce.DSTU4145PrivateKey;
import com.lorrivel.ccx509.core.crypto.jce.DSTU4145PublicKey;
import com.lorrivel.ccx509.core.pkcs.DSTU4145PrivateKeyInfo;
import com.lorrivel.ccx509.core.pkcs.PrivateKeyInfo;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUECPublicKey;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Перетворення між OID, назвами алгоритмів JCE та ключами JCE і ASN.1-структурами ключів.
 * Signature names have the form digest + "with" + family, e.g. "GOST34311withDSTU4145" or
 * "SHA256withECDSA"; the tables behind the OIDs are in {@link CryptoAlgsConfig}.
 */
public final class JCEHelper {

    /**
     * Чи обирати дайджест підпису залежно від довжини ключа (коли конфігурація не вказує інше).
     */
    public static final boolean ADAPT_DIGEST_SIZE_TO_KEY_SIZE = false;

    /**
     * Compile-time constant shared by createSigAlgName and parseSigAlgName; CryptoAlgsConfig calls
     * createSigAlgName while its own tables are being filled, and that call needs no other state
     * of this class.
     */
    private static final String WITH = "with";

    /**
     * Назва алгоритму підпису, розкладена на частини.
     */
    public static final class SigAlgName {
        private final String sigPartAlgName;

        /**
         * Built only by parseSigAlgName, whose length check ensures the stored part is never
         * empty.
         */
        private SigAlgName(String sigPartAlgName) {
            this.sigPartAlgName = sigPartAlgName;
        }

        /** @return частина назви після "with": "DSTU4145", "ECDSA", "RSA". */
        public String getSigPartAlgName() {
            return sigPartAlgName;
        }
    }

    /**
     * @return назва алгоритму підпису: digestName + "with" + sigFamilyName.
     */
    public static String createSigAlgName(String sigFamilyName, String digestName) {
        // Example: family "ECDSA" and digest "SHA256" give "SHA256withECDSA"; no case change
        // happens here, and CryptoAlgsConfig upper-cases the result for its keys.
        return digestName + WITH + sigFamilyName;
    }

    /**
     * @param sigAlgName назва виду digest + "with" + family (регістр "with" не важливий).
     * @throws CCX509UnsupportedAlgorithmException якщо назва не має такого виду.
     */
    public static SigAlgName parseSigAlgName(String sigAlgName) throws CCX509UnsupportedAlgorithmException {
        // The search runs on a lower-cased copy so "WITH" or "With" also match, and the first
        // occurrence is used. The part after it is then cut from the original, so the family keeps
        // its case. Example: "SHA256withECDSA" finds pos 6 and yields "ECDSA".
        int pos = sigAlgName.toLowerCase().indexOf(WITH);
        // Rejects a missing separator (pos -1), a name that starts with it (pos 0) and one that
        // ends with it, since the family part would then be empty.
        if (pos <= 0 || pos + WITH.length() >= sigAlgName.length())
            throw new CCX509UnsupportedAlgorithmException("Неприпустима назва алгоритму підпису: " + sigAlgName);
        return new SigAlgName(sigAlgName.substring(pos + WITH.length()));
    }

    /**
     * @return JCE-назва алгоритму гешування, напр. "SHA-256" або "GOST34311".
     * @throws CCX509UnsupportedAlgorithmException якщо OID невідомий.
     */
    public static String getDigestName(ASN1ObjectIdentifier digestAlgOid) throws CCX509UnsupportedAlgorithmException {
        // The OID-to-name table lives in CryptoAlgsConfig; the name comes back in its registered
        // case.
        String name = CryptoAlgsConfig.getDigestJceNameUnsafe(digestAlgOid);
        if (name == null)
            throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм гешування: " + digestAlgOid.getId());
        return name;
    }

    /**
     * @return назва алгоритму підпису JCE, напр. "GOST34311withDSTU4145".
     * @throws CCX509UnsupportedAlgorithmException якщо OID невідомий.
     */
    public static String sigAlgOidToName(ASN1ObjectIdentifier sigAlgOid) throws CCX509UnsupportedAlgorithmException {
        // The name is rebuilt from the descriptor, so both DSTU 4145 byte-order OIDs give the same
        // name, and sigAlgToOid on that name returns the little-endian OID.
        CryptoAlgsConfig.SigAlgDescriptor desc = CryptoAlgsConfig.getSigAlgDescriptor(sigAlgOid);
        return createSigAlgName(desc.getSigAlgFamilyName(), desc.getDigestAlgDesc().getSigAlgName());
    }

    /**
     * @throws CCX509UnsupportedAlgorithmException якщо назва невідома.
     */
    public static ASN1ObjectIdentifier sigAlgToOid(String sigAlgName) throws CCX509UnsupportedAlgorithmException {
        // The name is matched ignoring case.
        return CryptoAlgsConfig.getSigAlgDescriptor(sigAlgName).getSigAlgOid();
    }

    /**
     * @return назва алгоритму ключа JCE: "EC", "RSA", "DSTU4145" або "DSTU4145BE".
     * @throws CCX509UnsupportedAlgorithmException якщо OID невідомий.
     */
    public static String keyAlgOidToKeyAlgName(ASN1ObjectIdentifier keyAlgOid) throws CCX509UnsupportedAlgorithmException {
        // Only key OIDs are known here; signature OIDs other than the little-endian DSTU 4145 one
        // throw.
        return CryptoAlgsConfig.getSigKeyDescriptor(keyAlgOid).getAlgName();
    }

    /**
     * Для OID алгоритму підпису повертає OID алгоритму його ключа; OID алгоритму ключа повертається як є.
     * @throws CCX509UnsupportedAlgorithmException якщо OID невідомий.
     */
    public static ASN1ObjectIdentifier getKeyGenAlgOidFromOid(ASN1ObjectIdentifier oid) throws CCX509UnsupportedAlgorithmException {
        // Signature OIDs are tried first: ecdsa-with-SHA256 gives id_ecPublicKey, and the Kupyna
        // DSTU signatures give the little-endian DSTU 4145 key OID.
        CryptoAlgsConfig.SigAlgDescriptor sigAlgDesc = CryptoAlgsConfig.getSigAlgDescriptorUnsafe(oid);
        if (sigAlgDesc != null)
            return sigAlgDesc.getSigKeyAlgDesc().getAlgOid();
        // Not a signature OID, so it must be a registered key OID, which maps to itself
        // (id_rsaEncryption returns id_rsaEncryption); anything else throws.
        return CryptoAlgsConfig.getSigKeyDescriptor(oid).getAlgOid();
    }

    /**
     * @return true, якщо ідентифікатор містить параметри (не NULL), які слід передати
     * генератору ключів через AlgorithmParameters; інакше генератор ініціалізується довжиною ключа.
     */
    public static boolean jceAlgorithmParametersNeedToBeSet(AlgorithmIdentifier algId) {
        // Absent parameters and an explicit NULL both count as none.
        DEREncodable params = algId.getParameters();
        return params != null && !(params instanceof DERNull);
    }

    /**
     * @return true для OID ключа ДСТУ 4145 (le або be) та OID алгоритмів підпису сімейства ДСТУ 4145.
     */
    public static boolean isDSTU4145AlgOid(ASN1ObjectIdentifier oid) {
        // Both byte-order key OIDs are accepted directly; the Kupyna variants match through their
        // family name in the signature table.
        if (oid.equals(CryptoOids.id_dstu4145_pb_le) || oid.equals(CryptoOids.id_dstu4145_pb_be))
            return true;
        CryptoAlgsConfig.SigAlgDescriptor desc = CryptoAlgsConfig.getSigAlgDescriptorUnsafe(oid);
        return desc != null && desc.getSigAlgFamilyName().equals(AlgNames.DSTU4145_FAMILY_SIGNAME);
    }

    /**
     * @throws IllegalArgumentException якщо ключ не вдається закодувати.
     */
    public static SubjectPublicKeyInfo getSpkiFromPublicKey(PublicKey pubKey) {
        // A JCE DSTU 4145 wrapper is unwrapped to the library key first, so both forms take the
        // same DSTU branch.
        if (pubKey instanceof DSTU4145PublicKey)
            pubKey = ((DSTU4145PublicKey) pubKey).getSpec().get_pubkey();
        if (pubKey instanceof DSTUPublicKey)
            return DSTUECPublicKey.getInstance((DSTUPublicKey) pubKey).get_subject_pki();

        // Other keys go through their standard encoding, which for public keys is a
        // SubjectPublicKeyInfo; a key without an encoding cannot be converted.
        byte[] encoded = pubKey.getEncoded();
        if (encoded == null)
            throw new IllegalArgumentException("Відкритий ключ не має кодування X.509: " + pubKey.getClass().getName());
        try {
            return SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(encoded));
        } catch (IOException e) {
            // Parse failures become unchecked, so callers need no IOException handling.
            throw new IllegalArgumentException("Помилка у форматі відкритого ключа: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Ключ ДСТУ 4145 повертається як {@link DSTUECPublicKey}; інші ключі створює KeyFactory JCE.
     * @throws CCX509UnsupportedAlgorithmException якщо алгоритм ключа не підтримується або ключ має неприпустимий формат.
     */
    public static PublicKey convert(SubjectPublicKeyInfo spki) throws CCX509UnsupportedAlgorithmException {
        ASN1ObjectIdentifier keyAlgOid = spki.getAlgorithmId().getAlgorithm();
        // DSTU 4145 keys of either byte order are wrapped directly, so the KeyFactory path below
        // only sees the EC and RSA key OIDs, or unknown ones that throw.
        if (keyAlgOid.equals(CryptoOids.id_dstu4145_pb_le) || keyAlgOid.equals(CryptoOids.id_dstu4145_pb_be))
            return new DSTUECPublicKey(spki);

        String keyAlgName = keyAlgOidToKeyAlgName(keyAlgOid);
        try {
            // The DER encoding of the SPKI is exactly what X509EncodedKeySpec expects; KeyFactory
            // takes the most preferred installed provider that supports the name.
            return KeyFactory.getInstance(keyAlgName).generatePublic(new X509EncodedKeySpec(spki.getDEREncoded()));
        } catch (GeneralSecurityException e) {
            // GeneralSecurityException covers both a missing provider and a rejected encoding.
            throw new CCX509UnsupportedAlgorithmException("Помилка перетворення відкритого ключа " + keyAlgName + ": " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Ключ ДСТУ 4145 повертається як {@link DSTUPrivateKey}; інші ключі створює KeyFactory JCE з PKCS#8.
     * @throws IllegalArgumentException якщо алгоритм ключа не підтримується або ключ має неприпустимий формат.
     */
    public static PrivateKey toPrivateKey(PrivateKeyInfo privateKeyInfo) {
        ASN1ObjectIdentifier keyAlgOid = privateKeyInfo.getAlgId().getAlgorithm();
        // As in convert, DSTU 4145 keys of either byte order are decoded by the library's own
        // class.
        if (keyAlgOid.equals(CryptoOids.id_dstu4145_pb_le) || keyAlgOid.equals(CryptoOids.id_dstu4145_pb_be))
            return new DSTU4145PrivateKeyInfo(privateKeyInfo).getPrivateKey();

        try {
            // The lookup sits inside the try, so an unknown OID also comes out as
            // IllegalArgumentException.
            String keyAlgName = keyAlgOidToKeyAlgName(keyAlgOid);
            return KeyFactory.getInstance(keyAlgName).generatePrivate(new PKCS8EncodedKeySpec(privateKeyInfo.getDEREncoded()));
        } catch (CCX509UnsupportedAlgorithmException | GeneralSecurityException e) {
            throw new IllegalArgumentException("Помилка перетворення особистого ключа: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Ключ ДСТУ 4145 кодується з ідентифікатором алгоритму, порядок байтів якого (le/be) взято з
     * параметрів ключа; інші ключі розбираються з їхнього кодування PKCS#8.
     * @throws IllegalArgumentException якщо ключ не має кодування PKCS#8.
     */
    public static PrivateKeyInfo toPrivateKeyInfo(PrivateKey privateKey) {
        // A JCE DSTU 4145 wrapper is unwrapped so both forms take the DSTU branch below.
        if (privateKey instanceof DSTU4145PrivateKey)
            privateKey = ((DSTU4145PrivateKey) privateKey).getSpec().get_prikey();
        if (privateKey instanceof DSTUPrivateKey) {
            DSTUPrivateKey dstuKey = (DSTUPrivateKey) privateKey;
            // The second argument is the negation of the key parameters' is_big_endian flag, so
            // the identifier's byte order follows the key.
            DSTU4145AlgorithmIdentifier algId = DSTU4145AlgorithmIdentifier.getInstance(
                    dstuKey.getParams(), !dstuKey.getParams().is_big_endian());
            return new DSTU4145PrivateKeyInfo(algId, dstuKey, null);
        }

        byte[] encoded = privateKey.getEncoded();
        if (encoded == null)
            throw new IllegalArgumentException("Особистий ключ не має кодування PKCS#8: " + privateKey.getClass().getName());
        // A PKCS#8 encoding is the PrivateKeyInfo structure itself, so the bytes parse directly.
        return PrivateKeyInfo.getInstance(encoded);
    }

    /**
     * No instances: all methods are static.
     */
    private JCEHelper() {
    }
}
