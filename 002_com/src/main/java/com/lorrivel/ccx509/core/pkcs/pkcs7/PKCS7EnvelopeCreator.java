/*
 * Builds a CMS EnvelopedData structure for DSTU 4145 key-agreement keys. The content is encrypted
 * with a fresh GOST 28147 key in CFB mode, and that key is wrapped once per recipient under a key
 * derived by Diffie-Hellman agreement. Each constructor first calls encrypt, which fills the
 * originator, recipient and algorithm fields and encrypts the stream. The constructor then
 * assembles those fields into the EnvelopedData that getEncoded wraps in a ContentInfo. The static
 * flags for debug output, cofactor mode and forced ephemeral keys are shared by every instance.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.DSTU4145Core.DSTUKeyPairGenerator;
import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509CipherException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.crypto.agreement.DHKeyAgreementFactory;
import com.lorrivel.ccx509.core.crypto.agreement.DSTUDHKeyAgreement;
import com.lorrivel.ccx509.core.crypto.agreement.ECDHParameters;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmIdentifier;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameterSpecOld;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameters;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147StreamProcessor;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147Wrap;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.PrivateKeyWithId;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147KeyGenerator;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.util.PLYUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.EncryptedContentInfo;
import ply.bouncycastle.asn1.cms.EnvelopedData;
import ply.bouncycastle.asn1.cms.KeyAgreeRecipientIdentifier;
import ply.bouncycastle.asn1.cms.KeyAgreeRecipientInfo;
import ply.bouncycastle.asn1.cms.OriginatorIdentifierOrKey;
import ply.bouncycastle.asn1.cms.OriginatorInfo;
import ply.bouncycastle.asn1.cms.OriginatorPublicKey;
import ply.bouncycastle.asn1.cms.RecipientEncryptedKey;
import ply.bouncycastle.asn1.cms.RecipientInfo;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class PKCS7EnvelopeCreator {

	/**
	 * When true, the constructor, encrypt and createRecipientEncryptedKey print the plaintext,
	 * ciphertext, recipient key coordinates, wrapped keys and IV in hex to debugOut.
	 */
	public static boolean enableDebugOutput = false;
	public static PrintStream debugOut = System.out;

	private static final boolean omitCertificateVerification = false;
	/**
	 * Static, so it affects all later envelopes in the process: when true, createRecipientInfo
	 * generates an ephemeral originator key pair even if both certificates use equal parameters.
	 */
	private static boolean forceDynamicKeyAgreement = false;

	public static void setForceEphemeral(boolean forceDynamic) {
		forceDynamicKeyAgreement = forceDynamic;
	}

	/**
	 * Selects the cofactor-DH key agreement scheme OID when true and the standard-DH scheme OID
	 * when false; the chosen OID is written to each recipient info.
	 */
	public static boolean useCofactorMode = true;

	/**
	 * These fields are written by encrypt and read by the constructors only after it returns;
	 * unprotectedAttributes is always reset to null.
	 */
	private OriginatorInfo originatorInfo; 
	private Gost28147AlgorithmIdentifier contentEncryptionAlgId;
	private ASN1Set recipientInfos;
	private ASN1Set unprotectedAttributes;
	private EnvelopedData envelopedData;

	/**
	 * Encrypts the whole content in memory and embeds the ciphertext in the envelope. A null type
	 * means plain data. A signedData ContentInfo is unwrapped and its inner content encrypted. Any
	 * other type is rejected with IllegalArgumentException.
	 */
	public PKCS7EnvelopeCreator(DERObjectIdentifier encryptedContentType, byte[] 
			plainData, X509Manager x509Mgr, Collection<? extends CCX509Certificate>
    recipientCerts, boolean embedCertificates, boolean embedCACertificates)
			throws CCX509CertificateLoadException,	CCX509CertificateNotValidException, 
			CCX509CipherException, CCX509Exception, IllegalArgumentException {

		if (null == encryptedContentType) encryptedContentType = CMSObjectIdentifiers.data;
		if (encryptedContentType.equals(PKCSObjectIdentifiers.signedData)) {
			ByteArrayInputStream bis = new ByteArrayInputStream(plainData);
			try (ASN1InputStream ais = new ASN1InputStream(bis)) {
				DERObject obj = ais.readObject();
				// obj is <ContentInfo ::= SEQUENCE>
				ContentInfo ci = ContentInfo.getInstance(obj);
				encryptedContentType = ci.getContentType();
				DEREncodable content = ci.getContent();
				// The encrypted bytes become the DER encoding of the content inside the
				// ContentInfo, so the outer ContentInfo wrapper itself is not encrypted.
				plainData = content.getDERObject().getDEREncoded();
			} catch (IOException|IllegalArgumentException e) {
				// Both ASN.1 read errors and a malformed ContentInfo are reported as the same
				// IllegalArgumentException, with the cause kept.
				throw new IllegalArgumentException("Помилка у форматі підписаних даних.", e);
			}
		} else if (!encryptedContentType.equals(CMSObjectIdentifiers.data)) {
			throw new IllegalArgumentException("Непідтримуваний тип даних: " + encryptedContentType);
		}

		ByteArrayInputStream bis = new ByteArrayInputStream(plainData);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			if (enableDebugOutput) {
				debugOut.println("Plain text:\t\t" + DSTUUtils.toHex(plainData, " "));
			}
			encrypt(encryptedContentType, bis, bos, x509Mgr, recipientCerts, embedCertificates, embedCACertificates);
			if (enableDebugOutput) {
				debugOut.println("Cipher text:\t\t" + DSTUUtils.toHex(bos.toByteArray(), " "));
			}
		} catch (IOException e) {
			// Both streams are in memory here, so an IOException is not expected and is rethrown
			// as an unchecked exception.
			throw new CCX509RuntimeException("Неожиданная ошибка при создании зашифрованного документа.", e);
		}

		EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(
		    encryptedContentType, 
		    contentEncryptionAlgId, 
		    new DEROctetString(bos.toByteArray()));

		// Relies on encrypt having set originatorInfo, recipientInfos and contentEncryptionAlgId;
		// building this before encrypt ran would produce an envelope with null recipients.
		envelopedData = new EnvelopedData(originatorInfo, recipientInfos, encryptedContentInfo, unprotectedAttributes);

	}

	/**
	 * Streaming form: ciphertext goes straight to the caller's stream and the EncryptedContentInfo
	 * carries no content, so the envelope is detached from the data. The content type is fixed to
	 * data, and IOException propagates to the caller.
	 */
	public PKCS7EnvelopeCreator(InputStream plainContentInputStream, OutputStream encryptedContentOutputStream, X509Manager
	    x509Mgr, Collection<? extends CCX509Certificate> recipientCerts, boolean embedCertificates, boolean embedCACertificates)
      throws CCX509CertificateLoadException, CCX509CertificateNotValidException,	CCX509CipherException, CCX509Exception,
      IllegalArgumentException, IOException {

		ASN1ObjectIdentifier encryptedContentType = CMSObjectIdentifiers.data;

		encrypt(encryptedContentType, plainContentInputStream, encryptedContentOutputStream, x509Mgr, recipientCerts, 
		    embedCertificates, embedCACertificates);

		EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(
				encryptedContentType, 
				contentEncryptionAlgId, null);

		envelopedData = new EnvelopedData(originatorInfo, recipientInfos, encryptedContentInfo, unprotectedAttributes);

	}

	public byte[] getEncoded() {
		// Builds a new ContentInfo on each call.
		ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.envelopedData, envelopedData);
		return contentInfo.getDEREncoded();
	}

	private void encrypt(DERObjectIdentifier encryptedContentType, 
	                     InputStream plainDataStream,
			OutputStream encryptedDataStream,
			X509Manager x509Mgr, 
			Collection<? extends CCX509Certificate> recipientCerts, 
			boolean embed_certificates, 
			boolean embedCACertificates)
			throws CCX509CertificateLoadException,	CCX509CertificateNotValidException, 
			CCX509CipherException, CCX509Exception, IllegalArgumentException, IOException {

		// At least one recipient is required; otherwise no RecipientInfo could unwrap the content
		// key.
		if (recipientCerts.isEmpty()) {
			throw new IllegalArgumentException("Пустой список получателей не допускается.");
		}

		unprotectedAttributes = null;

		// find active private key:
		KeyMediaProvider keyMgr = x509Mgr.getKeyMedia();
		PrivateKeyWithId privateKey = null;
		// Either a missing active key id or no key for that id ends in CCX509NoActiveKeyException.
		KeyIdentifier privateKeyId = keyMgr.getActiveKeyId(KeyType.KEY_AGREEMENT);
		if (null != privateKeyId) {
			privateKey = keyMgr.getPrivateKey(privateKeyId);
		}
		
		if (null == privateKey) {
			throw new CCX509NoActiveKeyException("Відсутній діючий ключ шифрування.");
		}

		// find certificate of the private key:
		CertificateSelector selector = new CertificateSelector(privateKeyId);
		// The same key usage filter is applied when building each recipient's path below.
		selector.setKeyUsage(new int[] {4});
		
		CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
		CertificationPath originCertPath = pathBuilder.buildPath(selector);
		CCX509Certificate originCert = originCertPath.getUserCert();
		
		// validate certificate path for private key
		// TODO: validate CRL
		Date today = new Date(); //TODO use server time
		
		CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.KEY_AGREEMENT;
		
		CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
		pathValidator.validate(op, originCertPath, today); //TODO validate on server time
		
		// The content S-box comes from the originator certificate's DSTU parameters and is stored
		// in the algorithm identifier, so recipients read it from there rather than from their own
		// key.
		G28147Sblock sbox = originCert.getCertificate().getDSTUPublicKey().getParams().getSblock();
		DSTUSecureRandom rnd = new DSTUSecureRandom();
		
		// generate encryption key
		G28147KeyGenerator key_gen = new G28147KeyGenerator(rnd);
		G28147Key content_encryption_key = key_gen.generate();
		
		// 8 bytes matches the 64-bit GOST 28147 block used by CFB mode; a new random IV is drawn
		// for every envelope.
		byte[] iv = new byte[8];
		rnd.nextBytes(iv);
		
		// content encryption algorithm: GOST 28147 in CFB mode
		contentEncryptionAlgId = new Gost28147AlgorithmIdentifier(
                CryptoOids.id_gost28147_cfb,
                new Gost28147AlgorithmParameters(
                        new Gost28147AlgorithmParameterSpecOld(sbox, iv)
                )
		);

		ASN1EncodableVector recipientInfoVector = new ASN1EncodableVector();
		// wrap encrypted key once for each recipient
		for (CCX509Certificate recipientCert : recipientCerts) {
			if (enableDebugOutput) {
				PublicKey recipientPublicKey = recipientCert.getPublicKey();
				if (recipientPublicKey instanceof DSTUPublicKey) {
					DSTUPublicKey pubKey = (DSTUPublicKey) recipientCert.getPublicKey();
					DSTUPoint pubKeyPoint = pubKey.getPublicKey(false);
					debugOut.println("Recipient public key X:\t" +
							DSTUUtils.toHex(PLYUtils.BigIntegerToBigBytes(pubKeyPoint.getX())));
					debugOut.println("Recipient public key Y:\t" +
							DSTUUtils.toHex(PLYUtils.BigIntegerToBigBytes(pubKeyPoint.getY())));
				}
			}
			// The recipient path is looked up through the subject key id, so the builder must be
			// able to locate that certificate on its own.
			selector = new CertificateSelector(recipientCert.getSubjectKeyId());
			selector.setKeyUsage(new int[] {4});
			CertificationPath recipientCertPath = pathBuilder.buildPath(selector);
			
			CertificationPathValidator.ValidFor op1 = CertificationPathValidator.ValidFor.KEY_AGREEMENT;
			CertificationPathValidator pathValidator1 = x509Mgr.getCertPathValidator(op1);
			pathValidator1.validate(op1, recipientCertPath, today); //TODO validate on server time
			
			try {
				KeyAgreeRecipientInfo recipientInfo = createRecipientInfo(keyMgr, privateKey, originCert, recipientCert, content_encryption_key);
				recipientInfoVector.add(new RecipientInfo(recipientInfo));
			} catch (InvalidKeyException | CCX509UnsupportedAlgorithmException e) {
				// Key agreement and unsupported-algorithm failures are rethrown as
				// CCX509CipherException, keeping the original message.
				throw new CCX509CipherException("Помилка зашифрування: " + e.getLocalizedMessage(), e);
			}
		}
		
		recipientInfos = new DERSet(recipientInfoVector);

		ASN1EncodableVector originatorCertificates = new ASN1EncodableVector();
		// originatorCrls can be skipped
		
		if (embed_certificates) {
			if (embedCACertificates) {
				List<? extends CCX509Certificate> originCertList = originCertPath.getCACertList();
				for (CCX509Certificate cert : originCertList) {
					originatorCertificates.add(cert);
				}
				originatorCertificates.add(originCertPath.getUserCert());
				
			} else {
				originatorCertificates.add(originCert.getCertificate());
			}
			
			// Both branches above add at least one certificate, so the set is never null here and
			// originatorInfo is always set when embedding is requested; CRLs are never included.
			DERSet originatorCertificateSet = (originatorCertificates.size() > 0) ? new DERSet(originatorCertificates) : null;
			DERSet originatorCrlSet = null;
			// originatorCrlSet - always null
			
			if (null != originatorCertificateSet || null != originatorCrlSet) {
				originatorInfo = new OriginatorInfo(originatorCertificateSet, originatorCrlSet);
			} else {
				originatorInfo = null;
			}
		} else {
			originatorInfo = null;
		}
		
		if (enableDebugOutput) {
			debugOut.println("Content encryption IV:\t" + DSTUUtils.toHex(contentEncryptionAlgId.get_spec().get_IV()));
		}
		// Content is encrypted only after all recipient infos are built, so a validation or
		// wrapping failure leaves the input stream unread.
		encryptData(plainDataStream, encryptedDataStream, contentEncryptionAlgId, content_encryption_key);
	}

	
	private static long encryptData(InputStream plainDataStream, OutputStream encryptedDataStream, 
	    Gost28147AlgorithmIdentifier algId, G28147Key key) throws IOException {
		// encrypt ignores the returned count.
		return Gost28147StreamProcessor.cryptData(true, plainDataStream, encryptedDataStream, algId, key);
	}

	
	/**
	 * Derives a key-encryption key by DH agreement between the sender key (static or ephemeral)
	 * and the recipient's public key, using ukm and the wrap OID as inputs. It then wraps the
	 * content key and identifies the recipient by issuer and serial number.
	 */
	private static RecipientEncryptedKey createRecipientEncryptedKey(KeyMediaProvider keyMedia, 
			PrivateKey senderPrivateKey, CCX509Certificate recipientCert, 
			G28147Key secretKey, 
			AlgorithmIdentifier keyEncryptionAlgId, byte[] ukm) 
					throws InvalidKeyException, CCX509UnsupportedAlgorithmException {
		
		// The parameters hold the inner gost28147_wrap identifier built in createRecipientInfo;
		// its OID is what the agreement takes as the target algorithm.
		Gost28147AlgorithmIdentifier wrapAlgId = Gost28147AlgorithmIdentifier.getInstance(keyEncryptionAlgId.getParameters());
		ASN1ObjectIdentifier wrapAlgOid = wrapAlgId.getAlgorithm();

		DSTUDHKeyAgreement protocol = DHKeyAgreementFactory.getInstance(
				keyEncryptionAlgId.getAlgorithm(), keyMedia, senderPrivateKey);
		// The factory and init receive the same private key, which may be an ephemeral key rather
		// than one held on the key media.
		protocol.init(senderPrivateKey);
		PublicKey recipientPubKey = recipientCert.getCertificate().getPublicKey();
		G28147Key kek = (G28147Key) protocol.generate_secret_key(
				recipientPubKey, wrapAlgOid, ukm);
		
		byte[] secretKeyBytes = secretKey.get_key_bytes();

		SubjectPublicKeyInfo recpPubKeyInfo = JCEHelper.getSpkiFromPublicKey(recipientPubKey);
		DSTU4145AlgorithmIdentifier recpPubKeyAlgId = 
	    DSTU4145AlgorithmIdentifier.getInstance(recpPubKeyInfo.getAlgorithmId());

		G28147Sblock sbox = recpPubKeyAlgId.get_parameters().getSblock();
		// When the recipient's parameters carry no S-box, the one from the default G28147Sblock
		// constructor is used, so the recipient must unwrap with that same table.
		if (null == sbox) sbox = new G28147Sblock();
		byte[] encryptedKey = Gost28147Wrap.wrap(secretKeyBytes, kek, sbox);

		if (enableDebugOutput){
			debugOut.println("Wrapped key:\t\t" + DSTUUtils.toHex(encryptedKey));
		}

		KeyAgreeRecipientIdentifier recipientKeyId = new KeyAgreeRecipientIdentifier(
				recipientCert.get_issuer_and_serial_number());

		RecipientEncryptedKey rek =	new RecipientEncryptedKey(recipientKeyId, 
				new DEROctetString(encryptedKey));

		return rek;
	}

	/**
	 * Builds one KeyAgreeRecipientInfo. It holds a fresh 64-byte random ukm, the scheme identifier
	 * and an originator field that is either the originator's certificate reference (static mode)
	 * or an ephemeral public key. It also holds a single encrypted key for this recipient.
	 */
	private static KeyAgreeRecipientInfo createRecipientInfo(KeyMediaProvider keyMedia,
			PrivateKeyWithId originPriKeyWithId, CCX509Certificate originCert, 
		  CCX509Certificate recipientCert, G28147Key contentEncryptionKey) 
					throws InvalidKeyException, CCX509UnsupportedAlgorithmException {

		DSTUSecureRandom rnd = new DSTUSecureRandom();

		PublicKey originPubKey = null;
		PrivateKey originPriKey = originPriKeyWithId.getPrivateKey(); // default value

		byte[] ukm;

		// A new ukm is drawn for each recipient, so two recipients never share derivation input
		// even when the same originator key is used.
		ukm = new byte[64]; // Assume 512 bits is enough
		rnd.nextBytes(ukm);

		ASN1ObjectIdentifier schemeOID =
      useCofactorMode
        ? DSTUObjectIdentifiers.id_dhSinglePass_cofactorDH_gost34311kdf_scheme
				: DSTUObjectIdentifiers.id_dhSinglePass_stdDH_gost34311kdf_scheme;

		AlgorithmIdentifier keyEncryptionAlgorithm = new AlgorithmIdentifier(
				schemeOID,
				new Gost28147AlgorithmIdentifier(DSTUObjectIdentifiers.gost28147_wrap, null)
		);

		OriginatorIdentifierOrKey origin = null;

		AlgorithmIdentifier originKeyAlgId = originCert.getSubjectPublicKeyInfo().getAlgorithmId();
		AlgorithmIdentifier recipientKeyAlgId = recipientCert.getSubjectPublicKeyInfo().getAlgorithmId();

		ECDHParameters originParams = ECDHParameters.getInstance(originKeyAlgId);
		ECDHParameters recipientParams = ECDHParameters.getInstance(recipientKeyAlgId);

		boolean paramsAreEqual = originParams.equals(recipientParams);

		// Static mode needs both keys on equal ECDH parameters. For example, an originator and
		// recipient on different curves give paramsAreEqual false, so an ephemeral pair is
		// generated on the recipient's parameters instead.
		if (false == forceDynamicKeyAgreement && paramsAreEqual) {
			originPubKey = originCert.getCertificate().getPublicKey();
			origin = new OriginatorIdentifierOrKey(originCert.get_issuer_and_serial_number());
		} else {
			DSTU4145AlgorithmIdentifier recpPubKeyAlgId = 
		    DSTU4145AlgorithmIdentifier.getInstance(recipientKeyAlgId);
			DSTUKeyPairGenerator gen = new DSTUKeyPairGenerator(rnd);
			KeyPair dynamicKeyPair = gen.generate(recpPubKeyAlgId.get_parameters());
			originPriKey = dynamicKeyPair.getPrivate();
			originPubKey = dynamicKeyPair.getPublic();

			// The encoded key is reversed byte for byte, and the identifier below declares the
			// little-endian DSTU 4145 form with NULL parameters to match.
			byte[] originPubKeyBytes = originPubKey.getEncoded(); // .getEncoded() - BE!
			DSTUUtils.reverse_bytes(originPubKeyBytes);

			AlgorithmIdentifier originPubKeyAlgId = new AlgorithmIdentifier(DSTUObjectIdentifiers.dstu4145_pb_le, DERNull.INSTANCE); //LE realization

			// The public key field carries the DER encoding of an OCTET STRING that wraps the
			// reversed key bytes, not the raw bytes themselves.
			OriginatorPublicKey originatorPublicKey = new OriginatorPublicKey(
					originPubKeyAlgId, new DEROctetString(originPubKeyBytes).getDEREncoded()
			);
			origin = new OriginatorIdentifierOrKey(originatorPublicKey);
		}

		// The private key passed on matches the choice above: the certificate key in static mode,
		// or the ephemeral private key whose public half is sent in origin.
		RecipientEncryptedKey recipientEncryptedKey = createRecipientEncryptedKey(keyMedia, originPriKey, 
		    recipientCert, contentEncryptionKey, keyEncryptionAlgorithm, ukm);

		// The same ukm and scheme identifier used to derive the key are placed here, so the
		// recipient can rebuild the key-encryption key; the encrypted key sequence has exactly one
		// entry.
		KeyAgreeRecipientInfo kari = new KeyAgreeRecipientInfo(
				origin,
				new DEROctetString(ukm),
				keyEncryptionAlgorithm,
				new DERSequence(recipientEncryptedKey)
		);

		return kari;
	}
}
