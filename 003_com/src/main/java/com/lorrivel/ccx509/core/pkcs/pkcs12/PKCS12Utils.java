/*
 * Static helpers for PKCS#12 containers: a password-based MAC over the authenticated safe, PBES2
 * encryption and decryption, wrapping and unwrapping of private keys, and lookup of the localKeyId
 * attribute. PBES2 is accepted only as PBKDF2 key derivation followed by GOST 28147 in CFB mode.
 * The usual path is that generatePBES2AlgId builds fresh random parameters, and encryptPrivateKey
 * DER-encodes a key and passes it through encryptPBES2 with those parameters. decryptPrivateKey
 * takes the reverse path through PBEEncryption.decrypt and then parses the result. The class keeps
 * no fields, so calls share no state and need no particular order.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.CCX509CipherDataIntegrityException;
import com.lorrivel.ccx509.CCX509CipherException;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmIdentifier;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameterSpecOld;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameters;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147StreamProcessor;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.crypto.kdf.PBKDF2Factory;
import com.lorrivel.ccx509.core.crypto.kdf.PBKDF2Parameters;
import com.lorrivel.ccx509.core.pkcs.PrivateKeyInfo;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import ply.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import ply.bouncycastle.asn1.pkcs.MacData;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;
import ply.bouncycastle.crypto.CipherParameters;
import ply.bouncycastle.crypto.PBEParametersGenerator;
import ply.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import ply.bouncycastle.crypto.macs.HMac;
import ply.bouncycastle.crypto.params.KeyParameter;

public class PKCS12Utils {

    private PKCS12Utils() {
        // Utility class
    }

    /**
     * Reads the dotted string form of the OID and parses the text after the last dot, so
     * "1.2.840.113549.1.12.10.1.2" yields "2" and then 2. A string with no dot gives lastIndexOf
     * -1, so the whole string is parsed. An arc too large for an int makes parseInt throw
     * NumberFormatException.
     */
    public static int getOidLastNumber(DERObjectIdentifier oid) {
        String strOid = oid.getId();
        int dotIndex = strOid.lastIndexOf('.');
        String strNumber = strOid.substring(dotIndex + 1);
        int number = Integer.parseInt(strNumber);
        return number;
    }

    public static byte[] calculatePBEMac(
            AlgorithmIdentifier algId,
            byte[] data,
            char[] password,
            int iterationCount,
            byte[] salt)
            throws CCX509UnsupportedAlgorithmException {
        // Converts the characters with the PKCS#12 password encoding from the library's PBE
        // generator, then hands the bytes to the byte-array overload.
        byte[] passwordBytes = PBEParametersGenerator.PKCS12PasswordToBytes(password);
        return calculatePBEMac(algId, data, passwordBytes, iterationCount, salt);
    }

    public static byte[] calculatePBEMac(
            AlgorithmIdentifier algId,
            byte[] data,
            byte[] passwordBytes,
            int iterationCount,
            byte[] salt)
            throws CCX509UnsupportedAlgorithmException {
        // The same Hash instance serves both the PKCS#12 key generator and the HMac. Key
        // derivation on the next lines must therefore finish before hmac.init starts using the
        // digest.
        Hash underlyingDigest = DigestFactory.getInstance(algId);
        PKCS12ParametersGenerator keyGen = new PKCS12ParametersGenerator(underlyingDigest);
        keyGen.init(passwordBytes, salt, iterationCount);
        // The MAC key is as long as the digest output, so a 32-byte digest gives 32 * 8 = 256 bits
        // of key material.
        int macKeyBitLength = underlyingDigest.getDigestSize() * 8;
        CipherParameters params = keyGen.generateDerivedMacParameters(macKeyBitLength);
        HMac hmac = new HMac(underlyingDigest);
        hmac.init(params);
        hmac.update(data, 0, data.length);
        // The result array takes its size from the digest, so doFinal fills it exactly, with no
        // trailing or missing bytes.
        byte[] digestValue = new byte[hmac.getUnderlyingDigest().getDigestSize()];
        hmac.doFinal(digestValue, 0);
        return digestValue;
    }

    /**
     * Builds a fresh random 32-byte salt on every call and uses a fixed count of 10000 iterations.
     * The MAC covers the DER encoding of authSafe, so any re-encoding of authSafe before
     * verification must give the same bytes.
     */
    public static MacData createMacData(AlgorithmIdentifier prfAlgId, AuthenticatedSafe authSafe, char[] password)
            throws CCX509UnsupportedAlgorithmException {
        int iterationCount = 10000;
        DSTUSecureRandom rnd = new DSTUSecureRandom();
        byte[] salt = new byte[32];
        rnd.nextBytes(salt);

        // Обчислити MAC від контенту authSafe
        byte[] digest = PKCS12Utils.calculatePBEMac(prfAlgId, authSafe.getDEREncoded(), password, iterationCount, salt);

        // prfAlgId is stored in the DigestInfo so that a verifier can find the same digest through
        // DigestFactory and recompute the MAC with the stored salt and iteration count.
        DigestInfo digestInfo = new DigestInfo(prfAlgId, digest);
        MacData macData = new MacData(digestInfo, salt, iterationCount);
        return macData;
    }

    /**
     * Decrypts PBES2 encrypted data.
     */
    public static byte[] decryptPBES2(AlgorithmIdentifier pbes2AlgId, byte[] encryptedData, char[] password)
            throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException {
        // The outer try turns any IllegalArgumentException from parameter parsing or the cipher
        // code into CCX509InvalidFormatException. Three checks run in order: the outer algorithm
        // must be PBES2, the KDF must be PBKDF2, and the cipher must be GOST 28147 CFB.
        try {
            if (!pbes2AlgId.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBES2)) {
                throw new CCX509UnsupportedAlgorithmException(
                        "Непідтримуваний алгоритм шифрування: " + pbes2AlgId.getAlgorithm().getId());
            }

            PBES2Parameters pbes2Params = PBES2Parameters.getInstance(pbes2AlgId.getParameters());
            AlgorithmIdentifier pbkdf2AlgId = pbes2Params.getKeyDerivationFunc();
            if (!pbkdf2AlgId.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBKDF2)) {
                throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм формування ключа шифрування: "
                        + pbkdf2AlgId.getAlgorithm().getId());
            }
            // The PBKDF2 generator is built from the KDF parameters and the password before the
            // cipher OID is checked. Derivation itself waits until generateDerivedParameters is
            // called.
            PBEParametersGenerator keyGen = PBKDF2Factory.getInstance().getGenerator(pbkdf2AlgId, password);
            AlgorithmIdentifier encryptionScheme = pbes2Params.getEncryptionScheme();
            if (!encryptionScheme.getAlgorithm().equals(DSTUObjectIdentifiers.gost28147_cfb)) {
                throw new CCX509UnsupportedAlgorithmException(
                        "Непідтримуваний кінцевий алгоритм шифрування: " + encryptionScheme.getAlgorithm().getId());
            }
            Gost28147AlgorithmIdentifier gost28147AlgId = Gost28147AlgorithmIdentifier.getInstance(encryptionScheme);
            // 256 bits gives the 32-byte key that G28147Key receives on the next lines. The cast
            // relies on the generator returning a KeyParameter when no IV length is requested.
            KeyParameter keyParam = (KeyParameter) keyGen.generateDerivedParameters(256);

            try {
                G28147Key key = new G28147Key(keyParam.getKey());

                ByteArrayInputStream encryptedStream = new ByteArrayInputStream(encryptedData);
                ByteArrayOutputStream plainStream = new ByteArrayOutputStream();
                try {
                    // false selects decryption, and the IV and S-box come from gost28147AlgId,
                    // which was parsed from the encryption scheme.
                    Gost28147StreamProcessor.cryptData(false, encryptedStream, plainStream, gost28147AlgId, key);
                    byte[] plainBytes = plainStream.toByteArray();
                    return plainBytes;
                } catch (IOException e) {
                    throw new CCX509CipherException("Помилка при розшифруванні.", e);
                }
            } catch (InvalidKeyException e) {
                // The derived key length is fixed at 256 bits, so a rejected key is reported as a
                // runtime error rather than a checked cipher exception.
                throw new CCX509RuntimeException("Помилка у ключі шифрування.", e);
            }
        } catch (IllegalArgumentException e) {
            throw new CCX509InvalidFormatException("Помилка у форматі зашифрованих даних.", e);
        }
    }

    /**
     * Encrypts byte array with PBES2 algorithm.
     */
    public static byte[] encryptPBES2(AlgorithmIdentifier pbes2AlgId, byte[] plainData, char[] password)
            throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException {
        // Runs the same validation and key derivation chain as decryptPBES2. Only the direction
        // flag and the error messages differ, so a change to one method's accepted algorithms
        // should be mirrored in the other.
        try {
            if (!pbes2AlgId.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBES2)) {
                throw new CCX509UnsupportedAlgorithmException(
                        "Непідтримуваний алгоритм шифрування: " + pbes2AlgId.getAlgorithm().getId());
            }

            PBES2Parameters pbes2Params = PBES2Parameters.getInstance(pbes2AlgId.getParameters());
            AlgorithmIdentifier pbkdf2AlgId = pbes2Params.getKeyDerivationFunc();
            if (!pbkdf2AlgId.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBKDF2)) {
                throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм формування ключа шифрування: "
                        + pbkdf2AlgId.getAlgorithm().getId());
            }
            PBEParametersGenerator keyGen = PBKDF2Factory.getInstance().getGenerator(pbkdf2AlgId, password);
            AlgorithmIdentifier encryptionScheme = pbes2Params.getEncryptionScheme();
            if (!encryptionScheme.getAlgorithm().equals(DSTUObjectIdentifiers.gost28147_cfb)) {
                throw new CCX509UnsupportedAlgorithmException(
                        "Непідтримуваний кінцевий алгоритм шифрування: " + encryptionScheme.getAlgorithm().getId());
            }
            Gost28147AlgorithmIdentifier gost28147AlgId = Gost28147AlgorithmIdentifier.getInstance(encryptionScheme);
            KeyParameter keyParam = (KeyParameter) keyGen.generateDerivedParameters(256);

            try {
                G28147Key key = new G28147Key(keyParam.getKey());

                ByteArrayInputStream plainStream = new ByteArrayInputStream(plainData);
                ByteArrayOutputStream encryptedStream = new ByteArrayOutputStream();
                try {
                    // true selects encryption. Because the output is produced through streams, its
                    // length comes from Gost28147StreamProcessor and is not checked here.
                    Gost28147StreamProcessor.cryptData(true, plainStream, encryptedStream, gost28147AlgId, key);
                    byte[] encryptedBytes = encryptedStream.toByteArray();
                    return encryptedBytes;
                } catch (IOException e) {
                    throw new CCX509CipherException("Помилка при зашифруванні.", e);
                }
            } catch (InvalidKeyException e) {
                throw new CCX509RuntimeException("Помилка у ключі шифрування.", e);
            }
        } catch (IllegalArgumentException e) {
            throw new CCX509InvalidFormatException("Помилка у форматі параметрів шифрування.", e);
        }
    }

    public static PrivateKeyInfo decryptPrivateKey(EncryptedPrivateKeyInfo encryptedPriKey, char[] password)
            throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException {

        // The algorithm identifier is taken from the encrypted structure itself, so the caller
        // supplies only the password.
        byte[] decryptedPriKeyBytes = PBEEncryption.decrypt(encryptedPriKey.getEncryptionAlgorithm(),
                encryptedPriKey.getEncryptedData(), password);
        // A DER PrivateKeyInfo starts with the SEQUENCE tag 0x30. A wrong password usually yields
        // some other first byte, and this check reports that case before any ASN.1 parsing is
        // tried.
        if (decryptedPriKeyBytes[0] != (byte) (0x30)) {
            throw new CCX509CipherDataIntegrityException("Помилка розшифрування особистого ключа.");
        }

        try {
            // Only the first ASN.1 object is read, and any bytes after it are ignored. readObject
            // returns null when the stream holds no object.
            ASN1InputStream ais = new ASN1InputStream(new ByteArrayInputStream(decryptedPriKeyBytes));
            DERObject obj = ais.readObject();
            ais.close();
            if (null == obj) {
                throw new CCX509CipherDataIntegrityException(
                        "Помилка у форматі розшифрованого особистого ключа.");
            }
            PrivateKeyInfo priKey = PrivateKeyInfo.getInstance(obj);
            return priKey;
        }
        catch (Exception e) {
            throw new CCX509CipherDataIntegrityException(
                    "Помилка у форматі розшифрованого особистого ключа: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Формує ідентифікатор алгоритму PBES2 для шифрування особистого ключа.
     */
    public static AlgorithmIdentifier generatePBES2AlgId() {
        // Each call draws a new IV and salt, so two keys encrypted with the same password still
        // get different derived keys and IVs.
        DSTUSecureRandom rnd = new DSTUSecureRandom();
        // Генерація IV для Гост 28147-89
        byte[] iv = new byte[8];
        // Генерація SALT для PBKDF2
        byte[] pbkdf2Salt = new byte[32];
        int pbkdf2IterationCount = 10000;
        // The 8-byte IV matches the 64-bit block of GOST 28147, and the 32-byte salt matches the
        // salt length used by createMacData.
        rnd.nextBytes(iv);
        rnd.nextBytes(pbkdf2Salt);

        // Параметри шифрування
        Gost28147AlgorithmParameterSpecOld g28147Spec =
                new Gost28147AlgorithmParameterSpecOld(new G28147Sblock(), iv);
        // The cipher parameters pair the S-box built with no arguments with the random IV. The OID
        // gost28147_cfb is exactly the one that encryptPBES2 and decryptPBES2 require.
        Gost28147AlgorithmIdentifier encryptionScheme = new Gost28147AlgorithmIdentifier(
                DSTUObjectIdentifiers.gost28147_cfb, new Gost28147AlgorithmParameters(g28147Spec));

        // Параметри PBKDF2
        PBKDF2Parameters pbkdf2Parameters = new PBKDF2Parameters(pbkdf2Salt, pbkdf2IterationCount,
                new AlgorithmIdentifier(DSTUObjectIdentifiers.id_hmacGost34311, new DERNull()));
        AlgorithmIdentifier pbkdf2AlgId = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBKDF2, pbkdf2Parameters);

        // Nests the KDF and the cipher inside PBES2 parameters, giving the three-level chain PBES2
        // → PBKDF2 → GOST 28147 CFB that the encrypt and decrypt checks expect.
        PBES2Parameters pbes2Params = new PBES2Parameters(pbkdf2AlgId, encryptionScheme);
        AlgorithmIdentifier pbes2AlgId = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, pbes2Params);

        return pbes2AlgId;
    }

    /**
     * encryptionAlgId goes through encryptPBES2, so it must pass that method's three checks;
     * generatePBES2AlgId produces a value that does.
     */
    public static EncryptedPrivateKeyInfo encryptPrivateKey(PrivateKeyInfo priKeyInfo,
                                                            AlgorithmIdentifier encryptionAlgId,
                                                            char[] password)
            throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException {

        byte[] priKeyInfoBytes = priKeyInfo.getDEREncoded();
        byte[] encryptedKeyBytes = encryptPBES2(encryptionAlgId, priKeyInfoBytes, password);
        // The same identifier is stored beside the ciphertext, so a decrypting reader can recover
        // the salt, iteration count and IV from the structure alone.
        return new EncryptedPrivateKeyInfo(encryptionAlgId, encryptedKeyBytes);
    }

    /**
     * Extracts localKeyId attribute value from sent collection of attributes.<br>
     * If localKeyId attribute was not found returns null.
     */
    public static KeyIdentifier getLocalKeyId(Collection<? extends Attribute> attributes) {
		/*
Attribute localKeyId:
		localKeyID ATTRIBUTE ::= {
             WITH SYNTAX OCTET STRING
             ID pkcs-9-at-localKeyId
         }
		 */
        KeyIdentifier localKeyId = null;
        // Returns at the first attribute of type localKeyId that holds an OCTET STRING value,
        // taking the first such value. An attribute of that type with no octet-string value is
        // passed over, and the search goes on to later attributes. An empty collection leaves the
        // result null.
        Iterator<? extends Attribute> it = attributes.iterator();
        while (it.hasNext()) {
            Attribute attr = it.next();

            if (!attr.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_localKeyId)) {
                continue;
            }
            Enumeration<?> en = attr.getAttrValues().getObjects();
            while (en.hasMoreElements()) {
                ASN1Encodable obj = (ASN1Encodable) en.nextElement();
                if (obj instanceof ASN1OctetString) {
                    localKeyId = new KeyIdentifier(((ASN1OctetString) obj).getOctets());
                    // This break leaves only the value loop; the check after it is what stops the
                    // outer attribute loop.
                    break;
                }
            }
            if (localKeyId != null) {
                break;
            }
        }

        return localKeyId;
    }

}
