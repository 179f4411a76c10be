/*
 * Picks signature and digest algorithms for ECDSA, RSA and DSTU 4145 keys, certificates and ASN.1
 * algorithm identifiers, and returns them as JCE-style names, OIDs, AlgorithmIdentifier values or
 * ready Hash objects. Lookups go through CryptoAlgsConfig descriptors and JCEHelper name/OID
 * conversions. Each instance holds a default digest family for DSTU 4145 and a flag for whether
 * the digest follows key length. suggestDigestForKeyLength is the shared rule for picking a digest
 * length within a family. The hasher methods first build an AlgorithmIdentifier and then pass it
 * to DigestFactory. For DSTU 4145 with GOST 34311, the S-box set is taken from the key or
 * certificate parameters when they carry one.
 */
package com.lorrivel.ccx509.core.crypto;

import com.lorrivel.DSTU4145Core.DSTUKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.crypto.jce.DSTU4145Key;
import com.lorrivel.ccx509.core.crypto.jce.DSTU4145PrivateKey;
import com.lorrivel.ccx509.core.crypto.jce.DSTU4145PublicKey;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.gen.KeyGenAlgorithm;
import com.ixrodor.security.G28147Sblock;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.PublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECParameterSpec;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.G34311AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Instance fields are final, so one instance can be shared; the static defaultConfig is the usual
 * shared one.
 */
public class CryptoConfig {

    /**
     * JCE digest name used for EC keys when the digest length is not adapted to the key. The RSA
     * branches hard-code SHA256withRSA separately and do not read this constant.
     */
    private static final String ALGNAME_DEFAULT_SIG_SHA_DIGEST = "SHA-256";
    /**
     * Static switch read in this class only by getDigestAlgFromKey. The one-argument
     * getSigAlgNameFromKey reads JCEHelper.ADAPT_DIGEST_SIZE_TO_KEY_SIZE instead.
     */
    private static boolean ADAPT_DIGEST_SIZE_TO_KEY_SIZE = false;

    /**
     * Family name given to CryptoAlgsConfig lookups and to suggestDigestForKeyLength.
     * getKeyIdAlgIdFromAlgId also compares it, ignoring case, against "GOST34311" and "KUPYNA",
     * and rejects any other family.
     */
    private final String    defaultDigestFamilyForDSTU4145;

    /** мінімальна довжина дайджесту в бітах */
    private final int       minimumSigDigestLength = 256;

    /**
     * Read only by getSigAlgOidFromKey(Key). The other entry points take the flag as an argument.
     */
    private final boolean adaptDigestLengthToKey;

    /**
     * Built during class initialization with the GOST34311 family and without adapting the digest
     * to key length.
     */
    private final static CryptoConfig defaultConfig = new CryptoConfig("GOST34311", false);

    /**
     * Neither argument is validated here. An unknown family name causes an error only when a
     * method looks the family up, for example CCX509UnsupportedAlgorithmException from
     * suggestDigestForKeyLength.
     */
    public CryptoConfig(String defaultDigestForDSTU4145, boolean adaptDigestLengthToKey) {
        this.defaultDigestFamilyForDSTU4145 = defaultDigestForDSTU4145;
        this.adaptDigestLengthToKey = adaptDigestLengthToKey;
    }

    /**
     * Повертає конфігурацію за умовчанням, яка базується на ГОСТ-и.
     * @return
     */
    public final static CryptoConfig getDefaultConfig() {
        // Returns the same instance on each call.
        return defaultConfig;
    }

    public final int getMinimumSigDigestLength() {
        // Always 256, because the field is final and set from a constant.
        // suggestDigestForKeyLength uses it as the lower bound for every digest it picks.
        return this.minimumSigDigestLength;
    }

    public final String getDefaultDigestFamilyForDSTU4145() {
        return defaultDigestFamilyForDSTU4145;
    }

    /**
     * Повертає OID дайджесту, який використовується для підпису за умовчанням.
     * @return
     */
    public ASN1ObjectIdentifier getDefaultDSTU4145DigestAlgOid() {
        // CryptoAlgsConfig receives this instance, so its minimum-length rule can read this
        // configuration.
        try {
            CryptoAlgsConfig.DigestAlgDescriptor    desc =
                    CryptoAlgsConfig.getSigDigestOfMinLength(this, getDefaultDigestFamilyForDSTU4145());
            return desc.getOid();
        } catch(CCX509UnsupportedAlgorithmException e) {
            // The checked exception is wrapped in an unchecked one, so callers of this method need
            // not declare it.
            throw new CCX509RuntimeException(e);
        }
    }

    /**
     * Визначає OID алгоритм підпису на основі ключа.
     * @param key
     * @return OID алгоритму підпису. Назви алгоритмів визначено у {@link com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig}
     * @throws CCX509UnsupportedAlgorithmException
     */
    public ASN1ObjectIdentifier getSigAlgOidFromKey(Key key)
            throws CCX509UnsupportedAlgorithmException {
        // Resolves the name through the key-type dispatch using this instance's flag, then maps
        // the name to its descriptor's OID. This throws if the name has no descriptor.
        String              algName = getSigAlgNameFromKey(key, this.adaptDigestLengthToKey);
        CryptoAlgsConfig.SigAlgDescriptor     desc = CryptoAlgsConfig.getSigAlgDescriptor(algName);
        return desc.getSigAlgOid();
    }

    /**
     * Визначає OID алгоритм підпису на основі ключа.
     * @param key
     * @param adaptDigestLengthToKey - чи визначати алгоритм обчислення дайджесту залежно від довжини ключа.
     * Наприклад, для ключів ЕСДСА важливо визначити, який дайджест слід використати для підпису
     * залежно від довжини ключа.
     * @return OID алгоритму підпису. Назви алгоритмів визначено у {@link com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig}
     * @throws CCX509UnsupportedAlgorithmException
     */
    public ASN1ObjectIdentifier getSigAlgOidFromKey(Key key, boolean adaptDigestLengthToKey)
            throws CCX509UnsupportedAlgorithmException {
        // Same as the overload above, but the caller's flag replaces the instance field.
        String              algName = getSigAlgNameFromKey(key, adaptDigestLengthToKey);
        CryptoAlgsConfig.SigAlgDescriptor     desc = CryptoAlgsConfig.getSigAlgDescriptor(algName);
        return desc.getSigAlgOid();
    }

    /**
     * Визначає повну назву алгоритму підпису на основі ключа.
     * @param key
     * @return назва алгоритму підпису. Назви алгоритмів визначено у {@link com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig}
     * @throws CCX509UnsupportedAlgorithmException
     */
    public String getSigAlgNameFromKey(Key key, boolean adaptDigestToKeyLength)
            throws CCX509UnsupportedAlgorithmException {
        // The key's own algorithm name never reaches the return. Every branch below either
        // replaces it or throws.
        String              algName = key.getAlgorithm();

        // EC keys: the digest is either derived from the curve order or fixed to SHA-256.
        if(key instanceof ECKey) {
            CryptoAlgsConfig.DigestAlgDescriptor    desc;
            if(adaptDigestToKeyLength) {
                ECKey ecKey = (ECKey)key;
                // The bit length of the group order serves as the key length. For example, an
                // order of 384 bits makes suggestDigestForKeyLength look for the longest SHA2
                // digest shorter than 384 bits that is still at least 256 bits long.
                int bitLength = ecKey.getParams().getOrder().bitLength();
                desc = suggestDigestForKeyLength("SHA2", bitLength);
                if(null == desc) {
                    throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуваний алгоритм гешування %s.", "SHA2"));
                }
            } else {
                // Without adaptation, the digest is always the SHA-256 descriptor, whatever the
                // curve size.
                desc = CryptoAlgsConfig.getDigestDescriptorByJceName(ALGNAME_DEFAULT_SIG_SHA_DIGEST);
            }
            // JCEHelper joins the signature family and the digest's signature-name part into one
            // name, which CryptoAlgsConfig.getSigAlgDescriptor can later resolve.
            algName = JCEHelper.createSigAlgName("ECDSA", desc.getSigAlgName());
        }
        else if(key instanceof RSAKey) {
            // RSA always gets SHA256withRSA, regardless of the flag or the modulus size.
            algName = "SHA256withRSA";
        }
        else if(key instanceof DSTU4145Key) {
            String defaultDigestFamily = this.getDefaultDigestFamilyForDSTU4145();
            // The minimum digest length (256) is passed as the key length, not the real key size.
            // No digest can be both shorter than 256 bits and at least 256 bits, so the fallback
            // in suggestDigestForKeyLength always returns the shortest digest of at least 256 bits
            // in the default family.
            int digestLength = this.getMinimumSigDigestLength();
            CryptoAlgsConfig.DigestAlgDescriptor desc =
                    suggestDigestForKeyLength(defaultDigestFamily, digestLength);
            algName = JCEHelper.createSigAlgName("DSTU4145", desc.getSigAlgName());
        }
        else {
            // Any other key class is rejected, with its canonical class name in the message.
            throw new CCX509UnsupportedAlgorithmException("Непідтримуваний тип ключа: " + key.getClass().getCanonicalName());
        }

        return algName;
    }

    /**
     * Works from an encoded key algorithm identifier, not a Key object. The resulting name is
     * turned into an OID by JCEHelper.sigAlgToOid rather than by a descriptor lookup.
     */
    public ASN1ObjectIdentifier getSigAlgOid(AlgorithmIdentifier keyAlgId, boolean adaptDigestToKeyLength)
            throws CCX509UnsupportedAlgorithmException {
        String algName = getSigAlgNameFromKey(keyAlgId, adaptDigestToKeyLength);
        return JCEHelper.sigAlgToOid(algName);
    }

    public String getSigAlgNameFromKey(Key key)
            throws CCX509UnsupportedAlgorithmException {
        // The adaptation flag comes from JCEHelper, not from this instance's
        // adaptDigestLengthToKey field.
        return getSigAlgNameFromKey(key, JCEHelper.ADAPT_DIGEST_SIZE_TO_KEY_SIZE);
    }

    /**
     * Mirrors the Key-based overload but dispatches on the key algorithm OID. EC parameters
     * therefore have to be decoded from DER before the curve order can be read.
     */
    public String getSigAlgNameFromKey(AlgorithmIdentifier keyAlgId, boolean adaptDigestToKeyLength)
            throws CCX509UnsupportedAlgorithmException {
        ASN1ObjectIdentifier keyAlgOid  = keyAlgId.getAlgorithm();
        // For EC keys this name is used as the AlgorithmParameters algorithm name. Every branch
        // then replaces it or throws.
        String algName = JCEHelper.keyAlgOidToKeyAlgName(keyAlgOid);

        if(keyAlgOid.equals(CryptoOids.id_ecPublicKey)) {
            CryptoAlgsConfig.DigestAlgDescriptor    desc;
            if(adaptDigestToKeyLength) {
                try {
                    // The EC domain parameters are rebuilt by feeding the DER-encoded identifier
                    // parameters into a JCE AlgorithmParameters object, then reading them as an
                    // ECParameterSpec.
                    AlgorithmParameters     jceAlgParams =
                            AlgorithmParameters.getInstance(algName);
                    DEREncodable            derAlgParams = keyAlgId.getParameters();
                    // Absent parameters cause a NullPointerException here. It is caught below
                    // together with provider and decoding errors, and reported as an unsupported
                    // algorithm.
                    byte[]                  derAlgParamsBytes = derAlgParams.getDERObject().getDEREncoded();
                    jceAlgParams.init(derAlgParamsBytes);
                    ECParameterSpec         ecPubKeySpec = jceAlgParams.getParameterSpec(ECParameterSpec.class);


                    // The order's bit length plays the same role as in the Key-based overload, for
                    // example 256 bits for a curve with a 256-bit order.
                    int bitLength = ecPubKeySpec.getOrder().bitLength();
                    desc = suggestDigestForKeyLength("SHA2", bitLength);
                } catch(Exception e) {
                    // Every failure in this block, including CCX509UnsupportedAlgorithmException
                    // from the digest choice, is rewrapped with a parameter-error message and the
                    // original as cause.
                    throw new CCX509UnsupportedAlgorithmException("Помилка у параметрах алгоритму: " + e.getLocalizedMessage(), e);
                }
            } else {
                // Without adaptation, EC signatures use the SHA-256 descriptor.
                desc = CryptoAlgsConfig.getDigestDescriptorByJceName(ALGNAME_DEFAULT_SIG_SHA_DIGEST);
            }
            algName = JCEHelper.createSigAlgName("ECDSA", desc.getSigAlgName());
        }
        else if(keyAlgOid.equals(CryptoOids.id_rsaEncryption)) {
            // RSA maps to SHA256withRSA here as well, so the OID path and the Key path agree.
            algName = "SHA256withRSA";
        }
        else if(keyAlgOid.equals(CryptoOids.id_dstu4145_pb_le)
                ||
                keyAlgOid.equals(CryptoOids.id_dstu4145_pb_be)) {
            // The little-endian and big-endian DSTU 4145 key OIDs are handled the same way. Both
            // use the default family's shortest digest of at least 256 bits.
            String defaultDigestFamily = this.getDefaultDigestFamilyForDSTU4145();
            int digestLength = this.getMinimumSigDigestLength();
            CryptoAlgsConfig.DigestAlgDescriptor desc =
                    suggestDigestForKeyLength(defaultDigestFamily, digestLength);
            algName = JCEHelper.createSigAlgName("DSTU4145", desc.getSigAlgName());
        }
        else {
            // The message carries the dotted OID string of the unsupported key algorithm.
            throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм ключа: " + keyAlgOid.getId());
        }

        return algName;
    }

    /**
     * Static, so no instance settings are involved. The certificate's own signature algorithm
     * decides both the signature family and the digest family.
     */
    public static ASN1ObjectIdentifier getSigAlgOidFromKeyCert(CCX509Certificate cert, boolean adaptDigestLengthToKey)
            throws CCX509UnsupportedAlgorithmException {
        /*
            Алгоритм визначення OID алгоритму підпису наступний:
            - визначаємо параметри для підпису виходячи з того, якими параметрами підписаний сам сертифікат ключа.
            Тобто, ми беремо сам OID алгоритму підпису, визначаємо для нього дайджест, що був використаний і перевизначаємо
            його на мінімально допустимий.
         */
        CryptoAlgsConfig.SigAlgDescriptor certSigAlgDesc = CryptoAlgsConfig.getSigAlgDescriptor(cert.getSignatueAlgOid());
        // A certificate signed, for example, with a 384-bit member of a family yields that
        // family's name here. Only the family carries over to the result, not the length.
        String                      digestFamily = certSigAlgDesc.getDigestAlgDesc().getAlgFamilyName();
        // getDigestOfMinLength receives no configuration, so its minimum comes from
        // CryptoAlgsConfig itself, not from getMinimumSigDigestLength.
        CryptoAlgsConfig.DigestAlgDescriptor digestAlgDesc = CryptoAlgsConfig.getDigestOfMinLength(digestFamily);
        String              sigAlgName =
                JCEHelper.createSigAlgName(certSigAlgDesc.getSigAlgFamilyName(), digestAlgDesc.getSigAlgName());
        // The rebuilt name must resolve to a known signature descriptor, otherwise
        // CryptoAlgsConfig throws.
        CryptoAlgsConfig.SigAlgDescriptor     sigAlgDesc = CryptoAlgsConfig.getSigAlgDescriptor(sigAlgName);
        return sigAlgDesc.getSigAlgOid();
    }

    /**
     * Повертає ідентифікатор алгоритму хешування для підпису ключем сертифіката.
     * @param cert
     * @return
     * @throws CCX509UnsupportedAlgorithmException
     */
    public AlgorithmIdentifier getDigestAlgId(CCX509Certificate cert, boolean adaptiveDigestSize) throws CCX509UnsupportedAlgorithmException {
        // The signature name is derived from the certificate's public key, then the digest is
        // derived from that name and the same key. For DSTU keys this lets the S-box come from the
        // key.
        PublicKey key = cert.getPublicKey();
        String  sigAlgName = getSigAlgNameFromKey(key, adaptiveDigestSize);
        return getDigestAlgIdFromSigAlgNameAndKey(sigAlgName, key);
    }

    /**
     * Визначає алгоритм хешування для підпису даним ключем.
     * @param key
     * @return
     * @throws CCX509UnsupportedAlgorithmException
     */
    public AlgorithmIdentifier getDigestAlgFromKey(Key key) throws CCX509UnsupportedAlgorithmException {
        // Uses the static class flag, which is false, so EC keys get SHA-256 and DSTU keys get the
        // default family's minimum digest.
        String  sigAlgName = getSigAlgNameFromKey(key, ADAPT_DIGEST_SIZE_TO_KEY_SIZE);
        return getDigestAlgIdFromSigAlgNameAndKey(sigAlgName, key);
    }

    /**
     * Визначає параметри алгоритму хешування, який використовується у алгоритмі підпису із ідентифікатором
     * <code>sigAlgOid</code>
     * @param sigAlgOid
     * @return
     * @throws CCX509UnsupportedAlgorithmException
     */
    public AlgorithmIdentifier getDigestAlgId(ASN1ObjectIdentifier sigAlgOid, Key key) throws CCX509UnsupportedAlgorithmException {
        // The OID is first turned into a JCE name, because getDigestAlgIdFromSigAlgNameAndKey
        // dispatches on names.
        String sigAlgName = JCEHelper.sigAlgOidToName(sigAlgOid);
        return getDigestAlgIdFromSigAlgNameAndKey(sigAlgName, key);
    }

    /**
     * Визначає алгоритм хешування для алгоритму підпису <code>sigAlgOid</code> та ключа сертифіката.
     * @param sigAlgOid
     * @param cert
     * @return
     * @throws CCX509UnsupportedAlgorithmException
     */
    public AlgorithmIdentifier getDigestAlgId(ASN1ObjectIdentifier sigAlgOid, CCX509Certificate cert) throws CCX509UnsupportedAlgorithmException {
        // Same as the key overload, except the key comes from the certificate.
        String sigAlgName = JCEHelper.sigAlgOidToName(sigAlgOid);
        PublicKey key = cert.getPublicKey();
        return getDigestAlgIdFromSigAlgNameAndKey(sigAlgName, key);
    }

    /**
     * Визначає алгоритм хешування для алгоритму підпису <code>sigAlgName</code>.
     * Виконується перевірка на сумісність алгоритму хешування для відповідного типу ключа.
     * @param sigAlgName
     * @param key
     * @return
     * @throws CCX509UnsupportedAlgorithmException
     */
    public static AlgorithmIdentifier getDigestAlgIdFromSigAlgNameAndKey(String sigAlgName, Key key) throws CCX509UnsupportedAlgorithmException {
        // Only the name GOST34311withDSTU4145 (any case) takes the S-box path. Every other name,
        // including DSTU 4145 with Kupyna, goes to the descriptor lookup in the else branch.
        if(sigAlgName.equalsIgnoreCase("GOST34311withDSTU4145")) {
            /*
                Для визначення параметрів гешування для ДСТУ 4145
                слід використати ключ, оскільки в ньому
                є набір блочних підстановок.
             */
            if(key instanceof DSTUKey) {
                //знаходимо набір блочних підстановок
                DSTUKey dstuKey = (DSTUKey)key;
                // For this key type the sign parameters hold the S-box that GOST 34311 hashing
                // needs.
                DSTUSignParams params = dstuKey.getParams();
                G28147Sblock sbox = params.getSblock();
                G34311AlgorithmIdentifier algId = G34311AlgorithmIdentifier.getInstance(sbox);
                return algId;
            }
            else if(key instanceof DSTU4145PublicKey) {
                //знаходимо набір блочних підстановок
                DSTU4145PublicKey dstuKey = (DSTU4145PublicKey)key;
                // Same extraction as above, for the JCE public key wrapper.
                DSTUSignParams params = dstuKey.getParams();
                G28147Sblock sbox = params.getSblock();
                G34311AlgorithmIdentifier algId = G34311AlgorithmIdentifier.getInstance(sbox);
                return algId;
            }
            else if(key instanceof DSTU4145PrivateKey) {
                //знаходимо набір блочних підстановок
                DSTU4145PrivateKey dstuKey = (DSTU4145PrivateKey)key;
                // The private key wrapper reaches its sign parameters through its spec's inner
                // private key.
                DSTUSignParams params = dstuKey.getSpec().get_prikey().getParams();
                G28147Sblock sbox = params.getSblock();
                G34311AlgorithmIdentifier algId = G34311AlgorithmIdentifier.getInstance(sbox);
                return algId;
            }
            else {
                // Unsupported key types for this algorithm raise an unchecked exception, not the
                // declared CCX509UnsupportedAlgorithmException.
                throw new IllegalArgumentException("Неприпустимий тип ключ для алгоритма: " + sigAlgName);
            }
        }
        else {
            // For non-GOST signatures the key is ignored, and the digest comes only from the
            // signature descriptor.
            CryptoAlgsConfig.SigAlgDescriptor     sigAlgDesc = CryptoAlgsConfig.getSigAlgDescriptor(sigAlgName);
            AlgorithmIdentifier digestAlgId =
                    new AlgorithmIdentifier(sigAlgDesc.getDigestAlgDesc().getOid());
            return digestAlgId;
        }
    }

    /**
     * Повертає хешер для елемента ESSCertIDv2 атрибуту id-aa-signingCertificateV2
     * @param cert
     * @return
     * @throws CCX509UnsupportedAlgorithmException
     */
    public Hash getHasherForESSCertIDv2(CCX509Certificate cert) throws CCX509UnsupportedAlgorithmException {
        // The choice depends on the certificate's signature algorithm OID, not on its key
        // algorithm.
        ASN1ObjectIdentifier sigAlgOid = cert.getSignatueAlgOid();
        AlgorithmIdentifier digestAlgId;

        if(sigAlgOid.equals(CryptoOids.id_dstu4145_pb_le)
                ||
                sigAlgOid.equals(CryptoOids.id_dstu4145_pb_be)) {
            //якщо ключ за ДСТУ 4145, то "отримуємо" із цього сертифіката параметри ГОСТ 34311:
            //беремо блочні підстановки із відкритого ключа сертифіката
            SubjectPublicKeyInfo    spki = cert.getSubjectPublicKeyInfo();
            AlgorithmIdentifier     algId = spki.getAlgorithmId();
            DSTU4145AlgorithmIdentifier dstuAlgId = DSTU4145AlgorithmIdentifier.getInstance(algId);
            // When the signature OID is one of the DSTU 4145 OIDs, the S-box is read from the
            // certificate's public key parameters.
            G28147Sblock            sbox  = dstuAlgId.get_parameters().getSblock();

            if(null == sbox) {
                // When there is no S-box in the parameters, the G34311 identifier is built without
                // one.
                digestAlgId = new G34311AlgorithmIdentifier();
            } else {
                digestAlgId = new G34311AlgorithmIdentifier(sbox);
            }
        }
        else if(sigAlgOid.equals(CryptoOids.id_Dstu4145PBWithKupyna256PB)
                ||
                sigAlgOid.equals(CryptoOids.id_Dstu4145PBWithKupyna384PB)
                ||
                sigAlgOid.equals(CryptoOids.id_Dstu4145PBWithKupyna512PB)
                ) {
            /*
             * якщо ключ підпису за ДСТУ 4145 із використанням Купини,
             * то для хешування застосовуємо Купину 256 біт.
             */
            digestAlgId = new AlgorithmIdentifier(CryptoOids.id_Kupyna256);
        }
        else {
            // Any signature algorithm not matched above falls back to SHA-256.
            digestAlgId = new AlgorithmIdentifier(CryptoOids.id_sha256);
        }

        // DigestFactory turns the identifier, including any S-box parameters, into a Hash
        // instance.
        try {
            Hash digest = DigestFactory.getInstance(digestAlgId);
            return digest;
        } catch (CCX509UnsupportedAlgorithmException e) {
            // The checked failure becomes an unchecked exception whose message holds the digest
            // OID. The original exception is not passed on.
            throw new IllegalArgumentException(String.format("Помилка створення дайджесту OID=%s.", digestAlgId.getAlgorithm().getId()));
        }
    }

    /**
     * Повертає хешер для елемента CertID розділу Issuer, OCSP.
     * @param spki
     * @param nonDSTUDigestAlgOid
     * @return
     * @throws CCX509UnsupportedAlgorithmException
     */
    public Hash getHasherForCertOrKeyId(SubjectPublicKeyInfo spki, ASN1ObjectIdentifier nonDSTUDigestAlgOid) throws CCX509UnsupportedAlgorithmException {
        // Decides by the key algorithm in the given SubjectPublicKeyInfo. The caller supplies the
        // digest OID used for every non-DSTU key.
        AlgorithmIdentifier algId = spki.getAlgorithmId();
        ASN1ObjectIdentifier algOid = algId.getAlgorithm();
        AlgorithmIdentifier digestAlgId;

        if(algOid.equals(CryptoOids.id_dstu4145_pb_le)
                ||
                algOid.equals(CryptoOids.id_dstu4145_pb_be)) {
            // The default family's minimum-length signature digest decides between GOST 34311 and
            // Kupyna. The key itself does not decide it.
            CryptoAlgsConfig.DigestAlgDescriptor digestAlgDesc = CryptoAlgsConfig.getSigDigestOfMinLength(this, getDefaultDigestFamilyForDSTU4145());
            ASN1ObjectIdentifier defDigestAlgOid = digestAlgDesc.getOid();

            // With GOST 34311, the S-box comes from the key's DSTU 4145 parameters when present.
            if(defDigestAlgOid.equals(CryptoOids.id_gost34311)) {
                DSTU4145AlgorithmIdentifier dstuAlgId = DSTU4145AlgorithmIdentifier.getInstance(algId);
                G28147Sblock sbox  = dstuAlgId.get_parameters().getSblock();

                if(null == sbox) {
                    digestAlgId = new G34311AlgorithmIdentifier();
                } else {
                    digestAlgId = new G34311AlgorithmIdentifier(sbox);
                }
            }
            else if(defDigestAlgOid.equals(CryptoOids.id_Kupyna256)
                    ||
                    defDigestAlgOid.equals(CryptoOids.id_Kupyna384)
                    ||
                    defDigestAlgOid.equals(CryptoOids.id_Kupyna512)
                    ) {
                // Kupyna of any length maps to Kupyna-256 for identifiers.
                digestAlgId = new AlgorithmIdentifier(CryptoOids.id_Kupyna256);
            }
            else {
                // A default family whose minimum digest is neither GOST 34311 nor Kupyna is
                // rejected with an unchecked exception.
                throw new IllegalArgumentException("Непідтримуваний алгоритм дайджесту: " + defDigestAlgOid);
            }
        }
        else {
            // The caller's OID is used as is, without parameters. Its support is checked only by
            // DigestFactory below.
            digestAlgId = new AlgorithmIdentifier(nonDSTUDigestAlgOid);
        }

        // Failures are reported as in getHasherForESSCertIDv2, as IllegalArgumentException
        // carrying the OID.
        try {
            Hash digest = DigestFactory.getInstance(digestAlgId);
            return digest;
        } catch (CCX509UnsupportedAlgorithmException e) {
            throw new IllegalArgumentException(
                    String.format("Помилка створення дайджесту OID=%s.", digestAlgId.getAlgorithm().getId()));
        }
    }

    /**
     * Визначає алгоритм хешування з використанням на підставі сертифікату <code>cert</code>.
     * @param cert
     * @return
     */
    public static  AlgorithmIdentifier getDigestAlgIdForOcspCertId(CCX509Certificate cert)
            throws CCX509UnsupportedAlgorithmException {
        // Static, so the choice depends only on the certificate's signature algorithm family and
        // its digest family.
        ASN1ObjectIdentifier    sigAlgOid = cert.getSignatueAlgOid();
        CryptoAlgsConfig.SigAlgDescriptor           sigAlgDesc = CryptoAlgsConfig.getSigAlgDescriptor(sigAlgOid);
        String                  sigAlgFamily = sigAlgDesc.getSigAlgFamilyName();
        AlgorithmIdentifier     digestAlgId = null;

        if(sigAlgFamily.equalsIgnoreCase("DSTU4145")) {
            String digestAlgFamily = sigAlgDesc.getDigestAlgDesc().getAlgFamilyName();
            if(digestAlgFamily.equalsIgnoreCase("GOST34311")) {
                // A G34311 identifier without an S-box is used, even when the certificate key
                // carries one. The ESSCertIDv2 and TSA methods do read the S-box from the key.
                digestAlgId = new G34311AlgorithmIdentifier();
            } else if(digestAlgFamily.equalsIgnoreCase("KUPYNA")) {
                // A Kupyna signature of any length gives Kupyna-256 here.
                digestAlgId = new AlgorithmIdentifier(CryptoOids.id_Kupyna256);
            } else {
                // A DSTU 4145 signature with any other digest family is rejected with the checked
                // exception.
                throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуване сімейство алгоритмів гешування %s.", digestAlgFamily));
            }
        }
        else {
            // Every signature family other than DSTU4145 uses SHA-1 for OCSP certificate IDs.
            digestAlgId = new AlgorithmIdentifier(CryptoOids.id_sha1);
        }

        return digestAlgId;
    }

    /**
     * Повертає хешер для ідентифікатора сертифікату OCSP. (OCSPRequest.issuerNameHash, OCSPRequest.issuerKeyHash)
     * @param cert
     * @return
     */
    public static  Hash getHasherForOcspCertId(CCX509Certificate cert)
            throws CCX509UnsupportedAlgorithmException {
        // Exceptions from the identifier choice propagate unchanged. Only a DigestFactory failure
        // is converted below.
        AlgorithmIdentifier digestAlgId = getDigestAlgIdForOcspCertId(cert);

        try {
            Hash digest = DigestFactory.getInstance(digestAlgId);
            return digest;
        } catch (CCX509UnsupportedAlgorithmException e) {
            throw new IllegalArgumentException(
                    String.format("Помилка створення дайджесту OID=%s.",
                            digestAlgId.getAlgorithm().getId()));
        }
    }


    /**
     * Same rule as the two-argument overload, but non-DSTU keys always get SHA-256.
     */
    public Hash getHasherForCertOrKeyId(SubjectPublicKeyInfo spki) throws CCX509UnsupportedAlgorithmException {
        AlgorithmIdentifier algId = spki.getAlgorithmId();
        ASN1ObjectIdentifier algOid = algId.getAlgorithm();
        AlgorithmIdentifier digestAlgId;

        if(algOid.equals(CryptoOids.id_dstu4145_pb_le)
                ||
                algOid.equals(CryptoOids.id_dstu4145_pb_be)) {
            CryptoAlgsConfig.DigestAlgDescriptor digestAlgDesc = CryptoAlgsConfig.getSigDigestOfMinLength(this, getDefaultDigestFamilyForDSTU4145());
            ASN1ObjectIdentifier defDigestAlgOid = digestAlgDesc.getOid();

            if(defDigestAlgOid.equals(CryptoOids.id_gost34311)) {
                DSTU4145AlgorithmIdentifier dstuAlgId = DSTU4145AlgorithmIdentifier.getInstance(algId);
                G28147Sblock sbox  = dstuAlgId.get_parameters().getSblock();

                if(null == sbox) {
                    digestAlgId = new G34311AlgorithmIdentifier();
                } else {
                    digestAlgId = new G34311AlgorithmIdentifier(sbox);
                }
            }
            else if(defDigestAlgOid.equals(CryptoOids.id_Kupyna256)
                    ||
                    defDigestAlgOid.equals(CryptoOids.id_Kupyna384)
                    ||
                    defDigestAlgOid.equals(CryptoOids.id_Kupyna512)
                    ) {
                digestAlgId = new AlgorithmIdentifier(CryptoOids.id_Kupyna256);
            }
            else {
                throw new IllegalArgumentException("Непідтримуваний алгоритм дайджесту: " + defDigestAlgOid);
            }
        }
        else {
            // Non-DSTU keys always hash with SHA-256 and no parameters.
            digestAlgId = new AlgorithmIdentifier(CryptoOids.id_sha256);
        }

        // Failures are reported as in getHasherForESSCertIDv2, as IllegalArgumentException
        // carrying the OID.
        try {
            Hash digest = DigestFactory.getInstance(digestAlgId);
            return digest;
        } catch(CCX509UnsupportedAlgorithmException e) {
            throw new IllegalArgumentException(String.format("Помилка створення дайджесту OID=%s.", digestAlgId.getAlgorithm().getId()));
        }
    }

    /**
     * Визначає алгоритм хешування, який має застосовуватись до повідомлення для мітки часу.
     * @param cert
     * @return
     * @throws CCX509UnsupportedAlgorithmException
     */
    public AlgorithmIdentifier getDigestAlgorithmForTSAFromCertificate(CCX509Certificate cert) throws CCX509UnsupportedAlgorithmException {
        // The returned Hash is discarded. The call serves only to throw early when the
        // certificate's signature algorithm or its digest cannot be resolved or created by the
        // OCSP rules.
        getHasherForOcspCertId(cert);

        // From here the selection repeats the ESSCertIDv2 rule: GOST 34311 with the key's S-box,
        // Kupyna-256, or SHA-256.
        AlgorithmIdentifier digestAlgId;
        //використовуємо алгоритм хешування, на підставі алгоритму підпису сертифіката

        ASN1ObjectIdentifier sigAlgOid = cert.getSignatueAlgOid();

        // When the signature OID is one of the DSTU 4145 OIDs, the S-box is read from the
        // certificate's public key parameters.
        if(sigAlgOid.equals(CryptoOids.id_dstu4145_pb_le)
                ||
                sigAlgOid.equals(CryptoOids.id_dstu4145_pb_be)) {
            //якщо ключ за ДСТУ 4145, то "отримуємо" із цього сертифіката параметри ГОСТ 34311:
            //беремо блочні підстановки із відкритого ключа сертифіката
            SubjectPublicKeyInfo    spki = cert.getSubjectPublicKeyInfo();
            AlgorithmIdentifier     algId = spki.getAlgorithmId();
            DSTU4145AlgorithmIdentifier dstuAlgId = DSTU4145AlgorithmIdentifier.getInstance(algId);
            G28147Sblock            sbox  = dstuAlgId.get_parameters().getSblock();

            // When there is no S-box in the parameters, the G34311 identifier is built without
            // one.
            if(null == sbox) {
                digestAlgId = new G34311AlgorithmIdentifier();
            } else {
                digestAlgId = new G34311AlgorithmIdentifier(sbox);
            }
        }
        else if(sigAlgOid.equals(CryptoOids.id_Dstu4145PBWithKupyna256PB)
                ||
                sigAlgOid.equals(CryptoOids.id_Dstu4145PBWithKupyna384PB)
                ||
                sigAlgOid.equals(CryptoOids.id_Dstu4145PBWithKupyna512PB)
                ) {
            /*
             * якщо ключ підпису за ДСТУ 4145 із використанням Купини,
             * то для хешування застосовуємо Купину 256 біт.
             */
            digestAlgId = new AlgorithmIdentifier(CryptoOids.id_Kupyna256);
        }
        else {
            // Every other signature algorithm gives SHA-256.
            digestAlgId = new AlgorithmIdentifier(CryptoOids.id_sha256);
        }

        // Only the identifier is returned. No Hash is built here.
        return digestAlgId;
    }

    /**
     * Визначає алгоритм хешування для обчислення ідентифікатора ключа на підставі алгоритму генерації ключа.
     * @param keyGenAlgId - алгоритм генерації ключа, з якого визначається алгоритм обчислення ідентифікатора CertID (KeyID)
     * @return
     */
    public AlgorithmIdentifier getKeyIdAlgIdFromAlgId(AlgorithmIdentifier keyGenAlgId)
            throws CCX509UnsupportedAlgorithmException {
        // The identifier may name either a signature algorithm or a key algorithm. A signature
        // descriptor is tried first.
        ASN1ObjectIdentifier        keyGenAlgOid = keyGenAlgId.getAlgorithm();
        // A null result is treated as "not a signature algorithm", and control falls through to
        // the key-OID checks below.
        CryptoAlgsConfig.SigAlgDescriptor   sigAlgDesc = CryptoAlgsConfig.getSigAlgDescriptorUnsafe(keyGenAlgOid);
        if(null != sigAlgDesc) {
            /*
                keyGenAlgId є алгоритмом підпису, тому алгоритм дайджесту
                визначаємо з його складових.
            */
            CryptoAlgsConfig.SigKeyAlgDescriptor  sigKeyAlgDesc = sigAlgDesc.getSigKeyAlgDesc();
            // EC and RSA signature algorithms both give SHA-1, matching the key-OID branch further
            // down.
            if(sigKeyAlgDesc.getAlgName().equalsIgnoreCase("EC")
                    ||
                    sigKeyAlgDesc.getAlgName().equalsIgnoreCase("RSA")) {
                return new AlgorithmIdentifier(CryptoOids.id_sha1);
            }
            else if(sigKeyAlgDesc.getAlgName().equalsIgnoreCase("DSTU4145BE")
                    ||
                    sigKeyAlgDesc.getAlgName().equalsIgnoreCase("DSTU4145")) {
                // For DSTU 4145 signatures, the digest family inside the signature descriptor
                // decides between GOST 34311 and Kupyna.
                CryptoAlgsConfig.DigestAlgDescriptor digestAlgDesc = sigAlgDesc.getDigestAlgDesc();
                if(digestAlgDesc.getAlgFamilyName().equalsIgnoreCase("GOST34311")) {
                    G28147Sblock sbox;
                    try {
                        // Parsing the given identifier as DSTU 4145 supplies the S-box. Missing
                        // sign parameters give a newly built default G28147Sblock.
                        DSTU4145AlgorithmIdentifier dstu4145AlgId = DSTU4145AlgorithmIdentifier.getInstance(keyGenAlgId);
                        DSTUSignParams sigParams = dstu4145AlgId.get_parameters();
                        if(null != sigParams) {
                            sbox = dstu4145AlgId.get_parameters().getSblock();
                        } else {
                            sbox = new G28147Sblock();
                        }
                    } catch (Exception e) {
                        // Parse failures are written to the debug output before they are rethrown
                        // as an unsupported algorithm with the cause attached.
                        DebugHelper.println("getKeyIdAlgIdFromKeyGenAlgId: Error parsing DSTU4145 algorithm parameters: " + e.getLocalizedMessage());
                        DebugHelper.println(e);
                        throw new CCX509UnsupportedAlgorithmException("Помилка у форматі параметрів алгоритму ДСТУ 4145: " + e.getLocalizedMessage(), e);
                    }
                    return new G34311AlgorithmIdentifier(sbox);
                }
                else if(digestAlgDesc.getAlgFamilyName().equalsIgnoreCase("KUPYNA")) {
                    // Kupyna signatures give Kupyna-256 whatever their digest length.
                    return new AlgorithmIdentifier(CryptoOids.id_Kupyna256);
                }
                else {
                    throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм гешування для ДСТУ 4145: " + digestAlgDesc.getAlgFamilyName());
                }
            }
            else {
                // For any other signature key algorithm, the OID is swapped for the key's OID, and
                // the key-OID checks below then decide.
                keyGenAlgOid = sigKeyAlgDesc.getAlgOid();
            }
        }

        // For a bare DSTU 4145 key OID, the configured default family decides the digest. The
        // identifier's parameters are not read, so GOST always gets a default S-box.
        if(keyGenAlgOid.equals(CryptoOids.id_dstu4145_pb_be)
                ||
                keyGenAlgOid.equals(CryptoOids.id_dstu4145_pb_le)) {
            String digestFamilyName = this.getDefaultDigestFamilyForDSTU4145();
            if(digestFamilyName.equalsIgnoreCase("GOST34311")) {
                G28147Sblock    sbox = new G28147Sblock();
                return new G34311AlgorithmIdentifier(sbox);
            }
            else if(digestFamilyName.equalsIgnoreCase("KUPYNA")) {
                return new AlgorithmIdentifier(CryptoOids.id_Kupyna256);
            }
            else {
                throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм гешування для ДСТУ 4145: " + digestFamilyName);
            }
        }
        else if(keyGenAlgOid.equals(CryptoOids.id_ecPublicKey)
            || keyGenAlgOid.equals(CryptoOids.id_rsaEncryption)){
            // EC and RSA key algorithms give SHA-1.
            return new AlgorithmIdentifier(CryptoOids.id_sha1);
        }
        else {
            // Any other OID, including one substituted at the swap above, is rejected here.
            throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм вироблення ключів: " + keyGenAlgOid);
        }
    }

    /**
     * Builds a signature OID for a key about to be generated. The key length drives the digest
     * choice only when the algorithm OID is a key OID.
     */
    public ASN1ObjectIdentifier getSigAlgOidFromKeyGenAlg(KeyGenAlgorithm keyGenAlg) throws CCX509UnsupportedAlgorithmException {
        int keyLength = keyGenAlg.getKeyLength();
        ASN1ObjectIdentifier        keyGenAlgOid = keyGenAlg.getAlgId().getAlgorithm();
        // When the generation OID already names a signature algorithm, it is returned unchanged,
        // and the key length is ignored.
        CryptoAlgsConfig.SigAlgDescriptor alg = CryptoAlgsConfig.getSigAlgDescriptorUnsafe(keyGenAlgOid);
        if(null != alg) {
            return alg.getSigAlgOid();
        }

        String sigAlgName = null;
        if(keyGenAlgOid.equals(CryptoOids.id_dstu4145_pb_be)
                ||
                keyGenAlgOid.equals(CryptoOids.id_dstu4145_pb_le)
                ) {
            /*
             * Дайджест обираємо із сімейства за умовчанням для ДСТУ 4145
             * залежно від довжини ключа.
             */
            String                                  digestFamilyName = this.getDefaultDigestFamilyForDSTU4145();
            // The real key length is passed here, unlike in getSigAlgNameFromKey, so longer DSTU
            // keys can get longer digests of the default family.
            CryptoAlgsConfig.DigestAlgDescriptor    sigDigestAlgDesc = suggestDigestForKeyLength(digestFamilyName, keyLength);
            sigAlgName = JCEHelper.createSigAlgName("DSTU4145", sigDigestAlgDesc.getSigAlgName());
        }
        else {
            // getSigKeyDescriptor throws for an unknown key OID before the EC/RSA check below is
            // reached.
            CryptoAlgsConfig.SigKeyAlgDescriptor sigKeyAlgDesc = CryptoAlgsConfig.getSigKeyDescriptor(keyGenAlgOid);
            // Example: with SHA2 holding 256-, 384- and 512-bit digests, a 2048-bit key length
            // picks the 512-bit digest, and a 384-bit length picks the 256-bit one.
            CryptoAlgsConfig.DigestAlgDescriptor sigDigestAlgDesc = suggestDigestForKeyLength("SHA2", keyLength);
            String sigCryptoAlgName;
            if(sigKeyAlgDesc.getAlgOid().equals(CryptoOids.id_ecPublicKey)) {
                sigCryptoAlgName = "ECDSA";
            } else if(sigKeyAlgDesc.getAlgOid().equals(CryptoOids.id_rsaEncryption)) {
                sigCryptoAlgName = "RSA";
            } else {
                // Key algorithms other than EC and RSA have no SHA2 signature family here.
                throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм вироблення ключів: " + keyGenAlgOid);
            }
            sigAlgName = JCEHelper.createSigAlgName(sigCryptoAlgName, sigDigestAlgDesc.getSigAlgName());
        }

        // The composed name must match a known signature descriptor, otherwise getSigAlgDescriptor
        // throws.
        CryptoAlgsConfig.SigAlgDescriptor newSigAlgDesc = CryptoAlgsConfig.getSigAlgDescriptor(sigAlgName);
        return newSigAlgDesc.getSigAlgOid();
    }


    /**
     * Picks the longest digest in the family that is shorter than the key but at least
     * getMinimumSigDigestLength bits. If none fits, it picks the shortest digest of at least that
     * minimum. If no digest reaches the minimum, it throws.
     */
    public CryptoAlgsConfig.DigestAlgDescriptor suggestDigestForKeyLength(String digestFamilyName, int aKeyLength)
            throws CCX509UnsupportedAlgorithmException {
        int                     keyLength = aKeyLength;
        // The family is a set of JCE digest names. Names are iterated in the set's order, and that
        // order decides ties between equal lengths.
        Set<? extends String>   digestFamily = CryptoAlgsConfig.getDigestFamily(digestFamilyName);

        // A missing or empty family is reported the same way as an unknown one.
        if(null == digestFamily || digestFamily.isEmpty()) {
            throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуване сімейство алгоритмів гешування %s.", digestFamilyName));
        }

        // These two candidates are tracked in parallel. The first holds the length rule, the
        // second holds the fallback.
        CryptoAlgsConfig.DigestAlgDescriptor    bestFoundDigest = null;
        CryptoAlgsConfig.DigestAlgDescriptor    smallestFoundDigest = null;
        int             minSigDigestLength = this.getMinimumSigDigestLength();

        for (String digestAlgName : digestFamily) {
            // Each family member is looked up by JCE name to get its output length in bits.
            CryptoAlgsConfig.DigestAlgDescriptor desc = CryptoAlgsConfig.getDigestDescriptorByJceNameUnsafe(digestAlgName);

            int foundDigestLength = desc.getValueBitLength();
            // Example with 256-, 384- and 512-bit members and a key length of 384: only 256 is
            // both below 384 and at least 256, so it is chosen.
            if(foundDigestLength < keyLength
                    &&
                    foundDigestLength >= minSigDigestLength) {
                /*
                    обираємо найдовший дайджест, коротший за ключ,
                    але не коротший за мінімально допустимий
                 */
                if(null != bestFoundDigest) {
                    // Only a strictly longer digest replaces the current best, so an equal length
                    // keeps the first one seen.
                    if(foundDigestLength > bestFoundDigest.getValueBitLength()) {
                        bestFoundDigest = desc;
                    }
                }
                else {
                    bestFoundDigest = desc;
                }
            }

            // The fallback tracks the shortest member of at least the minimum length, whether or
            // not it is shorter than the key.
            if(null != smallestFoundDigest) {
                if(foundDigestLength < smallestFoundDigest.getValueBitLength()
                        &&
                        foundDigestLength >= minSigDigestLength) {
                    smallestFoundDigest = desc;
                }
            }
            else {
                if(foundDigestLength >= minSigDigestLength) {
                    smallestFoundDigest = desc;
                }
            }
        }

        // With a key length of 256 or less, no member is both shorter than the key and at least
        // 256 bits long. The shortest digest of at least 256 bits is used instead, for example the
        // 256-bit member for a 160-bit key.
        if(null == bestFoundDigest) {
            bestFoundDigest = smallestFoundDigest;
        }

        // Reached only when every member of the family is shorter than the minimum length.
        if(null == bestFoundDigest) {
            throw new CCX509UnsupportedAlgorithmException(String.format("Не знайдено алгоритм гешування із сімейства '%s' " +
                    "прийнятної довжини для ключа підпису довжини %d.", digestFamilyName, keyLength));
        }

        return bestFoundDigest;
    }
}
