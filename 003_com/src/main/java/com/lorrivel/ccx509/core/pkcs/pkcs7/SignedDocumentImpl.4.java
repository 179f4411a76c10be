package com.lorrivel.ccx509.core.pkcs.pkcs7;
import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.ContentInformation;
import com.lorrivel.ccx509.IgnoreUseRequire;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.cms.Attribute;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.SignedData;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.cms.Time;
import ply.bouncycastle.asn1.dstu.DSTUCertificate;
import ply.bouncycastle.asn1.dstu.DSTUCrl;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.ess.SigningCertificateV2;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SignedDocumentImpl implements SignedDocument {
	private X509Manager x509Mgr;
	
    protected byte[] encap_content_data;
    protected ASN1ObjectIdentifier encap_content_type;
    protected ArrayList<AlgorithmIdentifier> digest_algorithms;
    protected ArrayList<CCX509Certificate> certificates;
    protected ArrayList<DSTUCrl> crls;
    protected ArrayList<SignerInfo> signer_infos;

	/**
	 * Counter signature attached to a parent signer info.
	 */
	class CounterSignerInfo extends SignerInfo {
		SignerInfo parentSignerInfo;

		public CounterSignerInfo(SignerInfo parentSignerInfo, ASN1Sequence seq) {
			super(seq, true);
			this.parentSignerInfo = parentSignerInfo;
		}
	}

	@Override
	public boolean verify_signature(CCX509SignerInfo signer_info_to_verify, InputStream detached_data)
	throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception, IOException 
	{
		assertClosed();

		if (!(signer_info_to_verify instanceof SignerInfo))
			throw new IllegalArgumentException("Неприпустий тип signer_info_to_verify: " + signer_info_to_verify.getClass().getName());
		
		SignerInfo signer_info = (SignerInfo) signer_info_to_verify;
		// Membership is checked so that a signer info from another document cannot be verified
		// against this document's content and certificates.
		if (!signer_infos.contains(signer_info))
			throw new IllegalArgumentException("Цифровий підпис не відноситься до цього документу.");
		
		// Always the default options. This method offers no way to pass custom verification
		// settings.
		SignatureVerifyOptions options = SignatureVerifyOptions.getDefaults();

		return signer_info.verify(options, detached_data);
	}

	
	protected SignerInfo checkSignerInfoValidity(CCX509SignerInfo signer_info) {
		
		if (!(signer_info instanceof SignerInfo))
			throw new IllegalArgumentException("Неприпустимий тип signer_info_to_verify: " + signer_info.getClass().getName());
		
		SignerInfo si = (SignerInfo) signer_info;
		if (!this.signer_infos.contains(si))
			throw new IllegalArgumentException("Цифровий підпис не відноситься до цього документу.");
		
		return si;
	}
	
	
	/**
	 * Embed signer certificate into signed document.
	 */
	protected boolean embedSignerCertificate(CCX509Certificate signerCert) {
		// Duplicates are detected by subject key identifier alone. A different certificate with
		// the same key id is treated as already present and is not added.
		boolean modified = false;
		
		KeyIdentifier signer_certificate_key_id = signerCert.getSubjectKeyId();
		boolean certificate_present_in_list = false;
		for (CCX509Certificate cert : this.certificates)
			if (cert.getSubjectKeyId().equals(signer_certificate_key_id)) {
				certificate_present_in_list = true;
				break;
			}
		if (!certificate_present_in_list) {
			this.certificates.add(signerCert);
			modified = true;
		}
		
		return modified;
	}
	
	
	@Override
	public boolean embedCertificates(
			int sign_index, 
			boolean embed_ca_certificates, 
			boolean embed_complete_ca_certificates) 
	throws CCX509CertificateLoadException, CCX509InvalidSignatureFormatException, CCX509Exception, IllegalArgumentException
	{
		// Valid indexes are 0 to size - 1. An empty document rejects every index.
		if (sign_index < 0 || sign_index >= this.signer_infos.size())
			throw new IllegalArgumentException("Неприпустиме значення індексу цифрового підпису: " + sign_index);
		SignerInfo signer_info = this.signer_infos.get(sign_index);

		return embedCertificates(signer_info, embed_ca_certificates, embed_complete_ca_certificates);
	}

	
	@Override
	public boolean embedCertificates(
			CCX509SignerInfo signer_info, 
			boolean embed_ca_certificates, 
			boolean embed_complete_ca_certificates) 
	throws CCX509CertificateLoadException, CCX509InvalidSignatureFormatException, CCX509Exception, IllegalArgumentException
	{
		boolean modified = false;
		SignerInfo si = checkSignerInfoValidity(signer_info);
		
		// Get signer certificate and certification path.
		CertificationPath certPath = si.getSignerCertPath();
		CCX509Certificate signer_certificate = certPath.getUserCert();
		
		// Embed signer certificate if necessary.
		modified = embedSignerCertificate(signer_certificate);
		
		// Embed CA certificates.
		if (embed_ca_certificates) {
			// Falls back to false when the setting is not configured.
			boolean caCertRefsIITQuirksEnabled = x509Mgr.getConfig().getCACertRefsIITQuirks().asBoolean(false);
			si.setCACertificates(
					caCertRefsIITQuirksEnabled, 
					certPath, 
					embed_complete_ca_certificates);
			// Reported as modified whenever CA embedding is requested, even if the CA certificates
			// were already there.
			modified = true;
		}
		
		return modified;
	}
	

	@Override
	public byte[] get_encoded() {
		assertClosed();
		// DER of the outer ContentInfo, built afresh from the current lists on every call.
		return toASN1Object().getDEREncoded();
	}


	/**
	 * Build the CMS SignedData structure from the current document state.
	 */
	private SignedData createSignedData() {
		AlgorithmIdentifier[] digests_array = new AlgorithmIdentifier[this.digest_algorithms.size()];
		digests_array = this.digest_algorithms.toArray(digests_array);
		DERSet digest_algorithms = new DERSet(digests_array);
		
		DERSet certificates = null;
		// An empty list yields null, so the optional certificates field is left out of SignedData
		// instead of being written as an empty set.
		if (this.certificates.size() > 0) {
			DSTUCertificate[] certificate_array = new DSTUCertificate[this.certificates.size()];
			for (int index = 0; index < certificate_array.length; index++)
				certificate_array[index] = this.certificates.get(index).getCertificate();
			certificates = new DERSet(certificate_array);
		}
		
		DERSet crls = null;
		// Same rule as for certificates: no CRLs means the field is omitted.
		if (this.crls.size() > 0) {
			DSTUCrl[] crl_array = new DSTUCrl[this.crls.size()];
			crl_array = this.crls.toArray(crl_array);
			crls = new DERSet(crl_array);
		}
		
		ply.bouncycastle.asn1.cms.SignerInfo[] signerInfoArray = new ply.bouncycastle.asn1.cms.SignerInfo[signer_infos.size()];
		int index = 0;
		// Signer infos are written in list order, so sign_index values stay aligned with the
		// encoded order.
		Iterator<SignerInfo> it = signer_infos.iterator();
		while (it.hasNext())
			signerInfoArray[index++] = it.next().getSignerInfo();
		DERSet signerInfosSet = new DERSet(signerInfoArray);
		
		// Detached signatures carry no encapsulated content.
		ContentInfo encap_content_info;
		if (encap_content_data == null)
			encap_content_info = new ContentInfo(encap_content_type, null);
		else
			encap_content_info = new ContentInfo(encap_content_type, new DEROctetString(encap_content_data));
		
		SignedData signed_data = new SignedData(digest_algorithms, encap_content_info, certificates, crls, signerInfosSet);
		return signed_data;
	}


	public ContentInformation getSignedContentInfo() {
		assertClosed();
		// Returns the bare SignedData encoding, with the content type given as a separate OID.
		// toASN1Object wraps the same SignedData in a ContentInfo.
		byte[] encodedSignedData = createSignedData().getDEREncoded();
		return new ContentInformation(PKCSObjectIdentifiers.signedData.getId(), encodedSignedData);
	}


	public DERObject toASN1Object() {
		assertClosed();
		SignedData signed_data = createSignedData();
		ContentInfo content = new ContentInfo(PKCSObjectIdentifiers.signedData, signed_data);
		DERObject obj = content.toASN1Object();
		return obj;
	}


	@Override
	public Collection<? extends CCX509CertificateInfo> getEmbeddedSignerCertificates() {
		assertClosed();
		// Read-only view over the live list, so certificates added later by embedSignerCertificate
		// show up through it.
		return Collections.unmodifiableCollection(certificates);
	}

	
	/**
	 * Wraps one CMS SignerInfo together with its parsed attribute sets. authAttributes and
	 * unauthAttributes are never null: an absent set becomes an empty X509AttributeSet, so callers
	 * can query them without null checks.
	 */
	public class SignerInfo extends ASN1Encodable implements CCX509SignerInfo {
		protected ply.bouncycastle.asn1.cms.SignerInfo signerInfo;
		protected Set<? extends CCX509Certificate> caCertList;
		protected X509AttributeSet authAttributes;
		protected X509AttributeSet unauthAttributes;
		protected ArrayList<CounterSignerInfo> counterSigners;
		protected final boolean counterSignature; 
		
		protected int modificationCount;
		
		public void setModified() { modificationCount++; }
		public X509AttributeSet getUnauthAttributes() { return unauthAttributes; }
		
		public SignerInfo(SignerIdentifier sid, 
				AlgorithmIdentifier digAlgorithm, 
				ASN1Set authenticatedAttributes,
				AlgorithmIdentifier digEncryptionAlgorithm,
	            ASN1OctetString encryptedDigest,
	            ASN1Set unauthenticatedAttributes) {
			
			signerInfo = new ply.bouncycastle.asn1.cms.SignerInfo
				(sid, digAlgorithm, authenticatedAttributes, digEncryptionAlgorithm, encryptedDigest, unauthenticatedAttributes);
			if (authenticatedAttributes != null)
				authAttributes = X509AttributeSet.getInstance(authenticatedAttributes);
			else authAttributes = new X509AttributeSet();
			if (unauthenticatedAttributes != null)
				unauthAttributes = X509AttributeSet.getInstance(unauthenticatedAttributes);
			else unauthAttributes = new X509AttributeSet();
			modificationCount = 0;
			counterSignature = false;
		}
		
		public SignerInfo(ply.bouncycastle.asn1.cms.SignerInfo signerInfo) {
			this(signerInfo, false);
		}
		
		public SignerInfo(ply.bouncycastle.asn1.cms.SignerInfo signerInfo, boolean counterSignature) {
			this.signerInfo = signerInfo;
			ASN1Set authenticatedAttributes = signerInfo.getAuthenticatedAttributes();
			ASN1Set unauthenticatedAttributes = signerInfo.getUnauthenticatedAttributes();
			if (authenticatedAttributes != null)
				authAttributes = X509AttributeSet.getInstance(authenticatedAttributes);
			else authAttributes = new X509AttributeSet();
			if (unauthenticatedAttributes != null)
				unauthAttributes = X509AttributeSet.getInstance(unauthenticatedAttributes);
			else unauthAttributes = new X509AttributeSet();
			modificationCount = 0;
			
			this.counterSignature = counterSignature;
		}
	
		public SignerInfo(ASN1Sequence seq, boolean counterSignature) {
			this(ply.bouncycastle.asn1.cms.SignerInfo.getInstance(seq), counterSignature);
		}
		
		public SignerInfo(ASN1Sequence seq) {
			this(ply.bouncycastle.asn1.cms.SignerInfo.getInstance(seq));
			modificationCount = 0;
		}
		
		public void set(ply.bouncycastle.asn1.cms.SignerInfo signerInfo) {
			SignedDocumentImpl.this.assertClosed();
			
			// Replaces the wrapped structure and re-parses both attribute sets from it. The
			// modification count goes back to 0.
			this.signerInfo = signerInfo;
			ASN1Set authenticatedAttributes = signerInfo.getAuthenticatedAttributes();
			ASN1Set unauthenticatedAttributes = signerInfo.getUnauthenticatedAttributes();
			if (authenticatedAttributes != null)
				authAttributes = X509AttributeSet.getInstance(authenticatedAttributes);
			else authAttributes = new X509AttributeSet();
			if (unauthenticatedAttributes != null)
				unauthAttributes = X509AttributeSet.getInstance(unauthenticatedAttributes);
			else unauthAttributes = new X509AttributeSet();
			modificationCount = 0;
		}
		
		protected byte[] getEncapContentData() { return encap_content_data; }

		
		/**
		 * Returns the values of the first attribute whose type matches oid. Returns null when the
		 * set is null or no attribute matches.
		 */
		protected ASN1Set get_attribute_values(ASN1Set attributes, ASN1ObjectIdentifier oid) {
			if (null == attributes)
				return null;
			Enumeration<?> en = attributes.getObjects();
			while (en.hasMoreElements()) {
				Attribute attr = Attribute.getInstance(en.nextElement());
				if (attr.getAttrType().equals(oid))
					return attr.getAttrValues();
			}
			return null;
		}

		
		protected DEREncodable get_attribute_value(ASN1Set attributes, ASN1ObjectIdentifier oid) {
			ASN1Set values = get_attribute_values(attributes, oid);
			// Only the first value is returned, and null when the attribute is absent or has no
			// values.
			if (null != values && values.size() != 0)
				return values.getObjectAt(0);
			return null;
		}

		
		@Override
    	public Date get_signing_time() throws CCX509InvalidSignatureFormatException {
			SignedDocumentImpl.this.assertClosed();
			
    		X509Attribute attr = authAttributes.get(PKCSObjectIdentifiers.pkcs_9_at_signingTime);
			// A missing or empty signingTime attribute is not an error; the signing time is simply
			// unknown and null is returned.
			if (null == attr || attr.isEmpty()) return null;
			DEREncodable obj = attr.getFirstValue();
    		
    		if (obj != null) {
	    		try {
		    		// A value that is neither UTCTime nor GeneralizedTime raises
		    		// IllegalArgumentException, which is reported below as a format error.
		    		Time time = Time.getInstance(obj);
		    		Date signing_time = time.getDate();
		    		return signing_time;
		    	}
				catch (IllegalArgumentException e) {
					throw new CCX509InvalidSignatureFormatException("Неприпустимий формат атрибута pkcs_9_at_signingTime.");
		    	}
    		}
			
			return null;
    	}
		
	
		@Override
		public CertificationPath getSignerCertPath() 
		throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException
    	{
			// Embedded certificates are used by default when building the path.
			return getSignerCertPath(IgnoreUseRequire.USE);
    	}
		
		
		public CertificationPath getSignerCertPath(IgnoreUseRequire embeddedCertUsage) 
		throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException
    	{
			SignedDocumentImpl.this.assertClosed();
			
			Set<? extends CCX509Certificate> embeddedCaCertificates;
			// With embedded certificates disabled, the path is built from an empty set, so only
			// certificates found outside the document can serve as CAs.
			if ( embeddedCertUsage.enabled() )
				embeddedCaCertificates = get_embedded_ca_certificates();
			else
				embeddedCaCertificates = new HashSet<CCX509Certificate>();
			
			SignerIdentifier signerId = getSID();
			if (signerId.isTagged()) {
				// A tagged SID is the subjectKeyIdentifier choice, which names no issuer and
				// serial. The path is then built from the first signingCertificateV2 entry.
				// get_cert_id_v2 throws when that attribute is missing, so a tagged SID without it
				// never reaches buildCertPath.
				ESSCertIDv2[] certIdv2 = get_cert_id_v2();
				if (certIdv2 != null && certIdv2.length > 0) {
					CertificationPath signerCertPath = SignedDocumentImpl.this.buildCertPathForVerify(
							embeddedCertUsage, certIdv2[0], embeddedCaCertificates );
					return signerCertPath;
				}
			}
			
			CertificationPath signerCertPath = SignedDocumentImpl.this.buildCertPath(signerId, embeddedCaCertificates);
			return signerCertPath;
    	}


		
		/**
		 * Attempt to retrieve certificate matching info from signed document.
		 */
		@Override
		public CCX509CertificateInfo get_signing_certificate_info() 
		throws CCX509CertificateLoadException, CCX509CertificateNotFoundException, CCX509InvalidSignatureFormatException
		{
			SignedDocumentImpl.this.assertClosed();
			
			// First, try to find embedded certificate.
			CCX509Certificate signerCert = getEmbeddedSignerCertificate();
			if (null != signerCert)
				return signerCert;
			
			// Retrieve certificate id v2 attribute from signed document.
			ESSCertIDv2 certId = this.get_cert_id_v2()[0];
			
			// Search certificate by id v2.
			CertificateSelector selector = SignedDocumentImpl.this.buildSelectorFromESSCertIDv2(certId);
			Collection<? extends CCX509Certificate> foundCerts = null;
			try {
				foundCerts = x509Mgr.getCertManager().getCertStore().getCertificates(selector);
			}
			catch (CCX509CertificateLoadException e) {
				throw new CCX509CertificateLoadException(
						e.getLocalizedMessage() + " Ідентифікатор сертифіката: " + selector.toString(), e);
			}
			
			// If no certificate found, throw a CCX509CertificateNotFoundException.
			if ( foundCerts.isEmpty() )
				throw new CCX509CertificateNotFoundException("Не знайдено сертифікат підписувача: " + selector.toString());
			
			// Return found certificate.
			CCX509Certificate cert = foundCerts.iterator().next();
			return cert;
		}


		/**
		 * Never returns null or an empty array. A missing attribute, an empty value, a malformed
		 * value or a list with no entries all throw CCX509InvalidSignatureFormatException.
		 */
		public ESSCertIDv2[] get_cert_id_v2() throws CCX509InvalidSignatureFormatException {
			SignedDocumentImpl.this.assertClosed();
			
    		X509Attribute attr = authAttributes.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
			if (null == attr) throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах відсутній id_aa_signingCertificateV2.");
			
			DEREncodable obj = attr.getFirstValue();
    		if (null == obj) throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах пусте значення id_aa_signingCertificateV2.");
    		
    		try {
    			SigningCertificateV2 signing_certificate_v2 = SigningCertificateV2.getInstance(obj);
        		ESSCertIDv2[] cert_id_v2_list = signing_certificate_v2.getCerts();
        		if (cert_id_v2_list == null || cert_id_v2_list.length < 1)
        			throw new CCX509InvalidSignatureFormatException("У атрибуті id_aa_signingCertificateV2 відсутній ідентифікатор сертификата.");
        		return cert_id_v2_list;
    		}
    		catch (IllegalArgumentException e) {
    			throw new CCX509InvalidSignatureFormatException("Неприпустимий формат атрибута id_aa_signingCertificateV2.");
    		}
		}

	}

}
