/*
 * Decodes an OCSP server response and rejects any response whose status is not successful or whose
 * body is not of the basic type. Each constructor, and getInstance for streams and byte arrays,
 * passes through std_init. std_init keeps the outer response in resp and the parsed body in basic.
 * The accessors then read basic, except get_status and toASN1Object. verify checks the DSTU
 * signature over the encoded response data.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignEngine;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.util.Collection;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import ply.bouncycastle.asn1.ocsp.OCSPResponse;
import ply.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import ply.bouncycastle.asn1.ocsp.ResponseBytes;
import ply.bouncycastle.asn1.ocsp.SingleResponse;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Обгортка навколо класу OCSPResponse з Bouncy Castle. Об'єкт, що повертається сервером
 * OCSP за запитом.
 * 
 */
public class CCX509OCSPResponse extends ASN1Encodable {

  /**
   * Length limit given to ASN1InputStream when reading a plain stream, so a declared object length
   * above 65536 bytes is not accepted.
   */
  public static final int OCSP_RESPONSE_LENGTH_LIMIT = 65536;

  /**
   * Внутрішній об'єкт bouncy castle з OCSP-відповіддю.
   */
  OCSPResponse resp;

  /**
   * Внутрішнє представлення даних OCSP-відповіді у вигляді об'єкту OCSP BasicResponse.
   */
  private BasicOcspResponse basic;

  /**
   * A byte array is bounded by its own length and a plain InputStream by
   * OCSP_RESPONSE_LENGTH_LIMIT, while an ASN1InputStream is used with whatever limit it already
   * has.
   */
  public static CCX509OCSPResponse getInstance(Object obj) throws CCX509OCSPException {

    if (obj == null)
      return null;
    if (obj instanceof CCX509OCSPResponse)
      return (CCX509OCSPResponse) obj;

    else if (obj instanceof ASN1InputStream) {
      return new CCX509OCSPResponse((ASN1InputStream) obj);
    } else if (obj instanceof InputStream) {
      ASN1InputStream ais = new ASN1InputStream((InputStream) obj, OCSP_RESPONSE_LENGTH_LIMIT);
      return new CCX509OCSPResponse(ais);
    }

    else if (obj instanceof byte[]) {
      ASN1InputStream ais = new ASN1InputStream((byte[]) obj);
      return new CCX509OCSPResponse(ais);
    }

    else
      throw new CCX509OCSPException("Непідтримуваний об'єкт у фабриці: " + obj.getClass().getName());
  }

  /**
   * Ініціалізує на основі OCSP Response, перевіряє статус та розбирає OCSP-basic відповідь.
   * 
   * @param resp -
   *          OCSP відповідь
   * 
   * @throws CCX509OCSPException - спроба створювати об'єкт з некоректних даних OCSP-відповіді.
   */
  private void std_init(OCSPResponse resp) throws CCX509OCSPException {
    // Only constructors call this method, so if a later check throws, no half-initialised object
    // reaches callers.
    this.resp = resp;
    try {

      // Status is tested first, with any value but SUCCESSFUL reported by number, since only
      // successful responses carry response bytes.
      int status = this.resp.getResponseStatus().getValue().intValue();
      if (status != OCSPResponseStatus.SUCCESSFUL)
        throw new CCX509OCSPException("Сервер OCSP повернув код помилки " + status);

      ResponseBytes rb = this.resp.getResponseBytes();

      if (rb == null)
        throw new CCX509OCSPException("Сервер OCSP повернув пусту відповідь.");
      // Only the basic type is accepted; its octet string is decoded as a fresh ASN.1 object and
      // handed to BasicOcspResponse.
      if (!rb.getResponseType().equals(OCSPObjectIdentifiers.id_pkix_ocsp_basic)) // стандартний
        // id відповіді OCSP
        throw new CCX509OCSPException("Підтримуються тільки OCSP-basic відповіді.");

      try (ASN1InputStream aIn = new ASN1InputStream(rb.getResponse().getOctets())) {
        DERObject der = aIn.readObject();
        if (der == null)
          throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера.");
        this.basic = BasicOcspResponse.getInstance(der);
      } catch (IOException e) {
        throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера: " + e, e);
      }
    }

    catch (ClassCastException e1) {
      // Bouncy Castle reports malformed structure as ClassCastException or
      // IllegalArgumentException, and both become CCX509OCSPException.
      throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера", e1);
    }

    catch (IllegalArgumentException e) {
      throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера", e);
    }

  }

  /**
   * Конструює на основі OCSP Response, перевіряє статус відповіді.
   * 
   * @param resp -
   *          OCSP відповідь
   * 
   * @throws CCX509OCSPException - спроба створювати об'єкт з некоректних даних OCSP-відповіді.
   */
  public CCX509OCSPResponse(OCSPResponse resp) throws CCX509OCSPException {
    std_init(resp);
  }

  /**
   * Конструює на основі ASN1InputStream, з якого читаються дані відповіді.
   * 
   * @param asn1Is -
   *          ASN1InputStream, перший елемент якого являє собою OCSP відповідь
   * 
   * @throws CCX509OCSPException - спроба створювати об'єкт з некоректних даних OCSP-відповіді.
   */
  public CCX509OCSPResponse(ASN1InputStream asn1Is) throws CCX509OCSPException {
    OCSPResponse resp;
    try {
      // Only the first object of the stream is read; an empty stream gives null and is rejected
      // before std_init runs.
      resp = OCSPResponse.getInstance(asn1Is.readObject());
      if (resp == null)
        throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера.");
      std_init(resp);
    } catch (IOException e) {
      throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера.", e);
    }

    catch (ClassCastException e1) {
      throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера.", e1);
    }

    catch (IllegalArgumentException e) {
      throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера.", e);
    }
  }

  public byte[] getNonce() {
    return basic.getNonce();
  }

  public int getVersion() { return this.basic.getTbsResponseData().getVersion().getValue()
      .intValue(); }

  public KeyIdentifier getSignerKeyID() {
    return this.basic.getSignerKeyId();
  }

  public AlgorithmIdentifier getSignatureAlg() {
    return this.basic.getSignatureAlgorithm();
  }

  /**
   * Any RuntimeException while extracting the DSTU key, such as an unsupported algorithm, is
   * logged and reported as false.
   */
  public boolean verify(CCX509Certificate cert) {
    try {
      DSTUPublicKey pub_key = cert.getCertificate().getDSTUPublicKey();
      return verify(pub_key);
    }

    catch (RuntimeException e) {
      DebugHelper.print("Unsupported public key algorithm in certificate: " + e.getLocalizedMessage());
      return false;
    }

  }

  /**
   * Malformed signatures, key errors and decoding failures all give false instead of throwing.
   */
  public boolean verify(DSTUPublicKey pubKey) {
    try {
      // The BIT STRING contents are decoded as an ASN.1 OCTET STRING; any other object fails the
      // cast and yields false.
      ASN1InputStream aIn = new ASN1InputStream(basic.getSignature().getBytes());
      ASN1OctetString aos = (ASN1OctetString) aIn.readObject();
      aIn.close();
      if (aos == null) {
        DebugHelper.println("Неприпустимий формат ЦП.");
        return false;
      }

      // The octets are reversed, so the engine receives them in the opposite byte order to how
      // they are stored.
      byte[] signature = DSTUUtils.reverseArray(aos.getOctets());
      // No random source is supplied because verifying draws no random values, and passing false
      // to init selects verification.
      DSTUSignEngine engine = new DSTUSignEngine((java.security.SecureRandom) null);

      engine.init(false, pubKey);

      // The signed data is the DER encoding of the response data, not the whole basic response.
      byte[] data = basic.getTbsResponseData().getDEREncoded();
      engine.update(data);

      boolean result = engine.verify(signature);
      return result;
    }

    catch (InvalidKeyException e1) {
      return false;
    } catch (java.io.IOException e) {
      return false;
    }

    catch (ClassCastException e2) {
      return false;
    }

  }

  /**
   * Дата, коли була створена відповідь
   */
  public Date getProducedAt() {
    return this.basic.getProducedAt();
  }

  public SingleResponse[] getResponses() throws CCX509OCSPException {
    return this.basic.getResponses();
  }

  /**
   * Because std_init throws for every other status, this returns SUCCESSFUL on any instance that
   * exists.
   */
  public int get_status() {
    return this.resp.getResponseStatus().getValue().intValue();
  }

  public Collection<? extends CCX509Certificate> getCertificates() {
    return this.basic.getCertificates();
  }

  public X500Principal get_responder_name() {
    return this.basic.getSignerName();
  }

  public BasicOcspResponse getBasicOcspResponse() {
    return this.basic;
  }

  /**
   * Serializes the outer response held in resp, status included, not just the basic body.
   */
  @Override
  public DERObject toASN1Object() {
    return this.resp.toASN1Object();
  }

}
