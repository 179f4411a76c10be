/*
 * Holds a CMS SignedData package with DSTU 4145 signatures in editable form. The open overloads
 * parse it, create starts an empty one, and get_encoded rebuilds DER from the current fields. The
 * inner SignerInfo wraps one signer and uses the outer document's shared state: embedded content,
 * certificate list, digest algorithm list and signer list. Attribute sets are edited in place, and
 * a nonzero modificationCount makes getSignerInfo rebuild the wrapped structure before encoding.
 * Signing, verification, and raising or lowering the CAdES level all go through these signer
 * objects; close clears the shared state, so later calls that use it fail.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.DSTU4145Core.DSTUSignEngine;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.CertificateIdentifierInfo;
import com.lorrivel.ccx509.ContentInformation;
import com.lorrivel.ccx509.IgnoreUseRequire;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.SignedDocumentSigType;
import com.lorrivel.ccx509.UpgradeSigToTypeOptions;
import com.lorrivel.ccx509.Version;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateCache;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.crl.CCX509CertificateStatus;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.CompleteRevocationRefs;
import com.lorrivel.ccx509.core.ocsp.OcspIdentifier;
import com.lorrivel.ccx509.core.ocsp.OcspListID;
import com.lorrivel.ccx509.core.ocsp.OcspResponsesID;
import com.lorrivel.ccx509.core.ocsp.RevocationValues;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckResult;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckerParameters;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidatorParameters;
import com.lorrivel.ccx509.core.pkix.iitquirks.IssuerSerialWithQuirks;
import com.lorrivel.ccx509.core.pkix.iitquirks.OtherCertIdWithQuirks;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.MessageDigestFunctionImpl;
import com.lorrivel.ccx509.core.utils.X509CertHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERPrintableString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.cms.Attribute;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.cms.SignedData;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.cms.Time;
import ply.bouncycastle.asn1.dstu.DSTUCertificate;
import ply.bouncycastle.asn1.dstu.DSTUCrl;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.dstu.G34311AlgorithmIdentifier;
import ply.bouncycastle.asn1.esf.OtherHash;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.ess.SigningCertificateV2;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.tsp.MessageImprint;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.GeneralNames;
import ply.bouncycastle.asn1.x509.IssuerSerial;
import ply.bouncycastle.crypto.Digest;

/**
 * Цифрові підписані дані (CMS).
 */
public class SignedDocumentImpl implements SignedDocument {
	
	/**
	 * Стан підписувача. 
	 * Зберігає інформацію про підпис та посилання на стан документу.
	 */
	public class SignerInfo  extends ASN1Encodable implements CCX509SignerInfo {
		/**
		 * Wrapped library structure. After attribute edits it lags behind authAttributes and
		 * unauthAttributes until getSignerInfo rebuilds it, so code that needs the current
		 * encoding must go through getSignerInfo rather than this field.
		 */
		protected ply.bouncycastle.asn1.cms.SignerInfo signerInfo;
		/**
		 * Lazy cache of CA certificates taken from id_aa_ets_certValues; null means not yet
		 * computed. get_embedded_ca_certificates fills it and setCACertificates replaces it when
		 * it embeds certificate values.
		 */
		protected Set<? extends CCX509Certificate> caCertList;
		/**
		 * Editable signed and unsigned attribute sets. Every constructor and set() makes them
		 * non-null, using an empty set when the structure has none, so lookups need no null check.
		 */
		protected X509AttributeSet authAttributes;
		protected X509AttributeSet unauthAttributes;
		/**
		 * Lazy cache for getCounterSignatures; null until that method runs once, then the same
		 * list is returned on every call.
		 */
		protected ArrayList<CounterSignerInfo> counterSigners;
		/**
		 * A counter-signature skips the content-type check in verifyWithResult, because that check
		 * compares against the document's encapsulated content type.
		 */
		protected final boolean counterSignature; 	// true - підпис контрсигнатури
		/**
		 * Number of unsaved attribute edits. Any positive value makes the next getSignerInfo call
		 * re-encode the wrapped structure, which then resets the count to zero.
		 */
		protected int modificationCount ;
		
		/**
		 * For callers that edit the set returned by getUnauthAttributes: edits made through that
		 * set do not touch the counter, so without this call they would not reach the encoding.
		 */
		public void setModified() {
			modificationCount++;
		}

		/**
		 * Returns the live set, not a copy, so changes made through it affect this signer but are
		 * only encoded after setModified.
		 */
		public X509AttributeSet getUnauthAttributes() {
			return unauthAttributes;
		}

		/**
		 * Builds a signer from its parts; sign uses it for a freshly made signature. A null
		 * attribute set becomes an empty X509AttributeSet so later lookups do not have to deal
		 * with null. Always a top-level signer.
		 */
		public SignerInfo(SignerIdentifier sid, AlgorithmIdentifier digAlgorithm, ASN1Set authenticatedAttributes,
					AlgorithmIdentifier digEncryptionAlgorithm, ASN1OctetString encryptedDigest, ASN1Set unauthenticatedAttributes) {
			this.signerInfo = new ply.bouncycastle.asn1.cms.SignerInfo(sid, digAlgorithm, authenticatedAttributes, digEncryptionAlgorithm, encryptedDigest, unauthenticatedAttributes);
			if( authenticatedAttributes != null )
				this.authAttributes = X509AttributeSet.getInstance(authenticatedAttributes);
			else 
				this.authAttributes = new X509AttributeSet();
			if( unauthenticatedAttributes != null )
				this.unauthAttributes = X509AttributeSet.getInstance(unauthenticatedAttributes);
			else 
				this.unauthAttributes = new X509AttributeSet();
			this.modificationCount = 0;
			this.counterSignature = false;
		}
		
		/**
		 * Wraps a parsed structure as a top-level signer, not a counter-signature.
		 */
		public SignerInfo(ply.bouncycastle.asn1.cms.SignerInfo signerInfo){
			this(signerInfo, false);
		}
		
		/**
		 * Keeps a reference to the given structure and derives the attribute sets from it; a
		 * missing signed or unsigned set becomes an empty one.
		 */
		public SignerInfo(ply.bouncycastle.asn1.cms.SignerInfo signerInfo, boolean counterSignature) {
			this.signerInfo = signerInfo;
			ASN1Set authenticatedAttributes = signerInfo.getAuthenticatedAttributes();
			ASN1Set unauthenticatedAttributes = signerInfo.getUnauthenticatedAttributes();
			if( authenticatedAttributes != null )
				this.authAttributes = X509AttributeSet.getInstance(authenticatedAttributes);
			else 
				this.authAttributes = new X509AttributeSet();
			if( unauthenticatedAttributes != null )
				this.unauthAttributes = X509AttributeSet.getInstance(unauthenticatedAttributes);
			else 
				this.unauthAttributes = new X509AttributeSet();
			this.modificationCount = 0;
			this.counterSignature = counterSignature;
		}
		
		/**
		 * Parses a SEQUENCE through the library's SignerInfo.getInstance, which reports a
		 * malformed sequence by throwing; used for counter-signature values.
		 */
		public SignerInfo(ASN1Sequence seq, boolean counterSignature) {
			this(ply.bouncycastle.asn1.cms.SignerInfo.getInstance(seq), counterSignature);
		}
		
		/**
		 * Entry used by parseSignerInfo for the SEQUENCE form of a top-level signer.
		 */
		public SignerInfo(ASN1Sequence seq){
			this(ply.bouncycastle.asn1.cms.SignerInfo.getInstance(seq));
			this.modificationCount = 0;
		}
		
		/**
		 * Replaces the wrapped structure and re-derives both attribute sets, discarding pending
		 * edits because the counter goes back to zero. The caCertList and counterSigners caches
		 * are left as they were.
		 */
		public void set(ply.bouncycastle.asn1.cms.SignerInfo signerInfo) {
			this.signerInfo = signerInfo;
			ASN1Set authenticatedAttributes = signerInfo.getAuthenticatedAttributes();
			ASN1Set unauthenticatedAttributes = signerInfo.getUnauthenticatedAttributes();
			if( authenticatedAttributes != null )
				this.authAttributes = X509AttributeSet.getInstance(authenticatedAttributes);
			else 
				this.authAttributes = new X509AttributeSet();
			if( unauthenticatedAttributes != null )
				this.unauthAttributes = X509AttributeSet.getInstance(unauthenticatedAttributes);
			else 
				this.unauthAttributes = new X509AttributeSet();
			this.modificationCount = 0;
		}
		
		/**
		 * Null when the document was created or left with detached data; callers use that null to
		 * reject operations that need embedded content.
		 */
		protected byte[] getEncapContentData() {
			return SignedDocumentImpl.this.encap_content_data;
		}
		
		/**
		 * Значения первого атрибута с указанным OID.
		 */
		protected ASN1Set get_attribute_values( ASN1Set attributes, ASN1ObjectIdentifier oid ) {
			if( attributes == null ) return null;
			Enumeration en = attributes.getObjects();
			while( en.hasMoreElements() ) {
				Attribute attr = Attribute.getInstance( en.nextElement() );
				if( attr.getAttrType().equals(oid) ) 
					return attr.getAttrValues();
			}
			return null;
		}
		
		/**
		 * First value of the first matching attribute, or null when the attribute is absent or has
		 * no values.
		 */
		protected DEREncodable get_attribute_value(ASN1Set attributes, ASN1ObjectIdentifier oid) {
			ASN1Set values = get_attribute_values(attributes, oid);
			if( values == null || values.size() == 0 ) 
				return null;
			return values.getObjectAt(0);
		}
		
		/**
		 * Получение времени подписи из authenticated attributes.<br>
		 * <br>
		 * Это время указывает автор подписи, это не время верификации.
		 * @return Время подписи из атрибута pkcs_9_at_signingTime,
		 * или null, если указанный атрибут отсутствует в authenticated attributes.
		 * @throws CCX509InvalidSignatureFormatException Неприпустимий формат атрибута pkcs_9_at_signingTime.
		 */
		 @Override
		 public Date get_signing_time() throws CCX509InvalidSignatureFormatException {
			 // A missing attribute, an empty attribute and a null first value all yield null
			 // rather than an error; only a value of the wrong type throws.
			 X509Attribute attr = authAttributes.get(PKCSObjectIdentifiers.pkcs_9_at_signingTime);
			 if( attr == null || attr.isEmpty() )
				 return null;
			 DEREncodable obj = attr.getFirstValue();
			 if( obj == null ) return null;
			 try {
				 // Time.getInstance accepts UTCTime or GeneralizedTime; any other type throws
				 // IllegalArgumentException, which becomes the checked format exception below.
				 Time time = Time.getInstance(obj);
				 Date signing_time = time.getDate();
				 return signing_time;
			 }
			 catch( IllegalArgumentException iae) {
				 throw new CCX509InvalidSignatureFormatException("Неприпустимий формат атрибута pkcs_9_at_signingTime.");
			 }
		 }
		 
		 /**
		  * Путь сертификации сертификата подписчика.
		  */
		 @Override
		 public CertificationPath getSignerCertPath() throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException {
			 // These embedded CA certificates join the document's certificate list as the pool for
			 // path building.
			 Set<? extends CCX509Certificate> embeddedCaCertificates = this.get_embedded_ca_certificates();
			 SignerIdentifier signerId = this.getSID();
			 // A tagged SignerIdentifier is the subjectKeyIdentifier form of the CMS choice. For
			 // it the path is found through issuer and serial from id_aa_signingCertificateV2;
			 // get_cert_id_v2 throws when that attribute is absent or empty, so this branch never
			 // falls back to the key identifier.
			 if( signerId.isTagged() ) {
				 // Пробуем поискать сертификат в id_aa_signingCertificateV2
				 ESSCertIDv2[] certIdv2 = this.get_cert_id_v2();
				 if( certIdv2 != null && certIdv2.length > 0) {
					 CertificationPath signerCertPath = SignedDocumentImpl.this.buildCertPath(certIdv2[0], embeddedCaCertificates);
					 return signerCertPath;
				 }
			 }
			 // Находим сертификат по SignerIdentifier
			 CertificationPath signerCertPath = SignedDocumentImpl.this.buildCertPath(signerId, embeddedCaCertificates);
			 return signerCertPath;
		 }
		 
		@Override
		public CCX509CertificateInfo get_signing_certificate_info() throws CCX509CertificateLoadException, 
				CCX509CertificateNotFoundException, CCX509InvalidSignatureFormatException {
			 // Builds the full certification path on every call; the first certificate of the
			 // path, the user certificate, is the result.
			 CertificationPath certPath = getSignerCertPath();
			 return certPath.getUserCert();
		}
		
		/**
		 * Идентификатор подписчика из атрибута id_aa_signingCertificateV2.
		 */
		public ESSCertIDv2[] get_cert_id_v2() throws CCX509InvalidSignatureFormatException {
			 // Never returns null or an empty array: an absent attribute, a null first value, a
			 // malformed value or an empty certificate list each throw the format exception. Only
			 // the first attribute value is read.
			 X509Attribute attr = authAttributes.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
			 if( attr == null )
				 throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах відсутній id_aa_signingCertificateV2.");
			 DEREncodable obj = attr.getFirstValue();
			 if( obj == null ) 
				 throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах пусте значення id_aa_signingCertificateV2.");
			 try {
				SigningCertificateV2 signing_certificate_v2 = SigningCertificateV2.getInstance(obj);
				ESSCertIDv2[] cert_id_v2_list = signing_certificate_v2.getCerts();
				if( cert_id_v2_list == null || cert_id_v2_list.length < 1 )
					throw new CCX509InvalidSignatureFormatException("У атрибуті id_aa_signingCertificateV2 відсутній ідентифікатор сертификата.");
				return cert_id_v2_list;
			 }
			 catch( IllegalArgumentException iae) {
				 throw new CCX509InvalidSignatureFormatException("Неприпустимий формат атрибута id_aa_signingCertificateV2.");
			 }
		 }
		 
		 /**
		  * Хеш подписанных даных из атрибута message-digest.
		  */
		 public byte[] get_message_digest() throws CCX509InvalidSignatureFormatException {
			 // Only the first value is read and it is taken as an OCTET STRING.
			 X509Attribute attr = authAttributes.get(PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
			 if( attr == null )
				 throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах відсутній message-digest.");
			 DEREncodable obj = attr.getFirstValue();
			 if( obj == null ) 
				 throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах пусте значення message-digest.");
			 ASN1OctetString ostr = (ASN1OctetString)obj.getDERObject();
			 byte[] message_digest = ostr.getOctets();
			 // Длина хеша должна быть 256 бит (32 байта)
			 if( message_digest.length != 32 ) {
				 throw new CCX509InvalidSignatureFormatException("Значення атрибута message-digest неприпустиму довжину: " + message_digest.length + " байт.");
			 }
			 return message_digest;
		 }
		 
		 /**
		  * Значение атрибута content-type подписанного атрибутного набора.
		  */
		 public ASN1ObjectIdentifier get_content_type() throws CCX509InvalidSignatureFormatException {
			 // Only the first value is read; it must be an OBJECT IDENTIFIER, and any other ASN.1
			 // type throws with the class name in the message.
			 X509Attribute attr = authAttributes.get(PKCSObjectIdentifiers.pkcs_9_at_contentType);
			 if( attr == null )
				 throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах відсутній content-type.");
			 DEREncodable obj = attr.getFirstValue();
			 if( obj == null ) 
				 throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах пусте значення content-type.");
			 DERObject o = obj.getDERObject();
			 if( o instanceof ASN1ObjectIdentifier ) {
				 ASN1ObjectIdentifier content_type = (ASN1ObjectIdentifier)o;
				 return content_type;
			 }
			 else {
				 throw new CCX509InvalidSignatureFormatException("Атрибут content-type має неприпустимий формат: "+ o.getClass().getName());
			 }
		 }
		 
		 /**
		  * Подписи-контрсигнатуры на данный SignerInfo.
		  */
		 public List<? extends SignerInfo> getCounterSignatures() throws CCX509InvalidSignatureFormatException {
			 // The list is built once and cached, so later calls return the same list even if the
			 // unsigned attributes change. With no counterSignature attribute an empty list is
			 // cached.
			 if( counterSigners != null )
				 return counterSigners;
			 ArrayList<CounterSignerInfo> counterSigners = new ArrayList<CounterSignerInfo>();
			 X509Attribute attr = unauthAttributes.get(PKCSObjectIdentifiers.pkcs_9_at_counterSignature);
			 if( attr == null || attr.isEmpty() ) {
				 this.counterSigners = counterSigners;
				 return counterSigners;
			 }
			 Iterator<DEREncodable> itValues = attr.iterator();
			 while( itValues.hasNext() ) {
				 DEREncodable der = itValues.next();
				 // Each attribute value must be a SEQUENCE; the first value of any other type
				 // aborts the whole parse.
				 if( !( der instanceof ASN1Sequence ) ) 
					 throw new CCX509InvalidSignatureFormatException("Помилка у форматі цифрового підпису: очікується SEQUENCE, знайдено "+der.getClass().getName());
				 try {
					 // Each counter-signer keeps a link to this signer as its parent and is
					 // flagged as a counter-signature.
					 CounterSignerInfo signerInfo = new CounterSignerInfo(this, (ASN1Sequence)der);
					 counterSigners.add(signerInfo);
				 } catch(IllegalArgumentException e) {
					 throw new CCX509InvalidSignatureFormatException("Помилка у форматі цифрового підпису: "+e.getLocalizedMessage(), e);
				 }
			 }
			 this.counterSigners = counterSigners;
			 return counterSigners;
		 }
		 
		 /**
		  * Сертификаты конечных пользователей, вложенные в цифровую подпись.
		  */
		 public Collection<? extends CCX509Certificate> getEmbeddedUserCertificates(){
			 // Returns a read-only view of the document-wide list, shared by all signers, not only
			 // certificates of this signer.
			 return Collections.unmodifiableCollection(SignedDocumentImpl.this.certificates);
		 }
		 
		 /**
		  * Сертификаты ЦС, вложенные в неподписанные атрибуты подписанта.
		  */
		 public Set<? extends CCX509Certificate> get_embedded_ca_certificates() {
			 // Computed once and cached; setCACertificates is the only shown code that replaces
			 // the cache. With no certValues attribute an immutable empty set is cached.
			 if( caCertList != null )
				 return caCertList;
			 X509Attribute attr = unauthAttributes.get(PKCSObjectIdentifiers.id_aa_ets_certValues);
			 if( attr == null || attr.isEmpty() ) {
				 caCertList = Collections.emptySet();
				 return caCertList;
			 }
			 Set<CCX509Certificate> caCertSet = new LinkedHashSet<CCX509Certificate>();
			 Collection<DEREncodable> values = attr.getValues();
			 Iterator<DEREncodable> it = values.iterator();
			 while( it.hasNext() ) {
				 DEREncodable obj = it.next();
				 // Each value is expected to be a SEQUENCE of certificates; other values are
				 // skipped without error.
				 if( !(obj instanceof ASN1Sequence) ) 
					 continue;
				 ASN1Sequence seq = (ASN1Sequence)obj;
				 // Цикл по списку сертификатов в DERSequence
				 Enumeration en_seq = seq.getObjects();
				 while( en_seq.hasMoreElements() ) {
					 DEREncodable obj_seq = (DEREncodable)en_seq.nextElement();
					 try {
						 // An unparsable certificate is logged and dropped instead of failing the
						 // signature, unlike parse_certificates for the document list.
						 // LinkedHashSet keeps attribute order and drops equal duplicates.
						 CCX509Certificate cert = CCX509Certificate.getInstance(obj_seq);
						 caCertSet.add(cert);
					 } catch(IllegalArgumentException e) {
						 DebugHelper.println("Invalid embedded certificate: "+e);
						 DebugHelper.println(e);
					 }
				 }
			 }
			 caCertList = caCertSet;
			 return caCertSet;
		 }
		 
		 /**
		  * Ссылки на сертификаты электронно-цифровой подписи.
		  * @param includeSigner Флаг включения ссылки на сертификат 
		  * подписчика в результирующий список ссылок.
		  */
		 public Collection<? extends OtherCertIdWithQuirks> getCompleteCertificateRefs(boolean includeSigner) throws CCX509InvalidSignatureFormatException {
			 // With includeSigner the signer reference comes first, built from the first
			 // ESSCertIDv2, and the CA references from id_aa_ets_certificateRefs follow in
			 // attribute order. Example: a signer plus two CA refs gives a list of three in that
			 // order. With includeSigner a missing signingCertificateV2 throws through
			 // get_cert_id_v2.
			 OtherCertIdWithQuirks signerCertId = null;
			 
			 // Ссылка на сертификат подписчика
			 if( includeSigner ) {
				 ESSCertIDv2 signerEssCertId = this.get_cert_id_v2()[0];
				 IssuerSerialWithQuirks issuerSerial = new IssuerSerialWithQuirks(false, signerEssCertId.getIssuerSerial());
				 signerCertId = new OtherCertIdWithQuirks(signerEssCertId.getHashAlgorithm(), signerEssCertId.getCertHash(), issuerSerial); 
			 }
			 
			 // Ссылки на сертификаты ЦС из атрибута id_aa_ets_certificateRefs
			 X509Attribute attr = unauthAttributes.get(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
			 // Without CA references the result is only the signer reference, or an empty
			 // immutable list when the signer is excluded.
			 if( attr == null || attr.isEmpty() ) {
				 if( signerCertId != null ) {
					 ArrayList<OtherCertIdWithQuirks> refList = new ArrayList<OtherCertIdWithQuirks>();
					 refList.add(signerCertId);
					 return refList;
				 }
				 return Collections.emptyList();
			 }
			 DEREncodable obj = attr.getFirstValue();
			 // A first value that is not a SEQUENCE raises IllegalArgumentException rather than
			 // the checked format exception used for element errors below.
			 if( !(obj instanceof ASN1Sequence) ) 
				 throw new IllegalArgumentException("Неприпустиме значення атрибута id-aa-ets-certificateRefs: "+obj.getClass().getName());
			 ASN1Sequence seq = (ASN1Sequence)obj;
			 ArrayList<OtherCertIdWithQuirks> list = new ArrayList<OtherCertIdWithQuirks>();
			 if( signerCertId != null )
				 list.add(signerCertId);
			 // Цикл по списку сертификатов ЦС
			 for( int index = 0; index < seq.size(); index++ ) {
				 try {
					 OtherCertIdWithQuirks certId = OtherCertIdWithQuirks.getInstance(seq.getObjectAt(index));
					 list.add(certId);
				 } catch(IllegalArgumentException | ClassCastException e) {
					 throw new CCX509InvalidSignatureFormatException("Неприпустимий формат значення атрибута id-aa-ets-certificateRefs з індексом "+index+": "+e.getLocalizedMessage(), e);
				 }
			 }
			 return list;
		 }
		 
		 /**
		  * Вкладывание ссылок на сертификаты ЦС и, при необходимости,
		  * самих сертификатов ЦС в электронно-цифровую подпись.
		  * В неподписанные атрибуты включается атрибут id_aa_ets_certificateRefs 
		  * и/или id_aa_ets_certValues со списком сертификатов ЦС из пути сертификации. 
		  */
		 public boolean setCACertificates(
				 boolean quirks, 
				 CertificationPath certPath,
				 boolean addCertValues) {
			 // 1. Подготовим список сертификатов ЦС из пути сертификации
			 Collection<? extends CCX509Certificate> certList = certPath.getCACertList();
			 
			 // The refs attribute is written unconditionally further down, so this flag is true
			 // and the counter grows on every normal return.
			 boolean attrsModified = false;
			 
			 X509Attribute attr;
			 // 2. Заносим ссылки на сертификаты ЦС (id_aa_ets_certificateRefs)
			 
			 // 2.1. Проверка наличия ссылок на сертификаты ЦС в подписанном документе
			 attr = unauthAttributes.get(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
			 if( attr != null && !attr.isEmpty() )
				 // Подписанный документ уже имел ссылки на сертификаты,
				 // они заменяются.
				 attrsModified = true;
			 
			 // 2.2. Упаковка результирующего набора ссылок на сертификаты ЦС
			 ASN1EncodableVector vRefs = new ASN1EncodableVector();
			 // References follow the order of getCACertList, the order that orderCertList and
			 // buildRevocationCheckerInfo later rely on.
			 Iterator<? extends CCX509Certificate> it = certList.iterator();
			 while( it.hasNext() ) {
				 CCX509Certificate cert = it.next();
				 try {
					 // The quirks flag only selects how each reference is built; an encoding
					 // failure is rethrown unchecked and leaves the attributes untouched, because
					 // the new attribute is added only after the loop.
					 OtherCertIdWithQuirks certId = cert.getOtherCertIdWithQuirks(quirks);
					 vRefs.add(certId);
				 } catch (CertificateEncodingException e) {
					 throw new IllegalArgumentException("Помилка кодування сертифіката: "+e.getLocalizedMessage(), e);
				 }
			 }
			 // 2.3. Заносим результирующий список ссылок на сертификаты ЦС
			 attr = new X509Attribute(PKCSObjectIdentifiers.id_aa_ets_certificateRefs, 
					 new DERSequence(vRefs));
			 unauthAttributes.add(attr);
			 attrsModified = true;
			 
			 // 3. Заносим сертификаты ЦС (id_aa_ets_certValues)
			 if( addCertValues ) {
				 // The cache is updated to the certificates being embedded, so
				 // get_embedded_ca_certificates returns them without re-parsing the attribute.
				 // When addCertValues is false an existing certValues attribute is left as it is.
				 caCertList = new LinkedHashSet<CCX509Certificate>(certList);
				 // 3.1. Упаковка результирующего набора сертификатов
				 it = certList.iterator();
				 ASN1EncodableVector vCerts = new ASN1EncodableVector();
				 while( it.hasNext() ) {
					 CCX509Certificate cert = it.next();
					 vCerts.add(cert);
				 }
				 // 3.2. Заносим результирующий список сертификатов
				 attr = new X509Attribute(PKCSObjectIdentifiers.id_aa_ets_certValues, 
						 new DERSequence(vCerts));
				 unauthAttributes.add(attr);
				 attrsModified = true;
			 }
			 
			 if( attrsModified )
				 modificationCount++;
			 return attrsModified;
		 }

		/**
		 * Упорядочивание сертификатов в порядке ссылок на них.
		 */
		private List<CCX509Certificate> orderCertList(Collection<? extends OtherCertIdWithQuirks> certRefs, Collection<? extends CCX509Certificate> certList) throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException {
			// Maps references, in their order, to certificates from certList through issuer name
			// and serial number. The result has one entry per reference; certificates no reference
			// names are left out, and a reference with no match throws. Example: refs [signer, CA]
			// over a path [signer, CA, root] give [signer, CA].
			CertificateCache cache = new CertificateCache(certList);
			CertificateSelector sel = new CertificateSelector();
			ArrayList<CCX509Certificate> orderedList = new ArrayList<CCX509Certificate>();
			Iterator<? extends OtherCertIdWithQuirks> it = certRefs.iterator();
			while( it.hasNext() ) {
				OtherCertIdWithQuirks certId = it.next();
				
				IssuerSerial issuerSerial = certId.getIssuerSerial();
				GeneralNames names = issuerSerial.getIssuer();
				X500Principal issuer = null;
				// The first directoryName among the issuer's GeneralNames is used; other name
				// kinds are skipped, and no directoryName at all is a format error.
				for( GeneralName genName: names.getNames() ) {
					if( genName.getTagNo() != GeneralName.directoryName ) 
						continue;
					try {
						issuer =  new X500Principal( genName.getName().getDERObject().getDEREncoded() );
					} catch(Exception e) {
						throw new CCX509InvalidSignatureFormatException("Помилка у форматі імені в OtherCertID: "+e.getLocalizedMessage(), e);
					}
					break;
				}
				if( issuer == null ) {
					throw new CCX509InvalidSignatureFormatException("Помилка у форматі OtherCertID: не знайдено ім'я видавця.");
				}
				// getPositiveValue reads the serial as a non-negative number so it matches
				// certificate serials regardless of a leading sign byte.
				BigInteger serial = issuerSerial.getSerial().getPositiveValue();
				sel.setIssuerAndSerial(issuer, serial);
				Set<? extends CCX509Certificate> foundCerts = cache.get(sel);
				if( foundCerts.isEmpty() ) {
					throw new CCX509CertificateNotFoundException(String.format(
						"Не знайдено сертифікат по посиланню: видавець: %s, номер: %s",
						issuer.toString(), serial.toString() ));
				}
				// When several cached certificates match, the first one the set's iterator gives
				// is taken.
				orderedList.add( foundCerts.iterator().next() );
			}
			return orderedList;
		}
		
		/**
		 * Вкладывание ссылок на ответы OCSP и самих ответов OCSP
		 * в электронно-цифровую подпись.
		 * Ответы берутся из результата проверки статусов сертификатов
		 * в порядке ссылок на сертификаты (id_aa_ets_certificateRefs).
		 * Если для сертификата нет успешного ответа OCSP,
		 * генерируется IllegalArgumentException.
		 */
		void setRevocationInfo(SignatureCreateOptions.Quirks quirks, CertificationPath certPath,
				CertificateRevocationCheckResult revInfo) throws IllegalArgumentException, CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException {
			
			// Writes id_aa_ets_revocationRefs and id_aa_ets_revocationValues from a status check
			// result. Both lists are built in one pass in the order of certificate references, so
			// the Nth ref and the Nth value describe the same certificate. Any non-root
			// certificate without a successful OCSP response aborts with IllegalArgumentException
			// before anything is written.
			CCX509Config config = SignedDocumentImpl.this.x509Mgr.getConfig();
			 
			// 1. Проверяем наличие в документе ссылок на сертификаты.
			// Ссылки на сертификат подписчика тоже включаем
			List<? extends CCX509Certificate> certList = certPath.getCertificates();
			// Includes the signer reference, which needs id_aa_signingCertificateV2; list is
			// copied since getCompleteCertificateRefs may return an immutable one.
			ArrayList<OtherCertIdWithQuirks> certRefs = new ArrayList<>( this.getCompleteCertificateRefs(true) );
			if( certRefs.isEmpty() ) {
				throw new IllegalArgumentException("В цифровому підписі відсутні посилання на сертифікати.");
			}
			
			ArrayList<CrlOcspRef> revRefs = new ArrayList<CrlOcspRef>();
			ArrayList<BasicOcspResponse> ocspValues = new ArrayList<BasicOcspResponse>();
			
			List<CCX509Certificate> orderedCertList = orderCertList(certRefs, certList);
			
			for( CCX509Certificate cert : orderedCertList ) {
				// Пропускаем корневой сертификат
				if( cert.isRoot() )
					continue;
				
				CCX509CertificateStatus status = revInfo.getStatus(cert);
				if( status == null ) {
					throw new IllegalArgumentException(String.format("Не знайдена відповідь OCSP для сертифіката %s.", 
							X509CertHelper.getCertNamesSerialAndKeyIdText(cert)
							));
				}
				if( !status.is_successful() ) {
					// Неуспешные статусы в подпись не записываются.
					throw new IllegalArgumentException(String.format("Неможливо збереження неуспішної відповіді OCSP для сертифіката %s.", 
							X509CertHelper.getCertNamesSerialAndKeyIdText(cert)
							));
				}
				BasicOcspResponse ocspResp = status.getOcspResponse();
				if( ocspResp == null ) {
					throw new IllegalArgumentException(String.format("Підтримується збереження тільки відповіді OCSP для сертифіката %s.", 
							X509CertHelper.getCertNamesSerialAndKeyIdText(cert)
							));
				}
				
				// When the quirk applies, the stored response is reduced by
				// limitCertificatesToServerOnly, and the reference below is built from that
				// reduced response, so its hash covers the bytes actually stored.
				if( SignatureCreateOptions.Quirks.getLimitOcspResponseCertsIITQuirksEffectiveValue(quirks, config) ) 
					// Оставляем в ответе только сертификат сервера
					ocspResp = ocspResp.limitCertificatesToServerOnly();
				
				// Ссылка на ответ OCSP
				CrlOcspRef ref = new CrlOcspRef(ocspResp);
				revRefs.add(ref);
				ocspValues.add(ocspResp);
				
				// The signer reference is first in orderedCertList, so stopping after the first
				// non-root certificate stores only the signer's response.
				if( SignatureCreateOptions.Quirks.getLimitOcspResponsesToSignerOnlyIITQuirksEffectiveValue(quirks, config) )
					break;
			}
			// Pads the reference list at its end with nulls up to one entry per ordered
			// certificate. Example: ordered [signer, CA, root] with only the signer's ref stored
			// gives [ref, null, null]; with refs for signer and CA it gives [ref, ref, null].
			if( SignatureCreateOptions.Quirks.getRevRefsAddNullsIITQuirksEffectiveValue(quirks, config) ) {
				while( revRefs.size() < orderedCertList.size() ) {
					revRefs.add(null);
				}
			}
			
			// 2. Запись информации в атрибуты
			
			CompleteRevocationRefs compRevRefs = new CompleteRevocationRefs(revRefs);
			// Each attribute write bumps the counter so the next encoding includes it.
			X509Attribute revRefAttr = compRevRefs.toAttribute();
			unauthAttributes.add(revRefAttr);
			modificationCount++;
			
			RevocationValues revValues = new RevocationValues(ocspValues);
			X509Attribute attrRevValues = revValues.toAttribute();
			unauthAttributes.add(attrRevValues);
			modificationCount++;
		}
		
		/**
		 * Responses are first matched by responder id. Exactly one match is returned directly; the
		 * reference hash is consulted only to tell several matches apart, each candidate being
		 * hashed with the reference's algorithm. No match, several matches without a hash, or no
		 * equal hash give null; a candidate whose hash algorithm is unsupported is passed over.
		 */
		private BasicOcspResponse findOcspResponse(Collection<? extends BasicOcspResponse> respList, OcspResponsesID ocspResponsesId) {
			 OcspIdentifier refOcspId = ocspResponsesId.getOcspIdentifier();
			 OtherHash refOcspHash = ocspResponsesId.getOcspRepHash();
			 ArrayList<BasicOcspResponse> ocspIdMatchedResponses = new ArrayList<BasicOcspResponse>();
			 
			 for(BasicOcspResponse resp : respList ) {
				 OcspIdentifier respOcspId = resp.getResponderId();
				 if( respOcspId.equals(refOcspId) ) {
					 ocspIdMatchedResponses.add(resp);
				 }
			 }
			 if( ocspIdMatchedResponses.isEmpty() )
				 return null;
			 if( ocspIdMatchedResponses.size() == 1 )
				 return ocspIdMatchedResponses.get(0);
			 
			 if( refOcspHash == null ) 
				 return null;
			 
			 for(BasicOcspResponse resp : ocspIdMatchedResponses ) {
				try {
					OtherHash respHash = OcspResponsesID.getOtherHash(resp, refOcspHash.getHashAlgorithm());
					if( Arrays.equals(refOcspHash.getHashValue(), respHash.getHashValue()) ) {
						return resp;
					}
				} catch (NoSuchAlgorithmException e) {
					if( DebugHelper.debugging() ) {
						DebugHelper.println("OcspResponsesID.getOtherHash: unsupported hash algorithm: "+refOcspHash.getHashAlgorithm().getAlgorithm().getId());
					}
				}
			 }
			 
			 return null;
		 }
		 
		 /**
		  * Builds the certificate-to-OCSP-responses map for the revocation checker from embedded
		  * references and values. When embedded status usage is required, every missing piece
		  * throws; otherwise it is logged and skipped, so the map may be partial or empty.
		  */
		 public Map<CCX509Certificate, List<BasicOcspResponse>> buildRevocationCheckerInfo(
				 SignatureVerifyOptions verifyOptions,
				 CertificationPath certPath) throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException {
			 IgnoreUseRequire embeddedCertStatusUsage = verifyOptions.getEmbeddedCertStatusUsage();
			 Collection<? extends CCX509Certificate> certList = certPath.getCertificates();
			 
			 Collection<? extends OtherCertIdWithQuirks> certRefs = this.getCompleteCertificateRefs(true);
			 if( certRefs.isEmpty() ) {
				 if( embeddedCertStatusUsage.required() )
					 throw new CCX509InvalidSignatureFormatException("Цифровий підпис не містить посилань на сертифікаті.");
				 return Collections.emptyMap();
			 }
			 
			 // Упорядочиваем сертификаты в порядке ссылок на них
			 List<? extends CCX509Certificate> orderedCertList = orderCertList(certRefs, certList);
			 certRefs = null;
			 
			 CompleteRevocationRefs completeRevRefs = this.getCompleteRevocationRefs();
			 if( completeRevRefs == null ) {
				 if( embeddedCertStatusUsage.required() )
					 throw new CCX509InvalidSignatureFormatException("Цифровий підпис не містить посилань на відповіді OCSP.");
				 return Collections.emptyMap();
			 }
			 Collection<? extends CrlOcspRef> revRefs = completeRevRefs.getRefs();
			 
			 RevocationValues revValues = this.getCompleteRevocationValues();
			 if( revValues == null || revValues.hasOcspVals() == false ) {
				 String msg = "Цифровий підпис не містить відповідей OCSP.";
				 DebugHelper.println(msg);
				 if( embeddedCertStatusUsage.required() )
					 throw new CCX509InvalidSignatureFormatException(msg);
				 return Collections.emptyMap();
			 }
			 
			 // All embedded responses form one pool; each revocation reference picks its responses
			 // from it through findOcspResponse.
			 Collection<? extends BasicOcspResponse> allOcspRespList = revValues.getOcspVals();
			 Map<CCX509Certificate, List<BasicOcspResponse>> certToRespMap = new LinkedHashMap<CCX509Certificate, List<BasicOcspResponse>>();
			 
			 // Цикл по сертификатам и ссылкам на OCSP-ответы
			 int index = 0; // Индекс сертификата в упорядоченном списке
			 Iterator<? extends CCX509Certificate> itOrderedCertList = orderedCertList.iterator();
			 Iterator<? extends CrlOcspRef> itRevRefs = revRefs.iterator();
			 while( itOrderedCertList.hasNext() ) {
				 CCX509Certificate cert = itOrderedCertList.next();
				 // A root consumes no revocation reference, so refs line up with non-root
				 // certificates. Example: ordered [signer, CA, root] and refs [r0, r1] give signer
				 // to r0, CA to r1, and the root is skipped.
				 if( cert.isRoot() ) {
					 // Для корневого сертификата ссылка на ответ OCSP отсутствует
					 index++;
					 continue;
				 }
				 if( itRevRefs.hasNext() ) {
					 CrlOcspRef crlOcspRef = itRevRefs.next();
					 OcspListID ocspListId = crlOcspRef.getOcspIds();
					 // A reference without OCSP ids leaves this certificate without embedded
					 // responses; the reference is still consumed so later certificates stay
					 // aligned.
					 if( ocspListId == null ) {
						 String msg = String.format("У цифровому підписі відсутні відповіді OCSP у посиланні на інформацію про статус сертифіката. Індекс посилання %d.", index);
						 DebugHelper.println(msg);
						 if( embeddedCertStatusUsage.required() )
							 throw new CCX509InvalidSignatureFormatException(msg);
						 index++;
						 continue;
					 }
					 Collection<? extends OcspResponsesID> respIDList = ocspListId.getResponses();
					 ArrayList<BasicOcspResponse> certOcspRespList = new ArrayList<BasicOcspResponse>();
					 // Цикл по ссылкам на отдельные ответы OCSP
					 for( OcspResponsesID ocspResponsesId : respIDList ) {
						 BasicOcspResponse resp = findOcspResponse(allOcspRespList, ocspResponsesId);
						 if( resp == null ) {
							 String msg = "В ЕЦП не знайдено відповідь OCSP, на яку є посилання: "+ocspResponsesId.toString();
							 DebugHelper.println(msg);
							 if( embeddedCertStatusUsage.required() )
								 throw new CCX509InvalidSignatureFormatException(msg);
							 continue;
						 }
						 certOcspRespList.add(resp);
					 }
					 // A certificate is put in the map only when at least one referenced response
					 // was found; otherwise the checker gets no entry for it.
					 if( !certOcspRespList.isEmpty() )
						 certToRespMap.put(cert, certOcspRespList);
				 }
				 else {
					 String msg = String.format("У цифровому підписі відсутнє посилання на відповідь OCSP. Індекс посилання %d.", index);
					 DebugHelper.println(msg);
					 if( embeddedCertStatusUsage.required() ) {
						 // Если проверка ограничена сертификатом подписчика,
						 // отсутствие ссылки для сертификата ЦС допускается.
						 if( !verifyOptions.getLimitRevocationCheckToSignerOnly() || !cert.isCA() )
							 throw new CCX509InvalidSignatureFormatException(msg);
					 }
				 }
				 index++;
			 }
			 
			 return certToRespMap;
		 }
		 
		 public void addSignatureTimestamp() throws CCX509TimeStampException {
			 try {
				// Метка времени на значение подписи встраивается
				// в подпись в виде атрибута id_aa_signatureTimeStampToken
				ASN1OctetString signature = this.getEncryptedDigest();
				// The token covers the raw signature octets; verifySignatureTimestamp later hashes
				// the same octets and compares them with the token's message imprint.
				byte[] stampedData = signature.getOctets();
				TimestampImpl timestampToken = SignedDocumentImpl.this.x509Mgr.createTimestamp(stampedData);
				X509Attribute attribute = unauthAttributes.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
				// An existing attribute gets the new token as an extra value, so earlier tokens
				// stay; verifyAllSignatureTimestamps later takes the earliest.
				if( attribute == null )
					attribute = new X509Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, timestampToken);
				else
					attribute.addValue(timestampToken);
				unauthAttributes.add(attribute);
				modificationCount++;
			 }
			 catch( CCX509TimeStampException e) {
			     // Rewraps the failure with context that names the signature timestamp; the
			     // original stays as the cause.
			     throw new CCX509TimeStampException(String.format(
			    		 "Помилка отримання позначки часу цифрового підпису: %s", e.getLocalizedMessage()), e);
			 }
		 }
		 
		 /**
		  * @return Признак наличия удаленных меток времени.
		  */
		 public boolean removeAllSigTimestamps() {
			 // Removes the whole attribute, so all tokens go at once; the counter changes only
			 // when something was removed.
			 X509Attribute attribute = unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			 if( attribute == null )
				 return false;
			 modificationCount++;
			 return true;
		 }
		 
         public boolean removeRevocationInfo() {
        	 // Values and references are removed as a pair; one counter bump covers both, and the
        	 // result is true when either existed.
        	 boolean removed = false;
        	 X509Attribute attribute = unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_revocationValues);
        	 if( attribute != null )
        		 removed = true;
        	 attribute = unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
        	 if( attribute != null )
        		 removed = true;
        	 if( removed )
        		 modificationCount++;
        	 return removed;
         }
         
		 /**
		  * Удаление вложенных в цифровую подпись сертификатов, 
		  * в том числе вложенных в виде значений id_aa_ets_certValues.
		  * @param removeAll Флаг удаления также сертификата подписчика,
		  * если его не использует другой подписант документа.
		  * Сертификаты ЦС удаляются всегда.
		  * @param removeRefs Флаг вместе с сертификатами ЦС удаляет также ссылки на них.
		  * @return Признак выполнения удаления сертификатов.
		  */
		 public boolean removeEmbeddedCertificates(boolean removeAll, boolean removeRefs) {
			 // The signer certificate is removed from the document list only when removeAll is set
			 // and no other signer uses the same identifier, because the list is shared by all
			 // signers. Example: two signers with one certificate give a count of 2, so the
			 // certificate stays.
			 boolean removed = false;
			 if( removeAll ) {
				 CertificateIdentifier signerCertId = (CertificateIdentifier) this.getCertIdInfo();
				 // Если в пакете имеется только один подписант с
				 // данным сертификатом, удаляем сертификат подписчика.
				 int sameSignersCount = 0;
				 Iterator<SignerInfo> it = signer_infos.iterator();
				 while( it.hasNext() ) {
					 SignerInfo si = it.next();
					 CertificateIdentifier cid = (CertificateIdentifier) si.getCertIdInfo();
					 if( signerCertId.equals(cid) ) {
						 sameSignersCount++;
						 // Counting stops at two, since any count above one already keeps the
						 // certificate.
						 if( sameSignersCount > 1 )
							 break;
					 }
				 }
				 if( sameSignersCount == 1 ) {
					 Iterator<CCX509Certificate> itCerts = SignedDocumentImpl.this.certificates.iterator();
					 while( itCerts.hasNext() ) {
						 CCX509Certificate cert = itCerts.next();
						 CertificateIdentifierInfo certId = cert.getCertificateId();
						 // Only the first matching certificate is removed; the loop breaks right
						 // after the iterator removal.
						 if( signerCertId.equals(certId) ) {
							 itCerts.remove();
							 removed = true;
							 break;
						 }
					 }
				 }
			 }
			 // CA certificate values are removed on every call regardless of the flags; references
			 // go only when removeRefs is set.
			 X509Attribute attribute = unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_certValues);
			 if( attribute != null ) {
				 removed = true;
				 modificationCount++;
			 }
			 if( removeRefs ) {
				 attribute = unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
				 if( attribute != null ) {
					 removed = true;
					 modificationCount++;
				 }
			 }
			 return removed;
		 }
		 
		/**
		 * Проверка и обновление (повышение степени) типа ЭЦП.
		 * @param verifyOptions Параметры проверки.
		 * @param quirks Дополнительные параметры совместимости.
		 * @param newSigType Требуемый тип подписи.
		 * @return {@code true}, если подпись проверена и обновлена.
		 * @throws IllegalStateException Если документ был создан с отсоединенными подписываемыми данными.
		 */
		 @Override
		public boolean verifyAndUpgradeSigToType(
				SignatureVerifyOptions verifyOptions,
				SignatureCreateOptions.Quirks quirks,
				SignedDocumentSigType newSigType)
		throws CCX509InvalidSignatureFormatException,
				CCX509CertificateLoadException, CCX509CertificateNotFoundException,
				CCX509CertificateNotValidException, CCX509TimeStampException,
				CCX509Exception, IllegalArgumentException, IllegalStateException {
			// Detached documents cannot use this overload; callers with detached data must pass
			// the data as a stream.
			if( encap_content_data == null ) {
				throw new IllegalStateException("Документ було створено з відкрипленими підписуваними даними.");
			}
			ByteArrayInputStream is = new ByteArrayInputStream(encap_content_data);
			try {
				return verifyAndUpgradeSigToType(verifyOptions, quirks, is, newSigType);
			} 
			catch (IOException e) {
				// ByteArrayInputStream does no real I/O, so an IOException here is reported as an
				// internal error.
				throw new CCX509Exception("Внутрішня помилка: "+e.getLocalizedMessage(), e);
			} 
		}

		/**
		 * Проверка и обновление (повышение степени) типа ЭЦП.
		 * @param quirks Дополнительные параметры совместимости.
		 * @param is Входной поток подписанных данных.
		 * @return {@code true}, если подпись проверена и обновлена.
		 */
		 @Override
		public boolean verifyAndUpgradeSigToType(
				SignatureVerifyOptions verifyOptions,
				SignatureCreateOptions.Quirks quirks, 
				InputStream is, SignedDocumentSigType newSigType)
						throws CCX509InvalidSignatureFormatException, 
							CCX509CertificateLoadException, CCX509CertificateNotFoundException, 
							CCX509CertificateNotValidException, CCX509TimeStampException,
							CCX509Exception, IOException, IllegalArgumentException {
			// Wraps the stream in a digest function, which computes the data hash when
			// verification asks for it.
			MessageDigestFunction digestFunction = new MessageDigestFunctionImpl(is);
			return verifyAndUpgradeSigToType(verifyOptions, quirks, digestFunction, newSigType);
		}
		
		 @Override
		 public boolean verifyAndUpgradeSigToType(
					SignatureVerifyOptions verifyOptions,
					SignatureCreateOptions.Quirks quirks, 
					MessageDigestFunction digestFunction, 
					SignedDocumentSigType newSigType)
		 throws CCX509InvalidSignatureFormatException, 
				CCX509CertificateLoadException, CCX509CertificateNotFoundException, 
				CCX509CertificateNotValidException, CCX509TimeStampException,
				CCX509Exception, IOException, IllegalArgumentException {
			// Only quirks and verify options are set, so the skip flags of UpgradeSigToTypeOptions
			// keep the builder's defaults.
			UpgradeSigToTypeOptions upgradeOptions = UpgradeSigToTypeOptions.getBuilder()
					.setQuirks(quirks)
					.setSignatureVerifyOptions(verifyOptions)
					.build();

			return verifyAndUpgradeSigToType(digestFunction, newSigType, upgradeOptions);
		 }

		/**
		 * Перевіряє цифровий підпис і оновлює його до заданого типу цифрового підпису.
		 * 
		 * @param digestFunction Інтерфейс для обчислення дайджесту підписуваних даних.
		 * @param newSigType Новий тип цифрового підпису, до якого треба оновити цифровий підпис.
		 * @param upgradeOptions Задає дополнительные опції для зміни цифрового підписа.
		 * @return <code>true</code>, якщо цифровий підпис було успішно перевірено і було нараховано потрібні доповнення.
		 * @throws CCX509InvalidSignatureFormatException Якщо цифровий підпис має неправильний формат.
		 * @throws CCX509CertificateLoadException       Якщо виникла помилка при завантаженні сертифікату з даних цифрового підпису.
		 * @throws CCX509CertificateNotFoundException    Якщо не знайдено сертифікат підпису у сховищі доступних сертифікатів.
		 * @throws CCX509CertificateNotValidException    Якщо сертифікат чи CA сертифікат недійсний.
		 * @throws CCX509TimeStampException              Якщо виникла помилка перевірки елементів цифрового підпису: мітки часу або виникла помилка при створенні позначки часу. 
		 * @throws CCX509Exception                       Якщо сталася інша помилка перевірки цифрового підпису.
		 * @throws IOException Якщо виникла помилка вводу/виводу.
		 * @throws IllegalArgumentException Якщо {@code newSigType} - {@code CAdES_C}, складніший ніж {@code CAdES_X_Long} або нижчий за поточний тип.
		 */
		public boolean verifyAndUpgradeSigToType(MessageDigestFunction digestFunction, 
				SignedDocumentSigType newSigType, 
				UpgradeSigToTypeOptions upgradeOptions)
						throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
						CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509TimeStampException,
						CCX509Exception, IOException, IllegalArgumentException
		{


			// Main upgrade path: validate the requested type, add a signature timestamp if needed,
			// verify with a full revocation check, then embed certificate refs, values and
			// revocation data that the new type requires.
			SignatureVerifyOptions verifyOptions = upgradeOptions.getSignatureVerifyOptions();
			SignedDocumentSigType currentSigType = getSigType();
			// Same type means no upgrade: the result is a plain verify with the caller's options,
			// and nothing is added even if some attributes are missing.
			if ( newSigType == currentSigType ) {
				return verify(verifyOptions, digestFunction);
			}

			// Тип не може бути складнішим за CAdES_X_Long
			if ( newSigType.compareTo(SignedDocumentSigType.CAdES_X_Long) > 0 ) {
				throw new IllegalArgumentException(String.format(
						"Не підтримується тип цифрового підпису складніший ніж CAdES_X_Long: запитуваний тип %s, існуючий тип: %s",
						newSigType, currentSigType));
			}
			// Не можна зменшувати тип підпису
			if ( newSigType.compareTo(currentSigType) < 0 ) {
				throw new IllegalArgumentException(String.format(
						"Не підтримується пониження типу цифрового підпису до %s, існуючий тип: %s",
						newSigType, currentSigType));
			}
			// newSigType не CAdES_С
			if ( newSigType == SignedDocumentSigType.CAdES_C ) {
				throw new IllegalArgumentException("Непідтримуваний тип цифрового підпису: " + newSigType);
			}


			// 1. Оновити цифровий підпис до потрібного рівня.

			if ( newSigType.hasSigTimestamp() ) {
				// getSignatureTimestamps drops unparsable tokens, so a signer whose only tokens
				// are malformed counts as having none and receives a new one.
				Collection<? extends CCX509Timestamp> sigTimestamps = getSignatureTimestamps();

				// A timestamp is requested only when none exists. Existing tokens are kept as they
				// are. The TSA servers are chosen by X509Manager from the active certificate, as
				// for a timestamp made at signing.
				if ( sigTimestamps.isEmpty() ) {
					// Adding the token before verification lets the check below verify it and use
					// its time as the validation moment. A later false verification does not
					// remove it.
					addSignatureTimestamp();
				}
			}

			Set<VerifyWithResultOptions> verifyWithResultOptions = new HashSet<VerifyWithResultOptions>();
			// A full status check of every path certificate is always requested, because
			// setRevocationInfo needs a successful OCSP status for each non-root certificate.
			verifyWithResultOptions.add(VerifyWithResultOptions.COMPLETE_REV_CHECK);

			if (upgradeOptions.getSkipSignatureVerify()) {
				verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_SIGNATURE_VERIFICATION);
			}
			if (upgradeOptions.getSkipSigTimestampVerify()) {
				verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_SIG_TIMESTAMP_VERIFICATION);
			}
			if (upgradeOptions.getSkipDataTimestampVerify()) {
				verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_DATA_TIMESTAMP_VERIFICATION);
			}


			SignatureVerifyOptions.Builder builder = SignatureVerifyOptions.getBuilder().set(verifyOptions);
			// Promoting IGNORE to VERIFY_IF_PRESENT makes the new or existing timestamp set the
			// validation time; the other caller options are copied unchanged by
			// set(verifyOptions).
			if ( verifyOptions.getSignatureTimestampOption() == SignatureVerifyOptions.TimestampOption.IGNORE ) {
				builder.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.VERIFY_IF_PRESENT);
			}
			verifyOptions = builder.build();
			SigVerificationResult verificationResult = verifyWithResult(verifyOptions, digestFunction, verifyWithResultOptions);
			// An invalid signature stops here before any certificate or revocation attribute is
			// written; exceptions from verification propagate unchanged.
			if ( ! verificationResult.isSigValid() ) {
				return false;
			}

			// Цей CertificationPath використовується для додавання
			// CA-сертифікатів до цифрового підпису, а його сертифікат
			// підпису - для вбудовування в цифровий підпис.

			CertificationPath certPath = verificationResult.getCertPath();

			SignatureCreateOptions.Quirks quirks = upgradeOptions.getQuirks();
			boolean caCertRefsIITQuirksEnabled = SignatureCreateOptions.Quirks.getCaCertRefsIITQuirksEffectiveValue(
					quirks, SignedDocumentImpl.this.x509Mgr.getConfig());

			boolean addCertValues = newSigType.hasCertValues();
			boolean addCertRefs = newSigType.hasCertRefs();

			if ( addCertRefs ) {
				// The signer certificate goes into the document list only for types that carry
				// certificate values; references alone need no embedded certificate.
				if ( addCertValues ) {
					CCX509Certificate signerCert = certPath.getUserCert();
					embedSignerCert(signerCert);
				}

				setCACertificates(caCertRefsIITQuirksEnabled, certPath, addCertValues);
			}

			boolean addRevCheckValues = newSigType.hasRevocationValues();
			if ( addRevCheckValues ) {

				// Reuses the statuses gathered during verification; no new status request is made
				// here.
				CertificateRevocationCheckResult revCheckResult = verificationResult.getRevocationCheckResult();

				setRevocationInfo(quirks, certPath, revCheckResult);
			}

			// True means verified and upgraded; setRevocationInfo may still throw
			// IllegalArgumentException when a status is missing or unsuccessful, after the
			// certificate attributes were written.
			return true;
		}

		@Override
		public void downgradeSignature(SignedDocumentSigType newSigType) throws IllegalArgumentException {
		 // The current type is inferred by getSigType, so only attributes that inference
		 // recognises decide what is removed.
		 SignedDocumentSigType currentSigType = getSigType();
		 if( newSigType == currentSigType ) {
			 // Ничего не делается
			 return;
		 }
		 // Raising the type is rejected; verifyAndUpgradeSigToType is the path for that.
		 if( newSigType.compareTo(currentSigType) > 0 ) {
			  throw new IllegalArgumentException(
			  				"Неприпустиме значення типу цифрового підпису: " + newSigType);
		 }
		 if( newSigType == SignedDocumentSigType.CAdES_C ) 
			 throw new IllegalArgumentException(
					 "Непідтримуваний тип цифрового підпису: " + newSigType);
		 
		 boolean removeCertRefs = false;
		 boolean removeCertValues = false;
		 boolean removeSigTimestamp = false;
		 boolean removeRevRefs = false;
		 boolean removeRevValues = false;
		 
		 // Flags compare the capabilities of the two types; losing references also drops the
		 // matching values, since values without references cannot be matched. Example:
		 // CAdES_X_Long to CAdES_T removes both certificate attributes and both revocation
		 // attributes while keeping the timestamps.
		 if( currentSigType.hasCertRefs() && !newSigType.hasCertRefs() ) {
			// Вместе со ссылками на сертификаты удаляются и сами сертификаты.
			removeCertValues = true;
			removeCertRefs = true; 
		 }
		 if( currentSigType.hasCertValues() && !newSigType.hasCertValues() ) {
			 removeCertValues = true;
		 }
		 if( currentSigType.hasSigTimestamp() && !newSigType.hasSigTimestamp() ) {
			 removeSigTimestamp = true;
		 }
		 if( currentSigType.hasRevocationRefs() && !newSigType.hasRevocationRefs() ) {
			 // Вместе со ссылками на ответы OCSP удаляются и сами ответы.
			 removeRevValues = true;
			 removeRevRefs = true;
		 }
		 if( currentSigType.hasRevocationValues() && !newSigType.hasRevocationValues() ) {
			 removeRevValues = true;
			 removeRevRefs = true;
		 }
		 
		 // Удаление перечисленных атрибутов
		 if( removeCertRefs ) {
			 unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
			 modificationCount++;
		 }
		 if( removeCertValues ) {
			 unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_certValues);
			 modificationCount++;
		 }
		 if( removeSigTimestamp ) {
			 unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			 modificationCount++;
		 }
		 if( removeRevRefs ) {
			 unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
			 modificationCount++;
		 }
		 if( removeRevValues ) {
			 unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_revocationValues);
			 modificationCount++;
		 }
		}

		@Override
		public String toString() {
			// Never throws: a path build failure shows a placeholder and a bad signing time shows
			// the n/a marker, so it is usable in logs for any signer.
			StringBuffer sb = new StringBuffer();
			try {
				CCX509Certificate cert = this.getSignerCertPath().getUserCert();
				sb.append(X509CertHelper.getCertNamesSerialAndKeyIdText(cert));
			} catch(Exception e) {
				DebugHelper.println("SignerInfo: "+e.getLocalizedMessage());
				DebugHelper.println(e);
				sb.append("<Інформація про сертифікат не може бути отримана>");
			}
			sb.append('\n');
			Date signing_time = null;
			try {
				signing_time = this.get_signing_time();
			} catch(Exception e) {
			}
			sb.append("Час підпису:\t");
			if( signing_time == null )
				sb.append("н/д");
			else 
				sb.append( signing_time.toString() );
			return sb.toString();
		}
		
		/**
		 * Метки времени подписи, вложенные в цифровую подпись.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public Collection<? extends CCX509Timestamp> getSignatureTimestamps() {
			// Unparsable tokens are skipped and logged only in debug mode, so the result may be
			// shorter than the attribute's value list.
			X509Attribute attr = unauthAttributes.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			if( attr == null || attr.isEmpty() )
				return Collections.emptyList();
			ArrayList<TimestampImpl> timestampList = new ArrayList<TimestampImpl>();
			Collection<? extends DEREncodable> values = attr.getValues();
			for(DEREncodable o : values) {
				try {
					// Tokens are bound to the document's X509Manager, which their later signature
					// checks use.
					TimestampImpl ts = TimestampImpl.getInstance(SignedDocumentImpl.this.x509Mgr, o);
					timestampList.add(ts);
				} catch(IllegalArgumentException e) {
					if( DebugHelper.debugging() ) {
						DebugHelper.println("Error parsing signature timestamp.");
						DebugHelper.println(e);
					}
				}
			}
			return timestampList;
		}
		
	    /* (non-Javadoc)
	     * @see com.lorrivel.ccx509.CCX509SignerInfo#getContentTimestamps()
		 */
		@Override
		public Collection<CCX509Timestamp> getContentTimestamps() {
				// Content timestamps live in the signed attributes, unlike signature timestamps,
				// because sign adds them before the signature is made.
				X509Attribute attr = authAttributes.get(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp);
				if( attr == null || attr.isEmpty() )
					return Collections.emptyList();
				ArrayList<CCX509Timestamp> tsList = new ArrayList<CCX509Timestamp>();
				Iterator<DEREncodable> it = attr.iterator();
				for (Iterator<DEREncodable> iterator = it; iterator.hasNext();) {
					DEREncodable o = iterator.next();
					try {
						CCX509Timestamp ts = TimestampImpl.getInstance(SignedDocumentImpl.this.x509Mgr, o);
						tsList.add(ts);
					} catch(IllegalArgumentException e) {
						if( DebugHelper.debugging() ) {
							DebugHelper.println("Error parsing content timestamp.");
							DebugHelper.println(e);
						}
					}
				}
				return tsList;
		}


		@Override
		public CCX509Timestamp getContentTimestamp() {
			// Returns the first token that parses, skipping malformed ones; null when none parses.
			X509Attribute attr = authAttributes.get(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp);
			if( attr == null || attr.isEmpty() )
				return null;
			Iterator<DEREncodable> it = attr.iterator();
			for (Iterator<DEREncodable> iterator = it; iterator.hasNext();) {
				DEREncodable o = iterator.next();
				try {
					CCX509Timestamp ts = TimestampImpl.getInstance(SignedDocumentImpl.this.x509Mgr, o);
					return ts;
				} catch(IllegalArgumentException e) {
					if( DebugHelper.debugging() ) {
						DebugHelper.println("Error parsing content timestamp.");
						DebugHelper.println(e);
					}
				}
			}
			return null;
		}


		/**
		 * Goes through getSignerInfo, so pending attribute edits are encoded as a side effect.
		 */
		public AlgorithmIdentifier getDigestAlgorithm() {
			return this.getSignerInfo().getDigestAlgorithm();
		}
		
		public AlgorithmIdentifier getDigestEncryptionAlgorithm() {
			return this.getSignerInfo().getDigestEncryptionAlgorithm();
		}
		
		/**
		 * Reads the field directly: attribute edits never change the signature value, so no
		 * rebuild is needed.
		 */
		public ASN1OctetString getEncryptedDigest() {
			return signerInfo.getEncryptedDigest();
		}
		
		public SignerIdentifier getSID() {
			return signerInfo.getSID();
		}
		
		/**
		 * Rebuilds the library structure from the current attribute sets when edits are pending,
		 * keeping SID, algorithms and signature value. The signed set is always encoded; an empty
		 * unsigned set is omitted by passing null.
		 */
		public ply.bouncycastle.asn1.cms.SignerInfo getSignerInfo() {
			if( this.modificationCount > 0) {
				ASN1Set authAttrs = this.authAttributes.toASN1Set();
				ASN1Set unauthAttrs = null;
				if( !this.unauthAttributes.isEmpty() )
					unauthAttrs = this.unauthAttributes.toASN1Set();
				ply.bouncycastle.asn1.cms.SignerInfo signerInfo = new ply.bouncycastle.asn1.cms.SignerInfo(
							this.signerInfo.getSID(), 
							this.signerInfo.getDigestAlgorithm(), 
							authAttrs,
							this.signerInfo.getDigestEncryptionAlgorithm(), 
							this.signerInfo.getEncryptedDigest(), 
							unauthAttrs);
				this.signerInfo = signerInfo;
				this.modificationCount = 0;
			}
			return this.signerInfo;
		}

		
		
		/* (non-Javadoc)
		 * @see ply.bouncycastle.asn1.ASN1Encodable#toASN1Object()
		 */
		@Override
		public DERObject toASN1Object(){
			// Used for DER encoding of this signer, for example by importSignerInfo when it clones
			// a signer, so pending edits are included.
			return this.getSignerInfo().getDERObject();
		}
		
		/**
		 * Полный список ссылок на OCSP-ответы и списки отозванных 
		 * сертификатов.
		 */
		public CompleteRevocationRefs getCompleteRevocationRefs() throws CCX509InvalidSignatureFormatException {
			// Only the first attribute value is read; absent or empty attributes give null, a
			// malformed value throws the checked format exception.
			X509Attribute attr = unauthAttributes.get(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
			if( attr == null || attr.isEmpty() )
				return null;
			DEREncodable obj = (DEREncodable)( attr.getValues().iterator().next() );
			if( obj == null ) return null;
			try {
				CompleteRevocationRefs refs = CompleteRevocationRefs.getInstance(obj);
				return refs;
			} catch (IllegalArgumentException e) {
				throw new CCX509InvalidSignatureFormatException("Помилка у форматі атрибута id-aa-ets-revocationRefs: "+e.getLocalizedMessage(), e);
			}
		}
		
		/**
		 * Полный список значений OCSP-ответов и списков отозванных
		 * сертификатов.
		 */
		public RevocationValues getCompleteRevocationValues() throws CCX509InvalidSignatureFormatException {
			// Same rules as getCompleteRevocationRefs: first value only, null when absent, format
			// exception when malformed.
			X509Attribute attr = unauthAttributes.get(PKCSObjectIdentifiers.id_aa_ets_revocationValues);
			if( attr == null || attr.isEmpty() )
				return null;
			DEREncodable obj = (DEREncodable)( attr.getValues().iterator().next() );
			if( obj == null ) return null;
			try {
				RevocationValues revValues = RevocationValues.getInstance(obj);
				return revValues;
			}
			catch (IllegalArgumentException e) {
				throw new CCX509InvalidSignatureFormatException("Помилка у форматі атрибута id-aa-ets-revocationValues: "+e.getLocalizedMessage(), e);
			}
		}
		
		/**
		 * Верификация одной метки времени подписи<br />
		 * 
		 * Выполняется проверка корректности цифровой подписи метки
		 * и соответствие хеш значения из метки значению хеш-функции
		 * от значения подписи документа.
		 * @param ts Проверяемая метка времени.
		 * @throws CCX509TimeStampException Метка времени некорректна.
		 */
		public void verifySignatureTimestamp(TimestampImpl ts) throws CCX509TimeStampException{
			
			// The token must cover exactly the signature octets, the bytes addSignatureTimestamp
			// sent for stamping.
			byte[] encryptedDigest = getEncryptedDigest().getOctets();
			boolean sigValid = false;
			// The token's own signature is checked first; a failing check throws before any hash
			// is computed.
			try {
				sigValid = ts.verifySignature();
			} catch (CCX509Exception e) {
				throw new CCX509TimeStampException("Неможливо перевірити цифровий підпис позначки часу: "+e.getLocalizedMessage(), e);
			}
			if( !sigValid )
				throw new CCX509TimeStampException("Недійсний цифровий підпис позначки часу цифрового підпису.");
			
			MessageImprint msgImprint = ts.getMessageImprint();
			byte[] tsContentHash = msgImprint.getHashedMessage();
			
			Digest digest;
			try {
				// The hash algorithm comes from the token's message imprint, not from this signer,
				// so tokens using another supported algorithm still verify.
				digest = DigestFactory.getInstance(msgImprint.getHashAlgorithm());
			} catch (CCX509UnsupportedAlgorithmException e) {
				throw new CCX509TimeStampException("Непідтримуваний алгоритм гешування у позначці часу.", e);
			}
			digest.update(encryptedDigest, 0, encryptedDigest.length);
			byte[] digestValue = new byte[digest.getDigestSize()];
			digest.doFinal(digestValue, 0);
			
			if( !Arrays.equals(digestValue, tsContentHash) )
				throw new CCX509TimeStampException("Недійсна позначка часу цифрового підпису, тому що вона не відповідає даним.");
		}
		
		/**
		 * Верификация всех меток времени на цифровой подписи.
		 * @return Самая ранняя метка времени в списке
		 * @throws CCX509TimeStampException
		 */
		public TimestampImpl verifyAllSignatureTimestamps(Collection<? extends CCX509Timestamp> tsList) throws CCX509TimeStampException {
			// Verifies every token; use the two-argument form to only pick the earliest.
			return verifyAllSignatureTimestamps(tsList, false);
		}
		
		/**
		 * Верификация всех меток времени на цифровой подписи.
		 * @param skipSigTimestampVerification Не проверять метки, только выбрать самую раннюю.
		 * @return Самая ранняя метка времени в списке
		 * @throws CCX509TimeStampException
		 */
		public TimestampImpl verifyAllSignatureTimestamps(Collection<? extends CCX509Timestamp> tsList, boolean skipSigTimestampVerification) throws CCX509TimeStampException {
			// Returns null for an empty list; callers then keep their earlier validation time.
			TimestampImpl oldestTimestamp = null;
			Date oldestDate = null;
			
			// Сортируем по времени с самой ранней к более поздней
			ArrayList<CCX509Timestamp> sortedTsList = new ArrayList<CCX509Timestamp>(tsList);
			Collections.sort(sortedTsList, new Comparator<CCX509Timestamp>(){
				@Override
				public int compare(CCX509Timestamp left, CCX509Timestamp right) {
					long timeLeft = left.getTime().getTime();
					long timeRight = right.getTime().getTime();
					return (int) (timeLeft - timeRight);
				}
			});
			Iterator<? extends CCX509Timestamp> it = tsList.iterator();
			while( it.hasNext() ) {
				// Every element must be a TimestampImpl, the type getSignatureTimestamps produces;
				// a single token that fails verification throws even if others are valid.
				TimestampImpl ts = (TimestampImpl)it.next();
				if( !skipSigTimestampVerification )
					verifySignatureTimestamp(ts);
				Date date = ts.getTime();
				if (oldestDate != null) {
					// Strict before() keeps the first of several tokens with equal times.
					if (date.before(oldestDate)) {
						oldestDate = date;
						oldestTimestamp = ts;
					}
				}
				else {
					oldestDate = date;
					oldestTimestamp = ts;
				}
			}
			return oldestTimestamp;
		}
		
		/**
		 * Проверка подписи с возвратом пути сертификации и результата
		 * проверки статусов сертификатов.
		 * @param detached_data Поток подписанных данных.
		 */
		SigVerificationResult verifyWithResult(SignatureVerifyOptions options,
				InputStream detached_data, Set<? extends VerifyWithResultOptions> verifyOptions) 
				throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
				CCX509CertificateNotValidException, CCX509TimeStampException,
				CCX509Exception, IOException {
			
			// Stream form, kept for package callers; it only wraps the stream in a digest
			// function.
			MessageDigestFunction digestFunction = new MessageDigestFunctionImpl(detached_data);
			return verifyWithResult(options, digestFunction, verifyOptions);
		}
		
		/**
		 * Order of checks: algorithms and signed attributes, signer path, signature timestamps,
		 * path validation at the chosen time, data hash, content timestamps, then the signature
		 * value itself. Format errors throw, while a hash mismatch or a bad signature value
		 * returns a result with sigValid false.
		 */
		SigVerificationResult verifyWithResult(
				SignatureVerifyOptions options, 
				MessageDigestFunction digestFunction, Set<? extends VerifyWithResultOptions> verifyOptions) 
		throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, 
				CCX509CertificateNotValidException, CCX509TimeStampException, 
				CCX509Exception, IOException {

			boolean skipSignatureVerification = verifyOptions.contains(VerifyWithResultOptions.SKIP_SIGNATURE_VERIFICATION);
			boolean skipDataTimestampVerification = verifyOptions.contains(VerifyWithResultOptions.SKIP_DATA_TIMESTAMP_VERIFICATION);
			boolean skipSigTimestampVerification = verifyOptions.contains(VerifyWithResultOptions.SKIP_SIG_TIMESTAMP_VERIFICATION);

			// Получаем параметры из подписи
			AlgorithmIdentifier digest_alg_id = this.getDigestAlgorithm();
			// A digest algorithm missing from the SignedData list is only logged, not rejected.
			boolean algIdFound = false;
			for(AlgorithmIdentifier algId : digest_algorithms ) {
				if( SignedDocumentImpl.this.equalsAlgIds(digest_alg_id, algId ) ) {
					algIdFound = true;
					break;
				}
			}
			if( !algIdFound ) {
				DebugHelper.println("verifyWithResult: Digest algorithm specified in "
						+ "SignerInfo, not found in digestAlgorithms list in SignedData: "
						+digest_alg_id);
			}
			
			AlgorithmIdentifier signature_alg_id = this.getDigestEncryptionAlgorithm();
			// Only the two DSTU 4145 signature OIDs are accepted; anything else throws before any
			// certificate work.
			if( !signature_alg_id.getAlgorithm().equals(DSTUObjectIdentifiers.dstu4145_pb_le) &&
				!signature_alg_id.getAlgorithm().equals(DSTUObjectIdentifiers.dstu4145_pb_dstu)		
			)
				throw new CCX509InvalidSignatureFormatException(
						MessageFormat.format("Непідтримуваний алгоритм цифрового підпису: {0}.",
						signature_alg_id.getAlgorithm().getId()));
			
			
			// Проверим, что есть подписанные аттрибуты
			if( authAttributes.isEmpty() ) {
				throw new CCX509InvalidSignatureFormatException("Відсутні підписані атрибути.");
			}
			
			// Top-level signers must have signed the document's own content type; a mismatch is a
			// format error.
			if( !counterSignature ) {
				// Проверяем, что подписан правильный тип данных.
				// Для контрсигнатуры данная проверка не выполняется.
				ASN1ObjectIdentifier content_type = this.get_content_type();
				if( !content_type.equals(encap_content_type) ) {
					throw new CCX509InvalidSignatureFormatException(
						"У підписаних атрибутах значення content-type не співпадає з тим, шо вказане у SignedData.");
				}
			}
			
			// Значение хэш-функции сообщения
			byte[] messageDigestBytes = this.get_message_digest();
			// Идентификаторы сертификата подписчика из атрибута id_aa_signingCertificateV2
			ESSCertIDv2[] cert_id_v2_list = null;
			// cert_id_v2_list is not used further in this method; reading it makes a missing or
			// malformed id_aa_signingCertificateV2 fatal unless relaxed checking is enabled.
			if( !relaxed_attribute_checking ) {
				cert_id_v2_list = this.get_cert_id_v2();
			}
			// Время подписи (не обязательно достоверное)
			Date signing_time;
			// The signer-claimed signing time is used only when the option asks for it; otherwise
			// validation time starts as the current time.
			if( options.getUseUntrustedSigType() ) {
				signing_time = this.get_signing_time();
			}
			else {
				signing_time = null;
			}
			CertificationPath certPath = getSignerCertPath();
			CCX509Certificate signer_cert = certPath.getUserCert();

			// Проверка меток времени подписи
			if( signing_time == null )
				signing_time = new Date();
			SignatureVerifyOptions.TimestampOption sigTimestampOption = 
					options.getSignatureTimestampOption();
			if( sigTimestampOption != SignatureVerifyOptions.TimestampOption.IGNORE ) {
				Collection<? extends CCX509Timestamp> tsList = this.getSignatureTimestamps();
				TimestampImpl oldestTimestamp = null;
				if( !tsList.isEmpty() ) {
					oldestTimestamp = verifyAllSignatureTimestamps(tsList, skipSigTimestampVerification);
				}
				else if( sigTimestampOption == SignatureVerifyOptions.TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT ) {
					throw new CCX509TimeStampException("Цифровий підпис не був завірений позначкою часу.");
				}
				// The earliest valid signature timestamp overrides either choice. Example: claimed
				// time T0, tokens at T1 < T2: the path is validated at T1.
				if( oldestTimestamp != null )
					signing_time = oldestTimestamp.getTime();
			}
			
			// Проверка достоверности сертификата подписчика
			CertificateRevocationCheckResult revCheckResult = null;
			if( !options.getSkipCertValidityCheck() ) {
				// A fresh validator for SIGN_VERIFY whose parameters are adjusted below and
				// written back before validation.
				CertificationPathBuilder pathBuilder = SignedDocumentImpl.this.x509Mgr.getCertPathBuilder();
				CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.SIGN_VERIFY;
				CertificationPathValidator certPathValidator = 
						SignedDocumentImpl.this.x509Mgr.getCertPathValidator(op);
				CertificationPathValidatorParameters validatorParams = certPathValidator.getParameters();
				validatorParams.setCertPathBuilder(pathBuilder);
				CertificateRevocationCheckerParameters revParams = validatorParams.getRevocationCheckerParams();
				boolean revParamsModified = false;
				// The full check runs unless the caller limits checking to the signer, and
				// COMPLETE_REV_CHECK forces it even then. Removing ONLY_END_ENTITY and SOFT_FAIL
				// makes every path certificate's status count.
				if( !options.getLimitRevocationCheckToSignerOnly() 
						|| verifyOptions.contains(VerifyWithResultOptions.COMPLETE_REV_CHECK) ) {
					// Полная проверка статусов всех сертификатов пути
					validatorParams.setSkipRevocationCheck(false);
					revParams.removeOptions(
						CertificateRevocationCheckerParameters.Option.PREFER_CRLS,
						CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY,
						CertificateRevocationCheckerParameters.Option.SOFT_FAIL);
					revParamsModified = true;
				}
				// Embedded OCSP responses come from buildRevocationCheckerInfo, which throws when
				// usage is required and data is missing. Online checking is allowed as fallback
				// only when embedded data is not required.
				if( options.getEmbeddedCertStatusUsage().enabled() ) {
					// Использование вложенных в подпись ответов OCSP
					Map<CCX509Certificate, List<BasicOcspResponse>> ocspResponses = buildRevocationCheckerInfo(options, certPath);
					revParams.setOcspResponses(ocspResponses);
					if( options.getLimitRevocationCheckToSignerOnly() )
						revParams.setOption(CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY);
					if( !options.getEmbeddedCertStatusUsage().required() )
						revParams.setOption(CertificateRevocationCheckerParameters.Option.ALLOW_ONLINE_CHECK_IF_OFFLINE_MISSING);
					revParamsModified = true;
				}
				if( revParamsModified )
					validatorParams.setRevocationCheckerParams(revParams);
				certPathValidator.setParameters(validatorParams);
				// Проверка пути сертификации на момент подписи
				certPathValidator.validate(op, certPath, signing_time);
				revCheckResult = certPathValidator.getRevocationCheckResult();
			}
			else {
				// With validity checking skipped, an empty result stands in so callers can still
				// read statuses.
				revCheckResult = CertificateRevocationCheckResult.getEmptyInstance();
			}
			
			// When signature verification is skipped, the result reports valid. Only the checks that
			// ran above back this value; the content hash, the content timestamps and the signature
			// value are not checked.
			if( skipSignatureVerification )
				return new SigVerificationResult(true, certPath, revCheckResult);
			
			try {
				// Used only as a type check: digest algorithms that are not GOST 34.311 are
				// reported as unsupported.
				G34311AlgorithmIdentifier.getInstance(digest_alg_id );
			} catch( IllegalArgumentException iae ) {
				throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм гешування: "+digest_alg_id.getAlgorithm() );
			}
			// Вычисляем хеш данных
			byte[] content_hash_bytes = calculateMessageDigestFunction(digest_alg_id, digestFunction);
			
			// Сравниваем с хешем из атрибутного набора
			if( !Arrays.equals(content_hash_bytes, messageDigestBytes) ) {
				DebugHelper.println("Геш даних не співпадає з гешем у атрибуті message-digest.");
				return new SigVerificationResult(false, certPath, revCheckResult);
			}
			
			SignatureVerifyOptions.TimestampOption dataTimestampOption = options.getDataTimestampOption();
			// Content timestamps are checked against the computed content hash directly, unlike
			// signature timestamps, which hash the signature value first.
			if( !skipDataTimestampVerification && dataTimestampOption != SignatureVerifyOptions.TimestampOption.IGNORE ) {
				// Проверка меток времени на подписанные данные
				Collection<CCX509Timestamp> tsList = this.getContentTimestamps();
				if(!tsList.isEmpty()) {
					Iterator<CCX509Timestamp> it=tsList.iterator(); 
					while(it.hasNext()) {
						TimestampImpl ts = (TimestampImpl)it.next();
						// Null entries are skipped; getContentTimestamps adds only parsed tokens.
						if(ts!=null) {
						  if( !ts.verifySignature() ) // проверка подписи метки времени
							throw new CCX509TimeStampException("Недійсний цифровий підпис позначки часу підписаних даних.");
						  byte[] tsContentHash = ts.getMessageImprint().getHashedMessage();
						  if( !Arrays.equals(content_hash_bytes, tsContentHash) )
							throw new CCX509TimeStampException("Недійсна позначка часу підписаних даних.");
						}
					}
				}
				else {
					if( dataTimestampOption == SignatureVerifyOptions.TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT )
						throw new CCX509TimeStampException("Відсутня позначка часу підписаних даних.");
				}
			}

			// Проверка подписи сообщения
			// Получаем носитель ключей
			KeyMediaProvider media_provider = SignedDocumentImpl.this.x509Mgr.getKeyMedia();
			// Создаем проверятеля на основе сертификата
			SignatureProvider sign_provider = media_provider.init_verify(signer_cert);
			
			// Сначала предполагается, что подпись вычислена на DER-представлении
			// подписываемых аттрибутов с тегом SET.
			DERTaggedObject tagged_authenticated_attributes = new DERTaggedObject(false, 0, authAttributes);
			byte[] signed_attributes_bytes = tagged_authenticated_attributes.getDEREncoded();
			signed_attributes_bytes[0] = 0x31;
			sign_provider.update(signed_attributes_bytes);
			
			byte[] signature = this.getEncryptedDigest().getOctets();
			// Если в блоке signature оказались завернутые в OCTET STRING данные,
			// пытаемся извлечь из них значение подписи.
			if( signature[0] == 0x04 && signature[1] == signature.length - 2) {
				DebugHelper.println("'signature' field seems contain signature value enveloped in OCTET STRING - wrong!");
				if( options.getAllowDoubleEnvelopedSig() ) {
					byte[] newSignature = new byte[signature.length - 2];
					System.arraycopy(signature, 2, newSignature, 0, signature.length - 2);
					signature = newSignature;
					if( DebugHelper.debugging() )
						DebugHelper.println("New signature value: "+DSTUUtils.toHex(signature));
				}
			}
			
			// DSTUSignEngine debug settings are static and shared by every user of the engine;
			// they are swapped in only around the verify call.
			boolean prevSignEngineDebugState = DSTUSignEngine.enableDebugOutput;
			PrintStream prevSignEngineDebugOut = DSTUSignEngine.debugOut;
			if( enableDebugOutput ) {
			  DSTUSignEngine.enableDebugOutput = true;
			  DSTUSignEngine.debugOut = debugOut;
			}
			boolean signature_valid = sign_provider.verify_signature(signature);
			if( enableDebugOutput ) {
			  DSTUSignEngine.enableDebugOutput = prevSignEngineDebugState;
			  DSTUSignEngine.debugOut = prevSignEngineDebugOut;
			}
			
			// Fallback for signatures made over the attributes with an explicit [0] tag. It
			// re-reads the signature octets, so the value unwrapped above is not reused.
			if( !signature_valid ) {
				// Повторная проверка с подписанными атрибутами,
				// закодированными с явным тегом [0].
				sign_provider = media_provider.init_verify(signer_cert);
				tagged_authenticated_attributes = new DERTaggedObject(true, 0, authAttributes);
				signed_attributes_bytes = tagged_authenticated_attributes.getDEREncoded();
				sign_provider.update(signed_attributes_bytes);
				signature = this.getEncryptedDigest().getOctets();
				signature_valid = sign_provider.verify_signature(signature);
			}

			return new SigVerificationResult(signature_valid, certPath, revCheckResult);
		}
		
		@Override
		public boolean verify(
				SignatureVerifyOptions options, 
				InputStream detached_data)
		throws CCX509InvalidSignatureFormatException,
		CCX509CertificateLoadException, CCX509CertificateNotValidException,
		CCX509TimeStampException, CCX509Exception, IOException {
			// An empty option set means no step is skipped and no forced full revocation check.
			Set<? extends VerifyWithResultOptions> verifyWithResultOptions = Collections.emptySet();
			MessageDigestFunction digestFunction = new MessageDigestFunctionImpl(detached_data);
			SigVerificationResult verifyResult = this.verifyWithResult(options, digestFunction, verifyWithResultOptions);
			return verifyResult.getSigValid();
		}
		
	    /* (non-Javadoc)
		 * @see com.lorrivel.ccx509.CCX509SignerInfo#verify(SignatureVerifyOptions, MessageDigestFunction)
	     */
		@Override
		public boolean verify(
				SignatureVerifyOptions options, 
				MessageDigestFunction digestFunction)
		throws CCX509InvalidSignatureFormatException,
		CCX509CertificateLoadException, CCX509CertificateNotValidException,
		CCX509TimeStampException, CCX509Exception, IOException {
			Set<? extends VerifyWithResultOptions> verifyWithResultOptions = Collections.emptySet();
			SigVerificationResult verifyResult = this.verifyWithResult(options, digestFunction, verifyWithResultOptions);
			return verifyResult.getSigValid();
		}
		
		@Override
		public boolean verify(SignatureVerifyOptions options)
				throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException,
				CCX509TimeStampException, CCX509Exception, IllegalStateException {
			// Detached documents need the stream overload; here the embedded bytes are read.
			byte[] encapsulatedContentData = this.getEncapContentData();
			if( encapsulatedContentData == null ) {
				throw new IllegalStateException("Документ було створено з відкрипленими підписуваними даними.");
			}
			ByteArrayInputStream is = new ByteArrayInputStream(encapsulatedContentData);
			try {
				return verify(options, is);
			} catch (IOException e) {
				throw new CCX509Exception("Внутрішня помилка: "+e.getLocalizedMessage(), e);
			} 
		}
		
		/* (non-Javadoc)
		 * @see com.lorrivel.ccx509.CCX509SignerInfo#getCertIdInfo()
		 */
		@Override
		public CertificateIdentifierInfo getCertIdInfo() {
			// A new identifier is built on each call; removeEmbeddedCertificates compares these by
			// equals.
			SignerIdentifier sid = this.getSID();
			CertificateIdentifier certId = new CertificateIdentifier(sid);
			return certId;
		}
		
		/**
		 * Предполагаемый тип ЭЦП по данным текущего подписанта.
		 */
		@Override
		public SignedDocumentSigType getSigType() {
			// Infers the CAdES level from which attributes are present; it does not verify them.
			// Levels build on each other: a signature timestamp gives T, plus CA refs and
			// revocation refs gives C, plus CA values and OCSP values gives X_Long.
			boolean hasSigPolicyId = false;
			boolean hasCACertRefs = false;
			boolean hasCACertValues = false;
			boolean hasRevocationRefs = false;
			boolean hasRevocationValues = false;
			boolean hasSignatureTimestamp = false;
			
			// Проверка наличия политики подписи
			if( this.authAttributes != null ){
				X509Attribute sigPolicyAttr = this.authAttributes.get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
				if( sigPolicyAttr != null && !sigPolicyAttr.isEmpty() ) {
					hasSigPolicyId = true;
				}
			}
			
			try {
				// Проверка наличия ссылок на сертификаты
				Collection<? extends OtherCertIdWithQuirks> certRefs = this.getCompleteCertificateRefs(false);
				if( certRefs.size() > 0 ) 
					hasCACertRefs = true;

				// Проверка наличия сертификатов ЦС
				Set<? extends CCX509Certificate> certValues = this.get_embedded_ca_certificates();
				if( certValues.size() > 0 ) 
					hasCACertValues = true;
			} catch(CCX509InvalidSignatureFormatException e) {
				// Unreadable certificate references make the result CAdES_BES even when a policy
				// or timestamps exist.
				DebugHelper.println("getSigType: error in complete certificate refs: "+e.getLocalizedMessage());
				DebugHelper.println(e);
				// Если не можем прочесть, то дальше не имеет смысла проверять
				return SignedDocumentSigType.CAdES_BES;
			}
			
			// Проверка наличия ссылок на ответы OCSP
			try {
				CompleteRevocationRefs revRefs = this.getCompleteRevocationRefs();
				if( revRefs != null && !revRefs.isEmpty() )
					hasRevocationRefs = true;
			} catch(CCX509InvalidSignatureFormatException e) {
				DebugHelper.println("Error in complete revocation references: "+e.getLocalizedMessage());
				DebugHelper.println(e);
			}
			
			// Проверка наличия значений ответов OCSP
			if( hasRevocationRefs ) {
				try {
					RevocationValues revValues = this.getCompleteRevocationValues();
					if( revValues != null && revValues.hasOcspVals() ) {
						hasRevocationValues = true;
					}
				} catch(CCX509InvalidSignatureFormatException e) {
					DebugHelper.println("Error in complete revocation values: "+e.getLocalizedMessage());
					DebugHelper.println(e);
				}
			}
			
			// Проверка наличия меток времени подписи
			Collection<? extends CCX509Timestamp> sigTimestamps = this.getSignatureTimestamps();
			if( !sigTimestamps.isEmpty() ) {
				hasSignatureTimestamp = true;
			}
			
			// Предположение типа ЭЦП
			SignedDocumentSigType sigType = SignedDocumentSigType.CAdES_BES;
			// A policy id gives EPES only without timestamps; once a timestamp exists the result
			// is T or higher and the policy no longer shows. Example: timestamp, CA refs and
			// revocation refs without CA values give CAdES_C.
			if( hasSigPolicyId ) 
				sigType = SignedDocumentSigType.CAdES_EPES;
			if( hasSignatureTimestamp ) {
				sigType = SignedDocumentSigType.CAdES_T;
				if( hasCACertRefs && hasRevocationRefs ) {
					sigType = SignedDocumentSigType.CAdES_C;
					if( hasCACertValues && hasRevocationValues ) {
						sigType = SignedDocumentSigType.CAdES_X_Long;
					}
				}
			}
			return sigType;
		}
	}
	
	/**
	 * Перечисление для итерирования значений SignerInfo
	 */
	class SignerInfoEnumeration implements Enumeration<CCX509SignerInfo> {
		// Текущий индекс элемента
		int current_index = 0;

		/**
		 * Walks the live signer list by index, so removals made elsewhere during iteration shift
		 * the remaining elements.
		 */
		public boolean hasMoreElements() {
			if (!signer_infos.isEmpty()
					&& current_index < signer_infos.size()) 
				return true;
			else
				return false;
		}

		/**
		 * Throws NoSuchElementException past the end, as the Enumeration contract asks.
		 */
		public CCX509SignerInfo nextElement() {
			if (!signer_infos.isEmpty()
					&& current_index < signer_infos.size()) 
				return (CCX509SignerInfo) signer_infos.get(current_index++);
			else
				throw new NoSuchElementException();
		}
	}

	/**
	 * Iterator класс для SignerInfo
	 * 
	 */
	protected class SignerInfoIterator implements Iterator<CCX509SignerInfo> {
		/**
		 * Index of the next element; last_next_element marks whether remove is allowed.
		 */
		private int current_index = 0;
		private CCX509SignerInfo last_next_element = null;

		SignerInfoIterator() {
		}

		public boolean hasNext() {
			if (!signer_infos.isEmpty()
					&& current_index < signer_infos.size())
				return true;
			else
				return false;
		}

		/**
		 * Returns signers from the document's live list; get_signers hands this iterator out.
		 */
		public CCX509SignerInfo next() {
			if (!signer_infos.isEmpty()
					&& current_index < signer_infos.size()) {
				last_next_element = (CCX509SignerInfo) signer_infos.get(current_index++);
				return last_next_element;
			} else
				throw new NoSuchElementException();
		}

		public void remove() {
			if (last_next_element == null)
				throw new IllegalStateException();
			// Removes the element returned by the last next() at index current_index - 1 and steps
			// the index back so the shifted element comes next. Example: after next() returned
			// index 1 (current_index 2), index 1 is removed and current_index becomes 1.
			signer_infos.remove(current_index-- -1);
			// Clearing the marker makes a second remove without next() throw
			// IllegalStateException.
			last_next_element = null;
		}
	}
	
	/**
	 * COMPLETE_REV_CHECK forces the full status check even when the options limit checking to the
	 * signer. The SKIP_ flags leave out the signature, signature-timestamp or data-timestamp
	 * checks; verifyAndUpgradeSigToType adds each of them only when the upgrade options ask for it.
	 */
	enum VerifyWithResultOptions {
		COMPLETE_REV_CHECK,
		SKIP_SIGNATURE_VERIFICATION,
		SKIP_SIG_TIMESTAMP_VERIFICATION,
		SKIP_DATA_TIMESTAMP_VERIFICATION
	};
	
	/**
	 * Counter-signature over a parent signer; the true flag passed to super skips the content-type
	 * check during verification.
	 */
	class CounterSignerInfo extends SignerInfo {
		SignerInfo parentSignerInfo;
		
		public CounterSignerInfo(SignerInfo parentSignerInfo, ASN1Sequence seq) {
			super(seq, true);
			this.parentSignerInfo = parentSignerInfo;
		}
	}
	
	/**
	 * Результат проверки подписи методом verifyWithResult.
	 */
	public static class SigVerificationResult {
		/**
		 * Immutable result carrying validity plus the path and statuses that
		 * verifyAndUpgradeSigToType reuses to embed certificates and revocation data.
		 */
		private final CertificationPath certPath;
		private final CertificateRevocationCheckResult revocationCheckResult;
		private final boolean sigValid;
		public SigVerificationResult(boolean sigValid,
				CertificationPath certPath, CertificateRevocationCheckResult revocationCheckResult) {
			super();
			this.sigValid = sigValid;
			this.certPath = certPath;
			this.revocationCheckResult = revocationCheckResult;
		}
		public CertificationPath getCertPath() {
			return certPath;
		}
		public CertificateRevocationCheckResult getRevocationCheckResult() {
			return revocationCheckResult;
		}
		public boolean isSigValid() {
			return sigValid;
		}
		/**
		 * Same value as isSigValid, under the name the verify overloads use.
		 */
		public boolean getSigValid() {
		  return sigValid;
		}
	}
	
	// Включает отладочный вывод при работе с подписью содержимого.
	public static boolean enableDebugOutput;
	
	// Поток, куда выполняется отладочный вывод.
	public static PrintStream debugOut = System.out;
	
	/**
	 * Программный интерфейс криптографических операций
	 */
	private X509Manager x509Mgr;

	// Вложенные в цифровую упаковку данные
	protected byte[] encap_content_data;

	// Тип данных цифровой упаковки
	protected ASN1ObjectIdentifier encap_content_type;

	// Список идентификаторов алгоритмов вычисления хеша
	protected ArrayList<AlgorithmIdentifier> digest_algorithms;

	// Список сертификатов подписчиков из упаковки
	protected ArrayList<CCX509Certificate> certificates;

	// Список списков отзыва из упаковки
	protected ArrayList<DSTUCrl> crls;

	// Список подписантов
	// (добавление новой подписи выполняется путем добавления данных в эту коллекцию)
	protected ArrayList<SignerInfo> signer_infos;
	
	/**
	 * Специальный флаг, включающий режим нестрогой проверки
	 * ограничений формата сообщения.
	 */
	protected boolean relaxed_attribute_checking = false;

	/**
	 * @return Возвращает x509Mgr.
	 */
	public X509Manager getX509Mgr() {
		// Null after close.
		return x509Mgr;
	}
	
	/* (non-Javadoc)
	 * @see com.lorrivel.ccx509.SignedDocument#encapsulateContentData(byte[] content_data)
	 */
	@Override
	public void encapsulateContentData(byte[] data) {
		// Only a detached document accepts data; null is rejected and existing data cannot be
		// replaced.
		if( data == null )
			throw new NullPointerException();
		if( encap_content_data != null )
			throw new IllegalStateException("Підписувані дані вже вбудовані у документ.");
		encap_content_data = data;
	}
	
	/* (non-Javadoc)
	 * @see com.lorrivel.ccx509.SignedDocument#detachContentData()
	 */
	@Override
	public byte[] detachContentData() {
		// Hands the array to the caller and leaves the document detached: get_encoded then omits
		// the content, and the overloads without a data stream throw.
		if( encap_content_data == null )
			throw new IllegalStateException("Документ не містить вбудованих підписуваних даних.");
		// The returned array is the document's own array, not a copy.
		byte[] data = encap_content_data;
		encap_content_data = null;
		return data;
	}

	/* (non-Javadoc)
	 * @see com.lorrivel.ccx509.SignedDocument#enable_relaxed_attribute_checking(boolean)
	 */
	@Override
	public void enable_relaxed_attribute_checking(boolean enable) {
		// With relaxed checking, verifyWithResult no longer requires id_aa_signingCertificateV2.
		this.relaxed_attribute_checking = enable;
	}

	/**
	 * Построение пути сертификации
	 *
	 * @param sid
	 *            структура обозначения подписчика
	 * @param caCertList
	 *            список сертификатов ЦС из атрибута
	 *            id_aa_ets_certValues.
	 * @return Путь сертификации
	 */
	public CertificationPath buildCertPath(SignerIdentifier sid, Set<? extends CCX509Certificate> caCertList)
			throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException {
		// Добавим сертификаты из упаковки и переданные сертификаты ЦС
		HashSet<CCX509Certificate> allCerts = new HashSet<CCX509Certificate>();
		// The pool is the document-wide certificate list plus the signer's embedded CA
		// certificates; duplicates collapse in the HashSet.
		if( this.certificates != null )
			allCerts.addAll(this.certificates);
		allCerts.addAll(caCertList);

		CertificateSelector selector = new CertificateSelector();
		try {
			// The selector reads issuer and serial or key id from the SignerIdentifier; a
			// malformed one becomes the checked format exception.
			selector.setSignerIdentifier(sid);
		} 
		catch( IllegalArgumentException e) {
			throw new CCX509InvalidSignatureFormatException(e.getMessage(), e);
		}

		// The pool is written into the parameters of the builder that the manager returns;
		// buildPath reports a missing certificate through its declared exceptions.
		CertificationPathBuilder builder = x509Mgr.getCertPathBuilder();
		builder.getParameters().setCertificates(allCerts);
		CertificationPath certPath = builder.buildPath(selector);

		return certPath;
	}

	/**
	 * Построение пути сертификации на основании информации 
	 * {@code ESSCertIDv2}.
	 *
	 * @param certId
	 *            идентификатор сертификата подписчика
	 * @param caCertList
	 *            список сертификатов ЦС из атрибута
	 *            id_aa_ets_certValues.
	 * @return Путь сертификации
	 */
	public CertificationPath buildCertPath(ESSCertIDv2 certId, Set<? extends CCX509Certificate> caCertList)
			throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException {
		// Добавим сертификаты из упаковки и переданные сертификаты ЦС
		HashSet<CCX509Certificate> allCerts = new HashSet<CCX509Certificate>();
		if( this.certificates != null )
			allCerts.addAll(this.certificates);
		allCerts.addAll(caCertList);

		CertificateSelector selector = new CertificateSelector();
		try {
			// Selection uses the issuer name and serial from the ESSCertIDv2; its certificate hash
			// is not used here.
			IssuerSerial issuerSerial = certId.getIssuerSerial();
			BigInteger serial = (issuerSerial == null) ? null : issuerSerial.getSerial().getPositiveValue();
			X500Principal issuerName = null;
			if( issuerSerial != null ) {
				GeneralNames issuerNames = issuerSerial.getIssuer();
				if( issuerNames != null ) {
					GeneralName[] names = issuerNames.getNames();
					for(int index = 0; index < names.length; index++) {
						// The loop does not stop at a match, so the last directoryName in the list
						// is used, whereas orderCertList takes the first.
						if( names[index].getTagNo() == GeneralName.directoryName )
							issuerName = new X500Principal(names[index].getName().getDERObject().getDEREncoded());
					}
				}
			}
			if( issuerName == null || serial == null ) {
				throw new CCX509InvalidSignatureFormatException("Структура ESSCertIDv2 не містить directoryName видавця сертифікату та/або серійного номеру.");
			}
			selector.setIssuer(issuerName);
			selector.setSerial(serial);
		} 
		catch( IllegalArgumentException e) {
			throw new CCX509InvalidSignatureFormatException(e.getMessage(), e);
		}

		CertificationPathBuilder builder = x509Mgr.getCertPathBuilder();
		builder.getParameters().setCertificates(allCerts);
		CertificationPath certPath = builder.buildPath(selector);

		return certPath;
	}

	/* (non-Javadoc)
	 * @see com.lorrivel.ccx509.SignedDocument#close()
	 */
	@Override
	public void close() {
		// After this every method that touches the cleared fields fails, so the object cannot be
		// reused.
		x509Mgr = null;
		encap_content_data = null;
		encap_content_type = null;

		digest_algorithms = null;
		certificates = null;
		crls = null;
		signer_infos = null;
	}

	/**
	 * Парсинг идентификаторов алгоритмов вычисления хеша
	 *
	 * @param set
	 *            набор идентификаторов из SignedData
	 * @return список идентификаторов алгоритмов вычисления хеша
	 */
	private static ArrayList<AlgorithmIdentifier> parse_digests(
			ASN1Set set) throws CCX509InvalidSignatureFormatException {
		// A null set gives an empty list; one malformed element fails the whole parse.
		ArrayList<AlgorithmIdentifier> digest_algorithms = new ArrayList<AlgorithmIdentifier>();

		if (set != null) {
			Enumeration en = set.getObjects();
			while (en.hasMoreElements()) {
				try {
					AlgorithmIdentifier algId = AlgorithmIdentifier.getInstance(en.nextElement());
					// GOST 34.311 identifiers are converted to G34311AlgorithmIdentifier; other
					// algorithms are kept as plain AlgorithmIdentifier.
					if( algId.getAlgorithm().equals( DSTUObjectIdentifiers.gost34311hash ) ) {
						G34311AlgorithmIdentifier alg_id = G34311AlgorithmIdentifier.getInstance(algId);
						digest_algorithms.add(alg_id);
					}
					else {
						digest_algorithms.add(algId);
					}
				}
				catch( IllegalArgumentException iae ) {
					throw new CCX509InvalidSignatureFormatException("Непідтримуваний алгоритм гешування.",iae);
				}
			}
		}
		return digest_algorithms;
	}

	/**
	 * Парсинг сертификатов из упаковки
	 *
	 * @param set
	 *            набор сертификатов из SignedData
	 * @return список сертификатов
	 */
	private static ArrayList<CCX509Certificate> parse_certificates(
			ASN1Set set) throws CCX509InvalidSignatureFormatException {
		// Unlike the embedded CA certificates in signer attributes, one malformed certificate here
		// fails opening the whole document.
		ArrayList<CCX509Certificate> certificates = new ArrayList<CCX509Certificate>();

		if (set != null) {
			Enumeration en = set.getObjects();
			while (en.hasMoreElements()) {
				try {
					CCX509Certificate cert = CCX509Certificate.getInstance(en.nextElement());
					certificates.add(cert);
				} catch(IllegalArgumentException e) {
					throw new CCX509InvalidSignatureFormatException(
							"Помилка у форматі вбудованого сертифіката із підписаного документа.",
							e);
				}
			}
		}
		return certificates;
	}

	/**
	 * Парсинг списков отзыва из упаковки
	 *
	 * @param set
	 *            набор списков отзыва из SignedData
	 * @return коллекция списков отзыва
	 */
	private static ArrayList<DSTUCrl> parse_crls(
			ASN1Set set) throws CCX509InvalidSignatureFormatException {
		// Same rule as for certificates: a null set gives an empty list, a malformed CRL fails the
		// parse.
		ArrayList<DSTUCrl> crls = new ArrayList<DSTUCrl>();

		if (set != null) {
			Enumeration en = set.getObjects();
			while (en.hasMoreElements()) {
				try {
					DSTUCrl crl = DSTUCrl.getInstance(en.nextElement());
					crls.add(crl);
				} catch(IllegalArgumentException e) {
					throw new CCX509InvalidSignatureFormatException(
							"Помилка у форматі вбудованого списку відкликаних сертифікатів із підписаного документа.",
							e);
				}
			}
		}
		return crls;
	}
	
	/**
	 * Парсинг SignerInfo из DEREncodable
	 */
	private SignerInfo parseSignerInfo(DEREncodable obj) throws CCX509InvalidSignatureFormatException, IllegalArgumentException,  ClassCastException {
		// Accepts a raw SEQUENCE, an existing SignerInfo of this class (reused as the same object)
		// or a library SignerInfo, which is wrapped; any other type is a format error.
		SignerInfo signer_info;
		if( obj instanceof ASN1Sequence )
			signer_info = new SignerInfo((ASN1Sequence)obj);
		else if( obj instanceof SignerInfo )
			signer_info = (SignerInfo)obj;
		else if( obj instanceof ply.bouncycastle.asn1.cms.SignerInfo )
			signer_info = new SignerInfo((ply.bouncycastle.asn1.cms.SignerInfo)obj);
		else
			throw new CCX509InvalidSignatureFormatException(
					"Помилка у форматі інформації про підписувача SignerInfo: "+ obj.getClass().getName()
					);
		
		return signer_info;
	}

	/**
	 * Парсинг подписантов
	 *
	 * @param set
	 *            набор SignerInfo из SignedData
	 * @return коллекция SignerInfos
	 */
	private ArrayList<SignerInfo> parse_signer_infos(ASN1Set set)
	throws CCX509InvalidSignatureFormatException {
		// A null set, as create passes, gives an empty list that sign later appends to.
		ArrayList<SignerInfo> signer_infos = new ArrayList<SignerInfo>();
		if (set == null)
			return signer_infos;

		Enumeration en = set.getObjects();
		while( en.hasMoreElements() ) {
			try {
				// A ClassCastException from this cast or from parsing becomes a format exception,
				// like IllegalArgumentException.
				DEREncodable obj = (DEREncodable) en.nextElement();
				SignerInfo signer_info = parseSignerInfo(obj);
				signer_infos.add(signer_info);
			}
			catch(IllegalArgumentException iae) {
				throw new CCX509InvalidSignatureFormatException("Помилка у форматі інформації про підписувача SignerInfo.", iae);
			}
			catch(ClassCastException e) {
				throw new CCX509InvalidSignatureFormatException("Помилка у форматі інформації про підписувача SignerInfo.", e);
			}
		}

		return signer_infos;
	}

	/**
	 * Открытие подписанного документа.
	 *
	 * @param document_bytes
	 *            подписанные данные
	 * @return подписанный документ
	 */
	public static SignedDocumentImpl open(X509Manager x509Mgr, byte[] document_bytes) 
	throws CCX509InvalidSignatureFormatException {
		// Wraps the bytes in a stream; all format errors surface as
		// CCX509InvalidSignatureFormatException.
		return SignedDocumentImpl.open(x509Mgr, new ByteArrayInputStream(document_bytes));
	}
	
	/**
	 * Открытие подписанного документа.
	 *
	 * @param document
	 *            поток с подписанным документом
	 * @return подписанный документ
	 */
	public static SignedDocumentImpl open(X509Manager x509Mgr, InputStream document) 
	throws CCX509InvalidSignatureFormatException {
		// Only the first ASN.1 object is read, so bytes after it are ignored.
		ASN1InputStream dis = new ASN1InputStream(document);
		DERObject document_object = null;
		try {
			document_object = dis.readObject();
			// readObject returns null on empty input, which is reported as a format error.
			if( document_object == null )
				throw new CCX509InvalidSignatureFormatException("Неприпустимий формат підписаних даних.");
			ContentInfo document_content = ContentInfo.getInstance(document_object);
			return SignedDocumentImpl.open(x509Mgr, document_content);
		} 
		catch(IOException e) {
			throw new CCX509InvalidSignatureFormatException("Помилка відкриття підписаних даних, можливо порушено їх формат.", e);
		} 
		catch(IllegalArgumentException e) {
			throw new CCX509InvalidSignatureFormatException("Неприпустимий формат підписаних даних.", e);
		}
		finally {
			try {
				// Closing the ASN1InputStream also closes the caller's stream; close errors are
				// ignored.
				dis.close();
			} 
			catch (IOException e) {
			}
		}
	}
	
	/**
	 * Открытие подписанного документа.
	 *
	 * @param document_content Структура CMS.
	 * @return подписанный документ
	 */
	public static SignedDocumentImpl open(X509Manager x509Mgr, ContentInfo document_content) 
	throws CCX509InvalidSignatureFormatException {
		try {
			// The outer content type must be signedData; any other CMS type is rejected with its
			// OID in the message.
			if( !document_content.getContentType().equals(PKCSObjectIdentifiers.signedData) )
				throw new CCX509InvalidSignatureFormatException("Дані не є підписаними даними: "+document_content.getContentType().getId());
			DEREncodable signed_data_content = document_content.getContent();
			if( signed_data_content == null  )
				throw new CCX509InvalidSignatureFormatException("Відсутні підписані дані.");
			SignedData signed_data = SignedData.getInstance(signed_data_content);
			return SignedDocumentImpl.open(x509Mgr, signed_data);
		} catch(IllegalArgumentException e) {
			throw new CCX509InvalidSignatureFormatException("Неприпустимий формат підписаних даних.", e);
		}
	}
	
	/**
	 * Открытие подписанного документа.
	 *
	 * @param document Структура CMS.
	 * @return подписанный документ
	 */
	public static SignedDocumentImpl open(X509Manager x509Mgr, ASN1Encodable document) 
	throws CCX509InvalidSignatureFormatException {
		try {
			// Accepts any encodable that parses as ContentInfo; parse failures of either kind
			// become format exceptions.
			ContentInfo ci = ContentInfo.getInstance(document);
			return SignedDocumentImpl.open(x509Mgr, ci);
		} catch(IllegalArgumentException e) {
			throw new CCX509InvalidSignatureFormatException("Неприпустимий формат підписаних даних.", e);
		} catch(ClassCastException e) {
			throw new CCX509InvalidSignatureFormatException("Неприпустимий формат підписаних даних.", e);
		}
	}

	/**
	 * Открытие подписанного документа.
	 *
	 * @param signed_data Структура CMS.
	 * @return подписанный документ
	 */
	public static SignedDocumentImpl open(X509Manager x509Mgr, SignedData signed_data)
			throws CCX509InvalidSignatureFormatException {
		// Parses digest algorithms, certificates and CRLs first; signer infos are parsed in the
		// constructor, which wraps each as an inner SignerInfo of the new document.
		try {
			// Извлекаем список идентификаторов алгоритма вычисления хеш-функции
			ArrayList<AlgorithmIdentifier> digest_algorithms = parse_digests(signed_data.getDigestAlgorithms());
			// Список сертификатов из упаковки
			ArrayList<CCX509Certificate> certificates = parse_certificates(signed_data.getCertificates());
			// Список списков отозванных сертификатов из упаковки
			ArrayList<DSTUCrl> crls = parse_crls(signed_data.getCRLs());
			// Вложенные в цифровую упаковку данные
			ContentInfo content = signed_data.getEncapContentInfo();
			SignedDocumentImpl doneCipher = new SignedDocumentImpl(
					x509Mgr,
					digest_algorithms, 
					content, 
					certificates,
					crls , 
					signed_data.getSignerInfos()
					);
			return doneCipher;
		}
		catch(IllegalArgumentException e) {
			throw new CCX509InvalidSignatureFormatException("Неприпустимий формат підписаних даних.", e);
		}
	}
	
	/**
	 * Создание цифровой упаковки.
	 * @param x509Mgr Программный интерфейс для использования криптографических операций в рамках SignedDocument.
	 * @param encap_content_data Вкладываемые данные.
	 * @return Объект цифровой упаковки.
	 */
	public static SignedDocumentImpl create(X509Manager x509Mgr, byte[] encap_content_data) {
		// Shortcut with content type data, the plain-bytes CMS type.
		return SignedDocumentImpl.create(x509Mgr, PKCSObjectIdentifiers.data, encap_content_data);
	}

	/**
	 * Создание цифровой упаковки.
	 * @param encap_content_type Тип вкладываемых данных.
	 * @param encap_content_data Вкладываемые данные или {@code null}, если вложение отсутствует
	 * @return Объект цифровой упаковки.
	 */
	public static SignedDocumentImpl create(X509Manager x509Mgr, ASN1ObjectIdentifier encap_content_type, byte[] encap_content_data) {
		// Null data gives a detached document whose data must be supplied as a stream for signing
		// and verification.
		DEROctetString encap_content_ostr = (encap_content_data == null) ? null : new DEROctetString(encap_content_data);
		ContentInfo encap_content_info = new ContentInfo(encap_content_type, encap_content_ostr);
		ArrayList<AlgorithmIdentifier> digest_algorithms = new ArrayList<AlgorithmIdentifier>();
		ArrayList<CCX509Certificate> certificates = new ArrayList<CCX509Certificate>();
		ArrayList<DSTUCrl> crls = new ArrayList<DSTUCrl>();
		try {
			// The signer set is null, so signer parsing returns an empty list; a checked exception
			// is not expected here and becomes unchecked.
			return new SignedDocumentImpl(x509Mgr, digest_algorithms, encap_content_info, certificates, crls, null);
		} catch (CCX509Exception e) {
			// Такого быть не может, потому как signer_infos - пустые
			throw new CCX509RuntimeException("Помилка при створенні підписаного документа.", e);
		}
	}

	/**
	 * 
	 * @param digest_algorithms 
	 * Список идентификаторов алгоритмов вычисления хэш-функции используемых
	 * в электронно-цифровых подписях в упаковке.
	 * @param encap_content 
	 * Данные, вложенные в упаковку.
	 * @param certificates 
	 * Список сертификатов цифровых подписей из упаковки.
	 * @param crls 
	 * Коллекция списков отозванных сертификатов из упаковки.
	 * @param signers 
	 * Элемент ASN.1 коллекция подписантов.
	 * @throws CCX509InvalidSignatureFormatException 
	 */
	protected SignedDocumentImpl(
			X509Manager x509Mgr,
			ArrayList<AlgorithmIdentifier> digest_algorithms, 
			ContentInfo encap_content, 
			ArrayList<CCX509Certificate> certificates,
			ArrayList<DSTUCrl> crls, 
			ASN1Set signers) 
	throws CCX509InvalidSignatureFormatException {
		// Encapsulated content is taken as an OCTET STRING; absent content leaves
		// encap_content_data null, the detached state other methods test.
		ASN1OctetString encap_content_octets = (ASN1OctetString)encap_content.getContent();

		this.x509Mgr = x509Mgr;
		this.digest_algorithms = digest_algorithms;
		this.encap_content_data = (encap_content_octets == null) ? null : encap_content_octets.getOctets();
		this.encap_content_type = encap_content.getContentType();
		this.certificates = certificates;
		this.crls = crls;
		this.signer_infos = parse_signer_infos(signers);
	}

	/* (non-Javadoc)
	 * @see com.lorrivel.ccx509.SignedDocument#get_signers_count()
	 */
	@Override
	public int get_signers_count() {
		return signer_infos.size();
	}

	/* (non-Javadoc)
	 * @see com.lorrivel.ccx509.SignedDocument#get_signer_info(int)
	 */
	@Override
	public CCX509SignerInfo get_signer_info(int index) {
		// Out-of-range indexes throw IllegalArgumentException rather than
		// IndexOutOfBoundsException.
		if( index < 0 || index >= signer_infos.size() ) 
			throw new IllegalArgumentException("Неприпустиме значення індексу цифрового підпису: "+index);
		return signer_infos.get(index);
	}

	/* (non-Javadoc)
	 * @see com.lorrivel.ccx509.SignedDocument#get_signers()
	 */
	@Override
	public Iterator<CCX509SignerInfo> get_signers() {
		// The iterator works on the live list, so its remove() deletes signers from this document.
		return new SignerInfoIterator();
	}

	/* (non-Javadoc)
	 * @see com.lorrivel.ccx509.SignedDocument#get_content_data()
	 */
	@Override
	public byte[] get_content_data() {
		// Returns the internal array without copying; changes to it change what get_encoded emits.
		// Null for detached documents.
		return encap_content_data;
	}

	/* (non-Javadoc)
	 * @see com.lorrivel.ccx509.SignedDocument#get_encap_content_type()
	 */
	@Override
	public String get_encap_content_type() {
		return this.getEncapContentType().getId();
	}
	
	public ASN1ObjectIdentifier getEncapContentType() {
		return encap_content_type;
	}

	/* (non-Javadoc)
	 * @see com.lorrivel.ccx509.SignedDocument#remove_signer(int)
	 */
	@Override
	public void remove_signer(int index) {
		// Removes only the signer entry; its certificate stays in the document list and its digest
		// algorithm stays in digest_algorithms.
		if( index < 0 || index >= signer_infos.size() ) 
			throw new IllegalArgumentException("Неприпустиме значення індексу цифрового підпису: "+index);
		signer_infos.remove(index);
	}


	/**
	 * Equal when OIDs match and parameters are both absent or have identical DER. Present
	 * parameters never equal absent ones, so an identifier with encoded parameters and one without
	 * count as different algorithms.
	 */
	protected boolean equalsAlgIds(AlgorithmIdentifier lh, AlgorithmIdentifier rh) {
        ASN1ObjectIdentifier lhAlgId = lh.getAlgorithm();
        ASN1ObjectIdentifier rhAlgId = rh.getAlgorithm();
        if( !lhAlgId.equals(rhAlgId) ) 
            return false;
        
        DEREncodable lhParams = lh.getParameters();
        DEREncodable rhParams = rh.getParameters();
        if( lhParams == null && rhParams == null ) 
            return true;
        if( (lhParams == null  && rhParams != null) || (lhParams != null && rhParams == null ) ) 
            return false;
        
        byte[] lhParamsDer = lhParams.getDERObject().getDEREncoded();
        byte[] rhParamsDer = rhParams.getDERObject().getDEREncoded();
        
        if( Arrays.equals(lhParamsDer, rhParamsDer) )
            return true;
        
        return false;
    }
	
	/**
	 * Adds the identifier only if no equal one exists, so repeated signing with one algorithm
	 * keeps a single entry.
	 */
	protected void addDigestAlgId(AlgorithmIdentifier new_alg_id) {
		for(AlgorithmIdentifier algId : digest_algorithms ) {
	    	if( equalsAlgIds(algId, new_alg_id) )
	    		return;
	    }
	    digest_algorithms.add(new_alg_id);
	}
	
	/**
	 * Вычисление хэш-функции от данных
	 * 
	 * @param digest_alg_id
	 *            Идентификатор алгоритма вычисления хэш-функции
	 * @param digestFunction
	 *            Функция вычисления хэша данных, возвращающая DigestInfo
	 * @return значение хэш-функции
	 * @throws CCX509InvalidFormatException Неверный формат значения, возвращенного функцией.
	 * @throws CCX509UnsupportedAlgorithmException Алгоритм возвращенного значения не совпадает с запрошенным.
	 * @throws IOException 
	 */
	private static byte[] calculateMessageDigestFunction(
			AlgorithmIdentifier digest_alg_id,
			MessageDigestFunction digestFunction) throws CCX509InvalidFormatException, IOException, CCX509UnsupportedAlgorithmException {
		// The digest function receives the DER algorithm identifier and must return a DER
		// DigestInfo; only the OID of its algorithm is checked against the request, not the
		// parameters.
		byte[] encodedDigestAlgId = digest_alg_id.getDEREncoded();
		byte[] encodedDigestInfo = digestFunction.digest(encodedDigestAlgId);
	
		try (
			ByteArrayInputStream bis = new ByteArrayInputStream(encodedDigestInfo);
			ASN1InputStream ais = new ASN1InputStream(bis);
			) {	
	
			DERObject derObj = ais.readObject();
			// readObject returns null for empty output, treated as a malformed result.
			if( derObj == null )
				throw new CCX509InvalidFormatException("Помилка у форматі повернутого значення геш-функції.");
			DigestInfo digestInfo = DigestInfo.getInstance(derObj);
		
			byte[] content_hash_bytes = digestInfo.getDigest();
			if( !digestInfo.getAlgorithmId().getAlgorithm().equals(digest_alg_id.getAlgorithm()) )
				throw new CCX509UnsupportedAlgorithmException(
							String.format("Алгоритм повернутого значення геш-функції %s не співпадає з запитуваним %s", 
									digestInfo.getAlgorithmId().getAlgorithm().getId(), 
									digest_alg_id.getAlgorithm().getId()
									)
						);
			// Длина хеша должна быть 256 бит (32 байта)
			if( content_hash_bytes.length != 32 ) {
				throw new CCX509InvalidFormatException("Неприпустима довжина повернутого значення геш-функції: "
					+content_hash_bytes.length);
			}
			
			return content_hash_bytes;
		}
		catch(IllegalArgumentException | IOException e) {
			// Parse errors and I/O errors from reading the returned bytes become one format
			// exception.
			throw new CCX509InvalidFormatException("Помилка у форматі повернутого значення геш-функції.", e);
		}
	}
	
	@Override
	public boolean sign(InputStream detached_data, boolean force)
	throws CCX509Exception, CCX509CertificateNotValidException, CCX509CertificateLoadException, IOException {
		// force maps to allowing a second signature by the same signer.
		SignatureCreateOptions options = new SignatureCreateOptions.Builder().enableDuplicateSigners(force).build();
		return sign(detached_data, options);
	}
	
	@Override
	public boolean sign(InputStream detached_data, SignatureCreateOptions options)
	throws CCX509Exception, CCX509CertificateNotValidException, CCX509CertificateLoadException, CCX509NoActiveKeyException, CCX509TimeStampException, IOException {
		// The stream is read through the digest function when the hash is computed, before the
		// signature is made.
		MessageDigestFunction digestFunction = new MessageDigestFunctionImpl(detached_data);
		return sign(digestFunction, options);
	}

	@Override
	public boolean sign(MessageDigestFunction digestFunction, SignatureCreateOptions options)
			throws CCX509Exception, CCX509CertificateNotValidException, CCX509CertificateLoadException, CCX509NoActiveKeyException, CCX509TimeStampException, IOException {
		// Получаем носитель ключей, идентификатор активного ключа
		KeyMediaProvider media_provider = x509Mgr.getKeyMedia();
		KeyIdentifier active_cert_key_id = media_provider.get_active_key_id();
		if( active_cert_key_id == null )
			throw new CCX509NoActiveKeyException("Відсутній діючий особистий ключ цифрового підпису.");
		CCX509Certificate active_cert = media_provider.get_certificate(active_cert_key_id);
		if( active_cert == null || active_cert.isTemporary() )
			throw new CCX509NoActiveKeyException("Відсутній діючий особистий ключ цифрового підпису.");
		
		// Проверяем, что текущая дата приходится на интервал 
		// действия сертификата подписчика
		Date today = new Date();
		
		// Строим путь сертификации и проверяем действительность сертификата
		// подписчика и сертификатов ЦС.
		CertificateSelector selector = new CertificateSelector( active_cert_key_id );
		// The path is built from the active key id and validated at the current time for
		// SIGN_CREATE.
		CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
		CertificationPath activeCertPath = pathBuilder.buildPath(selector);
		CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.SIGN_CREATE;
		CertificationPathValidator certPathValidator = x509Mgr.getCertPathValidator(op);
				
		// Для подписи со ссылками на статусы проверяются статусы всех сертификатов
		if( options.getSigType() != null && options.getSigType().hasRevocationRefs() ) {
			CertificationPathValidatorParameters validatorParams = certPathValidator.getParameters();
			validatorParams.setSkipRevocationCheck(false);
			CertificateRevocationCheckerParameters revParams = validatorParams.getRevocationCheckerParams();
			revParams.removeOptions(
				CertificateRevocationCheckerParameters.Option.PREFER_CRLS,
				CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY,
				CertificateRevocationCheckerParameters.Option.SOFT_FAIL
			);
		}

		// Validation happens before the duplicate check, so an invalid certificate is reported
		// even when the signer already exists.
		certPathValidator.validate(op, activeCertPath, today);
		
		// Подписанный документ не должен содержать более одной 
		// подписи данного подписчика, если это не разрешено параметрами
		Principal active_cert_issuer_dn = active_cert.getIssuerDN();
		BigInteger active_cert_serial = active_cert.get_subject_serial_number();

		// Поиск подписчика среди существующих подписантов
		if( !options.duplicateSignersEnabled() ) {
			Iterator<SignerInfo> it = signer_infos.iterator();
			while( it.hasNext() ) {
				SignerInfo signer_info = it.next();
				SignerIdentifier signer_id = signer_info.getSID();
				if( signer_id.isTagged() ) {
					byte[] key_id = ((ASN1OctetString)signer_id.getId()).getOctets();
					if( Arrays.equals( active_cert_key_id.getBytes(), key_id ) ) {
						// Найден тот же сертификат
						return false;
					}
				}
				else {
					try {
						IssuerAndSerialNumber serial = IssuerAndSerialNumber.getInstance(signer_id.getId());
						if( serial.getSerialNumber().getPositiveValue().equals(active_cert_serial) ) {
							Principal issuer = new X500Principal( serial.getName().getDEREncoded() );
							if( issuer.equals(active_cert_issuer_dn) ) {
								// Найден тот же сертификат
								return false;
							}
						}
					}
					catch(IllegalArgumentException iae) {
					}
				}
			}
		}
		
		// Список подписываемых аттрибутов (authenticated attributes)
		X509AttributeSet authAttributes = new X509AttributeSet();
		
		// Список неподписываемых аттрибутов (unauthenticated attributes)
		X509AttributeSet unauthAttributes = new X509AttributeSet();
		
		// The digest algorithm identifier is derived from the active certificate's DSTU public
		// key.
		G34311AlgorithmIdentifier digest_alg_id = G34311AlgorithmIdentifier.getInstance( active_cert.getCertificate().getDSTUPublicKey() );
		
		// Вычисляем хеш данных.
		byte[] content_hash_bytes = calculateMessageDigestFunction(digest_alg_id, digestFunction);
		
		// The content timestamp covers the data hash and is put in the signed attributes, so it
		// must be obtained before those attributes are signed.
		if( options.contentTimestampEnabled() ) {
			try {
				// Метка времени на данные
				TimestampImpl contentTimestamp = x509Mgr.createTimestamp(digest_alg_id, content_hash_bytes, active_cert);
				authAttributes.add(new X509Attribute(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp, contentTimestamp) );
			} catch (CCX509TimeStampException e) {
				throw new CCX509TimeStampException(String.format(
						"Помилка отримання позначки часу підписуваних даних: %s", e.getLocalizedMessage()), e);
			}
		}
		
		// Хеш данных
		authAttributes.add(new X509Attribute(
				PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DEROctetString(content_hash_bytes)) );
		
		// Тип данных
		authAttributes.add(new X509Attribute(
				PKCSObjectIdentifiers.pkcs_9_at_contentType, encap_content_type) );
		
		// Версия формата подписи
		authAttributes.add(new X509Attribute(
				DSTUObjectIdentifiers.pkcs7_sig_version, new DERPrintableString(Version.getVersion())) );
		
		// Идентификатор сертификата подписчика
		try {
			// A single ESSCertIDv2 for the active certificate; get_cert_id_v2 and
			// getCompleteCertificateRefs later read it back.
			ESSCertIDv2[] ess_cert_id = new ESSCertIDv2[1];
			ess_cert_id[0] = active_cert.get_ESSCertIDv2();
			SigningCertificateV2 signing_cert_v2 = new SigningCertificateV2(ess_cert_id);
			authAttributes.add(new X509Attribute(
					PKCSObjectIdentifiers.id_aa_signingCertificateV2, signing_cert_v2));
		} catch (CertificateEncodingException e) {
			throw new CCX509Exception("Помилка у сертифікаті діючого ключа цифрового підпису.", e);
		}
		
		/* Время подписи документа. Утверждается подписчиком,
		 * поэтому доверия к нему нет.
		 */
		Time now = new Time(new Date());
		authAttributes.add(new X509Attribute(
				PKCSObjectIdentifiers.pkcs_9_at_signingTime, now) );
		
		// Формируем и подписываем список подписываемых аттрибутов
		/* Data that will be signed consists of all signedAttributes encoded
		 * to DER format. Attributes order may change during DER encoding, 
		 * thanks to current DER rules for sets. 
		 * After encoding we should replace the first byte (which equals to
		 * the implicit context tag [0]) with 0x31 - the SET tag.
		 */
		DERTaggedObject tagged_authenticated_attributes = new DERTaggedObject(false, 0, authAttributes);
		// Same encoding as the first attempt in verifyWithResult, so the plain SET form verifies
		// without the explicit-tag fallback.
		byte[] data_to_be_signed = tagged_authenticated_attributes.getDEREncoded();
		data_to_be_signed[0] = 0x31;
		// Выполняем хеширование списка подписываемых аттрибутов, подписываем
		SignatureProvider sign_provider = media_provider.init_sign_active_key();
		sign_provider.update(data_to_be_signed);
		
		boolean prevSignEngineDebugState = DSTUSignEngine.enableDebugOutput;
		PrintStream prevSignEngineDebugOut = DSTUSignEngine.debugOut;
		if( enableDebugOutput ) {
		  DSTUSignEngine.enableDebugOutput = true;
		  DSTUSignEngine.debugOut = debugOut;
		}
		// The debug switch above applies to this call.
		byte[] sigBytes = sign_provider.generate_signature();
		DEROctetString signature = new DEROctetString(sigBytes);
		// Проверка идентификатора ключа, которым выполнена подпись
		KeyIdentifier sigKeyId = sign_provider.get_key_id();
		// The signing key must be the one named by the certificate's subject key id; a mismatch
		// throws before the signer is added.
		if( !sigKeyId.equals( active_cert.getSubjectKeyId() ) ) {
			String msg = "Помилка вироблення цифрового підпису: ідентифікатор виробленного ЕЦП не співпадає з ідентифікатором сертифікату.";
			DebugHelper.println(msg + " SigId="+sigKeyId+" keyId="+active_cert.getSubjectKeyId());
			throw new CCX509Exception(msg);
		}
		// Проверка длины подписи
		DSTUSignParams params = active_cert.getCertificate().getDSTUPublicKey().getParams();
		int n = params.getBasePointOrder().bitLength();
		// Maximum length is twice the byte length of the order n. Example: n of 163 bits rounds up
		// to 168, times 2 is 336 bits, 42 bytes; longer results are rejected, shorter ones pass.
		int expectedSigLength = (((n + 7) & ~7)*2)/8;
		if( expectedSigLength < sigBytes.length ) {
			String msg = String.format("Помилка вироблення цифрового підпису: довжина виробленного підпису (%d) не відповідає параметрам ЕЦП (L(n)=%d).", sigBytes.length, n);
			DebugHelper.println(msg);
			throw new CCX509Exception(msg);
		}
		if( enableDebugOutput ) {
		  DSTUSignEngine.enableDebugOutput = prevSignEngineDebugState;
		  DSTUSignEngine.debugOut = prevSignEngineDebugOut;
		}
		
		// Определяем идентификатор алгоритма электронной подписи
		AlgorithmIdentifier sign_alg_id = new AlgorithmIdentifier(DSTUObjectIdentifiers.dstu4145_pb_le);

		// Определяем идентификатор подписчика
		IssuerAndSerialNumber issuer_and_serial_number = new IssuerAndSerialNumber(
				X500Name.getInstance( active_cert.getCertificate().getIssuer() ), active_cert_serial);
		SignerIdentifier sid = new SignerIdentifier(issuer_and_serial_number);

		// Упаковка наборов аттрибутов
		ASN1Set authAttributeSet = authAttributes.toASN1Set();
		// An empty unsigned set is passed as null; the constructor then creates an empty one for
		// later additions.
		ASN1Set unauthAttributeSet = unauthAttributes.isEmpty() ? null : unauthAttributes.toASN1Set();
		
		// Создаем нового подписанта
		SignerInfo signer_info = new SignerInfo(
				sid, 
				digest_alg_id, 
				authAttributeSet,
				sign_alg_id, 
				signature, 
				unauthAttributeSet);
		this.addDigestAlgId(digest_alg_id);
		// The signer is in signer_infos from here on, so an exception in the embedding, timestamp
		// or revocation steps below leaves it in the document.
		this.signer_infos.add(signer_info);
		
		CCX509Config config = SignedDocumentImpl.this.x509Mgr.getConfig();
		SignatureCreateOptions.Quirks quirks = options.getQuirks();
		// Quirks come from the caller's options resolved against config, unlike embedCertificates,
		// which reads the config setting alone.
		boolean enableCACertRefsIITQuirks = quirks.getCaCertRefsIITQuirksEffectiveValue(config);
		SignatureCreateOptions.EmbedOption embedOptions = options.getEmbedCertificates();
		if( embedOptions != SignatureCreateOptions.EmbedOption.NONE ) {
			// В соответствии с настройкой, можно включить сертификат 
			// подписчика в список сертификатов в упаковке
			if( embedOptions.embedSignerCert() ) {
				embedSignerCert(active_cert );
			}

			// В соответствии с настройкой, можно включить ссылки на сертификаты ЦС
			// и сами сертификаты в атрибуты подписанта
			// id-aa-ets-certificateRefs и id-aa-ets-certValues
			if( embedOptions.embedCACertRefs() ) {
				// CA references, and values when requested, come from the path validated above.
				boolean embedCACertValues = embedOptions.embedCACertValues();
				signer_info.setCACertificates(enableCACertRefsIITQuirks, activeCertPath, embedCACertValues);
			}
		}
		if( options.signatureTimestampEnabled() ) {
			// Added after certificate embedding; the token covers only the signature value, which
			// these steps do not change.
			signer_info.addSignatureTimestamp();
		}
		
		// Statuses come from the validation made before signing; setRevocationInfo throws
		// IllegalArgumentException if a non-root certificate lacks a successful OCSP response.
		if( options.getSigType() != null && (options.getSigType().hasRevocationRefs() || options.getSigType().hasRevocationRefs()) ) {
			CertificateRevocationCheckResult revInfo = certPathValidator.getRevocationCheckResult();
			signer_info.setRevocationInfo(quirks, activeCertPath, revInfo);
		}
		
		return true;
		
	}
	
	/* (non-Javadoc)
	 * @see com.lorrivel.ccx509.SignedDocument#sign(boolean)
	 */
	@Override
	public boolean sign(boolean force)
	throws CCX509Exception, CCX509CertificateNotValidException, CCX509NoActiveKeyException, CCX509CertificateLoadException {
		// Detached documents are rejected here with IllegalArgumentException; signing them needs
		// the stream overloads.
		if( encap_content_data == null ) {
			throw new IllegalArgumentException("Документ було створено з відкріпленими підпісуваними даними.");
		}
		ByteArrayInputStream is = new ByteArrayInputStream(encap_content_data);
		try {
			return sign(is, force);
		} 
		catch (IOException e) {
			throw new CCX509Exception("Внутрішня помилка.", e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lorrivel.ccx509.SignedDocument#sign(SignatureCreateOptions options)
	 */
	@Override
	public boolean sign(SignatureCreateOptions options)
	throws CCX509Exception, CCX509CertificateNotValidException, CCX509CertificateLoadException, CCX509NoActiveKeyException {
		// Same embedded-data rule as sign(boolean); ByteArrayInputStream does no real I/O, so
		// IOException is reported as internal.
		if( encap_content_data == null ) {
			throw new IllegalArgumentException("Документ було створено з відкріпленими підпісуваними даними.");
		}
		ByteArrayInputStream is = new ByteArrayInputStream(encap_content_data);
		try {
			return sign(is, options);
		} 
		catch (IOException e) {
			throw new CCX509Exception("Внутрішня помилка.", e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lorrivel.ccx509.SignedDocument#importSignerInfo(com.lorrivel.ccx509.CCX509SignerInfo)
	 */
	@Override
	public boolean importSignerInfo(CCX509SignerInfo signerInfo) {
		// The signer must be an instance of this class, or the cast throws ClassCastException.
		// Signers with a byte-equal signature value already in this document are skipped with
		// false.
		SignerInfo siNew = (SignerInfo)signerInfo;
		byte[] siNewSignature = siNew.getEncryptedDigest().getOctets();
		
		for(SignerInfo si : signer_infos) {
			byte[] siSignature = si.getEncryptedDigest().getOctets();
			if( Arrays.equals(siNewSignature, siSignature) ) {
				return false;
			}
		}
		
		// Добавление сертификата
		SignerIdentifier sid = siNew.getSID();
		Collection<? extends CCX509Certificate> srcUserCertificates = siNew.getEmbeddedUserCertificates();
		// Copies the signer certificate from the source document's list when one matches the SID;
		// CA certificates travel inside the signer's unsigned attributes.
		for( CCX509Certificate cert : srcUserCertificates) {
			if( cert.equals_to(sid) ) {
				embedSignerCert(cert);
				break;
			}
		}
		// Клонирование SignerInfo
		try {
			// The DER round trip makes a new signer bound to this document, so later edits to
			// either copy stay separate. Encoding goes through getSignerInfo, so pending edits of
			// the source are included.
			try (ASN1InputStream ais = new ASN1InputStream( siNew.getDEREncoded() );) {
				DERObject derObj = ais.readObject();
				ply.bouncycastle.asn1.cms.SignerInfo siTemp = ply.bouncycastle.asn1.cms.SignerInfo.getInstance(derObj);
				SignerInfo siClone = new SignerInfo(siTemp);
				signer_infos.add(siClone);
				this.addDigestAlgId( siClone.getDigestAlgorithm() );
			}
		} catch (Exception e) {
			DebugHelper.println("addSignerInfo: error cloning SignerInfo: "+e.toString());
			DebugHelper.println(e);
			return false;
		}
		return true;
	}
	
	/**
	 * Document-level version of the same first-match attribute lookup that SignerInfo has.
	 */
	protected ASN1Set get_attribute_values(ASN1Set attributes, ASN1ObjectIdentifier oid) {
		if( attributes == null ) return null;
		Enumeration en = attributes.getObjects();
		while( en.hasMoreElements() ) {
			Attribute attr = Attribute.getInstance( en.nextElement() );
			if( attr.getAttrType().equals(oid) ) 
				return attr.getAttrValues();
		}
		return null;
	}
	
	/**
	 * First value of the matched attribute, or null when absent or empty.
	 */
	protected DEREncodable get_attribute_value(ASN1Set attributes, ASN1ObjectIdentifier oid) {
		ASN1Set values = get_attribute_values(attributes, oid);
		if( values == null || values.size() == 0 ) 
			return null;
		return values.getObjectAt(0);
	}
	
	/**
	 * Проверка подписи по индексу подписанта.
	 * @param sign_index Индекс подписанта.
	 * @param detached_data Поток подписанных данных.
	 * @return Признак успешной проверки подписи.
	 * @throws CCX509CertificateNotValidException Недействительный сертификат подписчика.
	 */
	@Override
	public boolean verify_signature( int sign_index, InputStream detached_data) 
	throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
	CCX509CertificateNotValidException, CCX509Exception, IOException {
		// Index must refer to an existing signer; the check is on the live list.
		if( sign_index < 0 || sign_index >= signer_infos.size() ) {
			throw new IllegalArgumentException("Неприпустиме значення індексу цифрового підпису: "+sign_index);
		}
		SignerInfo signer_info = signer_infos.get(sign_index);
		return verify_signature(signer_info, detached_data);
	}
	
	/* (non-Javadoc)
	 * @see com.lorrivel.ccx509.SignedDocument#verify_signature(int)
	 */
	@Override
	public boolean verify_signature( int sign_index) 
	throws CCX509InvalidSignatureFormatException, 
	CCX509CertificateLoadException, CCX509CertificateNotValidException,
	CCX509Exception {
		// Index form for embedded data; detached documents throw IllegalStateException further
		// down.
		if( sign_index < 0 || sign_index >= signer_infos.size() ) {
			throw new IllegalArgumentException("Неприпустиме значення індексу цифрового підпису: "+sign_index);
		}
		SignerInfo signer_info = signer_infos.get(sign_index);
		return verify_signature(signer_info);
	}
	
	@Override
	public boolean verify_signature(CCX509SignerInfo signer_info_to_verify) 
	throws CCX509InvalidSignatureFormatException, 
	CCX509CertificateLoadException, CCX509CertificateNotValidException,
	CCX509Exception {
		// Данные должны быть вложены в упаковку
		if( encap_content_data == null ) {
			// Detached documents need the overload with a data stream.
			throw new IllegalStateException("Документ було створено з відкрипленими підписуваними даними.");
		}
		ByteArrayInputStream is = new ByteArrayInputStream(encap_content_data);
		try {
			return verify_signature(signer_info_to_verify, is);
		} catch (IOException e) {
			throw new CCX509Exception("Внутрішня помилка.", e);
		} 
	}

	@Override
	public boolean verify_signature(CCX509SignerInfo signer_info_to_verify, InputStream detached_data) 
	throws CCX509InvalidSignatureFormatException, 
	CCX509CertificateLoadException, CCX509CertificateNotValidException,
	CCX509Exception, IOException {
		// Only signers of this class that are in this document's list are accepted; others throw
		// IllegalArgumentException.
		if( !(signer_info_to_verify instanceof SignerInfo) ) {
			throw new IllegalArgumentException("Неприпустий тип signer_info_to_verify: "+ signer_info_to_verify.getClass().getName());
		}
		SignerInfo signer_info = (SignerInfo)signer_info_to_verify;
		if( !signer_infos.contains(signer_info) ) {
			throw new IllegalArgumentException("Цифровий підпис не відноситься до цього документу.");
		}
		// Uses library default options, not caller options; other verify forms take options.
		SignatureVerifyOptions options = SignatureVerifyOptions.getDefaults();
		return signer_info.verify(options, detached_data);
	}

	/**
	 * Same checks as verify_signature, shared by embedCertificates.
	 */
	protected SignerInfo checkSignerInfoValidity(CCX509SignerInfo signer_info) {
		if( !(signer_info instanceof SignerInfo) ) {
			throw new IllegalArgumentException("Неприпустимий тип signer_info_to_verify: "+ signer_info.getClass().getName());
		}
		SignerInfo si = (SignerInfo)signer_info;
		if( !signer_infos.contains(si) ) {
			throw new IllegalArgumentException("Цифровий підпис не відноситься до цього документу.");
		}
		return si;
	}

	/* (non-Javadoc)
	 * @see com.lorrivel.ccx509.SignedDocument#embedCertificates(int, boolean, boolean)
	 */
	@Override
	public boolean embedCertificates( 
			int sign_index, 
			boolean embed_ca_certificates, 
			boolean embed_complete_ca_certificates) 
	throws CCX509CertificateLoadException, CCX509InvalidSignatureFormatException, 
		CCX509Exception, IllegalArgumentException {
		// Index form; same bounds rule as the other index methods.
		if( sign_index < 0 || sign_index >= signer_infos.size() ) {
			throw new IllegalArgumentException("Неприпустиме значення індексу цифрового підпису: "+sign_index);
		}
		SignerInfo signer_info = signer_infos.get(sign_index);
		return embedCertificates(signer_info, embed_ca_certificates, embed_complete_ca_certificates);
	}

	/* (non-Javadoc)
	 * @see com.lorrivel.ccx509.SignedDocument#embedCertificates(CCX509SignerInfo, boolean, boolean)
	 */
	@Override
	public boolean embedCertificates(
			CCX509SignerInfo signer_info, 
			boolean embed_ca_certificates, 
			boolean embed_complete_ca_certificates) 
	throws CCX509CertificateLoadException, CCX509InvalidSignatureFormatException, 
		CCX509Exception, IllegalArgumentException {
		// Builds the signer's path, adds its certificate to the document list if no certificate
		// with the same subject key id is there, and optionally embeds CA references and values.
		boolean modified = false;
		SignerInfo si = checkSignerInfoValidity(signer_info);
		
		// Строим путь сертификации
		CertificationPath certPath = si.getSignerCertPath();
		CCX509Certificate signer_certificate = certPath.getUserCert();

		// Проверка наличия сертификата подписчика в списке сертификатов документа
		KeyIdentifier signer_certificate_key_id = signer_certificate.getSubjectKeyId();

		boolean certificate_present_in_list = false;
		Iterator<CCX509Certificate> it = certificates.iterator();
		while( it.hasNext() ) {
			CCX509Certificate cert = it.next();
			KeyIdentifier key_id = cert.getSubjectKeyId();
			if( key_id.equals( signer_certificate_key_id ) ) {
				certificate_present_in_list = true;
				break;
			}
		}
		if( !certificate_present_in_list ) {
			certificates.add(signer_certificate);
			modified = true;
		}

		// Вкладываем ссылки на сертификаты ЦС и, при необходимости, сами сертификаты
		if( embed_ca_certificates ) {
			// Quirks come only from the config setting, false when it is unset.
			boolean caCertRefsIITQuirksEnabled = x509Mgr.getConfig().getCACertRefsIITQuirks().asBoolean(false);
			si.setCACertificates(caCertRefsIITQuirksEnabled, certPath, embed_complete_ca_certificates);
			// With CA embedding requested the result is true even when nothing new was embedded.
			modified = true;
		}
		return modified;
	}

	/**
	 * Adds the certificate unless one with the same subject key id is already listed; returns
	 * whether the list changed.
	 */
	private boolean embedSignerCert( CCX509Certificate signer_certificate) {
		// Проверка наличия сертификата подписчика в списке сертификатов документа
		KeyIdentifier signer_certificate_key_id = signer_certificate.getSubjectKeyId();

		boolean certificate_present_in_list = false;
		Iterator<CCX509Certificate> it = certificates.iterator();
		while( it.hasNext() ) {
			CCX509Certificate cert = it.next();
			KeyIdentifier key_id = cert.getSubjectKeyId();
			if( key_id.equals( signer_certificate_key_id ) ) {
				certificate_present_in_list = true;
				break;
			}
		}
		if( !certificate_present_in_list ) {
			certificates.add(signer_certificate);
			return true;
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.lorrivel.ccx509.SignedDocument#get_encoded()
	 */
	@Override
	public byte[] get_encoded() {
		// Encodes from the current state on every call, so pending signer edits and embedded
		// certificates are included.
		return toASN1Object().getDEREncoded();
	}
	
	private SignedData createSignedData() {
		// Формируем набор Set-of(Digest Algorithm Identifier)
		AlgorithmIdentifier[] digests_array = new AlgorithmIdentifier[ digest_algorithms.size() ];
		digests_array = (AlgorithmIdentifier[])digest_algorithms.toArray(digests_array);
		DERSet digest_algorithms = new DERSet(digests_array);
		
		//Формируем набор Set-of(Certificate) на базе сертификатов, размещенных в подписанных данных
		DERSet certificates = null;
		// Empty certificate and CRL lists are omitted, since both fields are optional in
		// SignedData.
		if( this.certificates.size() > 0 ) {
			DSTUCertificate[] certificate_array = new DSTUCertificate[this.certificates.size()];
			for( int index = 0; index < certificate_array.length; index++) {
				certificate_array[index] = this.certificates.get(index).getCertificate();
			}
			certificates = new DERSet(certificate_array);
		}
		//Формируем набор Set-of(CRL) на базе списков отзыва, размещенных в подписанных данных
		DERSet crls = null;
		if( this.crls.size() > 0 ) {
			DSTUCrl[] crl_array = new DSTUCrl[this.crls.size()];
			crl_array = (DSTUCrl[])this.crls.toArray(crl_array);
			crls = new DERSet(crl_array);
		}
		
		// Формируем набор Set-of(SignerInfo) на базе информации о подписантах
		ply.bouncycastle.asn1.cms.SignerInfo[] signerInfoArray = new ply.bouncycastle.asn1.cms.SignerInfo[signer_infos.size()];
		int index = 0;
		Iterator<SignerInfo> it = signer_infos.iterator();
		while(it.hasNext()) {
			// getSignerInfo rebuilds each signer that has pending attribute edits before it is
			// placed in the set.
			signerInfoArray[index++] = ((SignerInfo)it.next()).getSignerInfo();
		}
		DERSet signerInfosSet = new DERSet(signerInfoArray);
		
		ContentInfo encap_content_info;
		// Detached documents get a ContentInfo with only the type, no content.
		if( encap_content_data == null )
			encap_content_info = new ContentInfo(encap_content_type, null);
		else
			encap_content_info = new ContentInfo(encap_content_type, new DEROctetString(encap_content_data) );
		
		// Создаем объект SignedData
		SignedData signed_data = new SignedData(digest_algorithms, 
				encap_content_info, certificates, crls, signerInfosSet);
		
		return signed_data;
	}

	/**
	 * Структура SignedData, закодированная в DER, с типом содержимого signedData.
	 */
	public ContentInformation getSignedContentInfo() {
		// Returns only the SignedData encoding, tagged with the signedData OID, without the outer
		// ContentInfo wrapper that toASN1Object adds.
		byte[] encodedSignedData = createSignedData().getDEREncoded();
		return new ContentInformation(PKCSObjectIdentifiers.signedData.getId(), encodedSignedData);
	}

	public DERObject toASN1Object() {
		// Rebuilt on each call from the current fields; get_encoded encodes this result.
		SignedData signed_data = createSignedData();

		// Создаем объект ContentInfo содержащий объект SignedData в виде ASN.1-дерева
		ContentInfo content = new ContentInfo(PKCSObjectIdentifiers.signedData, signed_data);

		// Возвращаем ASN.1 объект, содержащий подписанные данные,
		// сертификаты и информацию о подписантах
		DERObject obj = content.toASN1Object();
		return obj;
	}
	
	@Override
	public Collection<? extends CCX509CertificateInfo> getEmbeddedCertificates() {
		// Read-only view of the live list, so later embeds and removals show through it.
		return Collections.unmodifiableCollection(certificates);
	}
}
