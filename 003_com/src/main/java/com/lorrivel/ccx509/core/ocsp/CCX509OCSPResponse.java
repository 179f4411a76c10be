/*
 * Parses an OCSP response from a stream, a byte array or an already decoded structure, and accepts
 * only a successful status with a basic response body. std_init does these checks and decodes the
 * inner octets into a BasicOcspResponse. Together with the outer response, that is all the state.
 * Every constructor ends in std_init, and every format or status failure becomes
 * CCX509OCSPException. The accessors then delegate to the basic response, and verify checks its
 * signature over the DER of the response data, using a key or a certificate's key.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Collection;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import ply.bouncycastle.asn1.ocsp.OCSPResponse;
import ply.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import ply.bouncycastle.asn1.ocsp.ResponseBytes;
import ply.bouncycastle.asn1.ocsp.SingleResponse;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class CCX509OCSPResponse extends ASN1Encodable {


    /**
     * The byte cap is applied only when a plain InputStream is wrapped; an ASN1InputStream passed
     * in keeps its own limit, and a byte array is bounded by its length.
     */
    public static final int OCSP_RESPONSE_LENGTH_LIMIT = 65536;


    /**
     * A null argument yields null, and an existing instance is returned as the same reference.
     */
    public static CCX509OCSPResponse getInstance(Object o) throws CCX509OCSPException {

        if (null == o) {
            return null;

        } else if (o instanceof CCX509OCSPResponse) {
            return (CCX509OCSPResponse) o;

        } else if (o instanceof ASN1InputStream) {
            return new CCX509OCSPResponse( (ASN1InputStream) o );

        } else if (o instanceof InputStream) {
            ASN1InputStream ais = new ASN1InputStream( (InputStream) o, OCSP_RESPONSE_LENGTH_LIMIT );
            return new CCX509OCSPResponse(ais);

        } else if (o instanceof byte[]) {
            ASN1InputStream ais = new ASN1InputStream((byte[]) o);
            return new CCX509OCSPResponse(ais);

        } else {
            throw new CCX509OCSPException("Непідтримуваний об'єкт у фабриці: " + o.getClass().getName() );
        }
    }

    /**
     * Holds the outer response, while basic holds its decoded body; both are set during
     * construction by std_init.
     */
    OCSPResponse resp;
    private BasicOcspResponse basic;

    /**
     * The checks run in order: status, then presence of response bytes, then response type, then
     * decoding. For example, a status of 1 fails with an error naming 1 before the body is
     * examined.
     */
    private void std_init(OCSPResponse resp) throws CCX509OCSPException {
        this.resp = resp;

        try {
            final OCSPResponseStatus respStatus = resp.getResponseStatus();

            final int status = respStatus.getValue().intValue();
            if (status != OCSPResponseStatus.SUCCESSFUL) {
                throw new CCX509OCSPException("Сервер OCSP повернув код помилки "+status);
            }

            final ResponseBytes rb = this.resp.getResponseBytes();
            if (null == rb) {
                throw new CCX509OCSPException("Сервер OCSP повернув пусту відповідь.");
            }

            if (! rb.getResponseType().equals(OCSPObjectIdentifiers.id_pkix_ocsp_basic)) {
                throw new CCX509OCSPException("Підтримуються тільки OCSP-basic відповіді.");
            }

            // The inner octets are a separate DER encoding; only their first object is read, and
            // try-with-resources closes the stream.
            try (final ASN1InputStream aIn = new ASN1InputStream(rb.getResponse().getOctets())) {

                final DERObject der = aIn.readObject();
                if (null == der) {
                    throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера.");
                }
                this.basic = BasicOcspResponse.getInstance(der);

            } catch (IOException e) {
                throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера: " + e, e);
            }

        } catch (ClassCastException e) {
            throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера", e);

        } catch (IllegalArgumentException e) {
            throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера", e);
        }
    }

    public CCX509OCSPResponse(OCSPResponse resp) throws CCX509OCSPException {

        std_init(resp);
    }

    public CCX509OCSPResponse(ASN1InputStream asn1Is) throws CCX509OCSPException {

        try {
            // Reads one object from the caller's stream and leaves the stream open, so closing it
            // is up to the caller.
            final OCSPResponse resp = OCSPResponse.getInstance(asn1Is.readObject());
            if (null == resp) {
                throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера.");
            }
            std_init(resp);

        } catch (IOException e) {
            throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера.", e);

        } catch (ClassCastException e) {
            throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера.", e);

        } catch (IllegalArgumentException e) {
            throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера.", e);
        }
    }

    public byte[] getNonce() {

        return basic.getNonce();
    }

    public int getVersion() {

        return basic.getTbsResponseData().getVersion().getValue().intValue();
    }

    public KeyIdentifier getSignerKeyID() {

        return basic.getSignerKeyId();
    }

    public AlgorithmIdentifier getSignatureAlg() {

        return basic.getSignatureAlgorithm();
    }

    /**
     * Any RuntimeException, including one from getPublicKey, yields false instead of propagating.
     */
    public boolean verify(CCX509Certificate cert) {
        try {
            PublicKey pub_key = cert.getPublicKey();

            return verify(pub_key);

        } catch (RuntimeException e) {
            DebugHelper.print("Unsupported public key algorithm in certificate: " + e.getLocalizedMessage());
            return false;
        }
    }

    public boolean verify(PublicKey pubKey) {

        final byte[] sigBytes = basic.getSignature().getBytes();
        final String sigAlgName = basic.getSignatureAlgorithm().getAlgorithm().getId();

        try {
            // The algorithm's dotted OID is used as its name, so verification works only if an
            // installed provider maps that OID; otherwise NoSuchAlgorithmException leads to false.
            final Signature sigEngine = Signature.getInstance(sigAlgName);
            sigEngine.initVerify( pubKey );

            // The signature is checked over the DER encoding of the response data, passed in a
            // single update.
            final byte[] tbsBytes = basic.getTbsResponseData().getDEREncoded();
            sigEngine.update(tbsBytes);

            // A mismatch and any of the caught errors both return false; only the log
            // distinguishes them.
            final boolean sigValid = sigEngine.verify(sigBytes);

            return sigValid;

        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {

            DebugHelper.println("Error verifying OCSP response signature: " + e.getLocalizedMessage());
            DebugHelper.println(e);

            return false;
        }
    }

    public Date getProducedAt() {

        return basic.getProducedAt();
    }

    public SingleResponse[] getResponses() throws CCX509OCSPException {

        return basic.getResponses();
    }

    /**
     * Because std_init rejects every other status, any constructed instance returns SUCCESSFUL
     * here, which is 0.
     */
    public int get_status() {

        return resp.getResponseStatus().getValue().intValue();
    }

    public Collection<? extends CCX509Certificate> getCertificates() {

        return basic.getCertificates();
    }

    public X500Principal get_responder_name() {

        return basic.getSignerName();
    }

    public BasicOcspResponse getBasicOcspResponse() {

        return basic;
    }

    @Override
    public DERObject toASN1Object() {

        // Encodes the whole outer response, not just the basic body.
        return resp.toASN1Object();
    }
}
