package com.lorrivel.ccx509.core.pkcs.pkcs7;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.Version;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckResult;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckerParameters;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidatorParameters;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.tsa.TimestampRequestOptions;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import javax.security.auth.x500.X500Principal;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERPrintableString;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.cms.Attribute;
import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.cms.Time;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.ess.SigningCertificateV2;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

public class SignedDocumentImpl
	implements SignedDocument {

	/* ************************************************************************ */
	/* MEMBERS
	/* ************************************************************************ */

	private X509Manager x509Mgr;

	protected byte[] encap_content_data;
	protected ASN1ObjectIdentifier encap_content_type;
	protected ArrayList<SignerInfo> signer_infos;
	
	@Override
	public boolean sign(MessageDigestFunction digestFunction, SignatureCreateOptions options) 
			throws CCX509Exception,
				CCX509CertificateNotValidException, 
				CCX509CertificateLoadException, 
				CCX509NoActiveKeyException, 
				CCX509TimeStampException, 
				IOException {		
		assertClosed();
		
		CryptoConfig cryptoConfig = x509Mgr.getConfig().getCryptoConfig();
		
		KeyMediaProvider media_provider = x509Mgr.getKeyMedia();

		KeyIdentifier active_cert_key_id = media_provider.getActiveKeyId(KeyType.SIGNATURE);
		if (null == active_cert_key_id)
			throw new CCX509NoActiveKeyException("Відсутній діючий особистий ключ цифрового підпису.");
		
		CCX509Certificate active_cert = media_provider.getCertificate(active_cert_key_id);
		// A missing certificate and a temporary certificate are rejected the same way as a missing
		// key id.
		if (null == active_cert || active_cert.isTemporary())
			throw new CCX509NoActiveKeyException("Відсутній діючий особистий ключ цифрового підпису.");
		
		// Path validation uses this instant. The signingTime attribute is taken later, after any
		// content timestamp request.
		Date today = new Date();
		Principal active_cert_issuer_dn = active_cert.getIssuerDN();
		BigInteger active_cert_serial = active_cert.get_subject_serial_number();
		
		//Try to find signer info with the same signer specified
		if(!options.duplicateSignersEnabled()) {
			Iterator<SignerInfo> it = this.signer_infos.iterator();
			while(it.hasNext()) {
				SignerInfo signer_info = it.next();
				
				SignerIdentifier signer_id = signer_info.getSID();
				// A tagged SID carries a subject key identifier and is matched against the active
				// key id. New signer infos from this method always use issuer and serial, so this
				// branch can match only signer infos that were imported.
				if(signer_id.isTagged()) {
					//Get signing cert id
					byte[] key_id = ((ASN1OctetString)signer_id.getId()).getOctets();
					
					//Compare key id
					if (Arrays.equals(active_cert_key_id.getBytes(), key_id)) 
						return false;
				}
				else {
					try {
						// An untagged SID that does not parse as IssuerAndSerialNumber is skipped
						// instead of failing the whole duplicate check.
						IssuerAndSerialNumber serial = IssuerAndSerialNumber.getInstance(signer_id.getId());
						
						//Trying to find SignerInfo with the specified cert
						BigInteger serial_number = serial.getSerialNumber().getPositiveValue();
						if(serial_number.equals(active_cert_serial)) {
							// The issuer is compared as an X500Principal built from DER, so equal
							// names match regardless of their string form.
							Principal issuer = new X500Principal(serial.getName().getDEREncoded());
							if(issuer.equals(active_cert_issuer_dn)) {
								//Duplicate found
								return false;
							}
						}
	
					}
					catch(IllegalArgumentException iae) {
						//Skip iteration
					}
				}	
			}
		}

		X509AttributeSet authAttributes = new X509AttributeSet();
		X509AttributeSet unauthAttributes = new X509AttributeSet();
				
		//Calculate digest according to applicable standards
		ASN1ObjectIdentifier sigAlgOid = CryptoConfig.getSigAlgOidFromKeyCert(active_cert, true);
		// The digest algorithm follows from the signature algorithm and the certificate. The same
		// identifier goes into the SignerInfo and the document's digest algorithm list.
		AlgorithmIdentifier digestAlgId = cryptoConfig.getDigestAlgId(sigAlgOid, active_cert);
		DigestInfo contentDigest = calculateMessageDigestFunction(digestAlgId, digestFunction);
		
		//Create content timestamp if required
		if(options.contentTimestampEnabled()) {
			try {
				Collection<? extends String> serverList = options.getTimestampOptions().getTSAServers();
				
				CCX509Certificate useTSAServersFromThisCert = null;
				boolean defaultUseTSAFromSigningCertificate = x509Mgr.getConfig().getTsaUseServersFromCertificate();
				// The per-request option wins when it is set; otherwise the configured default
				// decides whether the certificate's TSA servers are used.
				if(options.getTimestampOptions().getUseTSAFromSigningCertificate().asBoolean(defaultUseTSAFromSigningCertificate)) {
					useTSAServersFromThisCert = active_cert;
				}
					
				TimestampRequestOptions tsaRequestOptions = 
					this.x509Mgr.creatTSARequestOptions(
							serverList, 
							useTSAServersFromThisCert);
				
				TimestampImpl contentTimestamp = 
					this.x509Mgr.createTimestamp(
							tsaRequestOptions, 
							contentDigest);
				
				authAttributes.add(
						new X509Attribute(
								PKCSObjectIdentifiers.id_aa_ets_contentTimestamp, 
								contentTimestamp)
				);
	
			}
			catch(CCX509TimeStampException e) {
				// Rewrapped to add context; the original exception is kept as the cause.
				throw new CCX509TimeStampException(
						String.format("Помилка отримання позначки часу підписуваних даних: %s", e.getLocalizedMessage()),
						e);
				
			}
		}
		
		
		// The content itself is never fed to the signer. Only the signed attributes are signed, so
		// this digest is what binds the signature to the data.
		authAttributes.add(
				new X509Attribute(
						PKCSObjectIdentifiers.pkcs_9_at_messageDigest, 
						new DEROctetString(contentDigest.getDigest())));
			authAttributes.add(
					new X509Attribute(
							PKCSObjectIdentifiers.pkcs_9_at_contentType, 
							this.encap_content_type));
		authAttributes.add(
				new X509Attribute(
								DSTUObjectIdentifiers.pkcs7_sig_version, 
								new DERPrintableString(Version.getVersion())));

		{
			try {
				ESSCertIDv2[] ess_cert_id = new ESSCertIDv2[1];
				ess_cert_id[0] = active_cert.get_ESSCertIDv2(cryptoConfig);
				SigningCertificateV2 signing_cert_v2 = new SigningCertificateV2(ess_cert_id);

				authAttributes.add(new X509Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, signing_cert_v2));
			} catch (CertificateEncodingException e) {
				throw new CCX509SignatureException("Помилка у сертифікаті діючого ключа цифрового підпису.", e);
			}
		}
		{
			Time now = new Time(new Date());
			
			authAttributes.add(new X509Attribute(PKCSObjectIdentifiers.pkcs_9_at_signingTime, now));
		}

		// Implicit tagging, given by false, keeps the SET contents unchanged and alters only the
		// identifier byte. Every signed attribute must be added before this line, because anything
		// added later is not covered by the signature.
		DERTaggedObject tagged_authenticated_attributes = new DERTaggedObject(false, 0, authAttributes);
		byte[] data_to_be_signed = tagged_authenticated_attributes.getDEREncoded();
		// CMS computes the signature over the DER encoding of the signed attributes as a SET OF,
		// with tag 0x31, while the SignerInfo stores them under the implicit [0] tag. Verifiers
		// re-encode the attributes the same way, so signing the 0xA0 form would make every
		// signature fail. Changing only the first byte works because tag [0] fits in one
		// identifier byte and the length and contents are identical.
		data_to_be_signed[0] = 0x31; //Replace the implicit [0] tag with the SET tag before signing

		SignatureProvider sign_provider = media_provider.initSignActiveKey(sigAlgOid);
		sign_provider.update(data_to_be_signed);
		byte[] sigBytes = sign_provider.sign();
		
		DEROctetString signature;
		// For DSTU 4145 the provider's output is expected to be a complete DER OCTET STRING, so it
		// is parsed rather than wrapped again. Any other encoding, including a ClassCastException
		// from the cast, is reported as a signature format error.
		if(JCEHelper.isDSTU4145AlgOid(sigAlgOid)) {
			try {
				signature = (DEROctetString)(DEROctetString.fromByteArray(sigBytes));

			} catch(Exception e) {
				throw new CCX509SignatureException("Помилка у форматі виробленого цифрового підпису: "+e.getLocalizedMessage(), e);
			}
		}
		else {
			signature = new DEROctetString(sigBytes);	
		}
		
		AlgorithmIdentifier sigAlgId = new AlgorithmIdentifier(sigAlgOid);
		// The issuer is taken from the certificate's own encoding, not from the Principal used in
		// the duplicate check.
		IssuerAndSerialNumber ias = new IssuerAndSerialNumber(X500Name.getInstance(active_cert.getCertificate().getIssuer()), active_cert_serial);
		SignerIdentifier sid = new SignerIdentifier(ias);
		ASN1Set authAttributeSet = authAttributes.toASN1Set();
		ASN1Set unauthAttributeSet = (unauthAttributes.isEmpty()) ? null : unauthAttributes.toASN1Set();

		SignerInfo signer_info = new SignerInfo(
			sid,
			digestAlgId,
			authAttributeSet,
			sigAlgId,
			signature,
			unauthAttributeSet
			);
		
		addDigestAlgId(digestAlgId);
		
		this.signer_infos.add(signer_info);

		//Create signature timestamp if required
		if(options.signatureTimestampEnabled()) {
			// This runs after the SignerInfo is built because the timestamp covers the finished
			// signature value.
			signer_info.addSignatureTimestamp(options, active_cert);
		}

		CertificateSelector selector = new CertificateSelector(active_cert_key_id);
		CertificationPathBuilder pathBuilder = this.x509Mgr.getCertPathBuilder();
		CertificationPath activeCertPath = pathBuilder.buildPath(selector);
		
		//Validate cert path
		final CertificationPathValidator.ValidFor op = 
				CertificationPathValidator.ValidFor.SIGN_CREATE;

		CertificationPathValidator certPathValidator =
			this.x509Mgr.getCertPathValidator(op);
		
		// When the signature type carries revocation references, revocation checking is forced on
		// and the relaxed options are removed. This must happen before validate, since the
		// embedded revocation info comes from this validation run.
		if(null != options.getSigType() && //Revocation needed
			options.getSigType().hasRevocationRefs()) {
		
			CertificationPathValidatorParameters validatorParams = 
				certPathValidator.getParameters();
			
			//Should not skip revocation check
			validatorParams.setSkipRevocationCheck(false);
			
			CertificateRevocationCheckerParameters revParams = 
				validatorParams.getRevocationCheckerParams();
			
			//Restrict revocation check options
			revParams.removeOptions(
				CertificateRevocationCheckerParameters.Option.PREFER_CRLS, 
				CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY,
				CertificateRevocationCheckerParameters.Option.SOFT_FAIL
			);
		}
		
		//Will throw exception if invalid
		certPathValidator.validate(
			op,
			activeCertPath,
			today);
		
		//Determine parameters for embedding data
		CCX509Config config = this.x509Mgr.getConfig();
		SignatureCreateOptions.Quirks quirks = options.getQuirks();
		boolean enableCACertRefsIITQuirks = quirks.getCaCertRefsIITQuirksEffectiveValue(config);

		//Embed certificates if required
		SignatureCreateOptions.EmbedOption embedOptions = options.getEmbedCertificates();
		
		if(embedOptions != SignatureCreateOptions.EmbedOption.NONE) {
			if(embedOptions.embedSignerCert()) {
				this.embedSignerCertificate(active_cert);
			}
			
			// CA references come from the validated path, so embedding has to follow path building
			// and validation.
			if(embedOptions.embedCACertRefs()) {
				final boolean embedCACertValues = embedOptions.embedCACertValues();
				signer_info.setCACertificates(enableCACertRefsIITQuirks, activeCertPath, embedCACertValues);
			}
		}
		
		//Retrieve revocation info if required
		if(null != options.getSigType() && (
			options.getSigType().hasRevocationRefs() || 
			options.getSigType().hasRevocationRefs())) {
			
			CertificateRevocationCheckResult revInfo = certPathValidator.getRevocationCheckResult();
			signer_info.setRevocationInfo(quirks, activeCertPath, revInfo);
		}
		
		return true;
	}

	/**
	 * Needs attached content. In-memory stream IOExceptions are rewrapped as CCX509Exception.
	 */
	@Override
	public boolean sign(boolean force)
		throws 
			CCX509Exception, 
			CCX509CertificateNotValidException,
			CCX509NoActiveKeyException, 
			CCX509CertificateLoadException {
		assertClosed();
		
		if (this.encap_content_data == null) {
			throw new IllegalArgumentException("Документ було створено з відкріпленими підпісуваними даними.");
		}

		ByteArrayInputStream is = new ByteArrayInputStream(this.encap_content_data);
		try {
			return sign(is, force);

		} catch (IOException e) {
			throw new CCX509Exception("Внутрішня помилка.", e);
		}
	}

	/**
	 * Same attached-content requirement as sign(boolean).
	 */
	@Override
	public boolean sign(SignatureCreateOptions options)
			throws 
				CCX509Exception, 
				CCX509CertificateNotValidException,
				CCX509CertificateLoadException, 
				CCX509NoActiveKeyException {
		assertClosed();
		
		if(this.encap_content_data == null) {
			throw new IllegalArgumentException("Документ було створено з відкріпленими підпісуваними даними.");
		}

		ByteArrayInputStream is = new ByteArrayInputStream(this.encap_content_data);
		try {
			return sign(is, options);

		} catch(IOException e) {
			throw new CCX509Exception("Внутрішня помилка: "+e.getLocalizedMessage(), e);
		}
	}

	@Override
	public boolean importSignerInfo(CCX509SignerInfo signerInfo) {
		assertClosed();
		// Throws ClassCastException for CCX509SignerInfo implementations other than SignerInfo.
		SignerInfo siNew = (SignerInfo)signerInfo;
		
		byte[] siNewBytes = siNew.getDEREncoded();
		// Only byte-identical DER encodings count as duplicates; an equal signature with a
		// different encoding is imported again.
		for(SignerInfo si : this.signer_infos) {
			byte[] siBytes = si.getDEREncoded();
			if(Arrays.equals(siNewBytes, siBytes)) {
				return false;
			}
		}
		
		CCX509Certificate signerCert = siNew.getEmbeddedSignerCertificate();
		if(null != signerCert) {
			this.embedSignerCertificate(signerCert);
		}
		
		try(ASN1InputStream ais = new ASN1InputStream(siNewBytes)) {
			DERObject derObj = ais.readObject();
			
			ply.bouncycastle.asn1.cms.SignerInfo siTemp = 
					ply.bouncycastle.asn1.cms.SignerInfo.getInstance(derObj);						
			// Stores a new object decoded from the DER bytes, not the caller's instance.
			SignerInfo siClone = new SignerInfo(siTemp);
			
			this.signer_infos.add(siClone);	
			addDigestAlgId(siClone.getDigestAlgorithm());
			
			return true;
			
		} catch(Exception e) {
			DebugHelper.println("addSignerInfo: error cloning SignerInfo: " + e.toString());
			DebugHelper.println(e);
		}
		
		return false;
	}

	/**
	 * Returns the value set of the first attribute with this OID. Returns null when the set is
	 * null or no attribute matches.
	 */
	protected ASN1Set get_attribute_values(ASN1Set attributes, ASN1ObjectIdentifier oid) {
		if (null == attributes)
			return null;

		Enumeration<?> en = attributes.getObjects();
		while (en.hasMoreElements()) {
			Object ob = en.nextElement();

			Attribute attr = Attribute.getInstance(ob);

			if (attr.getAttrType().equals(oid)) {
				ASN1Set values = attr.getAttrValues();
				return values;
			}
		}
		return null;
	}

	/**
	 * Returns only the first value. Returns null when the attribute is absent or has no values.
	 */
	protected DEREncodable get_attribute_value(ASN1Set attributes, ASN1ObjectIdentifier oid) {
		ASN1Set values = get_attribute_values(attributes, oid);
		if (null != values && values.size() != 0)
			return values.getObjectAt(0);

		return null;
	}

	@Override
	public boolean verify_signature(int signer_info_index, InputStream detached_data) 
		throws 
			CCX509InvalidSignatureFormatException,
			CCX509CertificateLoadException, 
			CCX509CertificateNotValidException,
			CCX509Exception, 
			IOException {		
		assertClosed();
		if (signer_info_index < 0 || 
			signer_info_index >= this.signer_infos.size())
			throw new IllegalArgumentException("Неприпустиме значення індексу цифрового підпису: "+signer_info_index);

		SignerInfo signer_info = this.signer_infos.get(signer_info_index);

		return verify_signature(signer_info, detached_data);
	}

	@Override
	public boolean verify_signature(int signer_info_index) 
		throws 
			CCX509InvalidSignatureFormatException,
			CCX509CertificateLoadException, 
			CCX509CertificateNotValidException,
			CCX509Exception {
		assertClosed();
		if (signer_info_index < 0 || 
			signer_info_index >= this.signer_infos.size())
			throw new IllegalArgumentException("Неприпустиме значення індексу цифрового підпису: "+signer_info_index);

		SignerInfo signer_info = this.signer_infos.get(signer_info_index);

		return verify_signature(signer_info);
	}

	@Override
	public boolean verify_signature(CCX509SignerInfo signer_info_to_verify) 
		throws 
			CCX509InvalidSignatureFormatException,
			CCX509CertificateLoadException, 
			CCX509CertificateNotValidException,
			CCX509Exception {
		assertClosed();
		// The signer info is verified against the encapsulated content, so detached documents must
		// use the InputStream overload.
		if (null == this.encap_content_data)
			throw new IllegalStateException("Документ було створено з відкрипленими підписуваними даними.");

		ByteArrayInputStream is = new ByteArrayInputStream(this.encap_content_data);
		try {
			return verify_signature(signer_info_to_verify, is);

		} catch (IOException e) {
			throw new CCX509Exception("Внутрішня помилка.", e);
		}
	}
}
