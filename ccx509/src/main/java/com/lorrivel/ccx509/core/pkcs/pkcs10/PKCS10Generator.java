/*
 * Builds and signs PKCS#10 certificate requests for a DSTU 4145 public key, with the key held by a
 * KeyMediaProvider. The first generateRequest turns a key usage, extended key usage strings and
 * caller extensions into an extensionRequest attribute by way of generateExtendedKeyUsage,
 * generateExtensions and generateAttributes. The second generateRequest takes a prepared extension
 * map and attribute set, and finds the key through their subjectKeyIdentifier extension. Both end
 * in createAndSignRequest, which DER-encodes the CertificationRequestInfo, signs those bytes
 * through the media provider and wraps the signature under the dstu4145_pb_le algorithm
 * identifier. The class has only static methods and holds no state.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs10;

import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CreateCertRequestException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.gen.RequestAndCertGenHelper;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.dstu.DSTUECPublicKey;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.Attribute;
import ply.bouncycastle.asn1.x509.ExtendedKeyUsage;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Генератор запросов на сертификат в формате PKCS#10.
 * 
 */
public class PKCS10Generator {
	/**
	 * Private constructor so the class is never instantiated.
	 */
	private PKCS10Generator() {}
	
	/**
	 * Генерирует EKU на основании полученных данных.
	 */
	public static ExtendedKeyUsage generateExtendedKeyUsage(KeyUsage keyUsage, List<String> extKeyUsages) {
		// Определяем тип ключа: 0x80 - digitalSignature, 0x08 - keyAgreement.
		KeyType keyType;
		int keyUsageInt = keyUsage.intValue();
		// digitalSignature is tested first and wins. For example, 0x88 has both bits set and
		// yields SIGNATURE, while 0x20 has neither bit and throws, even when extKeyUsages is
		// empty, because this check runs before the empty check.
		if ((keyUsageInt & 0x80) != 0) {
			keyType = KeyType.SIGNATURE;
		} else if ((keyUsageInt & 8) != 0) {
			keyType = KeyType.KEY_AGREEMENT;
		} else {
			throw new IllegalArgumentException("Неприпустиме значення keyUsage: 0x"+Integer.toHexString(keyUsageInt));
		}
		
		// A null or empty list means no EKU extension is added at all.
		if (extKeyUsages == null || extKeyUsages.isEmpty()) {
			return null;
		}
		
		Iterator<String> it = extKeyUsages.iterator();
		Vector<DERObjectIdentifier> keyPurposes = new Vector<DERObjectIdentifier>();
		while (it.hasNext()) {
			// Each string is parsed as a dotted OID, and a string the constructor rejects ends the
			// method with that exception.
			ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(it.next());
			
			// OIDs in the exclusion set are dropped silently rather than reported.
			if (ExtensionFilters.pkcs10FromCertificateExcludedExtendedKeyUsage.contains(oid)) {
				continue;
			}
			// The reinforced certificate policy OID is kept only for signature keys and is dropped
			// for key agreement keys.
			if (keyType != KeyType.SIGNATURE 
					&& oid.equals(DSTUObjectIdentifiers.reinforced_cert_policy_oid)) {
				continue;
			}
			
			keyPurposes.add(oid);
		}

		// When filtering removes every entry, null is returned so that no empty EKU extension is
		// written.
		if (keyPurposes.isEmpty()) {
			return null;
		}

		ExtendedKeyUsage newExtKeyUsage = new ExtendedKeyUsage(keyPurposes);

		return newExtKeyUsage;
	}
	
	/**
	 * Формирует набор расширений для PKCS#10 сертификата, используя данные,
	 * полученные от пользователя.
	 * Заменяет EKU и KeyUsage, а также формирует автоматически
	 * расширение SubjectKeyIdentifier.
	 */
	public static X509Extensions generateExtensions(KeyUsage requestedKeyUsage, 
			List<String> requestedExtendedKeyUsage, 
			X509Extensions requestedExtensions,
			KeyIdentifier subjectKeyId,
			KeyMediaProvider keyMedia 
			) {
		// Удаляем запрещенные OID из полученных от пользователя.
		X509Extensions extensions = X509ExtensionsFilter.exclude(requestedExtensions, 
				ExtensionFilters.pkcs10FromCertificateExcludedOids);
		
		// Создаем новые расширения, которые затем будут добавлены в исходный набор.
		LinkedHashMap<ASN1ObjectIdentifier, X509Extension> newExtensions = 
			new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>();
		// Генерируем EKU из исходных данных.
		ExtendedKeyUsage newExtKeyUsage = generateExtendedKeyUsage(requestedKeyUsage, requestedExtendedKeyUsage);
		// EKU is marked non-critical, keyUsage below is critical, and SubjectKeyIdentifier is
		// non-critical and built from subjectKeyId's bytes.
		if (newExtKeyUsage != null) {
			// Кладем в набор расширений.
			newExtensions.put(X509Extension.extendedKeyUsage, 
					new X509Extension(false, new DEROctetString(newExtKeyUsage.getDEREncoded())));
		}
		newExtensions.put(X509Extension.keyUsage, 
				new X509Extension(true, new DEROctetString(requestedKeyUsage.getDEREncoded())));
		newExtensions.put(X509Extension.subjectKeyIdentifier, 
				new X509Extension(false, new DEROctetString(new SubjectKeyIdentifier(subjectKeyId.getBytes()).getDEREncoded())));
		// createScmExtension receives the map being built, so anything it puts there replaces the
		// matching caller extension together with the three entries above.
		RequestAndCertGenHelper.createScmExtension(keyMedia, newExtensions);

		// Добавляем исправленные расширения к уже существующим.
		extensions = X509ExtensionsFilter.replace(extensions, newExtensions);
		
		return extensions;
	}
	
	/**
	 * Создает набор X509-аттрибутов из переданных данных.
	 */
	public static DERSet generateAttributes(KeyUsage requestedKeyUsage, 
			List<String> requestedExtendedKeyUsage, 
			X509Extensions requestedExtensions,
			KeyIdentifier subjectKeyId,
			KeyMediaProvider keyMedia
			) {
		
		// Генерируем набор расширений.
		X509Extensions extensions = generateExtensions(requestedKeyUsage, requestedExtendedKeyUsage,
				requestedExtensions, subjectKeyId, keyMedia); 
		
		// Формируем аттрибуты в соответствии со спецификацией PKCS#10
		Attribute requestedExtensionsAttribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
				new DERSet(extensions));
		// The result is a SET with one extensionRequest Attribute, whose value SET holds the whole
		// Extensions sequence.
		DERSet attributeSet = new DERSet(requestedExtensionsAttribute);
		return attributeSet;
	}
	
	/**
	 * Формирование и подписание запроса PKCS#10.
	 * 
	 * @throws CCX509CreateCertRequestException
	 */
	private static PKCS10CertificateRequest createAndSignRequest(KeyMediaProvider media_provider,
			X509Name subject, 
			ASN1Set attributes, 
			KeyIdentifier subjectKeyId, 
			DSTUPublicKey newPubKey) throws CCX509CreateCertRequestException {
		
		// Кодируем открытый ключ нового сертификата
		DSTUECPublicKey new_subject_pubkey = DSTUECPublicKey.getInstance(newPubKey);
		// The public key placed in the request comes from newPubKey only. Which key signs depends
		// on subjectKeyId, so the caller must make the two belong together.
		SubjectPublicKeyInfo newPki = new_subject_pubkey.get_subject_pki();
		
		// Информационная часть PKCS#10
		CertificationRequestInfo reqInfo = new CertificationRequestInfo(subject, newPki, attributes);

		// Only CCX509Exception is wrapped into CCX509CreateCertRequestException, and other
		// exceptions propagate as they are.
		try {
			// Инициализация подписи.
			SignatureProvider sign_engine = media_provider.init_sign(subjectKeyId);
			
			// Подписывание информационной части PKCS#10.
			sign_engine.update(reqInfo.getDEREncoded());
			// The signature covers the DER bytes of reqInfo, so subject, key and attributes must
			// be final before this call.
			byte[] sign = sign_engine.generate_signature();
			
			// The hex dumps are written only when debugging is switched on.
			if (DebugHelper.debugging()) {
				DebugHelper.println("request raw sign: "+DSTUUtils.toHex(sign));
			}
			
			// Получение компонентов подписи, для размещения их
			// в составе PKCS#10.
			DERBitString derSign = new DERBitString(
					new DEROctetString(sign).getDEREncoded()
					);
			
			// The raw signature is first wrapped as a DER OCTET STRING and then placed inside the
			// BIT STRING. The algorithm identifier carries only the dstu4145_pb_le OID.
			DERObjectIdentifier algOid = DSTUObjectIdentifiers.dstu4145_pb_le;
			AlgorithmIdentifier algId = new AlgorithmIdentifier(algOid);
			// Сборка PKCS#10
			PKCS10CertificateRequest req = new  PKCS10CertificateRequest(reqInfo, algId, derSign);
			
			if (DebugHelper.debugging()) {
				DebugHelper.println("PKCS10 request: "+DSTUUtils.toHex(req.getDEREncoded()));
			}
			
			return req;
		} catch (CCX509Exception e) {
			throw new CCX509CreateCertRequestException(
					"Помилка створення запиту на сертифікат.", e);
		}
	}
	
	/**
	 * Запрос сертификата PKCS#10 собственно.
	 * 
	 * @throws CCX509CreateCertRequestException
	 */
	public static PKCS10CertificateRequest generateRequest(KeyMediaProvider media_provider,
			X509Name subject, 
			KeyUsage requestedKeyUsage, 
			List<String> requestedExtendedKeyUsage, 
			X509Extensions requestedExtensions,
			KeyIdentifier subjectKeyId, 
			DSTUPublicKey newPubKey
			) throws CCX509CreateCertRequestException {
		
		// Генерируем набор аттрибутов.
		DERSet attributesSet = generateAttributes(requestedKeyUsage, requestedExtendedKeyUsage,
				requestedExtensions, subjectKeyId, media_provider); 
		
		// subjectKeyId both selects the signing key on media_provider and appears in the
		// SubjectKeyIdentifier extension built above.
		PKCS10CertificateRequest req = createAndSignRequest(media_provider, subject, 
				attributesSet, subjectKeyId, newPubKey);
		
		return req;
	}

	/**
	 * Генерация запроса на сертификат из произвольного набора аттрибутов и расширений.
	 * Открытый ключ невозможно задать извне,
	 * открытый ключ задается через SubjectKeyIdentifier.
	 * 
	 * @throws CCX509CreateCertRequestException
	 */
	public static PKCS10CertificateRequest generateRequest(KeyMediaProvider media_provider,
			X509Name subject,
			Map<ASN1ObjectIdentifier, X509Extension> _requestedExtensions,
			X509AttributeSet attributes
			) throws CCX509CreateCertRequestException, IllegalArgumentException {
		// Working on a copy keeps createScmExtension from changing the caller's map.
		LinkedHashMap<ASN1ObjectIdentifier, X509Extension> requestedExtensions = 
			new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>(_requestedExtensions);
		
		// The subjectKeyIdentifier extension is mandatory because it is the only way this overload
		// locates the public key.
		X509Extension skidExt = requestedExtensions.get(X509Extension.subjectKeyIdentifier);
		if (skidExt == null) {
			throw new IllegalArgumentException(
					"Відсутнє розширення subjectKeyIdentifier.");
		}
		
		KeyIdentifier subjectKeyId;
		try {
			// A malformed extension is rethrown with a Ukrainian message, and the original
			// exception is not kept as the cause.
			SubjectKeyIdentifier skid = SubjectKeyIdentifier.getInstance(skidExt);
			subjectKeyId = new KeyIdentifier(skid.getKeyIdentifier());
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(
					"Неприпустимий формат розширення subjectKeyIdentifier.");
		}
		
		// A missing key is reported as the checked request exception rather than as
		// IllegalArgumentException.
		DSTUPublicKey newPubKey = media_provider.get_public_key(subjectKeyId);
		if (newPubKey == null) {
			throw new CCX509CreateCertRequestException(
					"Не знайдено відкритий ключ. keyId="+subjectKeyId.toString());
		}
		RequestAndCertGenHelper.createScmExtension(media_provider, requestedExtensions);
		
		Vector<ASN1ObjectIdentifier> vOids = new Vector<ASN1ObjectIdentifier>();
		Vector<X509Extension> vExts = new Vector<X509Extension>();
		Iterator<ASN1ObjectIdentifier> itExtOid = requestedExtensions.keySet().iterator();
		while (itExtOid.hasNext()) {
			ASN1ObjectIdentifier extOid = itExtOid.next();
			X509Extension ext = requestedExtensions.get(extOid);
			// A null value for an OID fails here with that OID in the message, and the map's order
			// becomes the order of the extensions.
			if (ext == null) {
				throw new NullPointerException("Неприпустиме значення розширення "+extOid.getId()+".");
			}
			vOids.add(extOid);
			vExts.add(ext);
		}
		X509Extensions extensions = new X509Extensions(vOids, vExts);
		
		// A fresh set leaves the caller's attributes object unchanged by the add below, although
		// the attribute objects themselves are shared.
		X509AttributeSet attrSet = new X509AttributeSet();
		if (attributes != null) {
			attrSet.addAll(attributes);
		}
		// This attribute is added last, so it replaces any extensionRequest attribute the caller
		// supplied while keeping that attribute's position.
		attrSet.add(new X509Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions));
		
		// The cache is empty after the add above, so this call builds a new DERSet from the
		// current attributes.
		ASN1Set attributeSet = attrSet.toASN1Set(); 
		
		PKCS10CertificateRequest req = createAndSignRequest(media_provider, subject, 
				attributeSet, subjectKeyId, newPubKey);
		
		return req;
	}
}
