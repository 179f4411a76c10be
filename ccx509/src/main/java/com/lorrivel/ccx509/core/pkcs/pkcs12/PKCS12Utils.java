/*
 * Password-based protection for PKCS#12 containers built on GOST algorithms: an integrity MAC over
 * the authenticated safe, and PBES2 encryption and decryption of private keys. Each helper is
 * static and keeps no state between calls. encryptPrivateKey and decryptPrivateKey serialise a
 * PrivateKeyInfo and pass it through encryptPBES2 and decryptPBES2, which accept only PBES2 with
 * PBKDF2 and GOST 28147 in CFB mode. generatePBES2AlgId builds parameters of exactly that shape,
 * so its result can be passed straight to encryptPrivateKey. getLocalKeyId pulls the local key
 * identifier out of a bag's attributes so keys and certificates can be matched.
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
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameterSpec;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameters;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147StreamProcessor;
import com.lorrivel.ccx509.core.crypto.digests.Gost34311Hash;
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
	
	private PKCS12Utils() {}
	
	/**
	 * Returns the arc after the last dot of the OID's dotted form, e.g.
	 * "1.2.840.113549.1.12.10.1.2" gives 2. With no dot, lastIndexOf gives -1 and the whole string
	 * is parsed; a non-numeric tail throws NumberFormatException.
	 */
	public static int getOidLastNumber(DERObjectIdentifier oid) {
		String strOid = oid.getId();
		int dotIndex = strOid.lastIndexOf('.');
		String strNumber = strOid.substring(dotIndex + 1);
		int number = Integer.parseInt(strNumber);
		return number;	
	}
	
	
	/**
	 * Converts the password with the PKCS#12 password encoding from the library (two big-endian
	 * bytes per char plus a zero terminator) before deriving the MAC key.
	 */
	public static byte[] calculatePBEMac(byte[] data, char[] password, int iterationCount, byte[] salt) {
		byte[] passwordBytes = PBEParametersGenerator.PKCS12PasswordToBytes(password);
		return calculatePBEMac(data, passwordBytes, iterationCount, salt);
	}
	
	/**
	 * Derives a 256-bit MAC key from the password bytes, salt and iteration count with the PKCS#12
	 * key generator over GOST 34.311. It then computes an HMAC over the same digest. The result is
	 * as long as one digest output, so a verifier must repeat these steps with the salt and count
	 * stored beside the MAC.
	 */
	public static byte[] calculatePBEMac(byte[] data, byte[] passwordBytes, int iterationCount, byte[] salt) {
		PKCS12ParametersGenerator keyGen = new PKCS12ParametersGenerator(new Gost34311Hash());
		keyGen.init(passwordBytes, salt, iterationCount);
		CipherParameters params = keyGen.generateDerivedMacParameters(256);
		HMac hmac = new HMac(new Gost34311Hash());
		hmac.init(params);
		hmac.update(data, 0, data.length);
		byte[] digestValue = new byte[hmac.getUnderlyingDigest().getDigestSize()];
		hmac.doFinal(digestValue, 0);
		return digestValue;
	}
	
	/**
	 * Builds a fresh MacData for the authenticated safe: 10000 iterations and a new random 32-byte
	 * salt on every call, so two calls never give equal output. The MAC covers the DER encoding of
	 * authSafe, so a verifier must hash the same DER bytes.
	 */
	public static MacData createMacData(AuthenticatedSafe authSafe, char[] password) {
		AlgorithmIdentifier prfAlgId = new AlgorithmIdentifier(DSTUObjectIdentifiers.gost34311hash, new DERNull());
		int iterationCount = 10000;
		DSTUSecureRandom rnd = new DSTUSecureRandom();
		byte[] salt = new byte[32];
		rnd.nextBytes(salt);
		byte[] digest = calculatePBEMac(authSafe.getDEREncoded(), password, iterationCount, salt);
		DigestInfo digestInfo = new DigestInfo(prfAlgId, digest);
		MacData macData = new MacData(digestInfo, salt, iterationCount);
		return macData;
	}
	
	/**
	 * Reverses encryptPBES2. The scheme, key-derivation and cipher OIDs are checked in that order,
	 * each with its own unsupported-algorithm message. The key is derived from the password and
	 * the PBKDF2 parameters. A wrong password does not fail here; it only yields garbage bytes.
	 */
	public static byte[] decryptPBES2(AlgorithmIdentifier pbes2AlgId, byte[] encryptedData, char[] password)
			throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException {
		try {
			if (!pbes2AlgId.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBES2)) {
				throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм шифрування: " + pbes2AlgId.getAlgorithm().getId());
			}
			
			PBES2Parameters pbes2Params = PBES2Parameters.getInstance(pbes2AlgId.getParameters()); 
			AlgorithmIdentifier pbkdf2AlgId = pbes2Params.getKeyDerivationFunc();
			if (!pbkdf2AlgId.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBKDF2)) {
				throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм формування ключа шифрування: " + pbkdf2AlgId.getAlgorithm().getId());
			}
			
			PBEParametersGenerator keyGen = PBKDF2Factory.getInstance().getGenerator(pbkdf2AlgId, password);
			
			AlgorithmIdentifier encryptionScheme = pbes2Params.getEncryptionScheme();
			if (!encryptionScheme.getAlgorithm().equals(DSTUObjectIdentifiers.gost28147_cfb)) {
				throw new CCX509UnsupportedAlgorithmException("Непідтримуваний кінцевий алгоритм шифрування: " + encryptionScheme.getAlgorithm().getId());
			}
			
			Gost28147AlgorithmIdentifier gost28147AlgId = Gost28147AlgorithmIdentifier.getInstance(encryptionScheme);
			
			// 256 bits is the GOST 28147 key size, so the cast to KeyParameter relies on the
			// factory's generator returning plain key parameters.
			KeyParameter keyParam = (KeyParameter)keyGen.generateDerivedParameters(256);
			
			try {
				G28147Key key = new G28147Key(keyParam.getKey());
				
				ByteArrayInputStream encryptedStream = new ByteArrayInputStream(encryptedData);
				ByteArrayOutputStream plainStream = new ByteArrayOutputStream();
				try {
					Gost28147StreamProcessor.cryptData(false, encryptedStream, plainStream, gost28147AlgId, key);
				} catch (IOException e) {
					throw new CCX509CipherException("Помилка при розшифруванні.", e);
				}
				byte[] plainBytes = plainStream.toByteArray();
				return plainBytes;
			} catch (InvalidKeyException e) {
				throw new CCX509RuntimeException("Помилка у ключі шифрування.", e);
			}
		} catch (IllegalArgumentException e) {
			throw new CCX509InvalidFormatException("Помилка у форматі зашифрованих даних.", e);
		}
	}
	
	/**
	 * Mirrors decryptPBES2 with the direction flag set to true. The caller's algorithm identifier
	 * supplies the salt, iteration count and IV, so it must be stored with the ciphertext for
	 * decryption to work.
	 */
	public static byte[] encryptPBES2(AlgorithmIdentifier pbes2AlgId, byte[] plainData, char[] password)
			throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException {
		try {
			if (!pbes2AlgId.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBES2)) {
				throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм шифрування: " + pbes2AlgId.getAlgorithm().getId());
			}
			
			PBES2Parameters pbes2Params = PBES2Parameters.getInstance(pbes2AlgId.getParameters()); 
			AlgorithmIdentifier pbkdf2AlgId = pbes2Params.getKeyDerivationFunc();
			if (!pbkdf2AlgId.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBKDF2)) {
				throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм формування ключа шифрування: " + pbkdf2AlgId.getAlgorithm().getId());
			}
			
			PBEParametersGenerator keyGen = PBKDF2Factory.getInstance().getGenerator(pbkdf2AlgId, password);
			
			AlgorithmIdentifier encryptionScheme = pbes2Params.getEncryptionScheme();
			if (!encryptionScheme.getAlgorithm().equals(DSTUObjectIdentifiers.gost28147_cfb)) {
				throw new CCX509UnsupportedAlgorithmException("Непідтримуваний кінцевий алгоритм шифрування: " + encryptionScheme.getAlgorithm().getId());
			}
			
			Gost28147AlgorithmIdentifier gost28147AlgId = Gost28147AlgorithmIdentifier.getInstance(encryptionScheme);
			
			KeyParameter keyParam = (KeyParameter)keyGen.generateDerivedParameters(256);
			
			try {
				G28147Key key = new G28147Key(keyParam.getKey());
				
				ByteArrayInputStream plainStream = new ByteArrayInputStream(plainData);
				ByteArrayOutputStream encryptedStream = new ByteArrayOutputStream();
				try {
					Gost28147StreamProcessor.cryptData(true, plainStream, encryptedStream, gost28147AlgId, key);
				} catch (IOException e) {
					throw new CCX509CipherException("Помилка при зашифруванні.", e);
				}
				byte[] encryptedBytes = encryptedStream.toByteArray();
				return encryptedBytes;
			} catch (InvalidKeyException e) {
				throw new CCX509RuntimeException("Помилка у ключі шифрування.", e);
			}			
		} catch (IllegalArgumentException e) {
			throw new CCX509InvalidFormatException("Помилка у форматі параметрів шифрування.", e);
		}
	}
	
	/**
	 * Decrypts with decryptPBES2, then checks that the plaintext is a DER PrivateKeyInfo.
	 */
	public static PrivateKeyInfo decryptPrivateKey(EncryptedPrivateKeyInfo encryptedPriKey, char[] password)
			throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException {
		byte[] decryptedPriKeyBytes = decryptPBES2(encryptedPriKey.getEncryptionAlgorithm(), 
				encryptedPriKey.getEncryptedData(), password);
		// 0x30 is the DER tag of a SEQUENCE, which PrivateKeyInfo always starts with. A wrong
		// password almost always fails this cheap check before any parsing.
		if (decryptedPriKeyBytes[0] != 0x30) {
			throw new CCX509CipherDataIntegrityException("Помилка розшифрування особистого ключа.");
		}
		try {
			ASN1InputStream ais = new ASN1InputStream(new ByteArrayInputStream(decryptedPriKeyBytes));
			DERObject obj = ais.readObject();
			ais.close();
			
			if (obj == null) {
				throw new CCX509CipherDataIntegrityException("Помилка у форматі розшифрованого особистого ключа.");
			}
			
			PrivateKeyInfo priKey = PrivateKeyInfo.getInstance(obj);
			return priKey;
			
		} catch (Exception  e) {
			throw new CCX509CipherDataIntegrityException("Помилка у форматі розшифрованого особистого ключа: " + e.getLocalizedMessage(), e);
		}
	}	
	
	/**
	 * Builds PBES2 parameters with new random values on each call: an 8-byte IV matching the
	 * 64-bit GOST 28147 block, a 32-byte PBKDF2 salt, and 10000 iterations. HMAC over GOST 34.311
	 * is the PRF. The S-box is a G28147Sblock from its no-argument constructor. These OIDs are
	 * exactly the ones encryptPBES2 accepts.
	 */
	public static AlgorithmIdentifier generatePBES2AlgId()
	{
		DSTUSecureRandom rnd = new DSTUSecureRandom();
		byte[] iv = new byte[8];
		byte[] pbkdf2Salt = new byte[32];
		int pbkdf2IterationCount = 10000;
		
		rnd.nextBytes(iv);
		rnd.nextBytes(pbkdf2Salt);
		Gost28147AlgorithmParameterSpec g28147Spec = new Gost28147AlgorithmParameterSpec(new G28147Sblock(), iv);
		Gost28147AlgorithmIdentifier encryptionScheme =
			new Gost28147AlgorithmIdentifier(DSTUObjectIdentifiers.gost28147_cfb, new Gost28147AlgorithmParameters(g28147Spec));
		PBKDF2Parameters pbkdf2Parameters =
			new PBKDF2Parameters(pbkdf2Salt, pbkdf2IterationCount, new AlgorithmIdentifier(DSTUObjectIdentifiers.id_hmacGost34311, new DERNull()));
		AlgorithmIdentifier pbkdf2AlgId = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBKDF2, pbkdf2Parameters);
		PBES2Parameters pbes2Params = new PBES2Parameters(pbkdf2AlgId, encryptionScheme);
		AlgorithmIdentifier pbes2AlgId = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, pbes2Params);
		return pbes2AlgId;
	}
	
	/**
	 * The same algorithm identifier that encrypted the key is embedded in the result, so
	 * decryptPrivateKey can later derive the same key from the password alone.
	 */
	public static EncryptedPrivateKeyInfo encryptPrivateKey(PrivateKeyInfo priKeyInfo, AlgorithmIdentifier encryptionAlgId, char[] password)
			throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException {
		byte[] priKeyInfoBytes = priKeyInfo.getDEREncoded();
		byte[] encryptedKeyBytes = encryptPBES2(encryptionAlgId, priKeyInfoBytes, password);
		return new EncryptedPrivateKeyInfo(encryptionAlgId, encryptedKeyBytes);		
	}
	
	/**
	 * Scans the attributes for the first localKeyId attribute holding an octet-string value; the
	 * labelled break leaves both loops at that first match. It returns null for an empty
	 * collection or when no such value exists.
	 */
	public static KeyIdentifier getLocalKeyId(Collection<? extends Attribute> attributes) {
		KeyIdentifier localKeyId = null;
		l1: for (Attribute attr : attributes) {
			if (!attr.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_localKeyId)) {
				continue;
			}
			Enumeration en = attr.getAttrValues().getObjects();
			while (en.hasMoreElements()) {
				ASN1Encodable obj = (ASN1Encodable)en.nextElement();
				if (obj instanceof ASN1OctetString) {
					localKeyId = new KeyIdentifier(((ASN1OctetString)obj).getOctets());
					break l1;
				}				
			}
			
		}
		return localKeyId;
	}
	
}
