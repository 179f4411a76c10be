/*
 * Prepares a new subject key and the X.509 extensions for a certificate request on a key medium
 * that uses DSTU 4145 parameters. The constructor copies the request's extensions into a working
 * map. generateKey then picks the curve parameters for a signature or key-agreement key, generates
 * the key on the medium and builds its SubjectPublicKeyInfo. It also puts keyUsage,
 * subjectKeyIdentifier, extendedKeyUsage, secure-media and qcStatements extensions into that map,
 * replacing entries with the same OID. The getters for the key, its identifier and its
 * SubjectPublicKeyInfo read state that only generateKey sets, so they must be called after it.
 */
package com.lorrivel.ccx509.core.gen;

import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderInfo;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.utils.DERStringFactory;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.gen.CertificateRequestParameters;
import com.lorrivel.ccx509.gen.KeyGenAlgorithm;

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
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.ExtendedKeyUsage;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import ply.bouncycastle.asn1.x509.qualified.QCStatement;

import ua.lorrivel.scm.ScmMediaType;

public class RequestAndCertGenHelper {
	private KeyMediaProvider subjectKeyMedia;
	private CertificateRequestParameters certRequestParams;
	private CertificateTemplateImpl certTemplate;
	private CertificateTemplateImpl.ProfileDescriptor certProfile;
	
	/**
	 * Both of these stay null until generateKey has run on the medium.
	 */
	private PublicKeyWithKeyId subjectPubKeyWithId;
	private SubjectPublicKeyInfo subjectPubKeyInfo;
	
	/**
	 * Holds the extensions exactly as the request supplied them; generateKey never writes to it.
	 */
	private LinkedHashMap<ASN1ObjectIdentifier, X509Extension> userExtensions;
	/**
	 * The working map that generateKey fills; it starts as a copy of userExtensions so that
	 * request entries keep their order and any entry added later for the same OID replaces them in
	 * place.
	 */
	private LinkedHashMap<ASN1ObjectIdentifier, X509Extension> extensions;
	
	/**
	 * Rejects a medium that already has an active key of the requested type: get_active_key_id is
	 * checked for SIGNATURE and dstu4145dhGetActiveKeyId for KEY_AGREEMENT. When a key is found,
	 * the exception message carries the subject, issuer and serial number of that key's
	 * certificate. Any other key type, or a medium with no active key, returns without throwing.
	 */
	public static void validateContainerForKeyGen(KeyMediaProvider mediaProvider, KeyType keyType) throws CCX509InvalidKeyContainerException {
		String certInfoString;
		if(keyType == KeyType.SIGNATURE) {
			KeyIdentifier activeKeyId = mediaProvider.get_active_key_id();
			if(activeKeyId!=null) {
				CCX509Certificate cert = mediaProvider.get_certificate(activeKeyId);
				certInfoString = String.format("\u0412\u043b\u0430\u0441\u043d\u0438\u043a: %s\n\u0412\u0438\u0434\u0430\u0432\u0435\u0446\u044c: %s\n\u0421\u0435\u0440\u0456\u0439\u043d\u0438\u0439 \u043d\u043e\u043c\u0435\u0440: %s",
						cert.getSubjectName(),
						cert.getIssuerX500Principal().toString(), 
						cert.getSerialNumber().toString());
				throw new CCX509InvalidKeyContainerException(
						"\u041a\u043b\u044e\u0447\u043e\u0432\u0438\u0439 \u043a\u043e\u043d\u0442\u0435\u0439\u043d\u0435\u0440 \u043c\u0456\u0441\u0442\u0438\u0442\u044c \u0434\u0456\u044e\u0447\u0438\u0439 \u043a\u043b\u044e\u0447 \u0446\u0438\u0444\u0440\u043e\u0432\u043e\u0433\u043e \u043f\u0456\u0434\u043f\u0438\u0441\u0443, \u0442\u043e\u043c\u0443 \u043d\u0435 \u043c\u043e\u0436\u0435 \u0431\u0443\u0442\u0438 \u0432\u0438\u043a\u043e\u0440\u043e\u0441\u0442\u0430\u043d\u0438\u0439 \u0434\u043b\u044f \u0433\u0435\u043d\u0435\u0440\u0430\u0446\u0456\u044e \u043d\u043e\u0432\u043e\u0433\u043e \u043a\u043b\u044e\u0447\u0430." + "\n" +
						certInfoString);
			}
		}
		else if(keyType == KeyType.KEY_AGREEMENT) {
			KeyIdentifier activeKeyId = mediaProvider.dstu4145dhGetActiveKeyId();
			if(activeKeyId!=null) {
				CCX509Certificate cert = mediaProvider.get_certificate(activeKeyId);
				certInfoString = String.format("\u0412\u043b\u0430\u0441\u043d\u0438\u043a: %s\n\u0412\u0438\u0434\u0430\u0432\u0435\u0446\u044c: %s\n\u0421\u0435\u0440\u0456\u0439\u043d\u0438\u0439 \u043d\u043e\u043c\u0435\u0440: %s",
						cert.getSubjectName(),
						cert.getIssuerX500Principal().toString(), 
						cert.getSerialNumber().toString());
				throw new CCX509InvalidKeyContainerException(
						"\u041a\u043b\u044e\u0447\u043e\u0432\u0438\u0439 \u043a\u043e\u043d\u0442\u0435\u0439\u043d\u0435\u0440 \u043c\u0456\u0441\u0442\u0438\u0442\u044c \u0434\u0456\u044e\u0447\u0438\u0439 \u043a\u043b\u044e\u0447 \u0437\u0432'\u044f\u0437\u043a\u0443, \u0442\u043e\u043c\u0443 \u043d\u0435 \u043c\u043e\u0436\u0435 \u0431\u0443\u0442\u0438 \u0432\u0438\u043a\u043e\u0440\u043e\u0441\u0442\u0430\u043d\u0438\u0439 \u0434\u043b\u044f \u0433\u0435\u043d\u0435\u0440\u0430\u0446\u0456\u044e \u043d\u043e\u0432\u043e\u0433\u043e \u043a\u043b\u044e\u0447\u0430." + "\n" +
						certInfoString);
			}
		}
	}
	
	public RequestAndCertGenHelper(KeyMediaProvider subjectKeyMedia, 
			CertificateRequestParameters certRequestParams) {
		this.subjectKeyMedia = subjectKeyMedia;
		this.certRequestParams = certRequestParams;
		// The template and profile must be the CertificateTemplateImpl types, or the constructor
		// fails with a ClassCastException.
		this.certTemplate = (CertificateTemplateImpl) certRequestParams.getTemplate();
		this.certProfile = (CertificateTemplateImpl.ProfileDescriptor) certRequestParams.getProfile();
		// Copying means that entries put by generateKey never reach the map held by
		// certRequestParams.
		this.userExtensions = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>(certRequestParams.getExtensions());
		this.extensions = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>(userExtensions);
	}
	
	/**
	 * Returns the live working map, not a copy, so callers see every entry that generateKey later
	 * adds.
	 */
	public LinkedHashMap<ASN1ObjectIdentifier, X509Extension> getExtensions() {
		return extensions;
	}
	
	public SubjectPublicKeyInfo getSubjectPubKeyInfo() {
		return subjectPubKeyInfo;
	}

	/**
	 * Only valid after generateKey; before that subjectPubKeyWithId is null and this throws
	 * NullPointerException.
	 */
	public KeyIdentifier getSubjectPubKeyId() {
		return subjectPubKeyWithId.getKeyId();
	}
	
	public DSTUPublicKey getSubjectPubKey() {
		return subjectPubKeyWithId.getPubKey();
	}
	
	/**
	 * Writes into the given map in place. It adds a secure-media extension built from the medium's
	 * info and, for active media, makes sure qcStatements contains the SSCD statement.
	 */
	public static void createScmExtension(KeyMediaProvider keyMedia,
			Map<ASN1ObjectIdentifier, X509Extension> extensions) {
		KeyMediaProviderInfo keyMediaInfo = keyMedia.get_info();
		ScmMediaType media_type = keyMediaInfo.get_media_type();
		String serial = keyMediaInfo.get_serial();
        String manufacturer = keyMediaInfo.get_manufacturer();
        // The media extension is added only when a media type and a non-empty serial are known. A
        // missing manufacturer becomes a NULL, so the sequence always has three elements: type id,
        // manufacturer or NULL, and serial.
        if(media_type != null && serial != null && serial.length() > 0) {
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new DERInteger(media_type.getId()));
            if (manufacturer != null) {
                v.add(DERStringFactory.getInstance(manufacturer));
            } else {
                v.add(new DERNull());
            }
			v.add(DERStringFactory.getInstance(serial));
			DERSequence seq = new DERSequence(v);
			// The extension is non-critical, and its value is the DER of the sequence wrapped in
			// an octet string.
			extensions.put(DSTUObjectIdentifiers.ext_secure_media_info,
					new X509Extension(false, new DEROctetString(seq.getDEREncoded())));
		}
		
		//qcStatements - add QCS_SSCD always for active media
		if(keyMedia.getFeatures().contains(KeyMediaProviderFeature.ACTIVE_MEDIA))
		{
			// Keyed by statement id in insertion order, so existing statements keep their order
			// and a later statement with the same id overwrites an earlier one.
			LinkedHashMap<DERObjectIdentifier, QCStatement> qcStatements = 
				new LinkedHashMap<DERObjectIdentifier, QCStatement>();
			X509Extension ext = extensions.get(X509Extension.qCStatements);
			if(ext != null) {
				try {
					ASN1Encodable extValue = ext.getParsedValue();
					ASN1Sequence seq = (ASN1Sequence)extValue;
					for(int index = 0; index < seq.size(); index++) {
						QCStatement qcStatement = QCStatement.getInstance(seq.getObjectAt(index));
						qcStatements.put(qcStatement.getStatementId(), qcStatement);
					}
				} catch(IllegalArgumentException | ClassCastException e) {
					DebugHelper.println("createScmExtension: error parsing QCStatements: " +
						e.getLocalizedMessage());
					DebugHelper.println(e);
				}
			}
			// When SSCD is already present the existing extension is left untouched, criticality
			// included; otherwise it is rebuilt with all collected statements and marked critical.
			if(!qcStatements.containsKey(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD)) {
				QCStatement qcStatement = new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD);
				qcStatements.put(qcStatement.getStatementId(), qcStatement);
				ASN1EncodableVector v = new ASN1EncodableVector();
				for(Map.Entry<DERObjectIdentifier, QCStatement> entry : qcStatements.entrySet()) {
					v.add(entry.getValue());
				}
				ext = new X509Extension(true, new DEROctetString(new DERSequence(v)));
				extensions.put(X509Extension.qCStatements, ext);
			}
		}
	}
	
	/**
	 * Maps the key type to a single usage bit: SIGNATURE gives only digitalSignature and
	 * KEY_AGREEMENT gives only keyAgreement. Any other type throws CCX509RuntimeException.
	 */
	public static KeyUsage generateKeyUsage(KeyType keyType) {
		int keyUsageBits = 0;
		switch(keyType) {
		case SIGNATURE:
			keyUsageBits |= KeyUsage.digitalSignature;
			break;
		case KEY_AGREEMENT:
			keyUsageBits |= KeyUsage.keyAgreement;
			break;
		default:
			throw new CCX509RuntimeException("\u041d\u0435\u043f\u0456\u0434\u0442\u0440\u0438\u043c\u0443\u0432\u0430\u043d\u0438\u0439 \u0442\u0438\u043f \u043a\u043b\u044e\u0447\u0430: " + keyType);
		}
		KeyUsage keyUsage = new KeyUsage(keyUsageBits);
		return keyUsage;
	}
	
	/**
	 * Places the encoded key, wrapped as a DER octet string, inside the key bit string of the
	 * SubjectPublicKeyInfo.
	 */
	public static SubjectPublicKeyInfo createSubjectPublicKeyInfo(
			DSTU4145AlgorithmIdentifier algId,
			DSTUPublicKey pubKey) {
		byte[] pubKeyBytes = pubKey.getEncoded();
		// For parameters flagged little-endian, the byte order is reversed in place before
		// encoding.
		if(algId.is_little_endian()) {
			DSTUUtils.reverse_bytes(pubKeyBytes);
		}
		SubjectPublicKeyInfo subjectPubKeyInfo = new SubjectPublicKeyInfo(
				algId, 
				new DEROctetString(pubKeyBytes).getDEREncoded());
		return subjectPubKeyInfo;
	}
	
	/**
	 * Keeps the caller's purposes first, in their given order, because a LinkedHashSet drops
	 * duplicates and preserves insertion order. For example, {serverAuth} with SIGNATURE and no
	 * digital stamp becomes [serverAuth, clientAuth, emailProtection]. KEY_AGREEMENT keys get
	 * exactly the caller's set.
	 */
	private ExtendedKeyUsage createExtendedKeyUsage(KeyType keyType, Set<KeyPurposeId> _extendedKeyUsage) {
		LinkedHashSet<KeyPurposeId> extendedKeyUsageList = new LinkedHashSet<KeyPurposeId>(_extendedKeyUsage);
		if(keyType == KeyType.SIGNATURE) {
			extendedKeyUsageList.add(KeyPurposeId.id_kp_clientAuth);
			extendedKeyUsageList.add(KeyPurposeId.id_kp_emailProtection);
			if(certRequestParams.isDigitalStamp()) {
				extendedKeyUsageList.add(new KeyPurposeId(DSTUObjectIdentifiers.UAExtKeyUsage_Stamp.getId()));
			}
		}
		ExtendedKeyUsage extendedKeyUsage = new ExtendedKeyUsage(new Vector<KeyPurposeId>(extendedKeyUsageList));
		return extendedKeyUsage;
	}
	
	/**
	 * The steps are ordered because each later extension depends on the generated key, and the
	 * media and qcStatements step runs last so it can see entries already in the working map.
	 */
	public void generateKey(KeyType keyType, Set<KeyPurposeId> _extendedKeyUsage) 
			throws IllegalArgumentException, 
				CCX509UnsupportedAlgorithmException, CCX509Exception {
		//prepare dstu4145 algorithm identifier with parameters
		ASN1ObjectIdentifier profileParamsId;
		// An unsupported key type throws here, before the working map or the medium is touched.
		switch(keyType) {
		case KEY_AGREEMENT:
			profileParamsId = certProfile.getAgreementParametersId();
			break;
		case SIGNATURE:
			profileParamsId = certProfile.getSignatureParametersId();
			break;
		default:
			throw new IllegalArgumentException("\u041d\u0435\u043f\u0456\u0434\u0442\u0440\u0438\u043c\u0443\u0432\u0430\u043d\u0438\u0439 \u0442\u0438\u043f \u043a\u043b\u044e\u0447\u0430: " + keyType);
		}
		
		//prepare and add key usage extension
		KeyUsage keyUsage = generateKeyUsage(keyType);
		// keyUsage is critical and is put before the algorithm lookup, so if a later step throws,
		// the working map already holds it.
		X509Extension ext = new X509Extension(true, new DEROctetString(keyUsage));
		extensions.put(X509Extension.keyUsage, ext);		
		
		// The algorithm chosen for this key type, else the template's crypto parameters looked up
		// by the OID the profile names for it.
		KeyGenAlgorithm keyGenAlgorithm = certRequestParams.getKeyGenAlgorithm(keyType);
		AlgorithmIdentifier templateAlgId = keyGenAlgorithm != null ? keyGenAlgorithm.getAlgId()
				: (AlgorithmIdentifier) certTemplate.getCryptoParameters().get(profileParamsId);
		// Neither a request algorithm nor a template entry for the profile's OID exists, so the
		// message names that OID.
		if(templateAlgId == null) {
			throw new CCX509UnsupportedAlgorithmException(String.format(
					"\u0423 \u0448\u0430\u0431\u043b\u043e\u043d\u0456 \u0441\u0435\u0440\u0442\u0438\u0444\u0456\u043a\u0430\u0442\u0456\u0432 \u0432\u0456\u0434\u0441\u0443\u0442\u043d\u0456 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u0438 \u043a\u043b\u044e\u0447\u0456\u0432, \u0449\u043e \u0437\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0456 \u0443 \u043f\u0440\u043e\u0444\u0456\u043b\u0456 \u0441\u0435\u0440\u0442\u0438\u0444\u0456\u043a\u0430\u0442\u0430: %s.", 
					profileParamsId.getId()));
		}
		DSTU4145AlgorithmIdentifier algId;
		// Algorithms that are not DSTU 4145 are rejected by getInstance; that rejection is
		// reported as an unsupported algorithm naming the template OID.
		try {
			algId = DSTU4145AlgorithmIdentifier.getInstance(templateAlgId);
		} catch(IllegalArgumentException e) {
			throw new CCX509UnsupportedAlgorithmException(String.format(
					"\u041d\u0435\u043f\u0456\u0434\u0442\u0440\u0438\u043c\u0443\u0432\u0430\u043d\u0438\u0439 \u0430\u043b\u0433\u043e\u0440\u0438\u0442\u043c \u043a\u043b\u044e\u0447\u0456\u0432 \u0443 \u0448\u0430\u0431\u043b\u043e\u043d\u0456: %s.",
					templateAlgId.getAlgorithm().getId()));
		}
		
		DSTUSignParams params = algId.get_parameters();
		
		// This is the only step that changes the medium; it returns the new public key together
		// with its identifier on the medium.
		subjectPubKeyWithId = subjectKeyMedia.generate_next_key(params, keyType);
		subjectPubKeyInfo = createSubjectPublicKeyInfo(algId, subjectPubKeyWithId.getPubKey());
		
		//prepare and add subject key identifier extension
		
		ext = new X509Extension(false,
				new DEROctetString(new SubjectKeyIdentifier(subjectPubKeyWithId.getKeyId().getBytes())));
		// The subject key identifier is taken from the medium's key id bytes rather than computed
		// here from the public key.
		extensions.put(X509Extension.subjectKeyIdentifier, ext);
		
		//prepare extended key usage extension
		ExtendedKeyUsage extendedKeyUsage = createExtendedKeyUsage(keyType, _extendedKeyUsage);
		ext = new X509Extension(false,
				new DEROctetString(extendedKeyUsage));
		// extendedKeyUsage is non-critical. createScmExtension then runs on the same working map,
		// so it merges with any qcStatements the request already supplied.
		extensions.put(X509Extension.extendedKeyUsage, ext);
		
		//prepare scm extension, qcStatements
		createScmExtension(subjectKeyMedia, extensions);
		
	}	
}
