/*
 * Holds static lookup tables for digest, signature and signature-key algorithms, filled once by
 * the static initialiser and only read afterwards. Each digest is registered under its JCE name,
 * its OID and its family. Each signature algorithm is registered under its OID and under a name
 * that JCEHelper.createSigAlgName builds from the family and the digest's short name. JCEHelper
 * reads these tables to translate between OIDs, JCE names and key algorithms. The plain lookups
 * throw CCX509UnsupportedAlgorithmException for an unknown entry, while the Unsafe ones return
 * null. The family tables also let callers pick the shortest digest meeting a minimum bit length.
 */
package com.lorrivel.ccx509.core.crypto;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.digests.DSTU7564DigestLength;
import com.lorrivel.ccx509.core.crypto.jce.AlgNames;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * Таблиці підтримуваних алгоритмів гешування, підпису та ключів підпису.
 * Names follow the JCE: a digest is found by its JCE name ("SHA-256", "GOST34311"), a signature
 * by "digest" + "with" + "family" ("SHA256withECDSA", "GOST34311withDSTU4145") or by its OID,
 * a signature key by its key algorithm OID.
 */
public final class CryptoAlgsConfig {

    /**
     * Алгоритм гешування.
     */
    public static final class DigestAlgDescriptor {
        private final ASN1ObjectIdentifier oid;
        private final String algFamilyName;
        /**
         * Short digest name that goes before "with" in signature names; it is stored apart from
         * the JCE name under which the digest is looked up.
         */
        private final String sigAlgName;
        private final int valueBitLength;

        /**
         * Package-private, so descriptors are made within this package, here by the static tables;
         * every lookup returns the same shared instance.
         */
        DigestAlgDescriptor(ASN1ObjectIdentifier oid, String algFamilyName, String sigAlgName, int valueBitLength) {
            this.oid = oid;
            this.algFamilyName = algFamilyName;
            this.sigAlgName = sigAlgName;
            this.valueBitLength = valueBitLength;
        }

        public ASN1ObjectIdentifier getOid() {
            return oid;
        }

        /** @return назва сімейства ("GOST34311", "KUPYNA", "SHA2", "SHA1"). */
        public String getAlgFamilyName() {
            return algFamilyName;
        }

        /** @return назва дайджесту у складі назви алгоритму підпису, напр. "SHA256". */
        public String getSigAlgName() {
            return sigAlgName;
        }

        /** @return довжина геш-значення в бітах. */
        public int getValueBitLength() {
            return valueBitLength;
        }
    }

    /**
     * Алгоритм ключа підпису.
     */
    public static final class SigKeyAlgDescriptor {
        private final String algName;
        private final ASN1ObjectIdentifier algOid;

        /**
         * Created only through addSigKey in the static block; one instance per key OID.
         */
        SigKeyAlgDescriptor(String algName, ASN1ObjectIdentifier algOid) {
            this.algName = algName;
            this.algOid = algOid;
        }

        /** @return "EC", "RSA", "DSTU4145" або "DSTU4145BE". */
        public String getAlgName() {
            return algName;
        }

        public ASN1ObjectIdentifier getAlgOid() {
            return algOid;
        }
    }

    /**
     * Алгоритм підпису: сімейство, дайджест і ключ.
     */
    public static final class SigAlgDescriptor {
        private final ASN1ObjectIdentifier sigAlgOid;
        private final String sigAlgFamilyName;
        private final DigestAlgDescriptor digestAlgDesc;
        private final SigKeyAlgDescriptor sigKeyAlgDesc;

        /**
         * The digest and key descriptors passed in are the shared instances from the static block,
         * so descriptors can be compared by reference.
         */
        SigAlgDescriptor(ASN1ObjectIdentifier sigAlgOid, String sigAlgFamilyName, DigestAlgDescriptor digestAlgDesc, SigKeyAlgDescriptor sigKeyAlgDesc) {
            this.sigAlgOid = sigAlgOid;
            this.sigAlgFamilyName = sigAlgFamilyName;
            this.digestAlgDesc = digestAlgDesc;
            this.sigKeyAlgDesc = sigKeyAlgDesc;
        }

        public ASN1ObjectIdentifier getSigAlgOid() {
            return sigAlgOid;
        }

        /** @return "DSTU4145", "ECDSA" або "RSA". */
        public String getSigAlgFamilyName() {
            return sigAlgFamilyName;
        }

        public DigestAlgDescriptor getDigestAlgDesc() {
            return digestAlgDesc;
        }

        public SigKeyAlgDescriptor getSigKeyAlgDesc() {
            return sigKeyAlgDesc;
        }
    }

    /** Keys are upper-cased names, so lookups by name ignore case as the JCE does. */
    private static final Map<String, DigestAlgDescriptor> digestsByName = new HashMap<String, DigestAlgDescriptor>();
    /**
     * Maps a digest OID back to the JCE name exactly as registered, keeping its original case;
     * JCEHelper.getDigestName returns this value.
     */
    private static final Map<ASN1ObjectIdentifier, String> digestNamesByOid = new HashMap<ASN1ObjectIdentifier, String>();
    /** Family name (upper case) to the JCE names of its digests, in the order of registration. */
    private static final Map<String, Set<String>> digestFamilies = new LinkedHashMap<String, Set<String>>();

    /**
     * Holds both DSTU 4145 byte-order OIDs, each with its own descriptor, plus the EC and RSA key
     * OIDs.
     */
    private static final Map<ASN1ObjectIdentifier, SigKeyAlgDescriptor> sigKeysByOid = new HashMap<ASN1ObjectIdentifier, SigKeyAlgDescriptor>();

    /**
     * Keyed by upper-cased signature names such as "SHA256WITHECDSA"; a second registration under
     * the same name would replace the first.
     */
    private static final Map<String, SigAlgDescriptor> sigAlgsByName = new HashMap<String, SigAlgDescriptor>();
    /**
     * Has one more entry than the name table: the big-endian DSTU 4145 OID, which the static block
     * puts in directly.
     */
    private static final Map<ASN1ObjectIdentifier, SigAlgDescriptor> sigAlgsByOid = new HashMap<ASN1ObjectIdentifier, SigAlgDescriptor>();

    static {
        // The maps are declared above this static block, so Java initialises them before it runs;
        // moving the block above them would leave the maps null when addDigest is called. The GOST
        // 34.311 short name is a literal, unlike the Kupyna entries, which reuse their JCE names.
        DigestAlgDescriptor gost34311 = addDigest(AlgNames.DIGEST_GOST34311, CryptoOids.id_gost34311, AlgNames.DIGEST_FAMILY_NAME_GOST34311, "GOST34311", 256);
        DigestAlgDescriptor kupyna256 = addDigest(AlgNames.DIGEST_KUPYNA256, DSTU7564DigestLength.KUPYNA256.getOid(), AlgNames.DIGEST_FAMILY_NAME_KUPYNA, AlgNames.DIGEST_KUPYNA256, 256);
        DigestAlgDescriptor kupyna384 = addDigest(AlgNames.DIGEST_KUPYNA384, DSTU7564DigestLength.KUPYNA384.getOid(), AlgNames.DIGEST_FAMILY_NAME_KUPYNA, AlgNames.DIGEST_KUPYNA384, 384);
        DigestAlgDescriptor kupyna512 = addDigest(AlgNames.DIGEST_KUPYNA512, DSTU7564DigestLength.KUPYNA512.getOid(), AlgNames.DIGEST_FAMILY_NAME_KUPYNA, AlgNames.DIGEST_KUPYNA512, 512);
        DigestAlgDescriptor sha1 = addDigest(AlgNames.DIGEST_SHA1, CryptoOids.id_sha1, AlgNames.DIGEST_FAMILY_NAME_SHA1, "SHA1", 160);
        DigestAlgDescriptor sha224 = addDigest(AlgNames.DIGEST_SHA224, NISTObjectIdentifiers.id_sha224, AlgNames.DIGEST_FAMILY_NAME_SHA2, "SHA224", 224);
        DigestAlgDescriptor sha256 = addDigest(AlgNames.DIGEST_SHA256, CryptoOids.id_sha256, AlgNames.DIGEST_FAMILY_NAME_SHA2, "SHA256", 256);
        DigestAlgDescriptor sha384 = addDigest(AlgNames.DIGEST_SHA384, NISTObjectIdentifiers.id_sha384, AlgNames.DIGEST_FAMILY_NAME_SHA2, "SHA384", 384);
        DigestAlgDescriptor sha512 = addDigest(AlgNames.DIGEST_SHA512, NISTObjectIdentifiers.id_sha512, AlgNames.DIGEST_FAMILY_NAME_SHA2, "SHA512", 512);

        // Key descriptors are made before any signature entry because addSigAlg links each
        // signature to one of them.
        SigKeyAlgDescriptor ec = addSigKey(AlgNames.KEYALGNAME_EC, CryptoOids.id_ecPublicKey);
        SigKeyAlgDescriptor rsa = addSigKey(AlgNames.KEYALGNAME_RSA, CryptoOids.id_rsaEncryption);
        SigKeyAlgDescriptor dstu = addSigKey(AlgNames.KEYALGNAME_DSTU4145, CryptoOids.id_dstu4145_pb_le);
        SigKeyAlgDescriptor dstuBE = addSigKey(AlgNames.KEYALGNAME_DSTU4145BE, CryptoOids.id_dstu4145_pb_be);

        String dstuFamily = AlgNames.DSTU4145_FAMILY_SIGNAME;
        // The little-endian OID serves both as a key OID in sigKeysByOid and as the GOST 34.311
        // signature OID here.
        addSigAlg(CryptoOids.id_dstu4145_pb_le, dstuFamily, gost34311, dstu);
        // The big-endian OID names the same signature; the name lookup keeps the little-endian one.
        sigAlgsByOid.put(CryptoOids.id_dstu4145_pb_be,
                new SigAlgDescriptor(CryptoOids.id_dstu4145_pb_be, dstuFamily, gost34311, dstuBE));
        // The three Kupyna signatures all pair with the little-endian DSTU 4145 key descriptor.
        addSigAlg(CryptoOids.id_Dstu4145PBWithKupyna256PB, dstuFamily, kupyna256, dstu);
        addSigAlg(CryptoOids.id_Dstu4145PBWithKupyna384PB, dstuFamily, kupyna384, dstu);
        addSigAlg(CryptoOids.id_Dstu4145PBWithKupyna512PB, dstuFamily, kupyna512, dstu);

        String ecdsa = AlgNames.SIGCRYPTOALGNAME_ECDSA;
        // Each ECDSA and RSA entry pairs one SHA digest with the matching key descriptor, giving
        // names such as "SHA256withECDSA".
        addSigAlg(X9ObjectIdentifiers.ecdsa_with_SHA1, ecdsa, sha1, ec);
        addSigAlg(X9ObjectIdentifiers.ecdsa_with_SHA224, ecdsa, sha224, ec);
        addSigAlg(X9ObjectIdentifiers.ecdsa_with_SHA256, ecdsa, sha256, ec);
        addSigAlg(X9ObjectIdentifiers.ecdsa_with_SHA384, ecdsa, sha384, ec);
        addSigAlg(X9ObjectIdentifiers.ecdsa_with_SHA512, ecdsa, sha512, ec);

        String rsaFamily = AlgNames.SIGCRYPTOALGNAME_RSA;
        addSigAlg(PKCSObjectIdentifiers.sha1WithRSAEncryption, rsaFamily, sha1, rsa);
        addSigAlg(PKCSObjectIdentifiers.sha224WithRSAEncryption, rsaFamily, sha224, rsa);
        addSigAlg(PKCSObjectIdentifiers.sha256WithRSAEncryption, rsaFamily, sha256, rsa);
        addSigAlg(PKCSObjectIdentifiers.sha384WithRSAEncryption, rsaFamily, sha384, rsa);
        addSigAlg(PKCSObjectIdentifiers.sha512WithRSAEncryption, rsaFamily, sha512, rsa);
    }

    /**
     * Registers a digest in the three digest tables and returns the descriptor so the static block
     * can link it into signature entries. Name and family keys are upper-cased; the family set
     * keeps insertion order, which getShortestOfAtLeast walks.
     */
    private static DigestAlgDescriptor addDigest(String jceName, ASN1ObjectIdentifier oid, String family, String sigAlgName, int bitLength) {
        DigestAlgDescriptor desc = new DigestAlgDescriptor(oid, family, sigAlgName, bitLength);
        digestsByName.put(jceName.toUpperCase(), desc);
        digestNamesByOid.put(oid, jceName);
        // Creates the family set on first use; later digests of the same family join it.
        Set<String> members = digestFamilies.get(family.toUpperCase());
        if (members == null) {
            members = new LinkedHashSet<String>();
            digestFamilies.put(family.toUpperCase(), members);
        }
        members.add(jceName);
        return desc;
    }

    private static SigKeyAlgDescriptor addSigKey(String algName, ASN1ObjectIdentifier oid) {
        SigKeyAlgDescriptor desc = new SigKeyAlgDescriptor(algName, oid);
        // A second key with the same OID would replace the first descriptor.
        sigKeysByOid.put(oid, desc);
        return desc;
    }

    private static void addSigAlg(ASN1ObjectIdentifier oid, String family, DigestAlgDescriptor digest, SigKeyAlgDescriptor key) {
        SigAlgDescriptor desc = new SigAlgDescriptor(oid, family, digest, key);
        sigAlgsByOid.put(oid, desc);
        // The name key comes from JCEHelper: family ECDSA with "SHA256" gives "SHA256withECDSA",
        // stored as "SHA256WITHECDSA". createSigAlgName reads only a compile-time constant, so
        // calling it while this class initialises does not depend on these tables.
        sigAlgsByName.put(JCEHelper.createSigAlgName(family, digest.getSigAlgName()).toUpperCase(), desc);
    }

    /**
     * @param jceName назва алгоритму гешування (JCE), напр. "SHA-256".
     * @throws CCX509UnsupportedAlgorithmException якщо алгоритм невідомий.
     */
    public static DigestAlgDescriptor getDigestDescriptorByJceName(String jceName) throws CCX509UnsupportedAlgorithmException {
        // Delegates to the Unsafe variant and turns its null into an exception naming the
        // requested algorithm.
        DigestAlgDescriptor desc = getDigestDescriptorByJceNameUnsafe(jceName);
        if (desc == null)
            throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм гешування: " + jceName);
        return desc;
    }

    /**
     * @return опис алгоритму гешування або null, якщо алгоритм невідомий.
     */
    public static DigestAlgDescriptor getDigestDescriptorByJceNameUnsafe(String jceName) {
        // Upper-casing the argument matches the keys stored by addDigest, so a name in any letter
        // case finds its entry; a null name throws NullPointerException.
        return digestsByName.get(jceName.toUpperCase());
    }

    /**
     * Package-private: JCEHelper maps digest OIDs to names through it.
     * @return JCE-назва алгоритму гешування або null, якщо OID невідомий.
     */
    static String getDigestJceNameUnsafe(ASN1ObjectIdentifier oid) {
        // Returns the name in the case it was registered with, not upper-cased.
        return digestNamesByOid.get(oid);
    }

    /**
     * @param familyName назва сімейства ("GOST34311", "KUPYNA", "SHA2", "SHA1").
     * @return JCE-назви алгоритмів сімейства; порожній набір, якщо сімейство невідоме.
     */
    public static Set<String> getDigestFamily(String familyName) {
        // An unknown family yields an empty set, not null, so callers can iterate without a check.
        Set<String> members = digestFamilies.get(familyName.toUpperCase());
        if (members == null)
            return Collections.emptySet();
        // The read-only view reflects the live table, which only the static block writes.
        return Collections.unmodifiableSet(members);
    }

    /**
     * @return найкоротший алгоритм гешування сімейства.
     * @throws CCX509UnsupportedAlgorithmException якщо сімейство невідоме.
     */
    public static DigestAlgDescriptor getDigestOfMinLength(String familyName) throws CCX509UnsupportedAlgorithmException {
        // A minimum of 0 admits every member, so the result is simply the shortest of the family;
        // an unknown family has no members and ends in the exception.
        return getShortestOfAtLeast(familyName, 0);
    }

    /**
     * @return найкоротший алгоритм гешування сімейства, не коротший за мінімальну довжину
     * дайджесту підпису конфігурації cryptoConfig.
     * @throws CCX509UnsupportedAlgorithmException якщо сімейство невідоме або не має такого алгоритму.
     */
    public static DigestAlgDescriptor getSigDigestOfMinLength(CryptoConfig cryptoConfig, String familyName) throws CCX509UnsupportedAlgorithmException {
        // The minimum comes from the configuration and is compared in bits; for the SHA2 family
        // (224, 256, 384 and 512 bits), a minimum of 256 returns the 256-bit entry and 300 returns
        // the 384-bit one.
        return getShortestOfAtLeast(familyName, cryptoConfig.getMinimumSigDigestLength());
    }

    /**
     * Walks the family in registration order and keeps the shortest member at or above
     * minBitLength; the strict comparison keeps the first registered of equal lengths. Example:
     * KUPYNA with a minimum of 400 skips 256 and 384 and returns the 512-bit entry, while a
     * minimum of 600 finds nothing and throws.
     */
    private static DigestAlgDescriptor getShortestOfAtLeast(String familyName, int minBitLength) throws CCX509UnsupportedAlgorithmException {
        DigestAlgDescriptor shortest = null;
        for (String name : getDigestFamily(familyName)) {
            // The family set holds names as registered, so they are upper-cased again to hit
            // digestsByName; addDigest put every family member there too, so desc is never null.
            DigestAlgDescriptor desc = digestsByName.get(name.toUpperCase());
            if (desc.getValueBitLength() >= minBitLength
                    && (shortest == null || desc.getValueBitLength() < shortest.getValueBitLength())) {
                shortest = desc;
            }
        }
        // Null means either an unknown family or no member long enough; one message covers both.
        if (shortest == null)
            throw new CCX509UnsupportedAlgorithmException(String.format(
                    "Не знайдено алгоритм гешування сімейства '%s' довжиною не менше %d біт.", familyName, minBitLength));
        return shortest;
    }

    /**
     * @param sigAlgName назва алгоритму підпису, напр. "GOST34311withDSTU4145".
     * @throws CCX509UnsupportedAlgorithmException якщо алгоритм невідомий.
     */
    public static SigAlgDescriptor getSigAlgDescriptor(String sigAlgName) throws CCX509UnsupportedAlgorithmException {
        // Name lookup ignores case; the big-endian DSTU 4145 OID cannot be reached by name.
        SigAlgDescriptor desc = sigAlgsByName.get(sigAlgName.toUpperCase());
        if (desc == null)
            throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм підпису: " + sigAlgName);
        return desc;
    }

    /**
     * @throws CCX509UnsupportedAlgorithmException якщо алгоритм невідомий.
     */
    public static SigAlgDescriptor getSigAlgDescriptor(ASN1ObjectIdentifier sigAlgOid) throws CCX509UnsupportedAlgorithmException {
        // Key-only OIDs such as the EC or RSA key OID are not in the signature table, so they end
        // up here as unknown.
        SigAlgDescriptor desc = getSigAlgDescriptorUnsafe(sigAlgOid);
        if (desc == null)
            throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм підпису: " + sigAlgOid.getId());
        return desc;
    }

    /**
     * @return опис алгоритму підпису або null, якщо OID не є ідентифікатором відомого алгоритму підпису.
     */
    public static SigAlgDescriptor getSigAlgDescriptorUnsafe(ASN1ObjectIdentifier sigAlgOid) {
        // The big-endian DSTU 4145 OID resolves here to its own descriptor, which carries the
        // big-endian key.
        return sigAlgsByOid.get(sigAlgOid);
    }

    /**
     * @param keyAlgOid OID алгоритму ключа підпису.
     * @throws CCX509UnsupportedAlgorithmException якщо алгоритм невідомий.
     */
    public static SigKeyAlgDescriptor getSigKeyDescriptor(ASN1ObjectIdentifier keyAlgOid) throws CCX509UnsupportedAlgorithmException {
        // Only the four key OIDs registered by addSigKey are found; a signature OID such as
        // ecdsa-with-SHA256 is rejected, which is why JCEHelper.getKeyGenAlgOidFromOid tries the
        // signature table first.
        SigKeyAlgDescriptor desc = sigKeysByOid.get(keyAlgOid);
        if (desc == null)
            throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм ключа: " + keyAlgOid.getId());
        return desc;
    }

    /**
     * No instances: all state is static.
     */
    private CryptoAlgsConfig() {
    }
}
