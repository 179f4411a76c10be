package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.SignedData;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.cms.SignerInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;

/**
 * Клас Проприетарні функції для виконання операцій
 * підпису над повідомленням.
 *
 */
public class CipherProprietaryPKCS7Signer {

	private CipherProprietaryPKCS7Signer() {
		// empty
	}

	/**
	 * Підписати дані
	 * @param mediaProvider  провайдер ключового носія
	 * @param signerCert  сертифікат підписувача
	 * @param dataObj  дані для підпису
	 * @param addSignerCert  додати сертифікат підписувача до повідомлення
	 * @return підписане повідомлення PKCS7
	 * @throws CCX509Exception 
	 */
	public static DEREncodable sign(KeyMediaProvider mediaProvider, CCX509Certificate signerCert, DEREncodable dataObj, boolean addSignerCert) throws CCX509Exception {
		
		// Получить Id сертификата
		KeyIdentifier cert_subjectKeyID = new KeyIdentifier(signerCert.getSubjectKeyID());
		
		// Данные в DER-кодировке
		byte[] data = dataObj.getDERObject().getDEREncoded();
		
		// Запускаем генератор подписи
		SignatureProvider sign_engine = mediaProvider.init_sign(cert_subjectKeyID);
		
		// Получаем идентификатор алгоритма подписи
		AlgorithmIdentifier signatureAlgId = new AlgorithmIdentifier(sign_engine.getAlgorithmOID());
				
		// Данные..
		sign_engine.update(data);
		
		// Формируем конечную подпись (байты)
		byte[] bySign = sign_engine.generate_signature();
		
		// The signature covers the DER encoding of dataObj directly, because the SignerInfo
		// carries no signed attributes and no digest algorithm.
		DEROctetString signature = new DEROctetString(bySign);
		// The value is wrapped twice. The SignerInfo octet string holds the DER encoding of a
		// second octet string, and that one holds the raw signature bytes.
		signature = new DEROctetString(signature.getDEREncoded());
		
		// Создания информации о подписи
		SignerInfo sigInfo;
		{
			// OID Алгоритма хеширования не указывается
			AlgorithmIdentifier digestAlgorithmId = null;
			// The signer is identified by the certificate's subject key ID, the same ID that
			// selected the signing key on the media.
			SubjectKeyIdentifier keyId = new SubjectKeyIdentifier(cert_subjectKeyID.getBytes());
			// Идентификатор подписчика по ключу (тег 0)
			SignerIdentifier si = new SignerIdentifier(new DERTaggedObject(0, keyId.toASN1Object()));
			// без подписанных и неподписанных атрибутов
			sigInfo = new SignerInfo(si, digestAlgorithmId, null, signatureAlgId, signature, null);
		}

		// Помещение информации о подписи в контейнер и помещение его в массив
		ASN1Encodable[] signers = { sigInfo };

		// Helper to create contentInfo
		ASN1EncodableVector v = new ASN1EncodableVector();

		// Указываем, что внутри обычные данные
		v.add(PKCSObjectIdentifiers.data);
		
		// Создание тела контента
		v.add(new DERTaggedObject(0, dataObj));
		
		// Помещение тела контента
		DERSequence seq = new DERSequence(v);
		
		// formulate the ContentInfo Object
		ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.data, seq);
	    
	    // Создание сведения о сертификатах подписи(помещаем сам сертификат..)
	    v = new ASN1EncodableVector();
	    // The digest algorithm set is always empty, matching the null digest algorithm in the
	    // SignerInfo.
	    DERSet digestAlgorithms = new DERSet(v);
	    DERSet certificates = null;
	    if (addSignerCert) {
	        // The signer certificate is embedded only on request. Otherwise the certificates field
	        // is left out.
	        certificates = new DERSet(signerCert);
	    }
	    DERSet crls = null;

	    // create the DER-encoded signer info
	    DERSet     signerInfos = new DERSet(signers);
	    
	    // create the SignedData object
	    SignedData signedData = new SignedData(digestAlgorithms, contentInfo, certificates, crls, signerInfos);

	    // create the pkcs7Signed object
	    v = new ASN1EncodableVector();
	    // The outer wrapper has the ContentInfo layout: the signedData OID followed by SignedData
	    // under explicit tag 0.
	    v.add(PKCSObjectIdentifiers.signedData);
	    v.add(new DERTaggedObject(0, signedData));
	    DERSequence pkcs7 = new DERSequence(v);
	    
	    // The content part is itself a sequence of the data OID and [0] dataObj, so the signed
	    // data appear nested inside the inner ContentInfo.
	    return pkcs7;
	}
}
