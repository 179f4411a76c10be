/*
 * Wraps a parsed OCSP basic response and exposes its signed response data, responder identity,
 * production time, nonce, single responses and embedded certificates. The constructor reads the
 * responder ID and production time once and decodes the certificate list eagerly. Single responses
 * are decoded lazily and kept after the first successful call. verify checks the DSTU signature
 * over the DER encoding of the response data only, so limitCertificatesToServerOnly can rebuild
 * the response with fewer certificates and the same signature still verifies. A successful verify
 * is remembered for the same key object.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignEngine;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import ply.bouncycastle.asn1.ocsp.CertID;
import ply.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import ply.bouncycastle.asn1.ocsp.ResponderID;
import ply.bouncycastle.asn1.ocsp.ResponseData;
import ply.bouncycastle.asn1.ocsp.SingleResponse;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;

/**
 * Базова відповідь OCSP у форматі ASN.1.
 */
public class BasicOcspResponse extends ASN1Encodable {
	/**
	 * The decoded ASN.1 structure; toASN1Object and the signature getters read straight from it,
	 * so the encoding is passed on as it was parsed.
	 */
	private final BasicOCSPResponse basicResp;
	/**
	 * Filled lazily by getCertificates with a read-only view; stays null while the response
	 * carries no certificates, because the empty result is not stored.
	 */
	private Collection<CCX509Certificate> certificates;
	/**
	 * Response data taken once in the constructor; getNonce and the response lists read this copy,
	 * while getTbsResponseData asks basicResp again.
	 */
	private final ResponseData respData;
	private OcspResponderID responderId;
	private final Date producedAt;
	
	/**
	 * Cache for getResponseList, guarded by this object's monitor; the same list object is handed
	 * to every later caller.
	 */
	private ArrayList<SingleResponse> singleResponses; 

    /**
     * Once a verify call succeeds, later verify calls with the same key object return true without
     * checking the signature again.
     */
    private transient boolean signatureVerified = false;
    /**
     * Key object that passed the last successful verify; compared by reference, so an equal but
     * distinct key object is checked again.
     */
    private transient DSTUPublicKey verifiedKey = null;

    @Override
    public DERObject toASN1Object() {
        return basicResp.toASN1Object();
    }
	
	public BasicOcspResponse(BasicOCSPResponse basicResp) {
		this.basicResp = basicResp;
		this.certificates = null;
		
		
        respData = basicResp.getTbsResponseData();
        ResponderID respId = respData.getResponderID();
        responderId = new OcspResponderID(respId);

        try {
            // The production time is parsed here, so a malformed time makes construction fail with
            // IllegalArgumentException instead of failing in a later getter.
            producedAt = respData.getProducedAt().getDate();
        } catch (ParseException e) {
            throw new  IllegalArgumentException(
            		"BasicOcspResponse: нприпустимй формат часу формування відповіді OCSP.", e);
        }
        // Decoded eagerly so unreadable certificate entries are logged when the response is built
        // and the cached collection is ready for later calls.
        getCertificates();
    }
	
    public BasicOcspResponse(ASN1Sequence seq) {
        this(new BasicOCSPResponse(seq));
    }
	
    /**
     * Повертає об'єкт BasicOcspResponse з об'єкту або кидає IllegalArgumentException
     * @param o - об'єкт. Підтримуються InputStream (подається на ASN1InputStream),
     *    array of byte [] (подається на ByteArrayInputStream), ASN1Sequence, BasicOcspResponse.
     *    У разі, якщо об'єкт інший, буде викинено IllegalArgumentException
     * @return об'єкт BasicOcspResponse або null, якщо o дорівнює null
     */
    public static BasicOcspResponse getInstance(Object o) {
        if (o == null)
            return null;
        if (o instanceof BasicOcspResponse)
            return (BasicOcspResponse)o;
        if (o instanceof ASN1Sequence)
            return new BasicOcspResponse((ASN1Sequence)o);
        // A byte array goes through a ByteArrayInputStream into the InputStream branch, which
        // reads one DER object and recurses; only an ASN1Sequence is then accepted, so for example
        // a DER integer ends in the unsupported-object exception.
        if (o instanceof byte[])
            return getInstance(new ByteArrayInputStream((byte[])o));
        if (o instanceof InputStream) {
            try (ASN1InputStream ais = new ASN1InputStream((InputStream)o)) {
                DERObject der = ais.readObject();
                // Nothing read is turned into an IOException so it is reported through the same
                // IllegalArgumentException as malformed data.
                if (der == null)
                    throw new IOException("прочитано пустий об'єкт.");
                return getInstance(der);
            } catch (IOException e) {
                throw new IllegalArgumentException(
                		"BasicOcspResponse: помилка у форматі даних: " + e.getLocalizedMessage(), e);
            }
        }
        throw new IllegalArgumentException(
        		"BasicOcspResponse: непідтримуваний об'єкт у фабриці: " + o.getClass().getName());
    }
	
	public ResponseData getTbsResponseData() {
		return basicResp.getTbsResponseData();
	}

	public AlgorithmIdentifier getSignatureAlgorithm() {
		return basicResp.getSignatureAlgorithm();
	}

	public DERBitString getSignature() {
		return basicResp.getSignature();
	}

	public ASN1Sequence getCerts() {
		return basicResp.getCerts();
	}

	public Collection<? extends CCX509Certificate> getCertificates() {
		if (certificates != null)
			return certificates;

		ASN1Sequence seq = basicResp.getCerts();

        // An absent or empty sequence yields a shared empty set that is not cached, so each call
        // repeats this check.
        if (seq == null || seq.size() == 0)
            return Collections.emptySet();

		ArrayList<CCX509Certificate> certificates = new ArrayList<CCX509Certificate>();

		for (int index = 0; index < seq.size(); index++) {
			DEREncodable der = seq.getObjectAt(index);

			// An entry that fails to decode is logged and skipped, so the result can hold fewer
			// certificates than the sequence: three entries with the second broken yield two.
			try {
				CCX509Certificate cert = CCX509Certificate.getInstance(der);
                certificates.add(cert);
            } catch (IllegalArgumentException e) {
                DebugHelper.println(
                		String.format("BasicOcspResponse: invalid certificate at index %d: %s", 
                					  index, e.getLocalizedMessage()));
                DebugHelper.println(e);
            }
        }

        // The local list is wrapped read-only before it is stored, so callers cannot change the
        // cached collection.
        this.certificates = Collections.unmodifiableCollection(certificates);
        return this.certificates;
    }

    /**
     * Повертає дату формування відповіді, зазначену в OCSP-респонсері
     * @return дата формування
     */
    public Date getProducedAt() {
        return producedAt;
    }

    public KeyIdentifier getSignerKeyId() {
        return responderId.getKeyId();
    }

    public X500Principal getSignerName() {
        return responderId.getName();
    }
    
    public OcspIdentifier getResponderId() {
        // Builds a new identifier on each call from the responder ID and the production time.
        return new OcspIdentifier(responderId, producedAt);
    }

    /**
     * Повертає нонс, у випадку відсутності або помилки формату повертає null.
     * @return байтовий масив нонсу або null
     */
    public byte[] getNonce() {
        X509Extensions extensions = respData.getResponseExtensions();

        if (extensions == null)
            return null;

        // The octets of the nonce extension value are returned as they stand, without unwrapping
        // any inner encoding.
        X509Extension ext = extensions.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);

        if (ext == null)
            return null;

        // Malformed extension contents are logged and reported as null, the same as an absent
        // nonce.
        try {
            ASN1OctetString octets = ext.getValue();

            if (octets == null)
                return null;

            return octets.getOctets();
        } catch (IllegalArgumentException e) {
            DebugHelper.println("BasicOcspResponse: Помилка у форматі випадкового параметра 'nonce'.");
            return null;
        } catch (ClassCastException e) {
            DebugHelper.println("BasicOcspResponse: Ошибка в формате 'nonce'.");
            return null;
        }
    }

    /**
     * Decodes every single response into a new array on each call, without using or filling the
     * singleResponses cache; a decoding failure becomes CCX509OCSPException.
     */
    public SingleResponse[] getResponses() throws CCX509OCSPException {
        try {
            ASN1Sequence s = respData.getResponses();
            SingleResponse[] responses = new SingleResponse[s.size()];

            for (int i = 0; i < responses.length; i++) {
                responses[i] = SingleResponse.getInstance(s.getObjectAt(i));
            }
            return responses;
        } catch (IllegalArgumentException e) {
            throw new CCX509OCSPException(
            		"Неприпустимий формат відповіді сервера OCSP.", e);
        }
    }
    
    public List<SingleResponse> getResponseList() throws CCX509OCSPException {
		// The whole check-and-fill runs under this object's lock, so concurrent first calls decode
		// the list only once.
		synchronized (this) {
			if (singleResponses != null) {
				return singleResponses;
			}

			try {
				ASN1Sequence seq = respData.getResponses();
				ArrayList<SingleResponse> responses = new ArrayList<SingleResponse>();
				for (int i = 0; i < seq.size(); i++) {
					SingleResponse resp = SingleResponse.getInstance(seq.getObjectAt(i));
					responses.add(resp);
				}
				// Stored only after every entry decodes; a failure leaves the cache null, so the
				// next call tries again.
				singleResponses = responses;
				return singleResponses;
			} catch (IllegalArgumentException e) {
				throw new CCX509OCSPException(
						"Неприпустимий формат відповіді сервера OCSP.", e);
			}
		}
	}
    
	/**
	 * Matches on serial number alone: the first single response whose CertID serial, read as a
	 * positive value, equals the certificate's serial is returned, or null when none does. For a
	 * certificate with serial 5 and responses for serials 3 and 5, the second is returned.
	 */
	public SingleResponse getResponseForCert(CCX509Certificate cert) throws CCX509OCSPException {
		List<SingleResponse> responses = getResponseList();
		SingleResponse foundResponse = null;
		BigInteger certSerial = cert.getCertificate().getSerial();
		for (SingleResponse response : responses) {
			CertID respCertId = response.getCertID();
			if (respCertId.getSerialNumber().getPositiveValue().equals(certSerial)) {
				foundResponse = response;
				break;
			}
		}
		return foundResponse;
	}

    public boolean verify(CCX509Certificate cert) {
        try {
            // Any runtime exception while extracting the key or verifying, not only an unsupported
            // algorithm, is logged and reported as false.
            DSTUPublicKey publicKey = cert.getCertificate().getDSTUPublicKey();
            return verify(publicKey);
        } catch (RuntimeException e) {
            DebugHelper.print("Unsupported public key algorithm in certificate: " + e.getLocalizedMessage());
            return false;
        }
    }

    public boolean verify(DSTUPublicKey pubKey) {
        // A key object that already passed returns true at once; a null key never takes this path.
        if (signatureVerified && pubKey != null && pubKey == verifiedKey)
            return true;

        try {
            // The signature bit string holds a DER-encoded octet string whose octets are the
            // signature value; any other object type ends in ClassCastException and false.
            ASN1InputStream aIn = new ASN1InputStream(getSignature().getBytes());
            ASN1OctetString aos = (ASN1OctetString)aIn.readObject();
            aIn.close();

            if (aos == null) {
                DebugHelper.println("Неприпустимий формат ЦП.");
                return false;
            }
            // The octets are passed through DSTUUtils.reverseArray before being handed to the
            // engine.
            byte[] signature = DSTUUtils.reverseArray(aos.getOctets());
            DSTUSignEngine engine = new DSTUSignEngine((java.security.SecureRandom) null);
            engine.init(false, pubKey);
            // Only the DER encoding of the response data is signed; the certificate list lies
            // outside it.
            byte[] data = getTbsResponseData().getDEREncoded();
            engine.update(data);

            boolean result = engine.verify(signature);

            // Only a success is remembered, so a key that failed can be tried again and a later
            // success replaces the stored key.
            if (result) {
                verifiedKey = pubKey;
                signatureVerified = true;
            }
            return result;
        } catch (InvalidKeyException e) {
            return false;
        } catch (IOException e) {
            return false;
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * Залишає у відповіді OCSP лише сертифікат OCSP-респондера, знайдений за його
     * ім'ям або, якщо ім'я не вказане, за ідентифікатором ключа. Якщо сертифікат
     * не знайдено, нова відповідь не містить сертифікатів.
     * @return нова відповідь з обмеженими сертифікатами, або цей самий об'єкт,
     *    якщо сертифікатів не більше одного
     */
    public BasicOcspResponse limitCertificatesToServerOnly() {
        Collection<? extends CCX509Certificate> certificates = this.getCertificates();
        // With zero or one certificate there is nothing to trim, so the same object is returned.
        if (certificates.isEmpty() || certificates.size() == 1 ) {
        	return this;
        }

        KeyIdentifier responderKeyId = responderId.getKeyId();
        X500Principal responderName = responderId.getName();
        
		CCX509Certificate responderCert = null;
		// When the responder ID carries a name, only subject names are compared and the key ID is
		// not consulted; otherwise the key ID is matched against each subject key identifier. The
		// first match wins.
		for (CCX509Certificate cert : certificates) {
			if (responderName != null) {
				if (!responderName.equals(cert.getSubjectX500Principal())) {
					continue;
				}
				responderCert = cert;
				break;
			}
			if (responderKeyId != null) {
				if (responderKeyId.equals(cert.getSubjectKeyId())) {
					responderCert = cert;
					break;
				}
			}
		}
           
        // With no match the sequence is null and the new response carries no certificates.
        ASN1Sequence certSeq = responderCert != null ? new DERSequence(responderCert) : null;
        // Response data, algorithm and signature are reused unchanged, so verify still succeeds
        // with the same key because only the response data is signed.
        BasicOCSPResponse newBasicResponse = new BasicOCSPResponse(basicResp.getTbsResponseData(), basicResp.getSignatureAlgorithm(), basicResp.getSignature(), certSeq);
        BasicOcspResponse newBasicOcspResponse = new BasicOcspResponse(newBasicResponse);
        return newBasicOcspResponse;
    }
}
