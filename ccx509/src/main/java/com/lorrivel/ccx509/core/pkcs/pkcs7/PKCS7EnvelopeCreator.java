package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.DSTU4145Core.DSTUKeyPairGenerator;
import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509CipherException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;
import com.lorrivel.ccx509.core.crypto.agreement.DHKeyAgreementFactory;
import com.lorrivel.ccx509.core.crypto.agreement.DSTUDHKeyAgreement;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmIdentifier;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameterSpec;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameters;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147StreamProcessor;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147Wrap;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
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
import java.util.Collection;
import java.util.Date;
import java.util.List;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.DERTaggedObject;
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
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Створення конверта CMS / PKCS #7 (EnvelopedData).
 */
public class PKCS7EnvelopeCreator {
	/**
	 * When enabled, plaintext, ciphertext, public keys, the IV and wrapped keys are printed to
	 * debugOut.
	 */
	public static boolean enableDebugOutput = false;
	public static PrintStream debugOut = System.out;
	
	/**
	 * Because this is a constant false, every recipient path is always validated for DECRYPT.
	 */
	private static final boolean omitCertificateVerification = false;
	/**
	 * This flag is static, so the setting applies to every envelope created afterwards in the same
	 * class loader.
	 */
	private static boolean forceDynamicKeyAgreement = false;
	/**
	 * This is read per recipient when the scheme OID is chosen. It is static and shared by all
	 * instances.
	 */
	public static boolean useCofactorMode = true;

	public static void setForceEphemeral(boolean forceDynamic) {
		forceDynamicKeyAgreement = forceDynamic;
	}

	
	private OriginatorInfo originatorInfo;
	private Gost28147AlgorithmIdentifier contentEncryptionAlgId;
	private ASN1Set recipientInfos;
	private ASN1Set unprotectedAttributes;
	private EnvelopedData envelopedData;
	
	
	/**
	 * Створює конверт для відсилання зашифрованих даних
	 * 
	 * @param encryptedContentType Тип вмісту; null означає CMSObjectIdentifiers.data.
	 * @param plainData Відкриті дані; для типу signedData - закодований ContentInfo,
	 * вміст якого буде зашифровано.
	 * @param x509Mgr Джерело сертифікатів
	 * @param keyMgr Джерело ключів відправника
	 * @param recipientCerts Сертифікати отримувачів
	 * @param embedCertificates Вбудовувати сертифікат відправника
	 * @param embedCACertificates Вбудовувати також сертифікати ЦСК
	 * @throws CCX509CertificateLoadException Відсутній діючий ключ шифрування
	 * або помилка завантаження сертифікатів.
	 * @throws CCX509CertificateNotValidException Недійсний сертифікат.
	 * @throws CCX509CipherException Помилка шифрування
	 * @throws CCX509Exception Інші помилки обробки сертифікатів і ключів.
	 * @throws IllegalArgumentException Заборонені або невідомі аргументи. 
	 */
	public PKCS7EnvelopeCreator(
			DERObjectIdentifier encryptedContentType, 
			byte[] plainData, 
			X509Manager x509Mgr, KeyMediaProvider keyMgr, 
			Collection<? extends CCX509Certificate> recipientCerts,
			boolean embedCertificates, boolean embedCACertificates) 
			throws CCX509CertificateLoadException, 
			CCX509CertificateNotValidException, CCX509CipherException, 
			CCX509Exception, IllegalArgumentException {
		
		if (encryptedContentType == null) {
			encryptedContentType = CMSObjectIdentifiers.data;
		}
		
		if (encryptedContentType.equals(PKCSObjectIdentifiers.signedData)) {
			try (ByteArrayInputStream bis = new ByteArrayInputStream(plainData)) {
				try (ASN1InputStream ais = new ASN1InputStream(bis)) {
					DERObject obj = ais.readObject();
					ContentInfo ci = ContentInfo.getInstance(obj);
					// The type stored in the envelope is taken from the parsed ContentInfo, not
					// from the argument. Only the inner content's DER bytes are encrypted.
					encryptedContentType = ci.getContentType();
					DEREncodable content = ci.getContent();
					plainData = content.getDERObject().getDEREncoded();
					
				} // try ais
				
			} catch (IOException|IllegalArgumentException ioe) {
				// Both an unreadable encoding and a structure that is not a ContentInfo are
				// reported to the caller as a bad argument.
				throw new IllegalArgumentException(
						"Помилка у форматі підписаних даних.", ioe);
				
			} // try bis
			
		} else if (!encryptedContentType.equals(CMSObjectIdentifiers.data)) {
			// Only data and signedData are accepted.
			throw new IllegalArgumentException("Непідтримуваний тип даних: " 
					+ encryptedContentType);
			
		}
		
		try (ByteArrayInputStream bis = new ByteArrayInputStream(plainData)) {
			try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
				if (enableDebugOutput) {
					debugOut.println("Plain text:\t\t" + DSTUUtils.toHex(plainData, " "));
				}
				
				// This call fills contentEncryptionAlgId, recipientInfos, originatorInfo and
				// unprotectedAttributes. It must run before those fields are read to build the
				// envelope.
				encrypt(
						encryptedContentType, 
						bis, bos, 
						x509Mgr, keyMgr, recipientCerts, 
						embedCertificates, embedCACertificates);
				
				if (enableDebugOutput) {
					debugOut.println("Cipher text:\t\t" + DSTUUtils.toHex(bos.toByteArray(), " "));
				}
				
				EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(
						encryptedContentType,
						contentEncryptionAlgId,
						new DEROctetString(bos.toByteArray()));
				
				this.envelopedData = createEnvelopedData(encryptedContentInfo);
				
			} // try bos
			
		} catch (IOException ioe) {
			// Byte-array streams do not fail on I/O, so an IOException here is treated as an
			// unexpected runtime error.
			throw new CCX509RuntimeException("Неожиданная ошибка при создании зашифрованного документа.", ioe);
			
		} // try bis
		
	} // public PKCS7EnvelopeCreator(DERObjectIdentifier, byte[], [...])
	

	/**
	 * Створює конверт для потокових даних типу data. Зашифровані дані
	 * записуються лише у вихідний потік, у конверт вони не вбудовуються.
	 * 
	 * @param plainContentInputStream Відкрите повідомлення
	 * @param encryptedContentOutputStream Закрите повідомлення - результат
	 * @param x509Mgr Source of certificates for cipher operations
	 * @param keyMgr Джерело ключів відправника
	 * @param recipientCerts List of recipient certificates
	 * @param embedCertificates Вбудовувати сертифікат відправника
	 * @param embedCACertificates Вбудовувати також сертифікати ЦСК
	 * @throws CCX509CertificateLoadException Відсутній діючий ключ шифрування
	 * або помилка завантаження сертифікатів.
	 * @throws CCX509CertificateNotValidException Недійсний сертифікат.
	 * @throws CCX509CipherException Помилка шифрування.
	 * @throws CCX509Exception Інші помилки обробки сертифікатів і ключів.
	 * @throws IOException Помилка при зчитуванні або записі даних.
	 */
	public PKCS7EnvelopeCreator(
			InputStream plainContentInputStream,
			OutputStream encryptedContentOutputStream,
			X509Manager x509Mgr, KeyMediaProvider keyMgr,
			Collection<? extends CCX509Certificate> recipientCerts,
			boolean embedCertificates, boolean embedCACertificates) 
					throws CCX509CertificateLoadException, 
					CCX509CertificateNotValidException, CCX509CipherException, 
					CCX509Exception, IllegalArgumentException, IOException {
		
		ASN1ObjectIdentifier encryptedContentType = CMSObjectIdentifiers.data;
		
		encrypt(
				encryptedContentType, 
				plainContentInputStream, encryptedContentOutputStream, 
				x509Mgr, keyMgr, recipientCerts,
				embedCertificates, embedCACertificates);
		
		// The content field is null, so the ciphertext exists only in the supplied output stream
		// and must be delivered separately from the envelope.
		EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(
				encryptedContentType,
				contentEncryptionAlgId,
				null);
		
		this.envelopedData = createEnvelopedData(encryptedContentInfo);
		
	} // public PKCS7EnvelopeCreator(InputStream, OutputStream, [...])
	

	/**
	 * ply.bouncycastle's EnvelopedData constructor, when there is neither originatorInfo nor
	 * unprotectedAttrs, works the version out by parsing each RecipientInfo, and can't parse a
	 * KeyAgreeRecipientInfo whose originator is an IssuerAndSerialNumber. The envelope is read
	 * from its fields instead, with the version 2 that key agreement recipients give.
	 */
	private EnvelopedData createEnvelopedData(EncryptedContentInfo encryptedContentInfo) {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(2));
		if (originatorInfo != null) {
			v.add(new DERTaggedObject(false, 0, originatorInfo));
		}
		v.add(recipientInfos);
		v.add(encryptedContentInfo);
		if (unprotectedAttributes != null) {
			v.add(new DERTaggedObject(false, 1, unprotectedAttributes));
		}
		return EnvelopedData.getInstance(new DERSequence(v));
	}

	/**
	 * Повертає закодоване повідомлення
	 * @return DER-кодованне повідомлення CMS типу EnvelopedData 
	 */
	public byte[] getEncoded() {
		// A new ContentInfo is built on every call. The result depends only on the envelope fixed
		// in the constructor.
		ContentInfo contentInfo = new ContentInfo(
				CMSObjectIdentifiers.envelopedData,
				this.envelopedData);
		return contentInfo.getDEREncoded();
	} // public byte[] getEncoded()

	
	/**
	 * Шифрує дані сеансовим ключем і формує відомості про отримувачів
	 * та відправника.
	 * 
	 * @param encryptedContentType Тип вмісту
	 * @param plainDataStream Відкрите повідомлення
	 * @param encryptedDataStream Закрите повідомлення
	 * @param x509Mgr Джерело сертифікатів відправника і отримувачів
	 * @param keyMgr Джерело ключів відправника
	 * @param recipientCerts Сертифікати отримувачів
	 * @param embedCertificates Вбудовувати сертифікат відправника
	 * @param embedCACertificates Вбудовувати також сертифікати ЦСК
	 * @throws CCX509CertificateLoadException Відсутній діючий ключ шифрування
	 * або помилка завантаження сертифікатів.
	 * @throws CCX509CertificateNotValidException Недійсний сертифікат.
	 * @throws CCX509CipherException Помилка шифрування.
	 * @throws CCX509Exception Інші помилки обробки сертифікатів і ключів.
	 * @throws IllegalArgumentException Порожній список отримувачів.
	 * @throws IOException Помилка при зчитуванні або записі даних.
	 */
	private void encrypt(
			DERObjectIdentifier encryptedContentType,
			InputStream plainDataStream, OutputStream encryptedDataStream,
			X509Manager x509Mgr, KeyMediaProvider keyMgr, 
			Collection<? extends CCX509Certificate> recipientCerts,

			boolean embedCertificates, boolean embedCACertificates) 
					throws CCX509CertificateLoadException, 
					CCX509CertificateNotValidException, CCX509CipherException, 
					CCX509Exception, IllegalArgumentException, IOException {
		
		// This check runs before any key is generated. A null collection fails here with a
		// NullPointerException.
		if (recipientCerts.isEmpty()) {
			throw new IllegalArgumentException("Пустой список получателей не допускается.");
		}
		
		// Незахищені атрибути в конверті відсутні.
		this.unprotectedAttributes = null;
		
		// Сеансовий ключ шифрування вмісту.
		DSTUSecureRandom rnd = new DSTUSecureRandom();
		// One session key serves all recipients. Each recipient receives its own wrapped copy of
		// it.
		G28147KeyGenerator keyGen = new G28147KeyGenerator(rnd);
		G28147Key contentEncryptionKey = keyGen.generate();
		
		// Вектор ініціалізації (IV).
	    byte[] iv = new byte[8];
		rnd.nextBytes(iv);
		
	    // Активний приватний ключ відправника для узгодження ключів.
		DSTUPrivateKey privateKey = null;
		KeyIdentifier privateKeyId = keyMgr.dstu4145dhGetActiveKeyId();
		if (privateKeyId != null) {
			privateKey = keyMgr.dstu4145dhGetPrivateKey(privateKeyId);
		}
		// Covers both a missing active key id and an id with no private key behind it.
		if (privateKey == null) {
			throw new CCX509CertificateLoadException(
					"Відсутній діючий ключ шифрування.");
		}

		// Шлях сертифікації відправника; потрібне використання ключа: біт 4 (keyAgreement).
		CertificateSelector selector = new CertificateSelector(privateKeyId);
		selector.setKeyUsage(new int[] { 4 });
		
		CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
		
		CertificationPath originCertPath = pathBuilder.buildPath(selector);
		CCX509Certificate originCert = originCertPath.getUserCert();
		
		if (enableDebugOutput) {
			DSTUPublicKey pubKey = (DSTUPublicKey) originCert.getPublicKey();
			DSTUPoint pubKeyPoint = pubKey.getPublicKey(false);			
			debugOut.println("Sender public key X:\t"
					+ DSTUUtils.toHex(PLYUtils.BigIntegerToBigBytes(pubKeyPoint.getX())));
			debugOut.println("Sender public key Y:\t"
					+ DSTUUtils.toHex(PLYUtils.BigIntegerToBigBytes(pubKeyPoint.getY())));
		}
		
		// Установка алгоритма шифрования
		G28147Sblock sbox = originCert.getCertificate().getDSTUPublicKey().getParams().getSblock();
		this.contentEncryptionAlgId = new Gost28147AlgorithmIdentifier(
				DSTUObjectIdentifiers.gost28147_cfb, new Gost28147AlgorithmParameters(
					new Gost28147AlgorithmParameterSpec(sbox, iv)));
		
		
		// One timestamp is shared by the sender and recipient validations, so all paths are
		// checked at the same instant.
		Date today = new Date();

		// Перевірка шляху сертифікації відправника
		CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.ENCRYPT;
		CertificationPathValidator pathValidator = x509Mgr
				.getCertPathValidator(op);
		pathValidator.validate(op, originCertPath, today);

		
		// Відомості для кожного отримувача
		ASN1EncodableVector recipientInfoVector = new ASN1EncodableVector();

		for (CCX509Certificate recipientCert : recipientCerts) {
			
			if (enableDebugOutput) {
				DSTUPublicKey pubKey = (DSTUPublicKey) recipientCert.getPublicKey();
				DSTUPoint pubKeyPoint = pubKey.getPublicKey(false);
				debugOut.println("Recipient public key X:\t"
						+ DSTUUtils.toHex(PLYUtils.BigIntegerToBigBytes(pubKeyPoint.getX())));
				debugOut.println("Recipient public key Y:\t"
						+ DSTUUtils.toHex(PLYUtils.BigIntegerToBigBytes(pubKeyPoint.getY())));
			}
			
			// The recipient path is looked up by subject key id. The key actually used for
			// wrapping is still taken from recipientCert itself.
			selector = new CertificateSelector(recipientCert
					.getSubjectKeyId());
			selector.setKeyUsage(new int[] { 4 });

			CertificationPath recipientCertPath = pathBuilder.buildPath(selector);

			if (!omitCertificateVerification) {
				CertificationPathValidator.ValidFor decryptOp = CertificationPathValidator.ValidFor.DECRYPT;
				CertificationPathValidator decryptPathValidator = x509Mgr.getCertPathValidator(decryptOp);
				decryptPathValidator.validate(decryptOp, recipientCertPath, today);
			}
			
			// A failure for any single recipient aborts the whole envelope.
			try {
				KeyAgreeRecipientInfo recipientInfo = createRecipientInfo(
						privateKey, originCert, recipientCert, contentEncryptionKey);
				recipientInfoVector.add(new RecipientInfo(recipientInfo));
				
			} catch (InvalidKeyException ike) {
				throw new CCX509CipherException("Помилка зашифрування.", ike);
				
			} // try
			
		} // for CCX509Certificate recipientCert
		
		this.recipientInfos = new DERSet(recipientInfoVector);
		
		ASN1EncodableVector originatorCertificates = new ASN1EncodableVector();
		if (embedCertificates) {
			if (embedCACertificates) {
				// CA certificates are added first and the user certificate last.
				List<? extends CCX509Certificate> originCertList = originCertPath.getCACertList();
				for (CCX509Certificate cert : originCertList) {
					originatorCertificates.add(cert);
				}
				originatorCertificates.add(originCertPath.getUserCert());
			} else {
				originatorCertificates.add(originCert.getCertificate());
			}
			
			// When embedding is on, at least one certificate has always been added, so the set is
			// never null here. CRLs are never included, so originatorInfo is null only when
			// embedCertificates is false.
			DERSet originatorCertificateSet = originatorCertificates.size() > 0 ? new DERSet(originatorCertificates) : null;
			DERSet originatorCrlSet = null;
			
			if (originatorCertificateSet == null && originatorCrlSet == null ) {
				originatorInfo = null;
			} else {
				originatorInfo = new OriginatorInfo(originatorCertificateSet, originatorCrlSet);
			}
			
		} else {
			originatorInfo = null;
		}
		
		if (enableDebugOutput) {
			debugOut.println("Content encryption IV:\t"
					+ DSTUUtils.toHex(contentEncryptionAlgId.get_spec().get_IV()));
		}
		
		// Content is encrypted only after every certificate check and every recipient key wrap has
		// succeeded. Any earlier exception therefore leaves the output stream unwritten.
		encryptData(plainDataStream, encryptedDataStream, contentEncryptionAlgId, contentEncryptionKey);
		
	} // private void encrypt([...])

	
			
	/**
	 * Шифрування даних потоку.
	 * 
	 * @param plaindataStream Вхідні дані у вигляді потоку байтів
	 * @param encryptedDataStream Вихідні дані у вигляді потоку байтів
	 * @param algId Ідентифікатор алгоритму шифрування з параметрами
	 * @param key Ключ шифрування
	 * @return Количество зашифрованных байтов 
	 * @throws IOException Помилка при зчитуванні або записі даних.
	 */
	private static long encryptData(InputStream plaindataStream, OutputStream encryptedDataStream, 
			Gost28147AlgorithmIdentifier algId, G28147Key key) throws IOException {
		// true selects encryption. The returned byte count is not used by the caller.
		return Gost28147StreamProcessor.cryptData(true, plaindataStream, encryptedDataStream, algId, key);
	}


	/**
	 * Формування зашифрованого сеансового ключа для одного з отримувачів.
	 * 
	 * Ключ шифрування ключа (KEK) узгоджується за схемою з keyEncryptionAlgId,
	 * сеансовий ключ обгортається алгоритмом ГОСТ 28147-89.
	 * 
	 * @param senderPrivateKey Приватний ключ відправника
	 * @param recipientCert Сертифікат отримувача
	 * @param secretKey Сеансовий ключ шифрування вмісту
	 * @param keyEncryptionAlgId Алгоритм генерации KEK
	 * @param ukm UKM
	 * @return RecipientEncryptedKey Зашифрований сеансовий ключ
	 * @throws InvalidKeyException Помилка шифрування.
	 */
	private static RecipientEncryptedKey createRecipientEncryptedKey(
			DSTUPrivateKey senderPrivateKey, 
			CCX509Certificate recipientCert,
			G28147Key secretKey,
			AlgorithmIdentifier keyEncryptionAlgId, 
			byte[] ukm) throws InvalidKeyException {
		// The key encryption algorithm's parameters carry a nested wrap algorithm identifier. Its
		// OID is fed into the KEK derivation.
		Gost28147AlgorithmIdentifier wrapAlgId = Gost28147AlgorithmIdentifier.getInstance(keyEncryptionAlgId.getParameters());
		ASN1ObjectIdentifier wrapAlgOid = wrapAlgId.getAlgorithm();
		
		// Алгоритм формирования ключа шифрования
		DSTUDHKeyAgreement protocol = DHKeyAgreementFactory.getInstance(keyEncryptionAlgId.getAlgorithm());
		protocol.init(senderPrivateKey);
		
		// Публичный ключ шифрования получателя
		DSTUPublicKey recipientPubKey = recipientCert.getCertificate().getDSTUPublicKey();
		// The KEK depends on the sender's private key, the recipient's public key, the wrap OID
		// and the UKM. A fresh UKM per recipient gives a different KEK even when the static keys
		// repeat.
		G28147Key kek = (G28147Key) protocol.generate_secret_key(recipientPubKey, wrapAlgOid, ukm);
		
		byte[] secretKeyBytes = secretKey.get_key_bytes();
		
		// The wrap uses the recipient key's S-box, whereas the content uses the sender
		// certificate's S-box.
		G28147Sblock sbox = recipientPubKey.getParams()
				.getSblock();
		byte[] encryptedKey = Gost28147Wrap.wrap(secretKeyBytes, kek, sbox);
		
		if (enableDebugOutput) {
			debugOut.println("Wrapped key:\t\t" + DSTUUtils.toHex(encryptedKey));
		}

		// The recipient is identified by issuer and serial number, not by key identifier.
		KeyAgreeRecipientIdentifier recipientKeyId = new KeyAgreeRecipientIdentifier(
				recipientCert.get_issuer_and_serial_number());

		
		RecipientEncryptedKey rek = new RecipientEncryptedKey(
				recipientKeyId, 
				new DEROctetString(encryptedKey));
		
		return rek;
	} // private static RecipientEncryptedKey createRecipientEncryptedKey([...])

	
	/**
	 * Формування KeyAgreeRecipientInfo для одного отримувача.
	 * Якщо параметри ключів відправника і отримувача не збігаються або
	 * задано примусове ефемерне узгодження, генерується тимчасова пара ключів.
	 * 
	 * @param originPriKey Приватный ключ для согласования ключа шифрования
	 *  ключа 
	 * @param originCert Сертификат отправителя
	 * @param recipientCert Сертификат отримувача
	 * @param contentEncryptionKey Сеансовий ключ шифрування вмісту
	 * @return KeyAgreeRecipientInfo Відомості про отримувача із зашифрованим сеансовим ключем
	 * @throws InvalidKeyException Помилка шифрування.
	 */
	private static KeyAgreeRecipientInfo createRecipientInfo(
			DSTUPrivateKey originPriKey, CCX509Certificate originCert, 
			CCX509Certificate recipientCert,
			G28147Key contentEncryptionKey) 
					throws InvalidKeyException {
		
		DSTUSecureRandom rnd = new DSTUSecureRandom();
		DSTUPublicKey originPubKey = null;
		
		DSTUPublicKey recipientPubKey = recipientCert.getCertificate().getDSTUPublicKey();
		
		// Випадковий UKM
		byte[] ukm = new byte[64];
		// 64 random bytes are generated anew for each recipient and sent in clear in the ukm
		// field.
		rnd.nextBytes(ukm);
		
		ASN1ObjectIdentifier schemeOID = useCofactorMode
				? DSTUObjectIdentifiers.id_dhSinglePass_cofactorDH_gost34311kdf_scheme
				: DSTUObjectIdentifiers.id_dhSinglePass_stdDH_gost34311kdf_scheme; 
				
		AlgorithmIdentifier keyEncryptionAlgorithm = new AlgorithmIdentifier(
				schemeOID,
				new Gost28147AlgorithmIdentifier(
							DSTUObjectIdentifiers.gost28147_wrap, null));
		
		OriginatorIdentifierOrKey origin = null;
		
		// A temporary key pair is used when forced, or when the sender's and recipient's domain
		// parameters differ. The comparison ignores the S-box, so two keys that differ only in
		// S-box still use the sender's static key and identify it by certificate.
		if (forceDynamicKeyAgreement || !originPriKey.getParams().equalsIgnoreSbox(recipientPubKey.getParams())) {

			// Ефемерна пара ключів відправника з параметрами отримувача
			DSTUKeyPairGenerator gen = new DSTUKeyPairGenerator(rnd);
			// The ephemeral pair is generated on the recipient's parameters so that both sides of
			// the agreement work with the same curve.
			KeyPair dynamicKeyPair = gen.generate(recipientPubKey.getParams());

			// Reassigning the parameter changes only this call's copy. The caller's static private
			// key stays in place for the next recipient, so each recipient gets its own ephemeral
			// pair when needed.
			originPriKey = (DSTUPrivateKey) dynamicKeyPair.getPrivate();
			originPubKey = (DSTUPublicKey) dynamicKeyPair.getPublic();
			
			// Відкритий ключ у зворотному порядку байтів (dstu4145_pb_le)
			byte[] originPubKeyBytes = originPubKey.getEncoded();
			// The return value is ignored, so the reversal acts on the array in place. Its
			// little-endian order is what the dstu4145_pb_le identifier below declares.
			DSTUUtils.reverse_bytes(originPubKeyBytes);
			
			AlgorithmIdentifier originPubKeyAlgId = new AlgorithmIdentifier(
					DSTUObjectIdentifiers.dstu4145_pb_le,
					DERNull.INSTANCE);

			OriginatorPublicKey originatorPublicKey = new OriginatorPublicKey(
					originPubKeyAlgId,
					new DEROctetString(originPubKeyBytes).getDEREncoded());
			
			origin = new OriginatorIdentifierOrKey(originatorPublicKey);

		} else {

			originPubKey = originCert.getCertificate()
					.getDSTUPublicKey();
			// In the static case the recipient must find the sender's certificate by issuer and
			// serial number to rebuild the KEK.
			origin = new OriginatorIdentifierOrKey(
					originCert.get_issuer_and_serial_number());
		}

		RecipientEncryptedKey recipientEncryptedKey = createRecipientEncryptedKey(
				originPriKey, recipientCert,
				contentEncryptionKey, keyEncryptionAlgorithm, ukm);
		
		// Each KeyAgreeRecipientInfo carries exactly one encrypted key.
		KeyAgreeRecipientInfo kari = new KeyAgreeRecipientInfo(
				origin,
				new DEROctetString(ukm), 
				keyEncryptionAlgorithm,
				new DERSequence(recipientEncryptedKey));
		
		return kari;
	} // private static KeyAgreeRecipientInfo createRecipientInfo([...])
	
} // public class PKCS7EnvelopeCreator
