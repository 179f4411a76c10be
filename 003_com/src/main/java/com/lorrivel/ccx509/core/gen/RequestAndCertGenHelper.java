/*
 * Prepares a new key on a key medium and builds the X.509 extensions for its certificate request.
 * The static validateContainerForKeyGen is the check to run before generating: the medium must
 * support generating the requested key type and must hold no active key of that type. The
 * constructor copies the request's extensions into two ordered maps. generateKey then fills the
 * working map with keyUsage, subjectKeyIdentifier, extendedKeyUsage and the media extensions, and
 * records the generated public key for the getters.
 */
package com.lorrivel.ccx509.core.gen;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509KeyGenerationException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.Version;
import com.lorrivel.ccx509.core.ascm.AscmProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.IITExtendedKeyUsage;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderInfo;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.utils.DERStringFactory;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.gen.CertificateRequestParameters;
import com.lorrivel.ccx509.gen.KeyGenAlgorithm;

import java.security.PublicKey;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.ExtendedKeyUsage;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import ply.bouncycastle.asn1.x509.qualified.QCStatement;

import ua.lorrivel.scm.ScmMediaType;

/**
 *
 * @note Это технический класс, никаких interface'ов. 
 */
@SuppressWarnings("PMD.TooManyFields")
public class RequestAndCertGenHelper {
	
	@SuppressWarnings("PMD.SwitchDensity")
	public static void validateContainerForKeyGen(final KeyMediaProvider mediaProvider, final KeyType keyType) throws CCX509InvalidKeyContainerException {
		// Only SIGNATURE and KEY_AGREEMENT can pass; each needs its own key-generation feature on
		// the medium, and any other key type is rejected outright.
		switch (keyType) {
		case SIGNATURE: {
			KeyMediaProviderFeature mandatoryFeature = KeyMediaProviderFeature.SIG_KEYGEN_SUPPORTED;
			if (!mediaProvider.getFeatures().contains(mandatoryFeature)) {
				throw new CCX509InvalidKeyContainerException("Носій не підтримує вироблення ключів цифрового підпису.");
			}
		}
		break;

		case KEY_AGREEMENT: {
			KeyMediaProviderFeature mandatoryFeature = KeyMediaProviderFeature.DH_KEYGEN_SUPPORTED;
			if (!mediaProvider.getFeatures().contains(mandatoryFeature)) {
				throw new CCX509InvalidKeyContainerException("Носій не підтримує вироблення ключів зв'язку.");
			}
		}
		break;

		default:
			throw new CCX509InvalidKeyContainerException("Носій не підтримує вироблення цього типу ключів: " + keyType);
		}

		// The medium is only usable when it holds no active key of this type; otherwise the
		// message lists the subject, issuer and serial number of that key's certificate.
		KeyIdentifier activeKeyId = mediaProvider.getActiveKeyId(keyType);
		if (null != activeKeyId) {
			CCX509Certificate cert = mediaProvider.getCertificate(activeKeyId);
			String certInfoString = String.format("Власник: %s\nВидавець: %s\nСерійний номер: %s", cert.getSubjectName(), cert.getIssuerX500Principal().toString(),
					cert.getSerialNumber().toString());
			throw new CCX509InvalidKeyContainerException("Ключовий контейнер містить діючий ключ, тому не може бути використаний для генерації нового ключа.\n" + certInfoString);
		}
	}
	
	private KeyMediaProvider subjectKeyMedia;
	private CertificateRequestParameters certRequestParams;
	private CertificateTemplateImpl certTemplate;
	private CertificateTemplateImpl.ProfileDescriptor certProfile;
	private PublicKeyWithKeyId subjectPubKeyWithId;
	private SubjectPublicKeyInfo subjectPubKeyInfo;
	/**
	 * The request's extensions as supplied; this map is not changed after construction.
	 */
	private LinkedHashMap<ASN1ObjectIdentifier, X509Extension> userExtensions;
	/**
	 * Working map that starts as a copy of the user extensions; generated extensions are put into
	 * it and replace any user entry with the same OID, which keeps that entry's original position
	 * in the map.
	 */
	private LinkedHashMap<ASN1ObjectIdentifier, X509Extension> extensions;

	public RequestAndCertGenHelper(KeyMediaProvider subjectKeyMedia, CertificateRequestParameters certRequestParams) {
		this.subjectKeyMedia = subjectKeyMedia;
		this.certRequestParams = certRequestParams;
		// The template and profile must be CertificateTemplateImpl types, or these casts throw
		// ClassCastException.
		this.certTemplate = (CertificateTemplateImpl) certRequestParams.getTemplate();
		this.certProfile = (CertificateTemplateImpl.ProfileDescriptor) certRequestParams.getProfile();
		this.userExtensions = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>(certRequestParams.getExtensions());
		this.extensions = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>(this.userExtensions);
	}

	/**
	 * Returns the working map itself, so changes made by the caller are seen by this helper.
	 */
	public LinkedHashMap<ASN1ObjectIdentifier, X509Extension> getExtensions() {
		return extensions;
	}

	public SubjectPublicKeyInfo getSubjectPubKeyInfo() {
		return subjectPubKeyInfo;
	}

	/**
	 * The public key fields are set only by a successful generateKey, so call that before these
	 * getters.
	 */
	public KeyIdentifier getSubjectPubKeyId() {
		return subjectPubKeyWithId.getKeyId();
	}
	public PublicKey getSubjectPubKey() {
		return subjectPubKeyWithId.getPubKey();
	}

	/**
	 * Adds two independent entries: a secure-media-info extension when the medium reports its type
	 * and serial, and an SSCD QC statement when the medium is active.
	 */
	@SuppressWarnings("PMD.NPathComplexity")
	public static void createScmExtension(final KeyMediaProvider keyMedia, final Map<ASN1ObjectIdentifier, X509Extension> extensions) {
		KeyMediaProviderInfo keyMediaInfo = keyMedia.get_info();
		ScmMediaType media_type = keyMediaInfo.get_media_type();
		String serial = keyMediaInfo.get_serial();
		String manufacturer = keyMediaInfo.get_manufacturer();
		
		// Skipped when the media type is missing or the serial is null or empty. The value is a
		// sequence of the media type id as INTEGER, the manufacturer or NULL if unknown, the
		// serial, and "ccx509 " plus the library version, DER-encoded into a non-critical
		// extension.
		if (media_type != null && serial != null && serial.length() > 0) {
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new DERInteger(media_type.getId()));
			if (manufacturer != null) {
				v.add(DERStringFactory.getInstance(manufacturer));
			} else {
				v.add(new DERNull());
			}
			v.add(DERStringFactory.getInstance(serial));
			v.add(DERStringFactory.getInstance(String.format("ccx509 %s", Version.getVersion())));
			DERSequence seq = new DERSequence(v);
			extensions.put(DSTUObjectIdentifiers.ext_secure_media_info, new X509Extension(false, new DEROctetString(seq.getDEREncoded())));
		}
		
		if (keyMedia.getFeatures().contains(KeyMediaProviderFeature.ACTIVE_MEDIA)) {
			//нужен id-etsi-qcs-SSCD в extensions.qCStatements
			LinkedHashMap<DERObjectIdentifier, QCStatement> qcStatements = new LinkedHashMap<DERObjectIdentifier, QCStatement>();
			X509Extension ext = extensions.get(X509Extension.qCStatements);
			// Existing statements are read into a map keyed by statement id, so a repeated id
			// keeps only the last statement. If parsing fails partway, the error is logged and
			// only the statements read so far are kept.
			if (null != ext) {
				try {
					ASN1Encodable extValue = ext.getParsedValue();
					ASN1Sequence seq = (ASN1Sequence) extValue;
					for (int index = 0; index < seq.size(); index++) {
						QCStatement qcStatement = QCStatement.getInstance(seq.getObjectAt(index));
						qcStatements.put(qcStatement.getStatementId(), qcStatement);
					}
				} catch (IllegalArgumentException | ClassCastException e) {
					DebugHelper.println("createScmExtension: error parsing QCStatements: " +e.getLocalizedMessage());
					DebugHelper.println(e);
				}
			}
			// The extension is rebuilt only when QcSSCD is missing; the new statement goes last
			// and the rebuilt extension is non-critical. When QcSSCD is already present the
			// existing extension stays as it was.
			if (!qcStatements.containsKey(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD)){
				QCStatement qcStatement = new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD);
				qcStatements.put(qcStatement.getStatementId(), qcStatement);
				ASN1EncodableVector v = new ASN1EncodableVector();
				for (Map.Entry<DERObjectIdentifier, QCStatement> entry: qcStatements.entrySet()) {
					v.add(entry.getValue());
				}
				ext = new X509Extension(false, new DEROctetString(new DERSequence(v)));
				extensions.put(X509Extension.qCStatements, ext);
			}
		}
	}

	/**
	 * Maps the key type to a single usage bit: digitalSignature for signing keys, keyAgreement for
	 * agreement keys; any other type throws.
	 */
	@SuppressWarnings("PMD.SwitchDensity")
	public static KeyUsage generateKeyUsage(final KeyType keyType){
		int keyUsageBits;
		switch (keyType) {
		case SIGNATURE:
			keyUsageBits = KeyUsage.digitalSignature;
			break;
		case KEY_AGREEMENT:
			keyUsageBits = KeyUsage.keyAgreement;
			break;
		default:
			throw new CCX509RuntimeException("Непідтримуваний тип ключа: " + keyType);
		}
		return new KeyUsage(keyUsageBits);
	}

	@SuppressWarnings("PMD.NPathComplexity")
	private ExtendedKeyUsage createExtendedKeyUsage(final KeyType keyType, final Set<KeyPurposeId> keyPurposes) {
		// Starts from the caller's purposes in their order, then appends the fixed purposes for
		// signing keys.
		LinkedHashSet<KeyPurposeId> extendedKeyUsageList = new LinkedHashSet<KeyPurposeId>(keyPurposes);
		if (keyType == KeyType.SIGNATURE) {
			extendedKeyUsageList.add(KeyPurposeId.id_kp_clientAuth);
			extendedKeyUsageList.add(KeyPurposeId.id_kp_emailProtection);
			// A digital stamp request adds the Ukrainian stamp key purpose next to clientAuth and
			// emailProtection.
			if (this.certRequestParams.isDigitalStamp()){
				extendedKeyUsageList.add(new KeyPurposeId(DSTUObjectIdentifiers.UAExtKeyUsage_Stamp.getId()));
			}
		}
		// Media-specific purposes are added only when the medium is an AscmProvider.
		if (this.subjectKeyMedia instanceof AscmProvider) {
			AscmProvider ascmProv = (AscmProvider)this.subjectKeyMedia;
			ASN1ObjectIdentifier iitMediaOid;
			ScmMediaType mediaType = ascmProv.get_media_type();
			if (mediaType == ScmMediaType.MEDIA_AUTHOR) {
				//OID автора выбирается по модели носителя: 338 или 337
				KeyMediaProviderInfo info = ascmProv.get_info();
				// Any model string without "338" gets the 337 OID.
				if (info.getModel().contains("338")) {
					iitMediaOid = IITExtendedKeyUsage.id_avtor338;
				} else {
					iitMediaOid = IITExtendedKeyUsage.id_avtor337;
				}
			} else {
				iitMediaOid = IITExtendedKeyUsage.scmMediaTypeToIITMediaOID(mediaType);
			}
			// When the media type has no matching OID, it is logged and the usage is built without
			// a media purpose.
			if (null != iitMediaOid){
				extendedKeyUsageList.add(new KeyPurposeId(iitMediaOid.getId()));	
			}else {
				DebugHelper.println(String.format("createExtendedKeyUsage: cannot map ScmMediaType (%s) to IIT style OID.", mediaType.toString()));
			}
		}
		ExtendedKeyUsage extendedKeyUsage = new ExtendedKeyUsage(new Vector<KeyPurposeId>(extendedKeyUsageList));
		return extendedKeyUsage;
	}

	/**
	 * Steps run in order: keyUsage, key generation, subjectKeyIdentifier, extendedKeyUsage, media
	 * extensions. If generation throws, keyUsage is already in the working map but the public key
	 * fields stay unset.
	 */
	public void generateKey(final KeyType keyType, final Set<KeyPurposeId> keyPurposes, final KeyGenAlgorithm keyGenAlgorithm) 
			throws IllegalArgumentException, CCX509UnsupportedAlgorithmException, CCX509KeyGenerationException
	{
		KeyUsage keyUsage = generateKeyUsage(keyType);
		// keyUsage is marked critical, unlike the other extensions built here.
		X509Extension ext = new X509Extension(true, new DEROctetString(keyUsage));
		extensions.put(X509Extension.keyUsage, ext);

		try{
			AsymKeyGenerationParameters keyGenParams = 
					AsymKeyGenerationParameters.getBuilder()
					.setAlgorithm(keyGenAlgorithm)
					.setKeyType(keyType)
					.build();
	
			// The medium generates the key pair and returns the public key with its key id; the
			// SPKI is derived from that public key, and a format error there is rethrown as a
			// key-generation exception.
			this.subjectPubKeyWithId = subjectKeyMedia.generateAsymKey(keyGenParams);
			this.subjectPubKeyInfo = JCEHelper.getSpkiFromPublicKey(subjectPubKeyWithId.getPubKey());
		} catch (CCX509InvalidFormatException e) {
			throw new CCX509KeyGenerationException("Помилка вироблення ключа ", e);
		}

		// The subject key identifier holds the key id bytes returned by the medium, not a value
		// computed here.
		ext = new X509Extension(false, new DEROctetString(new SubjectKeyIdentifier(this.subjectPubKeyWithId.getKeyId().getBytes())));
		extensions.put(X509Extension.subjectKeyIdentifier, ext);

		ExtendedKeyUsage extendedKeyUsage = createExtendedKeyUsage(keyType, keyPurposes);
		ext = new X509Extension(false, new DEROctetString(extendedKeyUsage));
		extensions.put(X509Extension.extendedKeyUsage, ext);

		// Runs last, so the qcStatements it reads are the caller's and any it rebuilds replace
		// them in the working map.
		createScmExtension(subjectKeyMedia, extensions);
		
	}
}
