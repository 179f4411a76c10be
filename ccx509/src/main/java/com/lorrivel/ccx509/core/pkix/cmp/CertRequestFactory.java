package com.lorrivel.ccx509.core.pkix.cmp;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.dstu.G34311AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Фабрика для створення різних запитів сертифікатів до CMP модуля Корінь-ЦСК (або дочірнього за ним).
 */
public class CertRequestFactory {

	/**
	 * Only static factory methods are offered, so no instances are created.
	 */
	private CertRequestFactory(){}
	
	/**
	 * Створює запит на отримання сертифікатів на дані ключового носія згідно з однозначним ідентифікатором
	 * {@link KeyIdentifier}.
	 * @param keyId Ідентифікатор ключа.
	 * @return Запит на отримання сертифікатів на дані ключового носія.
	 */
	public static CertRequestWithKeyId getInstance(KeyIdentifier keyId){
		return new CertRequestWithKeyId(keyId);
	}
	
	/**
	 * Створює запит на отримання сертифікатів для декількох ключових носіїв. 
	 * @param keyIdList Послідовність однозначних ідентифікаторів
	 * @return Запит на отримання сертифікатів.
	 */
	public static CertRequestWithKeyId getInstance(Collection<KeyIdentifier> keyIdList){
		return new CertRequestWithKeyId(keyIdList);
	}
	
	/**
	 * Створює запит сертифікатів на основі закодованих даних запита. 				
	 * @param encoded Дані запита сертифікатів. Можуть бути закодовані лише у форматі DER (ДСТУ ISO/IEC 8825-1:2005). 
	 * @return Запит сертифікатів.
	 * @throws IOException Якщо виникли проблеми при читанні даних.
	 * @throws CCX509InvalidFormatException Якщо дані мають невідповідний формат.
	 */
	public static CertRequest getInstance(byte[] encoded) throws CCX509InvalidFormatException, IOException{
		ByteArrayInputStream bos = new ByteArrayInputStream(encoded);
		return getInstance(bos);
	}
	
	/**
	 * Створює запит сертифікатів на основі закодованих даних запита. 				
	 * @param is Потік, що містить дані запита сертифікатів. Дані можуть бути закодовані лише у форматі DER (ДСТУ ISO/IEC 8825-1:2005). 
	 * @return Запит сертифікатів.
	 * @throws IOException Якщо виникли проблеми при читанні даних.
	 * @throws CCX509InvalidFormatException Якщо дані мають невідповідний формат.
	 */
	public static CertRequest getInstance(InputStream is) throws IOException, CCX509InvalidFormatException{
		
		ByteArrayInputStream bis;
		// Any failure in this block is rethrown as CCX509InvalidFormatException wrapping the
		// original exception. This includes the two format checks below.
		try{
			ContentInfo contentInfo;
			try (ASN1InputStream ais = new ASN1InputStream(is)){
				DERObject o = ais.readObject();
				contentInfo = ContentInfo.getInstance(o);
			}
			
			// The content type must be id_iit_cmp_request, the same one getEncoded writes. The
			// content must be an octet string holding the raw request body.
			if(!contentInfo.getContentType().equals(IITCMPCertRequest.id_iit_cmp_request))
				throw new CCX509InvalidFormatException(String.format("Помилка у форматі запиту CMP: непідтримуваний тип ContentInfo %s.", 
						contentInfo.getContentType()));
			if(!(contentInfo.getContent() instanceof ASN1OctetString))
				throw new CCX509InvalidFormatException(String.format("Помилка у форматі запиту CMP: непідтримуваний тип даних content %s.", 
						contentInfo.getContent().getClass().getName()));
			
			ASN1OctetString os = (ASN1OctetString)contentInfo.getContent();
			
			bis = new ByteArrayInputStream(os.getOctets());
			
		} catch (Exception e){
			throw new CCX509InvalidFormatException(String.format("Помилка у форматі запиту CMP: %s.", e.getLocalizedMessage()), e);
		}
		// The reads from here on lie outside the try above, so an IOException from them propagates
		// unwrapped. The first field selects the identifier layout, and the second is the zero
		// padding that CertRequest.getEncoded writes.
		int typeId = StreamUtils.readInt32(bis);
		StreamUtils.readInt32(bis); //padding
		
		CertRequest request;
		// Each parse consumes its full fixed-size block, including unused slots, so afterwards the
		// stream is positioned at the flags.
		if(typeId == CertRequest.RequestType.BY_KEYID.getTypeId()){
			Collection<KeyIdentifier> keyIdList = CertRequestWithKeyId.parse(bis);
			request = new CertRequestWithKeyId(keyIdList);
		} else if (typeId == CertRequest.RequestType.BY_ISSUERSERIAL.getTypeId()){
			Collection<IssuerHashAndSerial> keyIdList = CertRequestWithIssuerHashSerial.parse(bis);
			request = new CertRequestWithIssuerHashSerial(keyIdList);
		} else
			throw new CCX509InvalidFormatException(String.format("Помилка у форматі запиту CMP: непідтримуваний тип ідентифікатора: %d.", typeId));
		
		//want CertList
		int value = StreamUtils.readInt32(bis);
		// Any nonzero value counts as true, although getEncoded writes only 1 or 0. The flags
		// follow in the order chain, CA certificates, signed response.
		boolean bChain = value != 0; //1 for true
		
		//want CtrlCaCertList
		value = StreamUtils.readInt32(bis);
		boolean bIncludeAll = value != 0; //1 for true
		
		//sign response
		value = StreamUtils.readInt32(bis);
		boolean bSignResponse = value != 0; //1 for true
		
		// The flags are applied after construction because every constructor leaves them false.
		request.setRequestCertChain(bChain);
		request.setIncludeCACerts(bIncludeAll);
		request.setSignResponse(bSignResponse);
		
		return request;
	}
	
	/**
	 * Створює запит на отримання сертифікатів інших суб'єктів на основі існуючого у отримувача сертифіката. 
	 * 
	 * @param digestAlgId Алгоритм, яким обчислювався хеш від відмітного ім'я емітена сертифіката.  
	 * Якщо {@code null}, то призначається алгоритм за замовчуванням
	 * @param issuerName Відмітне ім'я емітенту сертифікату.
	 * @param serial Серійний номер сертифіката.
	 * 
	 * @return Запит на отримання сертифікатів.
	 * @throws CCX509UnsupportedAlgorithmException Якщо вказаний алгоритм непідтримуваний (не передбачений специфікацією).
	 * @throws NullPointerException Якщо issuerName, serial - null.
	 */
	public static CertRequestWithIssuerHashSerial getInstance(AlgorithmIdentifier digestAlgId, X500Principal issuerName, BigInteger serial) 
			 throws CCX509UnsupportedAlgorithmException{
		Objects.requireNonNull(issuerName);
		Objects.requireNonNull(serial);
		
		// A null algorithm selects GOST 34.311, whose 32-byte digest exactly fills the issuer-hash
		// slot.
		if (null == digestAlgId)
			digestAlgId = new G34311AlgorithmIdentifier(); //use GOST 34.311
		Hash hasher = DigestFactory.getInstance(digestAlgId);
		// The hash is taken over the DER encoding of the issuer name, so a name that differs only
		// in encoding gives a different hash.
		hasher.update(issuerName.getEncoded());
		byte[] issuerNameHash = hasher.doFinal();
		
		IssuerHashAndSerial issuerHashAndSerial = new IssuerHashAndSerial(issuerNameHash, serial);
		return new CertRequestWithIssuerHashSerial(issuerHashAndSerial);
	}
	
	/**
	 * Повертає запит до CMP у вигляді закодованого CMS ContentInfo.
	 * @param request Запит сертифікатів.
	 * @return Запит до CMP у вигляді закодованого CMS ContentInfo.
	 */
	public static byte[] getEncoded(CertRequest request){
		byte[] contentBytes = request.getEncoded();
		// This is the inverse of getInstance(InputStream): the request body goes into an octet
		// string under content type id_iit_cmp_request.
		ContentInfo ci = new ContentInfo(IITCMPCertRequest.id_iit_cmp_request, new DEROctetString(contentBytes));
		return ci.getDEREncoded();
	}	
}
