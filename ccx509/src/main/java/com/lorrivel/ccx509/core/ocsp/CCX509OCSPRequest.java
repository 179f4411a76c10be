/*
 * Builds and parses OCSP requests, keeping a Bouncy Castle OCSPRequest in m_request. getInstance
 * and the parsing constructors accept DER bytes or a decoded sequence. The building constructors
 * turn their inputs into a CertID, and all of them end in the CertID constructor. That constructor
 * wraps a single Request, can add a random nonce and the validation date, and leaves the request
 * unsigned. getNonce reads the nonce back from the request-level extensions.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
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
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;

/**
 * Об'єкт, який передається OCSP серверу для запиту статуса сертифіката. Містить ідентифікатор
 * сертифіката, статус якого запитується, а також необов'язкові розширення: nonce та дату
 * перевірки сертифіката.
 */

public class CCX509OCSPRequest extends ASN1Encodable {

  /**
   * Size in bytes of the random nonce, so each request built with a nonce carries 20 bytes from
   * SecureRandom.
   */
  public static final int NONCE_LENGTH = 20;

  /**
   * Extension OID under which createOneRequest stores the validation date on the single Request
   * entry.
   */
  public static final DERObjectIdentifier id_ocsp_time = new DERObjectIdentifier("1.3.6.1.4.1.7845.2.1.14");
  
  /**
   * Extension OID under which the CertID constructor stores the same date among the request-level
   * extensions.
   */
  public static final DERObjectIdentifier id_iit_ocsp_time = new DERObjectIdentifier("1.3.6.1.4.1.19398.1.1.3.6");

  private OCSPRequest m_request;

  /**
   * Null gives null and an existing instance is returned as is; a sequence or byte array goes to
   * the matching constructor, and any other type fails with IllegalArgumentException.
   */
  public static CCX509OCSPRequest getInstance(Object obj) {
    if (obj == null)
      return null;
    if (obj instanceof CCX509OCSPRequest)
      return (CCX509OCSPRequest) obj;
    else if (obj instanceof ASN1Sequence)
      return new CCX509OCSPRequest((ASN1Sequence) obj);
    else if (obj instanceof byte[])
      return new CCX509OCSPRequest((byte[]) obj);
    else
      throw new IllegalArgumentException(
          "CCX509OCSPRequest: непідтримуваний об'єкт у фабриці: " + obj.getClass().getName());
  }

  /**
   * Конструює на основі DER-кодованих бінарних даних запиту.
   * 
   * @arg bytes - бінарні дані запиту до OCSP
   * 
   * @throws IllegalArgumentException - якщо дані не є коректним запитом до OCSP
   */
  public CCX509OCSPRequest(byte[] bytes) {
    // Only the first ASN.1 object is read. Empty input yields null and is rejected below, and
    // decoding or cast failures are all reported as IllegalArgumentException.
    ASN1InputStream is;
    try {
      is = new ASN1InputStream(bytes);
      DERObject obj = is.readObject();
      is.close();
      if (obj == null)
        throw new IllegalArgumentException("Неприпустимий формат запиту до OCSP.");
      if (!(obj instanceof ASN1Sequence))
        throw new IllegalArgumentException(
            "CCX509OCSPRequest: невірний об'єкт у запиті: " + obj.getClass().getName());

      m_request = new OCSPRequest((ASN1Sequence) obj);
    } catch (IOException e) {
      throw new IllegalArgumentException("CCX509OCSPRequest: неприпустимий формат запиту.");
    }

    catch (ClassCastException e1) {
      throw new IllegalArgumentException("CCX509OCSPRequest: неприпустимий формат запиту.");
    }

  }

  /**
   * A sequence that does not fit the OCSPRequest structure surfaces as ClassCastException and is
   * rethrown as IllegalArgumentException.
   */
  public CCX509OCSPRequest(ASN1Sequence seq) {
    try {
      m_request = new OCSPRequest(seq);
    } catch (ClassCastException e1) {
      throw new IllegalArgumentException("CCX509OCSPRequest: неприпустимий формат запиту.");
    }
  }

  /**
   * A root certificate serves as its own issuer. Otherwise the issuer is loaded by the
   * certificate's issuer key identifier, and a failed load propagates before any request is built.
   */
  public CCX509OCSPRequest(CCX509CertificateManager p_cm, CCX509Certificate p_cert,
      Date p_validation_date, boolean p_add_nonce) throws CCX509CertificateLoadException {
    this(OcspCertID.getInstance(p_cert, p_cert.isRoot() ? p_cert : p_cm.loadCertificate(p_cert
        .getIssuerKeyId())), p_validation_date, p_add_nonce);
  }

  public CCX509OCSPRequest(CCX509Certificate p_cert, CCX509Certificate p_issuer_cert,
      Date p_validation_date, boolean p_add_nonce) {
    this(OcspCertID.getInstance(p_cert, p_issuer_cert), p_validation_date, p_add_nonce);
  }

  public CCX509OCSPRequest(X500Principal p_issuer, BigInteger p_serial_number,
      KeyIdentifier p_issuer_key_id, Date p_validation_date, boolean p_add_nonce) {
    this(OcspCertID.getInstance(p_issuer, p_serial_number, p_issuer_key_id), p_validation_date,
        p_add_nonce);
  }

  /**
   * With both options set, the date appears twice, once inside the single Request under
   * id_ocsp_time and once in the request extensions under id_iit_ocsp_time, and the nonce sits
   * beside the date; with neither, the TBSRequest has no extensions.
   */
  public CCX509OCSPRequest(CertID p_cert_id, Date p_validation_date, boolean p_add_nonce) {
    Date validation_date = p_validation_date;
    Request one_request = createOneRequest(p_cert_id, validation_date);

    ASN1EncodableVector req_obj = new ASN1EncodableVector();
    req_obj.add(one_request);
    // The list always holds exactly one entry, so each request asks about one certificate.
    DERSequence requests = new DERSequence(req_obj);

    GeneralName requestor_name = null; // Optional requestor name

    X509Extensions extensions = null;
    X509ExtensionsGenerator extGen = new X509ExtensionsGenerator();
    if (p_add_nonce) {
      // The raw nonce bytes become the extension value, which is exactly what getNonce later
      // returns.
      SecureRandom rnd = new SecureRandom();
      byte nonce[] = new byte[NONCE_LENGTH];
      rnd.nextBytes(nonce);
      extGen.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, nonce);
    }

    if (validation_date != null) {
      DERGeneralizedTime derTime = new DERGeneralizedTime(validation_date);
      extGen.addExtension(id_iit_ocsp_time, false, derTime);
    }

    // The extensions stay null when neither option was requested, so the field is left out of the
    // encoding.
    if (!extGen.isEmpty())
      extensions = extGen.generate();

    TBSRequest tbs_req = new TBSRequest(requestor_name, requests, extensions);
    // The null signature leaves the request unsigned.
    this.m_request = new OCSPRequest(tbs_req, null);
  }

  /**
   * Without a date the Request has no extensions; with one, its only extension is the DER-encoded
   * GeneralizedTime, marked non-critical.
   */
  private Request createOneRequest(CertID p_cert_id, Date p_validation_date) {
    X509Extensions extensions = null;

    if (p_validation_date != null) {
      X509ExtensionsGenerator extGen = new X509ExtensionsGenerator();
      DERGeneralizedTime derTime = new DERGeneralizedTime(p_validation_date);

      extGen.addExtension(id_ocsp_time, false, derTime.getDEREncoded());
      extensions = extGen.generate();
    }
    Request req = new Request(p_cert_id, extensions);
    return req;
  }

  @Override
  public DERObject toASN1Object() {
    return this.m_request.toASN1Object();
  }

  /**
   * Returns null when there are no extensions, no nonce, or an unreadable value; a malformed value
   * is logged through DebugHelper, not thrown.
   */
  public byte[] getNonce() {
    TBSRequest tbs_req = this.m_request.getTbsRequest();
    X509Extensions exts = tbs_req.getRequestExtensions();
    if (exts == null)
      return null;

    X509Extension ext = exts.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
    if (ext == null)
      return null;

    try {
      ASN1OctetString octets = ext.getValue();
      if (octets == null)
        return null;
      return octets.getOctets();
    } catch (IllegalArgumentException e) {
      DebugHelper.println("OCSPRequest: помилка у форматі випадкового параметра nonce");
      return null;
    }

    catch (ClassCastException e1) {
      DebugHelper.println("OCSPRequest: помилка у форматі випадкового параметра nonce");
      return null;
    }

  }
}
