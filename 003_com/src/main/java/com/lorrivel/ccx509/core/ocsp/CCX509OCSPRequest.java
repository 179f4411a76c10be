/*
 * Builds and parses unsigned OCSP requests that carry exactly one certificate query, keeping a
 * library OCSPRequest as the only instance state. The parsing paths (getInstance and the
 * byte-array and sequence constructors) turn malformed input into IllegalArgumentException. The
 * building constructors first resolve a CertID, from certificates or from raw issuer data, and
 * then pass it to the CertID constructor. That constructor puts an optional date extension on the
 * single entry, and an optional random nonce plus a second date extension on the request as a
 * whole. getNonce reads the nonce back, and toASN1Object yields the encoding.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CCX509CertificateManager;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.ocsp.CertID;
import ply.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import ply.bouncycastle.asn1.ocsp.OCSPRequest;
import ply.bouncycastle.asn1.ocsp.Request;
import ply.bouncycastle.asn1.ocsp.TBSRequest;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;

/**
 * OCSP Request Blank
 */
public class CCX509OCSPRequest extends ASN1Encodable {

    /**
     * Nonce length as octet string
     */
    public final static int NONCE_LENGTH = 20;

    /**
     * ID to extend OCSP Request value
     */
    public final static DERObjectIdentifier id_ocsp_time = new DERObjectIdentifier("1.3.6.1.4.1.7845.2.1.14");

    /**
     * ID to extend OCSP Request value
     */
    public final static DERObjectIdentifier id_iit_ocsp_time  = new DERObjectIdentifier("1.3.6.1.4.1.19398.1.1.3.6");


    /**
     * Set once by whichever constructor runs and read by every later method; nothing in this class
     * reassigns it afterwards.
     */
    private OCSPRequest m_request;

    /**
     * A null argument yields null, and an existing instance is returned as the same reference
     * rather than a copy. Sequences and byte arrays are parsed, and any other type raises
     * IllegalArgumentException naming its class.
     */
    public static CCX509OCSPRequest getInstance(Object o) {
        if (null == o) {
            return null;
        } else if (o instanceof CCX509OCSPRequest) {
            return (CCX509OCSPRequest) o;
        } else if (o instanceof ASN1Sequence) {
            return new CCX509OCSPRequest((ASN1Sequence) o);
        } else if (o instanceof byte[]) {
            return new CCX509OCSPRequest((byte[]) o);
        }
        throw new IllegalArgumentException("CCX509OCSPRequest: непідтримуваний об'єкт у фабриці: " + o.getClass().getName());
    }

    public CCX509OCSPRequest(byte[] request_bytes) {
        try {
            // Only the first DER object is read, so any bytes after it are ignored.
            ASN1InputStream ais = new ASN1InputStream(request_bytes);
            DERObject obj = ais.readObject();
            ais.close();
            // readObject gives null when the array holds no object at all, for example an empty
            // array.
            if (null == obj) {
                throw new IllegalArgumentException("Неприпустимий формат запиту до OCSP.");
            }
            if (! (obj instanceof ASN1Sequence)) {
                throw new IllegalArgumentException("CCX509OCSPRequest: невірний об'єкт у запиті: " + obj.getClass().getName());
            }
            m_request = new OCSPRequest((ASN1Sequence) obj);
        } catch (IOException e) {
            throw new IllegalArgumentException("CCX509OCSPRequest: неприпустимий формат запиту.");
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("CCX509OCSPRequest: неприпустимий формат запиту.");
        }
    }

    public CCX509OCSPRequest(ASN1Sequence seq) {
        try {
            m_request = new OCSPRequest(seq);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("CCX509OCSPRequest: неприпустимий формат запиту.");
        }
    }

    /**
     * Конструктор запиту до OCSP по сертифікату
     * @param provider
     * @param cert
     * @param date
     * @param useNonce
     */
    public CCX509OCSPRequest(CCX509CertificateManager provider, CCX509Certificate cert, Date date, boolean useNonce) throws CCX509CertificateLoadException, CCX509UnsupportedAlgorithmException {

        // A root certificate acts as its own issuer. Otherwise the issuer is loaded from the
        // manager by the certificate's issuer key identifier, so a non-root certificate needs its
        // issuer to be available there.
        this(OcspCertID.getInstance(cert, cert.isRoot()? cert : provider.loadCertificate(cert.getIssuerKeyId())), date, useNonce);
    }

    public CCX509OCSPRequest(CCX509Certificate cert, CCX509Certificate issuerCert, Date date, boolean useNonce) throws CCX509UnsupportedAlgorithmException {

        this(OcspCertID.getInstance(cert, issuerCert), date, useNonce);
    }

    public CCX509OCSPRequest(AlgorithmIdentifier digestAlgId, X500Principal issuer, BigInteger serial, KeyIdentifier keyId, Date date, boolean useNonce) throws CCX509UnsupportedAlgorithmException {

        this(OcspCertID.getInstance(digestAlgId, issuer, serial, keyId), date, useNonce);
    }

    /**
     * Every request built here holds exactly one Request entry, no requestor name and no
     * signature. Request-level extensions depend on useNonce and date: with useNonce false and a
     * null date, extensions stays null and the field is left out.
     */
    public CCX509OCSPRequest(CertID certId, Date date, boolean useNonce) {

        Request oneReq = createOneRequest(certId, date);

        ASN1EncodableVector reqList = new ASN1EncodableVector();
        reqList.add(oneReq);
        DERSequence requests = new DERSequence(reqList);

        GeneralName requestor_name = null;

        X509Extensions extensions = null;
        X509ExtensionsGenerator extgen = new X509ExtensionsGenerator();

        if (useNonce) {

            // A fresh 20-byte value is drawn for each constructed request. It is added as raw
            // bytes, so the extension value's octets are the nonce itself, which is exactly what
            // getNonce returns.
            final SecureRandom rnd = new SecureRandom();
            byte[] nonce = new byte[NONCE_LENGTH];
            rnd.nextBytes(nonce);

            extgen.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, nonce);
        }

        // The same date is written twice: here under id_iit_ocsp_time for the whole request, and
        // in createOneRequest under id_ocsp_time for the single entry.
        if (null != date) {
            DERGeneralizedTime derTime = new DERGeneralizedTime(date);
            extgen.addExtension(id_iit_ocsp_time, false, derTime);
        }

        // extensions stays null unless at least one extension was added, so an empty extension
        // list is never encoded.
        if (!extgen.isEmpty()) {
            extensions = extgen.generate();
        }


        TBSRequest tbsReq = new TBSRequest(requestor_name, requests, extensions);

        // The null second argument leaves the request unsigned.
        m_request = new OCSPRequest(tbsReq, null);
    }

    /**
     * Builds the single entry for certId; with a null date it carries no extensions.
     */
    private Request createOneRequest(CertID certId, Date date) {

        // X509ExtensionsGenerator- просто помощник данного класса для генерации объекта Extensions
        X509Extensions extensions = null;

        if (null != date) {

            X509ExtensionsGenerator extgen = new X509ExtensionsGenerator();
            DERGeneralizedTime derTime = new DERGeneralizedTime(date);
            // Passing the DER bytes wraps them in an octet string, which gives the same extension
            // value that passing derTime itself produces at the request level.
            extgen.addExtension(id_ocsp_time, false, derTime.getDEREncoded());


            extensions = extgen.generate();
        }

        Request req = new Request(certId, extensions);

        return req;
    }

    @Override
    public DERObject toASN1Object() {

        // Delegates to the wrapped request, so a parsed request re-encodes its decoded structure
        // and a built one its assembled fields.
        return m_request.toASN1Object();
    }


    /**
     *  Get a Nonce for the request as byte array if it has one, or null if not.
     */
    public byte[] getNonce() {

        // Only request-level extensions are searched; the nonce is never looked for on the single
        // entry.
        final TBSRequest tbs_req = m_request.getTbsRequest();

        final X509Extensions exts = tbs_req.getRequestExtensions();
        if (null != exts) {

            final X509Extension ext = exts.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);

            if (null != ext) {
                // A malformed nonce extension is logged and treated as absent. A null result
                // therefore means the nonce is missing, empty-valued or unreadable, and callers
                // cannot tell these apart.
                try {
                    final ASN1OctetString octets = ext.getValue();
                    if (null == octets) {
                        return null;
                    }
                    return octets.getOctets();
                } catch (IllegalArgumentException e) {
                    DebugHelper.println("OCSPRequest: помилка у форматі випадкового параметра nonce");
                } catch (ClassCastException e) {
                    DebugHelper.println("OCSPRequest: помилка у форматі випадкового параметра nonce");
                }
            }
        }
        return null;
    }
}
