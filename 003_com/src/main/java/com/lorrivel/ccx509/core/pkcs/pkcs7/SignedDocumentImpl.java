package com.lorrivel.ccx509.core.pkcs.pkcs7;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.IgnoreUseRequire;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckResult;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.SignedData;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUCrl;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.GeneralNames;
import ply.bouncycastle.asn1.x509.IssuerSerial;

public class SignedDocumentImpl implements SignedDocument {

  enum VerifyWithResultOptions {

    COMPLETE_REV_CHECK,
    SKIP_SIGNATURE_VERIFICATION,
    SKIP_SIG_TIMESTAMP_VERIFICATION,
    SKIP_DATA_TIMESTAMP_VERIFICATION,

  }

  public static boolean enableDebugOutput = false;
  public static PrintStream debugOut = System.out;

  private X509Manager x509Mgr;
  public X509Manager getX509Mgr() { return x509Mgr; }

  protected byte[] encap_content_data;  // Encapsulated content data
  protected ASN1ObjectIdentifier encap_content_type;
  protected ArrayList<AlgorithmIdentifier> digest_algorithms;
  protected ArrayList<CCX509Certificate> certificates;
  protected ArrayList<DSTUCrl> crls;
  protected ArrayList<SignerInfo> signer_infos;

  protected transient volatile boolean closed;



  /**
   * Immutable holder for the outcome of one signature check; isSigValid and getSigValid return the
   * same flag.
   */
  public static class SigVerificationResult {
    private final CertificationPath certPath;
    private final CertificateRevocationCheckResult revocationCheckResult;
    private final boolean sigValid;

    public SigVerificationResult(boolean sigValid, CertificationPath certPath, CertificateRevocationCheckResult revocationCheckResult) {
      this.sigValid = sigValid;
      this.certPath = certPath;
      this.revocationCheckResult = revocationCheckResult;
    }
    public CertificationPath getCertPath() { return certPath; }
    public CertificateRevocationCheckResult getRevocationCheckResult() { return revocationCheckResult; }
    public boolean isSigValid() { return sigValid; }
    public boolean getSigValid() { return sigValid; }
  }

  /**
   *  Embeds the signed content data into the document; fails if data is already embedded.
   */
  @Override
  public void encapsulateContentData(byte[] data) {
    // The array is kept by reference, not copied.
    if (null == data) throw new NullPointerException();
    // Embedding is one-shot; detachContentData must run before new data can be embedded.
    if (null != this.encap_content_data)
      throw new IllegalStateException("Підписувані дані вже вбудовані у документ.");
    this.encap_content_data = data;
  }

  @Override
  public byte[] detachContentData() {
    if (null == this.encap_content_data)
      throw new IllegalStateException("Документ не містить вбудованих підписуваних даних.");
    // Ownership of the array passes to the caller, and the field is left null so
    // encapsulateContentData can be called again.
    byte[] data = this.encap_content_data;
    this.encap_content_data = null;
    return data;
  }

  protected boolean relaxed_attribute_checking = false;

  @Override
  public void enable_relaxed_attribute_checking(boolean enable) { this.relaxed_attribute_checking = enable; }

  /**
   * Building certification path.
   */
  public CertificationPath buildCertPath(
        SignerIdentifier sid, Set<? extends CCX509Certificate> caCertList
      ) throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException {
    // The HashSet removes certificates present both in the document and in the CA set; caCertList
    // must not be null.
    HashSet<CCX509Certificate> allCerts = new HashSet<CCX509Certificate>();
    if (null != certificates) allCerts.addAll(certificates);
    allCerts.addAll(caCertList);

    CertificateSelector selector = new CertificateSelector();
    // A signer identifier the selector cannot use is reported as a format error of the signature.
    try { selector.setSignerIdentifier(sid); }
    catch (IllegalArgumentException e) {
      throw new CCX509InvalidSignatureFormatException(e.getMessage(), e);
    }

    CertificationPathBuilder builder = this.x509Mgr.getCertPathBuilder();
    builder.getParameters().setCertificates(allCerts);
    CertificationPath certPath = builder.buildPath(selector);
    return certPath;
  }

  /**
   * Converts an ESSCertIDv2 into an issuer-and-serial selector; malformed names surface as a
   * signature-format error rather than IllegalArgumentException.
   */
  private CertificateSelector buildSelectorFromESSCertIDv2(ESSCertIDv2 certId) throws CCX509InvalidSignatureFormatException {
      CertificateSelector selector = new CertificateSelector();
      try {
          IssuerSerial issuerSerial = certId.getIssuerSerial();
          // getPositiveValue reads the serial as unsigned, so a DER-encoded serial with a leading
          // sign byte still matches the certificate's serial.
          BigInteger serial = issuerSerial != null ? issuerSerial.getSerial().getPositiveValue() : null;
          X500Principal issuerName = null;
          if (issuerSerial != null) {
              GeneralNames issuerNames = issuerSerial.getIssuer();
              if (issuerNames != null) {
                  for (GeneralName generalName: issuerNames.getNames()) {
                      // Only a directoryName (GeneralName tag 4) can give an X500 issuer; if
                      // several are present, the last one wins.
                      if (generalName.getTagNo() == 4) { // Directory name
                          issuerName = new X500Principal(generalName.getName().getDERObject().getDEREncoded());
                      }
                  }
              }
          }
          // Both the issuer and the serial are required; a selector with only one of them could
          // match a certificate other than the signer's.
          if ((issuerName == null) || (serial == null))
              throw new CCX509InvalidSignatureFormatException("Структура ESSCertIDv2 не містить directoryName видавця сертифікату та/або серійного номеру.");
          selector.setIssuer(issuerName);
          selector.setSerial(serial);
      }
      catch (IllegalArgumentException e) {
          throw new CCX509InvalidSignatureFormatException(e.getMessage(), e);
      }
      return selector;

  }


  /**
   * Building certification path.
   */
  public CertificationPath buildCertPathForVerify(
          IgnoreUseRequire useEmbeddedCerts,
        ESSCertIDv2 certId, Set<? extends CCX509Certificate> caCertList
      ) throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException {
    HashSet<CCX509Certificate> allCerts = new HashSet<CCX509Certificate>();

    // When embedded certificates are not enabled the candidate set stays empty, so neither the
    // document's certificates nor the supplied CA set reach the path builder.
    if (useEmbeddedCerts.enabled()) {
        if (null != certificates) allCerts.addAll(certificates);
        allCerts.addAll(caCertList);
    }
    CertificateSelector selector = buildSelectorFromESSCertIDv2(certId);
    CertificationPathBuilder builder = this.x509Mgr.getCertPathBuilder();
    builder.getParameters().setCertificates(allCerts);
    CertificationPath certPath = builder.buildPath(selector);
    return certPath;
  }

  /**
   * Looks only at certificates embedded in the document; returns null when none match and the
   * first match when several do.
   */
  public CCX509Certificate getEmbeddedSignerCertificate(ESSCertIDv2 certId) throws CCX509InvalidSignatureFormatException {
      CertificateSelector selector = buildSelectorFromESSCertIDv2(certId);
      Set<? extends CCX509Certificate> matchingCerts = selector.getMatches(this.certificates);
      if (matchingCerts.isEmpty()) return null;
      else {
          CCX509Certificate signerCert = matchingCerts.iterator().next();
          return signerCert;
      }
  }


  /**
   * Drops every parsed part and the manager reference; methods that read these fields afterwards
   * see null.
   */
  @Override public void close() {
    closed = true;
    x509Mgr = null;
    encap_content_data = null;
    encap_content_type = null;
    digest_algorithms = null;
    certificates = null;
    crls = null;
    signer_infos = null;
  }


  /**
   * Walks signer_infos in place, so removals through this iterator change the document's own
   * signer list.
   */
  protected class SignerInfoIterator implements Iterator<CCX509SignerInfo> {

    private int current_index;
    private CCX509SignerInfo last_next_element;
    SignerInfoIterator() { current_index = 0; last_next_element = null; }

    @Override public boolean hasNext() {
      if (SignedDocumentImpl.this.signer_infos.isEmpty() || current_index >= signer_infos.size()) return false;
      return true;
    }

    @Override public CCX509SignerInfo next() {
      if (SignedDocumentImpl.this.signer_infos.isEmpty() || current_index >= signer_infos.size()) throw new NoSuchElementException();
      last_next_element = signer_infos.get(current_index++);
      return last_next_element;
    }

    @Override public void remove() {
      if (null == last_next_element) throw new IllegalStateException();
      // Stepping the index back keeps the element that slid into this slot from being skipped on
      // the next call.
      signer_infos.remove(--current_index);
      // Clearing the last returned element makes a second remove without next throw
      // IllegalStateException.
      last_next_element = null;
    }

  }

  /**
   * Shares signer_infos with the document; it reads the current list on each call rather than a
   * snapshot.
   */
  class SignerInfoEnumeration implements Enumeration<CCX509SignerInfo> {

    int current_index;
    SignerInfoEnumeration() { current_index = 0; }

    @Override public boolean hasMoreElements() {
      if (signer_infos.isEmpty() || current_index >= signer_infos.size()) return false;
      return true;
    }

    @Override public CCX509SignerInfo nextElement() {
      if (signer_infos.isEmpty() || current_index >= signer_infos.size()) throw new NoSuchElementException();
      return signer_infos.get(current_index++);
    }

  }



  /**
   * A null set gives an empty list; one unparsable algorithm identifier rejects the whole set.
   */
  private static ArrayList<AlgorithmIdentifier> parse_digests(
      ASN1Set set
    ) throws CCX509InvalidSignatureFormatException {
    ArrayList<AlgorithmIdentifier> digest_algorithms = new ArrayList<AlgorithmIdentifier>();
    if (set != null) {
      Enumeration<?> en = set.getObjects();
      while (en.hasMoreElements()) {
        try {
          Object algIdObj = en.nextElement();
          AlgorithmIdentifier algId = AlgorithmIdentifier.getInstance(algIdObj);
          digest_algorithms.add(algId);
        } catch (IllegalArgumentException e) {
          throw new CCX509InvalidSignatureFormatException("Непідтримуваний алгоритм гешування.", e);
        }
      }
    }
    return digest_algorithms;
  }


  /**
   * A null set gives an empty list; the first malformed certificate rejects the whole document.
   */
  private static ArrayList<CCX509Certificate> parse_certificates(
      ASN1Set set
    ) throws CCX509InvalidSignatureFormatException {
    ArrayList<CCX509Certificate> certificates = new ArrayList<CCX509Certificate>();
    if (set != null) {
      Enumeration<?> en = set.getObjects();
      while (en.hasMoreElements()) {
        try {
          DEREncodable der = (DEREncodable) en.nextElement();
          CCX509Certificate cert = CCX509Certificate.getInstance(der);
          certificates.add(cert);
        }
        catch (CertificateParsingException | IllegalArgumentException e) {
          throw new CCX509InvalidSignatureFormatException("Помилка у форматі вбудованого сертифіката із підписаного документа.", e);
        }
      }
    }
    return certificates;
  }


  /**
   * A null set gives an empty list; the first malformed CRL rejects the whole document.
   */
  private static ArrayList<DSTUCrl> parse_crls(
      ASN1Set set
    ) throws CCX509InvalidSignatureFormatException {
    ArrayList<DSTUCrl> crls = new ArrayList<DSTUCrl>();
    if (set != null) {
      Enumeration<?> en = set.getObjects();
      while (en.hasMoreElements()) {
        try {
          DSTUCrl crl = DSTUCrl.getInstance(en.nextElement());
          crls.add(crl);
        } catch (IllegalArgumentException e) {
          throw new CCX509InvalidSignatureFormatException("Помилка у форматі вбудованого списку відкликаних сертифікатів із підписаного документа.", e);
        }
      }
    }
    return crls;
  }



  /**
   * Accepts a raw ASN.1 sequence, an already parsed local SignerInfo, or the library's CMS
   * SignerInfo; any other type is a format error.
   */
  private SignerInfo parseSignerInfo(DEREncodable obj) throws CCX509InvalidSignatureFormatException, IllegalArgumentException, ClassCastException {
      SignerInfo signer_info;
      if (obj instanceof ASN1Sequence)
          signer_info = new SignerInfo((ASN1Sequence) obj);
      else if (obj instanceof SignerInfo)
          signer_info = (SignerInfo) obj;
      else if (obj instanceof ply.bouncycastle.asn1.cms.SignerInfo)
          signer_info = new SignerInfo((ply.bouncycastle.asn1.cms.SignerInfo) obj);
      else throw new CCX509InvalidSignatureFormatException("Помилка у форматі інформації про підписувача SignerInfo: "+obj.getClass().getName());
      return signer_info;
  }
  /**
   * A missing set yields an empty list; cast and argument errors from any element are reported as
   * a SignerInfo format error.
   */
  private ArrayList<SignerInfo> parse_signer_infos(
      ASN1Set set
    ) throws CCX509InvalidSignatureFormatException {
    ArrayList<SignerInfo> signer_infos = new ArrayList<SignerInfo>();
    if (null == set) return signer_infos;
    Enumeration<?> en = set.getObjects();
    while (en.hasMoreElements()) {
      try {
        DEREncodable obj = (DEREncodable) en.nextElement();
        SignerInfo signer_info = parseSignerInfo(obj);
        signer_infos.add(signer_info);
      } catch (IllegalArgumentException e) {
        throw new CCX509InvalidSignatureFormatException("Помилка у форматі інформації про підписувача SignerInfo.", e);
      } catch (ClassCastException e){
        throw new CCX509InvalidSignatureFormatException("Помилка у форматі інформації про підписувача SignerInfo.", e);
      }
    }
    return signer_infos;
  }


  /**
   * @param document_bytes Байтовий масив, що містить ASN1.SEQUENCE у ASN.1 DER кодуванні.
   */
  public static SignedDocumentImpl open(X509Manager x509Mgr, byte[] document_bytes) throws CCX509InvalidSignatureFormatException {
    return open(x509Mgr, new ByteArrayInputStream(document_bytes));
  }







  /**
   * @param document Потік, що містить документ, кодований у формати ASN.1 BER.
   */
  public static SignedDocumentImpl open(X509Manager x509Mgr, InputStream document) throws CCX509InvalidSignatureFormatException {
    // Only the first ASN.1 object is read; any bytes after it are ignored.
    ASN1InputStream dis = new ASN1InputStream(document);
    DERObject document_object = null;
    try {
      document_object = dis.readObject();
      // readObject returns null on an empty stream, which counts as an invalid format.
      if (null == document_object)
        throw new CCX509InvalidSignatureFormatException("Неприпустимий формат підписаних даних.");
      ContentInfo document_content = ContentInfo.getInstance(document_object);
      return open(x509Mgr, document_content);
    } catch (IOException e) {
      throw new CCX509InvalidSignatureFormatException("Помилка відкриття підписаних даних, можливо порушено їх формат.", e);
    } catch (IllegalArgumentException e) {
      throw new CCX509InvalidSignatureFormatException("Неприпустимий формат підписаних даних.", e);
    } finally {
      // Closing the ASN.1 stream also closes the caller's stream, and a failure to close is
      // ignored.
      try { dis.close(); } catch (IOException e) {}
    }
  }



  public static SignedDocumentImpl open(X509Manager x509Mgr, ContentInfo document_content) throws CCX509InvalidSignatureFormatException {
    try {
      // Only ContentInfo of type signedData is accepted; the error message carries the actual type
      // OID.
      if (!document_content.getContentType().equals(PKCSObjectIdentifiers.signedData))
        throw new CCX509InvalidSignatureFormatException("Дані не є підписаними даними: " + document_content.getContentType().getId());

      DEREncodable signed_data_content = document_content.getContent();
      if (signed_data_content == null)
        throw new CCX509InvalidSignatureFormatException("Відсутні підписані дані.");

      SignedData signed_data = SignedData.getInstance(signed_data_content);
      return open(x509Mgr, signed_data);
    } catch (IllegalArgumentException e) {
      throw new CCX509InvalidSignatureFormatException("Неприпустимий формат підписаних даних.", e);
    }
  }

  /**
   * Accepts any ASN.1 value that can be read as a ContentInfo; wrong shapes raise
   * IllegalArgumentException or ClassCastException, both mapped to a format error.
   */
  public static SignedDocumentImpl open(X509Manager x509Mgr, ASN1Encodable document) throws CCX509InvalidSignatureFormatException {
      try {
          ContentInfo ci = ContentInfo.getInstance(document);
          return open(x509Mgr, ci);
      } catch (IllegalArgumentException e) {
          throw new CCX509InvalidSignatureFormatException("Неприпустимий формат підписаних даних.", e);
      }
      catch (ClassCastException e) {
          throw new CCX509InvalidSignatureFormatException("Неприпустимий формат підписаних даних.", e);
      }
  }

}
