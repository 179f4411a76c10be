/*
 * Builds, parses and checks PKCS#10 certification requests whose extensions sit in a single pkcs-9
 * extensionRequest attribute. One constructor renews an existing certificate: it keeps the old
 * subject name, puts in a new public key, copies most of the old certificate's extensions, adds or
 * replaces a few, and signs the request with the active key of a key medium. The other
 * constructors decode a finished request and require a subjectKeyIdentifier extension in it. After
 * construction, verifySign, the extension finders and the key usage checks all read the shared
 * reqInfo, and the DER accessors return the wrapped request.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs10;

import com.lorrivel.DSTU4145Core.DSTUDHPublicKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignEngine;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509SecureMediaIO;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.utils.DERStringFactory;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.cert.CertificateParsingException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.cms.Attribute;
import ply.bouncycastle.asn1.dstu.DSTUECPublicKey;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.CertificationRequest;
import ply.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.ExtendedKeyUsage;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.TBSCertificateStructure;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509Name;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmMediaInfo;
import ua.lorrivel.scm.ScmMediaType;
import ua.lorrivel.scm.ScmProvider;
import ua.lorrivel.scm.ScmSlotId;

/**
 * Wraps a CertificationRequest together with its decoded parts, so that callers can use it
 * anywhere a DEREncodable is expected.
 */
class SimpleCertRequest implements DEREncodable {

	/**
	 * Full signed request; every constructor sets it, and all three encoding accessors return it.
	 */
	CertificationRequest req;
	/**
	 * The signed part of req; the signature is computed over, and checked against, its DER
	 * encoding.
	 */
	CertificationRequestInfo reqInfo;
	/**
	 * Key identifier taken from the subjectKeyIdentifier extension, or supplied by the caller when
	 * a request is built.
	 */
	SubjectKeyIdentifier subjectKeyID;
	/**
	 * Cache filled by the first successful getKeyUsage call; the building constructor leaves it
	 * null.
	 */
	KeyUsage keyUsage;

	public CertificationRequestInfo getRequestInfo() {
		return reqInfo;
	}

	public SubjectPublicKeyInfo get_subject_pki() {
		SubjectPublicKeyInfo pki = reqInfo.getSubjectPublicKeyInfo();
		return pki;
	}

	/**
	 * Null gives null and an existing instance is returned unchanged. An ASN1Sequence is parsed as
	 * a request, and any other type throws the unchecked CCX509RuntimeException instead of the
	 * declared checked one.
	 */
	public static SimpleCertRequest getInstance(Object obj) throws CCX509Exception {
		if (obj == null) {
			return null;
		}
				
		if (obj instanceof SimpleCertRequest) {
			return (SimpleCertRequest) obj;
		}

		if (obj instanceof ASN1Sequence) {
			return new SimpleCertRequest((ASN1Sequence) obj);
		}

		throw new CCX509RuntimeException("Невідомий об'єкт у фабриці: " + obj.getClass().getName());
	}

	public SimpleCertRequest(KeyMediaProvider media_provider, CCX509Certificate cert, KeyIdentifier subjectKeyId,
			DSTUPublicKey newPubKey, DSTUDHPublicKey newDhPubKey, CCX509SecureMediaIO scm_io) throws CCX509Exception {
		// These extensions of the old certificate are not copied. Subject key id, DH key, extended
		// key usage and secure media info are written again further down; authority key id and
		// issuer alternative name are simply left out.
		HashSet<DERObjectIdentifier> excludedOids = new HashSet<DERObjectIdentifier>();

		excludedOids.add(X509Extension.subjectKeyIdentifier);
		excludedOids.add(X509Extension.authorityKeyIdentifier);
		excludedOids.add(X509Extension.issuerAlternativeName);
		excludedOids.add(DSTUObjectIdentifiers.dstu_dh_ext_pubKey);
		excludedOids.add(X509Extension.extendedKeyUsage);
		excludedOids.add(DSTUObjectIdentifiers.ext_secure_media_info);

		// The caller's identifier, not the old certificate's, becomes the request's key id.
		subjectKeyID = new SubjectKeyIdentifier(subjectKeyId.getBytes());

		try {
			X509Name subject = cert.getCertificate().getSubject();

			@SuppressWarnings("unused")
			SubjectPublicKeyInfo pki = cert.getCertificate().getSubjectPKI();

			// Only the public key changes; the subject name above comes from the old certificate
			// unchanged.
			DSTUECPublicKey new_subject_pubkey = DSTUECPublicKey.getInstance(newPubKey);
			SubjectPublicKeyInfo newPki = new_subject_pubkey.get_subject_pki();

			TBSCertificateStructure tbs = cert.getCertificate().getTBSCert();

			X509Extensions extensions = tbs.getExtensions();
			Enumeration oids = extensions.oids();

			ASN1EncodableVector attrs = new ASN1EncodableVector();
			// Reusable two-slot array for each (oid, value) pair. Each entry is written as a
			// two-element sequence with no critical flag.
			ASN1Encodable t[] = new ASN1Encodable[2];
			while (oids.hasMoreElements()) {
				ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) oids.nextElement();
				if (!excludedOids.contains(oid)) {
					X509Extension obj = extensions.getExtension(oid);
					t[0] = oid;
					// getValue is the extension's OCTET STRING, so copied entries keep their
					// original encoding.
					t[1] = obj.getValue();
					DERSequence seq = new DERSequence(t);
					attrs.add(seq);
				}
			}

			// Надати інформацію про захищений носій, якщо він використовується для генерації запиту.

			if (scm_io != null) {
				// The media entry is SEQUENCE { media type id, manufacturer, serial }, with
				// DERNull standing in for a missing string, so the three positions stay fixed.
				try {
					ASN1EncodableVector v = new ASN1EncodableVector();
					ScmProvider prov = scm_io.get_provider();
					ScmSlotId slot = scm_io.get_slot_id();
					ScmMediaInfo info = prov.get_media_info(slot);

					ScmMediaType media_type = info.get_media_type();
					v.add(new DERInteger(media_type.getId()));

					String manufacturer = info.get_manufacturer();
					if (manufacturer != null) {
						v.add(DERStringFactory.getInstance(manufacturer));
					} else {
						v.add(new DERNull());
					}

					String serial = info.get_serial_number();
					if (serial != null) {
						v.add(DERStringFactory.getInstance(serial));
					} else {
						v.add(new DERNull());
					}

					DERSequence seq = new DERSequence(v);
					DEROctetString ext_value = new DEROctetString(seq.getDEREncoded());
					t[0] = DSTUObjectIdentifiers.ext_secure_media_info;
					t[1] = ext_value;
					attrs.add(new DERSequence(t));
				} catch (ScmException e) {}
			}

			if (newDhPubKey != null) {
				// Keeps the algorithm identifier of the old DH key and swaps in only the new key
				// bytes. This step needs the old certificate to carry a DH key.
				SubjectPublicKeyInfo dhPki = cert.getCertificate().getSubjectDHPKI();
				SubjectPublicKeyInfo newDhPki = new SubjectPublicKeyInfo(dhPki.getAlgorithmId(),
						new DEROctetString(newDhPubKey.getEncoded()));
				t[0] = DSTUObjectIdentifiers.dstu_dh_ext_pubKey;
				t[1] = new DEROctetString(newDhPki.getDEREncoded());
				attrs.add(new DERSequence(t));
			}

			t[0] = X509Extension.subjectKeyIdentifier;
			// The value nests the encoded SubjectKeyIdentifier (itself an OCTET STRING) inside a
			// second OCTET STRING; the parsing constructors unwrap both layers.
			t[1] = new DEROctetString(subjectKeyID.getDEREncoded());

			attrs.add(new DERSequence(t));

			// Extended key usage is written again only when the old certificate has one, and the
			// tempCertificate purpose is dropped. For example, purposes {A, tempCertificate}
			// become {A}.
			List<String> extKeyUsages = cert.getExtendedKeyUsage();
			if (extKeyUsages != null) {
				Iterator<String> it = extKeyUsages.iterator();
				Vector<DERObjectIdentifier> keyPurposes = new Vector<DERObjectIdentifier>();
				while (it.hasNext()) {
					String s = it.next();
					DERObjectIdentifier oid = new DERObjectIdentifier(s);
					if (!oid.equals(DSTUObjectIdentifiers.tempCertificate))
						keyPurposes.add(oid);
				}

				ExtendedKeyUsage newExtKeyUsage = new ExtendedKeyUsage(keyPurposes);

				t[0] = X509Extension.extendedKeyUsage;
				t[1] = new DEROctetString(newExtKeyUsage.getDEREncoded());
				attrs.add(new DERSequence(t));
			}

			// Resulting layout: SET { SEQUENCE { extensionRequest, SET { SEQUENCE OF (oid, value)
			// } } }. findRequestedExtensionSequence walks exactly this layout.
			DERSequence seq = new DERSequence(attrs);
			DERSet set1 = new DERSet(seq);

			ASN1EncodableVector temp = new ASN1EncodableVector();
			temp.add(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
			temp.add(set1);

			DERSequence requestedExtensions = new DERSequence(temp);

			DERSet attrsSet = new DERSet(requestedExtensions);

			reqInfo = new CertificationRequestInfo(subject, newPki, attrsSet);

			SignatureProvider sign_engine = media_provider.init_sign_active_key();

			// The signature covers only the DER encoding of reqInfo, so reqInfo must be complete
			// before this call.
			sign_engine.update(reqInfo.getDEREncoded());

			byte[] sign = sign_engine.generate_signature();

			if (DebugHelper.debugging()) DebugHelper.println("request sign: " + DSTUUtils.toHex(sign));

			// The raw signature bytes are wrapped in a DER OCTET STRING, and that encoding becomes
			// the BIT STRING content. verifySign undoes this by reading the bit string bytes as an
			// OCTET STRING.
			DERBitString derSign = new DERBitString(new DEROctetString(sign).getDEREncoded());
			DERObjectIdentifier algOid = DSTUObjectIdentifiers.dstu4145_pb_le;
			// The algorithm identifier is built without parameters.
			AlgorithmIdentifier algId = new AlgorithmIdentifier(algOid);

			req = new CertificationRequest(reqInfo, algId, derSign);


		} catch (CertificateParsingException e) {
			// Certificate parsing errors are rethrown as the library's checked exception with the
			// cause kept.
			throw new CCX509Exception("Помилка у форматі сертифіката: " + e, e);
		}
	}

	/**
	 * Створити об'єкт на підставі запиту на сертифікацію.
	 *
	 * @param is вхідний потік.
	 * @exception IOException
	 * @exception CCX509Exception
	 */
	public SimpleCertRequest(InputStream is) throws IOException, CCX509Exception {
		// Only the first ASN.1 object in the stream is read. An empty stream gives null, which is
		// reported as a bad format.
		ASN1InputStream ais = new ASN1InputStream(is);
		ASN1Sequence seq = (ASN1Sequence) ais.readObject();
		if (seq == null) {
			throw new CCX509Exception("Неприпустимий формат запиту на сертифікацію.");
		}
		req = new CertificationRequest(seq);
		reqInfo = req.getCertificationRequestInfo();
		// A request that lacks a subjectKeyIdentifier is rejected, so subjectKeyID is always set
		// after parsing.
		seq = findRequestedExtensionSequence(X509Extension.subjectKeyIdentifier);
		if (seq == null) {
			throw new CCX509Exception("Помилка у форматі запиту на сертифікацію: відсутнє розширення subjectKeyIdentifier.");
		}
						
		try {
			ASN1OctetString encapsulated = (ASN1OctetString) seq.getObjectAt(1);
			// The extension value holds a DER-encoded OCTET STRING; fromByteArray decodes that
			// inner layer, which carries the key identifier bytes.
			ASN1OctetString skid_ostr = (ASN1OctetString) ASN1OctetString.fromByteArray(encapsulated.getOctets());						
			subjectKeyID = new SubjectKeyIdentifier(skid_ostr);
		} catch (ClassCastException e) {
			throw new CCX509Exception("Помилка у форматі запиту на сертифікацію: непідтримуваний формат розширення", e);
		} catch (IOException e) {
			throw new CCX509Exception("Помилка у форматі запиту на сертифікацію: непідтримуваний формат розширення", e);
		}
	}

	/**
	 * Сконструювати об'єкт із кодованого блоку.
	 * 
	 * @param seq послідовність.
	 * @exception CCX509Exception
	 */
	public SimpleCertRequest(ASN1Sequence seq) throws CCX509Exception {
		req = new CertificationRequest(seq);
		reqInfo = req.getCertificationRequestInfo();
		// Same steps as the stream constructor, but starting from an already decoded sequence.
		seq = findRequestedExtensionSequence(X509Extension.subjectKeyIdentifier);
		if (seq == null) {
			throw new CCX509Exception("Помилка у форматі запиту на сертифікацію: відсутнє розширення subjectKeyIdentifier.");
		}
		try {
			ASN1OctetString encapsulated = (ASN1OctetString) seq.getObjectAt(1);
			ASN1OctetString skid_ostr = (ASN1OctetString) ASN1OctetString.fromByteArray(encapsulated.getOctets());
			subjectKeyID = new SubjectKeyIdentifier(skid_ostr);
		} catch (ClassCastException e) {
			throw new CCX509Exception("Помилка у форматі запиту на сертифікацію: непідтримуваний формат розширення", e);
		} catch (IOException e) {
			throw new CCX509Exception("Помилка у форматі запиту на сертифікацію: непідтримуваний формат розширення", e);
		}
	}

	/**
	 * Сконструювати об'єкт за допомогою масиву байтів.
	 *
	 * @param data масив байтів.
	 */
	public SimpleCertRequest(byte[] data) throws IOException, CCX509Exception {
		// Parses from a byte array through the stream constructor.
		this(new ByteArrayInputStream(data));
	}

	/**
	 * Перевірити правильність підпису під CertificateRequest.
	 *
	 * @return true, коли підпис правильний.
	 */
	public boolean verifySign() {
		try {
			SubjectPublicKeyInfo pki = reqInfo.getSubjectPublicKeyInfo();
			// Checks the signature against the public key inside the request itself, so it shows
			// only that the holder of that key signed the request.
			DSTUPublicKey pubKey = new DSTUECPublicKey(pki);
			if (DebugHelper.debugging()) {
				DebugHelper.println("Verifying request:");
				DebugHelper.println("pubKey: " + DSTUUtils.toHex(pubKey.getEncoded()));
				DebugHelper.println("pubKey: " + pubKey);
			}
			DSTUSignEngine engine = new DSTUSignEngine(new DSTUSecureRandom());
			engine.init(false, pubKey);

			ByteArrayInputStream bIs = new ByteArrayInputStream(req.getSignature().getBytes());
			ASN1InputStream aIn = new ASN1InputStream(bIs);
			// The bit string content is expected to be a DER OCTET STRING, the same wrapping the
			// building constructor applies.
			DEROctetString osSign = (DEROctetString) aIn.readObject();
			aIn.close();

			if (osSign == null) {
				DebugHelper.println("Неприпустимий формат ЦП.");
				return false;
			}
			// The octets are reversed before verification, so the engine receives the signature
			// bytes in the opposite order from how they are stored.
			byte[] sign = DSTUUtils.reverseArray(osSign.getOctets());
			engine.update(reqInfo.getDEREncoded());

			if (DebugHelper.debugging()) DebugHelper.println("sign: " + DSTUUtils.toHex(sign));

			boolean result = engine.verify(sign);

			if (DebugHelper.debugging()) DebugHelper.println("signature valid: " + result);

			return result;
		} catch (InvalidKeyException e) {
			// Key and decoding errors give false instead of an exception, so callers cannot tell a
			// malformed request from a bad signature.
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Walks the attribute layout by hand and returns the raw (oid, value) sequence of the first
	 * extension whose OID matches. It returns null when nothing matches, and turns an element of
	 * an unexpected type into CCX509Exception.
	 */
	public DERSequence findRequestedExtensionSequence(ASN1ObjectIdentifier oid) throws CCX509Exception {
		try {
			ASN1Set attrs = reqInfo.getAttributes();
			for (Enumeration enTop = attrs.getObjects(); enTop.hasMoreElements();) {
				DERSequence seqTop = (DERSequence) enTop.nextElement();
				for (Enumeration enSeqTop = seqTop.getObjects(); enSeqTop.hasMoreElements();) {
					DERObject o = (DERObject) enSeqTop.nextElement();
					if (o.equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
						// The set right after the extensionRequest OID holds the extension
						// sequences.
						DERSet set = (DERSet) enSeqTop.nextElement();
						for (Enumeration enSet = set.getObjects(); enSet.hasMoreElements();) {
							DERSequence seqAttrs = (DERSequence) enSet.nextElement();
							for (Enumeration enAttrs = seqAttrs.getObjects(); enAttrs.hasMoreElements();) {
								DERSequence seq = (DERSequence) enAttrs.nextElement();
								o = (DERObject) seq.getObjectAt(0);
								if (o.equals(oid)) {
									return seq;
								}
							}
						}
					}
				}
			}
		} catch (ClassCastException e) {
			throw new CCX509Exception("Помилка у форматі запиту на сертифікацію.", e);
		}
		return null;
	}

	/**
	 * Unlike findRequestedExtensionSequence, this uses the library's Attribute and X509Extensions
	 * parsers and returns a decoded X509Extension, or null when the OID is missing.
	 */
	public X509Extension findRequestedExtension(ASN1ObjectIdentifier oid) throws CCX509Exception {
		try {
			ASN1Set attrs = reqInfo.getAttributes();
			for (Enumeration enAttributes = attrs.getObjects(); enAttributes.hasMoreElements();) {
				Object o = enAttributes.nextElement();
				Attribute attr = Attribute.getInstance(o);
				if (attr.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
					ASN1Set attrValues = attr.getAttrValues();
					for (Enumeration enAttrValues = attrValues.getObjects(); enAttrValues.hasMoreElements();) {
						Object obj = enAttrValues.nextElement();
						X509Extensions extensions = X509Extensions.getInstance(obj);
						X509Extension extension = extensions.getExtension(oid);
						// The first matching value set wins; later extensionRequest attributes are
						// not searched.
						if (extension != null)
							return extension;
					}
				}
			}
		} catch (ClassCastException e) {
			throw new CCX509Exception("Помилка у форматі 'pkcs_9_at_extensionRequest' запиту на сертифікацію.", e);
		}
		return null;
	}
	

	public KeyIdentifier getSubjectKeyID() {			
		// Builds a new KeyIdentifier on every call from the stored identifier's bytes.
		return new KeyIdentifier(subjectKeyID.getKeyIdentifier());
	}

	public KeyUsage getKeyUsage() throws CCX509Exception {
		if (keyUsage != null) {
			return keyUsage;
		}
		
		// Parsed lazily from the request's extensions. A request without keyUsage makes this
		// method, and both checks below, throw.
		X509Extension extension = findRequestedExtension(X509Extension.keyUsage);
		if (extension == null) {
			throw new CCX509Exception("Помилка у форматі запиту на сертифікацію: відсутнє розширення keyUsage.");
		}
		try {		
			keyUsage = new KeyUsage(KeyUsage.getInstance(
					extension));
		} catch (Exception e) {
			throw new CCX509Exception("Помилка у форматі 'keyUsage' запиту на сертифікацію.", e);
		}
		return keyUsage;
	}

	public boolean forSignature() throws CCX509Exception {
		KeyUsage keyUsage = getKeyUsage();
		// Tests a single bit, so other bits do not matter. A value equal to digitalSignature |
		// keyAgreement makes both this check and forKeyAgreement return true.
		if ((keyUsage.intValue() & KeyUsage.digitalSignature) == KeyUsage.digitalSignature) {
			return true;
		} else {
			return false;
		}
	}

	public boolean forKeyAgreement() throws CCX509Exception {
		KeyUsage keyUsage = getKeyUsage();
		if ((keyUsage.intValue() & KeyUsage.keyAgreement) == KeyUsage.keyAgreement) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Вартість цього контейнера ASN.1.
	 *
	 * @return DERObject.
	 */
	public DERObject toASN1Object() {
		// This, getDERObject and getDEREncoded all delegate to req, so encoding gives the whole
		// signed request, not just reqInfo.
		return req.getDERObject();
	}

	@Override
	public DERObject getDERObject() {
		return req.getDERObject();
	}

	/**
	 * Кодувати об'єкт у DER-кодування.
	 *
	 * @return кодований в DER масив байтів.
	 */
	public byte[] getDEREncoded() {
		return req.getDEREncoded();
	}
}
