/*
 * Holds one CMS SignedData document as mutable lists of digest algorithms, embedded certificates,
 * CRLs and signer infos, plus the encapsulated content. The lists are filled by the static open
 * overloads or by create, and createSignedData re-encodes them on demand. Signing takes the active
 * key from the manager's key media, signs the SET encoding of the signed attributes, validates the
 * signer's path and only then appends the new signer. Each inner SignerInfo wraps one library
 * signer with editable attribute sets, counts its edits and rebuilds its ASN.1 form lazily in
 * getSignerInfo. Verification and the CAdES upgrade and downgrade all pass through
 * verifyWithResult and getSigType, which read the outer document's shared lists.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.CertificateIdentifierInfo;
import com.lorrivel.ccx509.ContentInformation;
import com.lorrivel.ccx509.IgnoreUseRequire;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignatureVerifyOptions.TimestampOption;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.SignedDocumentSigType;
import com.lorrivel.ccx509.UpgradeSigToTypeOptions;
import com.lorrivel.ccx509.Version;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateCache;
import com.lorrivel.ccx509.core.certs.CertificateCacheFactory;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.crl.CCX509CertificateStatus;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.MessageDigestFunctionHelper;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.CompleteRevocationRefs;
import com.lorrivel.ccx509.core.ocsp.OcspIdentifier;
import com.lorrivel.ccx509.core.ocsp.OcspListID;
import com.lorrivel.ccx509.core.ocsp.OcspResponsesID;
import com.lorrivel.ccx509.core.ocsp.RevocationValues;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckResult;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckerParameters;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckerParameters.Option;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidatorParameters;
import com.lorrivel.ccx509.core.pkix.iitquirks.IssuerSerialWithQuirks;
import com.lorrivel.ccx509.core.pkix.iitquirks.OtherCertIdWithQuirks;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.tsa.TimestampRequestOptions;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.MessageDigestFunctionImpl;
import com.lorrivel.ccx509.core.utils.X509CertHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERPrintableString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.cms.Attribute;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.cms.SignedData;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.cms.Time;
import ply.bouncycastle.asn1.dstu.DSTUCertificate;
import ply.bouncycastle.asn1.dstu.DSTUCrl;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.esf.OtherHash;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.ess.SigningCertificateV2;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.tsp.MessageImprint;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.GeneralNames;
import ply.bouncycastle.asn1.x509.IssuerSerial;
import ply.bouncycastle.crypto.Digest;

/**
 * Signer infos are inner objects of this class and read encap_content_data, encap_content_type,
 * digest_algorithms, certificates and signer_infos directly, so a change to these fields affects
 * every signer at once. No method here synchronizes: only closed is volatile, while the lists are
 * plain ArrayLists.
 */
public class SignedDocumentImpl implements SignedDocument {

  // Додаткові параметри перевірки цифрового підпису з отриманням результату.
  /**
   * Flags that let verifyWithResult run a full revocation check or skip the signature,
   * signature-timestamp or data-timestamp checks.
   * An empty set runs every check with the caller's revocation limits.
   */
  enum VerifyWithResultOptions {

    /**
     * Forces a revocation check over the whole path with PREFER_CRLS, ONLY_END_ENTITY and
     * SOFT_FAIL removed, even when the caller limits checking to the signer, and keeps
     * ONLY_END_ENTITY from being set again. The upgrade path always sets it because
     * setRevocationInfo needs a status for each non-root certificate.
     */
    COMPLETE_REV_CHECK,
    /**
     * Skips the content digest comparison, the data timestamp checks nested under it and the
     * cryptographic check, so the result is valid once the earlier path, hash and timestamp checks
     * pass.
     */
    SKIP_SIGNATURE_VERIFICATION,
    /**
     * Timestamp tokens are still parsed and the oldest one still replaces the validation time;
     * only their own signatures and imprints go unchecked.
     */
    SKIP_SIG_TIMESTAMP_VERIFICATION,
    /**
     * Has effect only while the signature itself is checked, because the data timestamp loop lives
     * inside that branch.
     */
    SKIP_DATA_TIMESTAMP_VERIFICATION,

  }

  public static boolean enableDebugOutput = false;
  public static PrintStream debugOut = System.out;

  /* ************************************************************************ */
  /* MEMBERS
  /* ************************************************************************ */

  /** Менеджер X509 */
  private X509Manager x509Mgr;
  /**
   * Inner signer infos reach the crypto configuration through this getter; after close it returns
   * null.
   */
  public X509Manager getX509Mgr() { return x509Mgr; }

  /**
   * Null means detached content. The overloads that read the encapsulated bytes then throw, and
   * createSignedData writes the encapsulated ContentInfo with no content.
   */
  protected byte[] encap_content_data;  // Encapsulated content data
  /**
   * Written as the content-type signed attribute when signing, and compared with that attribute
   * when a non-counter signature is verified.
   */
  protected ASN1ObjectIdentifier encap_content_type;
  /**
   * Kept free of duplicates by addDigestAlgId; verifyWithResult rejects a signer whose digest
   * algorithm is not found here.
   */
  protected ArrayList<AlgorithmIdentifier> digest_algorithms;
  /**
   * Document-wide certificate pool shared by all signers: signer certificates are embedded here,
   * path building is offered these certificates, and SIDs are matched against them.
   */
  protected ArrayList<CCX509Certificate> certificates;
  /**
   * Parsed from the input and written back as they are; no method here adds, removes or inspects
   * individual CRLs.
   */
  protected ArrayList<DSTUCrl> crls;
  /**
   * Position matters: index-based methods address signers by their place in this list, and
   * createSignedData writes them in this order.
   */
  protected ArrayList<SignerInfo> signer_infos;

  /**
   * Set only by close and never cleared; volatile so that a close made by one thread is seen by
   * assertClosed in another.
   */
  protected transient volatile boolean closed;



  /**
   * Immutable holder for the outcome of one signature check; isSigValid and getSigValid return the
   * same flag.
   * The upgrade reads the path and revocation result only after isSigValid returns true.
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
    /**
     * verifyWithResult passes an empty result rather than null when the certificate validity check
     * is skipped.
     */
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
    // Null is refused so that a null field keeps its meaning of detached content.
    if (null == data) throw new NullPointerException();
    // Existing content is never overwritten; detachContentData must run first to replace it.
    if (null != this.encap_content_data)
      throw new IllegalStateException("Підписувані дані вже вбудовані у документ.");
    this.encap_content_data = data;
  }

  /**
   * Returns the content and leaves the document detached, so later sign and verify calls need a
   * stream or a digest function.
   */
  @Override
  public byte[] detachContentData() {
    if (null == this.encap_content_data)
      throw new IllegalStateException("Документ не містить вбудованих підписуваних даних.");
    byte[] data = this.encap_content_data;
    this.encap_content_data = null;
    return data;
  }

  /**
   * When true, verifyWithResult does not compare the loaded signer certificate with the hash in
   * the signingCertificateV2 attribute.
   */
  protected boolean relaxed_attribute_checking = false;

  @Override
  public void enable_relaxed_attribute_checking(boolean enable) { this.relaxed_attribute_checking = enable; }

  /**
   * Building certification path.
   */
  public CertificationPath buildCertPath(
        SignerIdentifier sid, Set<? extends CCX509Certificate> caCertList
      ) throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException {
    // The pool is the document's certificates plus the caller's CA set. The HashSet collapses
    // entries that appear in both, as far as certificate equality detects them.
    HashSet<CCX509Certificate> allCerts = new HashSet<CCX509Certificate>();
    if (null != certificates) allCerts.addAll(certificates);
    allCerts.addAll(caCertList);

    // A SID the selector cannot accept raises IllegalArgumentException, which is reported as a
    // signature format error.
    CertificateSelector selector = new CertificateSelector();
    try { selector.setSignerIdentifier(sid); }
    catch (IllegalArgumentException e) {
      throw new CCX509InvalidSignatureFormatException(e.getMessage(), e);
    }

    // The pool is placed on the builder's parameters right before buildPath, so this call searches
    // with exactly this set.
    CertificationPathBuilder builder = this.x509Mgr.getCertPathBuilder();
    builder.getParameters().setCertificates(allCerts);
    CertificationPath certPath = builder.buildPath(selector);
    return certPath;
  }

  /**
   * Only the issuerSerial part of the ID drives the selector; the certificate hash it carries is
   * not used for matching here, and an ID without issuerSerial fails.
   */
  private CertificateSelector buildSelectorFromESSCertIDv2(ESSCertIDv2 certId) throws CCX509InvalidSignatureFormatException {
      CertificateSelector selector = new CertificateSelector();
      try {
          IssuerSerial issuerSerial = certId.getIssuerSerial();
          // getPositiveValue reads the serial as unsigned, so a one-byte encoding 0x80 yields 128
          // rather than -128.
          BigInteger serial = issuerSerial != null ? issuerSerial.getSerial().getPositiveValue() : null;
          X500Principal issuerName = null;
          if (issuerSerial != null) {
              GeneralNames issuerNames = issuerSerial.getIssuer();
              if (issuerNames != null) {
                  // If several directory names are listed, the loop keeps the last one; other name
                  // forms are ignored.
                  for (GeneralName generalName: issuerNames.getNames()) {
                      if (generalName.getTagNo() == 4) { // Directory name
                          issuerName = new X500Principal(generalName.getName().getDERObject().getDEREncoded());
                      }
                  }
              }
          }
          // Both parts are required, so an issuer given only as another name form fails here with
          // a format error.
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
    // The set stays empty when embedded certificate use is disabled, so in that case neither the
    // document's certificates nor caCertList reach the builder.
    HashSet<CCX509Certificate> allCerts = new HashSet<CCX509Certificate>();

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
   * Searches only this document's certificates. When several match, the first in the set's
   * iteration order is returned; no match gives null.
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
   * Drops all references and marks the document closed. Afterwards, methods that call
   * assertClosed, including those of the inner signer infos, throw IllegalStateException.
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
   * Walks the live signer_infos list by index, so signers added during iteration are still
   * reached.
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

    /**
     * Allowed once per next call: the remembered element is cleared, so a second remove throws.
     * Example: after two next calls the index is 2; remove deletes element 1 and moves the index
     * back to 1, so the next call returns the former element 2.
     */
    @Override public void remove() {
      if (null == last_next_element) throw new IllegalStateException();
      signer_infos.remove(--current_index);
      last_next_element = null;
    }

  }

  /**
   * Read-only index walk over the same live list; unlike the iterator it offers no removal.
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
   * A null set, meaning the field was absent, gives an empty list. One malformed entry fails the
   * whole parse instead of being skipped.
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
   * Each element is cast to DEREncodable and parsed as a certificate; any bad element fails the
   * whole document rather than being dropped.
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
   * Same policy as the other parsers: null gives an empty list, and a bad entry rejects the
   * document.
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
   * Handles three shapes: a raw sequence is parsed, an existing wrapper is reused as the same
   * object, and a library SignerInfo is wrapped. It is an instance method because the wrapper is
   * an inner class bound to this document.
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
   * Null, as passed by create, gives an empty list. ClassCastException from a non-DEREncodable
   * element and IllegalArgumentException from malformed content both become format errors.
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
    // Wraps the bytes in a stream so that the stream overload's reading and error mapping apply.
    return open(x509Mgr, new ByteArrayInputStream(document_bytes));
  }







  /**
   * @param document Потік, що містить документ, кодований у формати ASN.1 BER.
   */
  public static SignedDocumentImpl open(X509Manager x509Mgr, InputStream document) throws CCX509InvalidSignatureFormatException {
    // Only the first ASN.1 object is read; anything after it in the stream is ignored.
    ASN1InputStream dis = new ASN1InputStream(document);
    DERObject document_object = null;
    try {
      document_object = dis.readObject();
      // readObject returns null at end of stream, so empty input is reported as a format error.
      if (null == document_object)
        throw new CCX509InvalidSignatureFormatException("Неприпустимий формат підписаних даних.");
      ContentInfo document_content = ContentInfo.getInstance(document_object);
      return open(x509Mgr, document_content);
    } catch (IOException e) {
      throw new CCX509InvalidSignatureFormatException("Помилка відкриття підписаних даних, можливо порушено їх формат.", e);
    } catch (IllegalArgumentException e) {
      throw new CCX509InvalidSignatureFormatException("Неприпустимий формат підписаних даних.", e);
    } finally {
      // Closing the ASN1InputStream also closes the caller's stream, since it is a filter over it;
      // a failure while closing is ignored.
      try { dis.close(); } catch (IOException e) {}
    }
  }



  /**
   * The outer type must be signedData. Any other type fails, with its OID in the message, before
   * the content is parsed.
   */
  public static SignedDocumentImpl open(X509Manager x509Mgr, ContentInfo document_content) throws CCX509InvalidSignatureFormatException {
    try {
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
   * Goes through ContentInfo.getInstance, so any encodable of the right shape is accepted; both
   * IllegalArgumentException and ClassCastException become format errors.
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

    /**
     * The digest, certificate and CRL lists are parsed here. Signer infos are parsed in the
     * constructor because their wrappers need the new instance.
     */
    public static SignedDocumentImpl open(
            X509Manager x509Mgr,
            SignedData signed_data) 
    throws
            CCX509InvalidSignatureFormatException
    {
        try {
                    
            ArrayList<AlgorithmIdentifier> digest_algorithms = 
                parse_digests(signed_data.getDigestAlgorithms());

            ArrayList<CCX509Certificate> certificates = 
                parse_certificates(signed_data.getCertificates());

            ArrayList<DSTUCrl> crls = 
                parse_crls(signed_data.getCRLs());

            ContentInfo content =
                    signed_data.getEncapContentInfo();

            return new SignedDocumentImpl(
                    x509Mgr,
                    digest_algorithms, 
                    content, 
                    certificates, 
                    crls, 
                    signed_data.getSignerInfos());
        }
        catch (IllegalArgumentException e) {
            throw new CCX509InvalidSignatureFormatException(
                    "Неприпустимий формат підписаних даних.", e);
        }
    }
    
    /**
     * The content is encapsulated under the plain data type.
     */
    public static SignedDocumentImpl create(
            X509Manager x509Mgr,
            byte[] encap_content) 
    {
        return create(x509Mgr, PKCSObjectIdentifiers.data, encap_content);
    }
    
    /**
     * Null content gives a ContentInfo without content, which the constructor turns into detached
     * mode. With no signer set, the constructor's format exception does not arise from parsing, so
     * it is wrapped as a runtime exception.
     */
    public static SignedDocumentImpl create(
            X509Manager x509Mgr,
            ASN1ObjectIdentifier encap_content_type,
            byte[] encap_content_data) 
    {
        DEROctetString encap_content_ostr = (
                encap_content_data == null ? 
                        null : new DEROctetString(encap_content_data));
        
        ContentInfo encap_content_info = new ContentInfo(
                encap_content_type, 
                encap_content_ostr);
        
        ArrayList<AlgorithmIdentifier> digest_algorithms = new ArrayList<AlgorithmIdentifier>();
        ArrayList<CCX509Certificate> certificates = new ArrayList<CCX509Certificate>();
        ArrayList<DSTUCrl> crls = new ArrayList<DSTUCrl>();
        
        try {
            return new SignedDocumentImpl(
                    x509Mgr,
                    digest_algorithms, 
                    encap_content_info, 
                    certificates, 
                    crls, 
                    null);
        }
        catch (CCX509Exception e) {
            throw new CCX509RuntimeException("Помилка при створенні підписаного документа.", e);
        }
    }
    
    /**
     * The encapsulated content must be an OCTET STRING or absent, otherwise the cast fails. The
     * lists are kept by reference, so the caller's lists become the document's state.
     */
    protected SignedDocumentImpl(
            X509Manager x509Mgr,
            ArrayList<AlgorithmIdentifier> digest_algorithms, 
            ContentInfo encap_content, 
            ArrayList<CCX509Certificate> certificates, 
            ArrayList<DSTUCrl> crls, 
            ASN1Set signers) 
    throws
            CCX509InvalidSignatureFormatException {
                
        ASN1OctetString encap_content_octets = (ASN1OctetString)encap_content.getContent();
        
        this.x509Mgr = x509Mgr;
        this.digest_algorithms = digest_algorithms;
        this.encap_content_data = (encap_content_octets == null ? null : encap_content_octets.getOctets());
        this.encap_content_type = encap_content.getContentType();
        this.certificates = certificates;
        this.crls = crls;
        this.signer_infos = parse_signer_infos(signers);
    }
    
    @Override
    public int get_signers_count() {
        return signer_infos.size();
    }
    
    @Override
    public CCX509SignerInfo get_signer_info(int index) {
        // The index is checked here so that callers get an IllegalArgumentException naming the
        // index.
        if (index < 0 || index >= signer_infos.size()) {
            throw new IllegalArgumentException(
                    "Неприпустиме значення індексу цифрового підпису: " + index);
        }
        return signer_infos.get(index);
    }
    
    @Override
    public Iterator<CCX509SignerInfo> get_signers() {
        return new SignerInfoIterator();
    }
    
    @Override
    public byte[] get_content_data() {
        return encap_content_data;
    }
    
    /**
     * Returns the dotted OID, for example 1.2.840.113549.1.7.1 for the plain data type that create
     * uses when no type is given.
     */
    @Override
    public String get_encap_content_type() {
        return getEncapContentType().getId();
    }
    
    public ASN1ObjectIdentifier getEncapContentType() {
        return encap_content_type;
    }
    
    /**
     * Unmodifiable view backed by the live list, so later signing shows through it.
     */
    public List<AlgorithmIdentifier> getDigestAlgorithms() {
        return Collections.unmodifiableList(digest_algorithms);
    }
    
    /**
     * Only the signer entry is removed; its digest algorithm and any embedded certificate stay in
     * the document.
     */
    @Override
    public void remove_signer(int index) {
        if (index < 0 || index >= signer_infos.size()) {
            throw new IllegalArgumentException(
                    "Неприпустиме значення індексу цифрового підпису: " + index);
        }
        signer_infos.remove(index);
    }
    
    /**
     * The OIDs must match first. Two absent parameter fields match, and absent against NULL
     * matches only for GOST 34.311. Example: the pair (absent, NULL) is equal under id_gost34311
     * but unequal under any other OID.
     */
    protected boolean equalsAlgIds(AlgorithmIdentifier lh, AlgorithmIdentifier rh)
    {
        ASN1ObjectIdentifier lhAlgId = lh.getAlgorithm();
        ASN1ObjectIdentifier rhAlgId = rh.getAlgorithm();
        
        if (!lhAlgId.equals(rhAlgId)) {
            return false;
        }
        
        DEREncodable lhParams = lh.getParameters();
        DEREncodable rhParams = rh.getParameters();
        
        if (lhParams == null && rhParams == null) {
            return true;
        }
        
        // for GOST 34.311 absent parameters and NULL parameters are treated as equal
        if (lhAlgId.equals(CryptoOids.id_gost34311))
        {
            if ((lhParams == null && rhParams != null && rhParams instanceof DERNull)
                    || (rhParams == null && lhParams != null && lhParams instanceof DERNull))
            {
                return true;
            }
        }
        
        if ((lhParams == null && rhParams != null)
                || (lhParams != null && rhParams == null)) {
            return false;
        }
        
        if (!lhParams.equals(rhParams)) {
            return false;
        }
        
        return true;
    }

    
    /**
     * Keeps digest_algorithms free of duplicates under equalsAlgIds, so signing twice with the
     * same hash lists it once.
     */
    protected void addDigestAlgId(AlgorithmIdentifier new_alg_id)
    {
        // check equality with contained values
        for (AlgorithmIdentifier algId : digest_algorithms)
        {
            if (equalsAlgIds(algId, new_alg_id))
            {
                return;
            }
        }
        
        digest_algorithms.add(new_alg_id);
    }

    /**
     * Asks the digest function for one algorithm through an encoded list and expects exactly one
     * DigestInfo back. Example: asking for an OID with NULL parameters while the function answers
     * under the same OID with absent parameters misses the map lookup; sameDigestAlgorithm then
     * accepts the single entry.
     */
    private static DigestInfo calculateMessageDigestFunction(
            AlgorithmIdentifier digestAlgId, 
            MessageDigestFunction digestFunction)
    throws
            CCX509InvalidFormatException,
            IOException, 
            CCX509UnsupportedAlgorithmException
    {
        byte[] encodedDigestAlgIds = MessageDigestFunctionHelper.getEncodedAlgIds(digestAlgId);
        
        byte[] encodedDigestInfoList = digestFunction.digest(encodedDigestAlgIds);
        
        Map<AlgorithmIdentifier, DigestInfo> digestInfos = 
            MessageDigestFunctionHelper.parseDigestInfoList(encodedDigestInfoList);

        // Zero or several answers are refused, even if one of them is for the requested algorithm.
        if (digestInfos.size() != 1)
        {
            throw new CCX509InvalidFormatException(
                    "Неприпустима кількість повернутих значень геш-функції: " + digestInfos.size());
        }
        
        DigestInfo digestInfo = digestInfos.get(digestAlgId);
        if (null == digestInfo)
        {
            // the single returned value is used when its algorithm identifier
            // differs from the requested one only in the encoding of absent parameters
            Map.Entry<AlgorithmIdentifier, DigestInfo> entry = digestInfos.entrySet().iterator().next();
            if (sameDigestAlgorithm(digestAlgId, entry.getKey()))
            {
                digestInfo = entry.getValue();
            }
        }
        
        if (null == digestInfo)
        {
            throw new CCX509InvalidFormatException(
                    "Функція обчислення гешу не повернула геш для для запитуваного алгоритма: "
                    + digestAlgId.getAlgorithm());
        }
        return digestInfo;
    }
    
    /**
     * Unlike equalsAlgIds, absent and NULL parameters count as equal for every OID, not only for
     * GOST 34.311.
     */
    private static boolean sameDigestAlgorithm(AlgorithmIdentifier requested, AlgorithmIdentifier returned)
    {
        if (returned == null || !requested.getAlgorithm().equals(returned.getAlgorithm())) {
            return false;
        }
        DEREncodable reqParams = requested.getParameters();
        DEREncodable retParams = returned.getParameters();
        boolean reqAbsent = reqParams == null || reqParams instanceof DERNull;
        boolean retAbsent = retParams == null || retParams instanceof DERNull;
        if (reqAbsent && retAbsent) {
            return true;
        }
        // Reached only when one side carries real parameters; then only equal parameter objects
        // match.
        return reqParams != null && reqParams.equals(retParams);
    }
    
    protected void assertClosed() {
        if (closed) {
            throw new IllegalStateException("Підписаний документ було закрито.");
        }
    }
    
    /**
     * force maps onto enableDuplicateSigners, so without it a second signature by the same key
     * returns false.
     */
    @Override
    public boolean sign(
            InputStream detached_data,
            boolean force)
            throws
            CCX509Exception,
            CCX509CertificateNotValidException,
            CCX509CertificateLoadException,
            IOException {
        SignatureCreateOptions options = new SignatureCreateOptions.Builder().
                enableDuplicateSigners(force).build();
        return sign(detached_data, options);
    }
    
    @Override
    public boolean sign(
            InputStream detached_data,
            SignatureCreateOptions options)
            throws
            CCX509Exception,
            CCX509CertificateNotValidException,
            CCX509CertificateLoadException,
            CCX509NoActiveKeyException,
            CCX509TimeStampException,
            IOException
    {
        final MessageDigestFunction digestFunction = new MessageDigestFunctionImpl(detached_data);
        return sign(digestFunction, options);
    }

	/**
	 * Steps: find the active key and certificate, refuse a duplicate signer, digest the content,
	 * optionally fetch a content timestamp, build and sign the attributes, optionally timestamp
	 * the signature, validate the signer's path, and only then add the signer and its digest
	 * algorithm. A failure before that point leaves the document's lists untouched, although TSA
	 * requests may already have been sent. Returns false only for a duplicate signer.
	 */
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
		// A temporary certificate is handled as no key, with the same exception.
		if (null == active_cert || active_cert.isTemporary())
			throw new CCX509NoActiveKeyException("Відсутній діючий особистий ключ цифрового підпису.");
		
		// Taken before any TSA request, so path validation later uses the moment signing started.
		Date today = new Date();
		Principal active_cert_issuer_dn = active_cert.getIssuerDN();
		BigInteger active_cert_serial = active_cert.get_subject_serial_number();
		
		//Try to find signer info with the same signer specified
		if(!options.duplicateSignersEnabled()) {
			// Each existing signer is compared by subject key ID for tagged SIDs, or by serial and
			// then issuer DN for issuer-and-serial SIDs; a match returns false.
			Iterator<SignerInfo> it = this.signer_infos.iterator();
			while(it.hasNext()) {
				SignerInfo signer_info = it.next();
				
				SignerIdentifier signer_id = signer_info.getSID();
				if(signer_id.isTagged()) {
					//Get signing cert id
					byte[] key_id = ((ASN1OctetString)signer_id.getId()).getOctets();
					
					//Compare key id
					if (Arrays.equals(active_cert_key_id.getBytes(), key_id)) 
						return false;
				}
				else {
					try {
						// A SID that cannot be parsed is skipped, so an unreadable signer never
						// blocks the new signature.
						IssuerAndSerialNumber serial = IssuerAndSerialNumber.getInstance(signer_id.getId());
						
						//Trying to find SignerInfo with the specified cert
						BigInteger serial_number = serial.getSerialNumber().getPositiveValue();
						if(serial_number.equals(active_cert_serial)) {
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

		// unauthAttributes is never filled in this method, so the new signer starts without
		// unsigned attributes; the signature timestamp is added later on the signer itself.
		X509AttributeSet authAttributes = new X509AttributeSet();
		X509AttributeSet unauthAttributes = new X509AttributeSet();
				
		//Calculate digest according to applicable standards
		ASN1ObjectIdentifier sigAlgOid = CryptoConfig.getSigAlgOidFromKeyCert(active_cert, true);
		// The signature algorithm follows the active certificate's key, and the crypto config
		// picks the digest algorithm for that algorithm and certificate.
		AlgorithmIdentifier digestAlgId = cryptoConfig.getDigestAlgId(sigAlgOid, active_cert);
		// Computed once and reused for the message-digest attribute and for the content timestamp
		// request.
		DigestInfo contentDigest = calculateMessageDigestFunction(digestAlgId, digestFunction);
		
		//Create content timestamp if required
		if(options.contentTimestampEnabled()) {
			try {
				Collection<? extends String> serverList = options.getTimestampOptions().getTSAServers();
				
				CCX509Certificate useTSAServersFromThisCert = null;
				boolean defaultUseTSAFromSigningCertificate = x509Mgr.getConfig().getTsaUseServersFromCertificate();
				// The configured TSA setting is passed as the default to asBoolean, so the
				// per-call option and the configuration decide together whether the certificate's
				// TSA servers are used.
				if(options.getTimestampOptions().getUseTSAFromSigningCertificate().asBoolean(defaultUseTSAFromSigningCertificate)) {
					useTSAServersFromThisCert = active_cert;
				}
					
				TimestampRequestOptions tsaRequestOptions = 
					this.x509Mgr.creatTSARequestOptions(
							serverList, 
							useTSAServersFromThisCert);
				
				// The content timestamp covers the content digest, so it goes into the signed
				// attributes and is itself covered by the signature.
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
				// Rethrown with a prefixed message; the original exception stays as the cause.
				throw new CCX509TimeStampException(
						String.format("Помилка отримання позначки часу підписуваних даних: %s", e.getLocalizedMessage()),
						e);
				
			}
		}
		
		
		// The message-digest value ties the signature to the content; verifyWithResult later
		// compares it with a freshly computed digest.
		authAttributes.add(
				new X509Attribute(
						PKCSObjectIdentifiers.pkcs_9_at_messageDigest, 
						new DEROctetString(contentDigest.getDigest())));
			authAttributes.add(
					new X509Attribute(
							PKCSObjectIdentifiers.pkcs_9_at_contentType, 
							this.encap_content_type));
		// Records the library version string from Version.getVersion as a signed attribute.
		authAttributes.add(
				new X509Attribute(
								DSTUObjectIdentifiers.pkcs7_sig_version, 
								new DERPrintableString(Version.getVersion())));

		{
			try {
				// Exactly one ESSCertIDv2 is written, for the signer; readers take element 0 as
				// the signer's ID.
				ESSCertIDv2[] ess_cert_id = new ESSCertIDv2[1];
				ess_cert_id[0] = active_cert.get_ESSCertIDv2(cryptoConfig);
				SigningCertificateV2 signing_cert_v2 = new SigningCertificateV2(ess_cert_id);

				authAttributes.add(new X509Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, signing_cert_v2));
			} catch (CertificateEncodingException e) {
				throw new CCX509SignatureException("Помилка у сертифікаті діючого ключа цифрового підпису.", e);
			}
		}
		{
			// Taken from the local clock; verifyWithResult uses it only when
			// getUseUntrustedSigType is set.
			Time now = new Time(new Date());
			
			authAttributes.add(new X509Attribute(PKCSObjectIdentifiers.pkcs_9_at_signingTime, now));
		}

		// verifyWithResult builds the signed bytes the same way, so a change to this encoding must
		// be made in both places or signatures stop verifying.
		DERTaggedObject tagged_authenticated_attributes = new DERTaggedObject(false, 0, authAttributes);
		byte[] data_to_be_signed = tagged_authenticated_attributes.getDEREncoded();
		data_to_be_signed[0] = 0x31; //Replace the implicit [0] tag with the SET tag before signing

		SignatureProvider sign_provider = media_provider.initSignActiveKey(sigAlgOid);
		sign_provider.update(data_to_be_signed);
		byte[] sigBytes = sign_provider.sign();
		
		DEROctetString signature;
		// For DSTU 4145 the provider output is parsed as a complete OCTET STRING encoding and kept
		// as that object; other algorithms wrap the raw bytes. A DSTU output that is not an OCTET
		// STRING fails with a signature exception.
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
		// The new signer always gets an issuer-and-serial SID built from the active certificate.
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
		
		// The signer info and its digest algorithm join the document only after path validation below.

		//Create signature timestamp if required
		if(options.signatureTimestampEnabled()) {
			// Must follow signing, because the signature timestamp stamps the encrypted digest.
			signer_info.addSignatureTimestamp(options, active_cert);
		}

		// The path is built from the active key's identifier, independently of the document's
		// embedded certificates.
		CertificateSelector selector = new CertificateSelector(active_cert_key_id);
		CertificationPathBuilder pathBuilder = this.x509Mgr.getCertPathBuilder();
		CertificationPath activeCertPath = pathBuilder.buildPath(selector);
		
		//Validate cert path
		final CertificationPathValidator.ValidFor op = 
				CertificationPathValidator.ValidFor.SIGN_CREATE;

		CertificationPathValidator certPathValidator =
			this.x509Mgr.getCertPathValidator(op);
		
		// Types with revocation references need real statuses, so the check cannot be skipped, and
		// the CRL-preference, end-entity-only and soft-fail modes are removed.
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

		// Reached only after validate returns, so a signer with an invalid path never joins the
		// document.
		addDigestAlgId(digestAlgId);

		this.signer_infos.add(signer_info);
		
		//Determine parameters for embedding data
		CCX509Config config = this.x509Mgr.getConfig();
		SignatureCreateOptions.Quirks quirks = options.getQuirks();
		// The effective flag combines the per-call quirk with the configuration.
		boolean enableCACertRefsIITQuirks = quirks.getCaCertRefsIITQuirksEffectiveValue(config);

		//Embed certificates if required
		SignatureCreateOptions.EmbedOption embedOptions = options.getEmbedCertificates();
		
		// The signer certificate and the CA references are decided separately, so either may be
		// embedded without the other.
		if(embedOptions != SignatureCreateOptions.EmbedOption.NONE) {
			if(embedOptions.embedSignerCert()) {
				this.embedSignerCertificate(active_cert);
			}
			
			if(embedOptions.embedCACertRefs()) {
				final boolean embedCACertValues = embedOptions.embedCACertValues();
				// With embedCACertValues false, only references are written and no certificate
				// values.
				signer_info.setCACertificates(enableCACertRefsIITQuirks, activeCertPath, embedCACertValues);
			}
		}
		
		//Retrieve revocation info if required
		if(null != options.getSigType() && (
			options.getSigType().hasRevocationRefs() || 
			options.getSigType().hasRevocationRefs())) {
			
			// The statuses gathered by the validate call above are read back from the same
			// validator and stored as revocation references and values.
			CertificateRevocationCheckResult revInfo = certPathValidator.getRevocationCheckResult();
			signer_info.setRevocationInfo(quirks, activeCertPath, revInfo);
		}
		
		return true;
	}

	/**
	 * Signs the encapsulated content; a detached document must use the stream overload.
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
			// Any IOException is reported as an internal error.
			throw new CCX509Exception("Внутрішня помилка.", e);
		}
	}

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

	/**
	 * Copies a signer from another document; the cast accepts only this implementation. Duplicates
	 * are found by comparing DER encodings, the signer certificate found in the source document is
	 * embedded here, and the entry is cloned through a DER round trip so that the copy is bound to
	 * this document. A cloning failure is only logged and returns false, with the certificate
	 * possibly already embedded.
	 */
	@Override
	public boolean importSignerInfo(CCX509SignerInfo signerInfo) {
		assertClosed();
		SignerInfo siNew = (SignerInfo)signerInfo;
		
		byte[] siNewBytes = siNew.getDEREncoded();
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
			SignerInfo siClone = new SignerInfo(siTemp);
			
			this.signer_infos.add(siClone);	
			// The digest algorithm is registered too, so that verifyWithResult finds it in this
			// document's list.
			addDigestAlgId(siClone.getDigestAlgorithm());
			
			return true;
			
		} catch(Exception e) {
			DebugHelper.println("addSignerInfo: error cloning SignerInfo: " + e.toString());
			DebugHelper.println(e);
		}
		
		return false;
	}

	/**
	 * Returns the values of the first attribute with the OID, or null for a null set or a missing
	 * OID. Elements that are not attributes make getInstance throw.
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
	 * Null both for a missing attribute and for an empty value set.
	 */
	protected DEREncodable get_attribute_value(ASN1Set attributes, ASN1ObjectIdentifier oid) {
		ASN1Set values = get_attribute_values(attributes, oid);
		if (null != values && values.size() != 0)
			return values.getObjectAt(0);

		return null;
	}

	/**
	 * The index is checked first; the signer is then verified with default options against the
	 * given stream.
	 */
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
		// Only attached documents can be checked without a stream.
		if (null == this.encap_content_data)
			throw new IllegalStateException("Документ було створено з відкрипленими підписуваними даними.");

		ByteArrayInputStream is = new ByteArrayInputStream(this.encap_content_data);
		try {
			return verify_signature(signer_info_to_verify, is);

		} catch (IOException e) {
			throw new CCX509Exception("Внутрішня помилка.", e);
		}
	}

	/**
	 * The signer must be this implementation and a member of this document's list, which is
	 * checked with contains.
	 */
	@Override
	public boolean verify_signature(CCX509SignerInfo signer_info_to_verify, InputStream detached_data)
	throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception, IOException 
	{
		assertClosed();

		if (!(signer_info_to_verify instanceof SignerInfo))
			throw new IllegalArgumentException("Неприпустий тип signer_info_to_verify: " + signer_info_to_verify.getClass().getName());
		
		SignerInfo signer_info = (SignerInfo) signer_info_to_verify;
		if (!signer_infos.contains(signer_info))
			throw new IllegalArgumentException("Цифровий підпис не відноситься до цього документу.");
		
		// Default options are used; SignerInfo.verify accepts caller options.
		SignatureVerifyOptions options = SignatureVerifyOptions.getDefaults();

		return signer_info.verify(options, detached_data);
	}

	
	/**
	 * Same checks as verify_signature, returning the concrete type for callers that need it.
	 */
	protected SignerInfo checkSignerInfoValidity(CCX509SignerInfo signer_info) {
		
		if (!(signer_info instanceof SignerInfo))
			throw new IllegalArgumentException("Неприпустимий тип signer_info_to_verify: " + signer_info.getClass().getName());
		
		SignerInfo si = (SignerInfo) signer_info;
		if (!this.signer_infos.contains(si))
			throw new IllegalArgumentException("Цифровий підпис не відноситься до цього документу.");
		
		return si;
	}
	
	
	/**
	 * Embed signer certificate into signed document.
	 */
	protected boolean embedSignerCertificate(CCX509Certificate signerCert) {
		// Duplicates are judged by subject key identifier, not by whole-certificate equality, so
		// any certificate with the same key ID counts as present. Returns true only when the list
		// grew.
		boolean modified = false;
		
		KeyIdentifier signer_certificate_key_id = signerCert.getSubjectKeyId();
		boolean certificate_present_in_list = false;
		for (CCX509Certificate cert : this.certificates)
			if (cert.getSubjectKeyId().equals(signer_certificate_key_id)) {
				certificate_present_in_list = true;
				break;
			}
		if (!certificate_present_in_list) {
			this.certificates.add(signerCert);
			modified = true;
		}
		
		return modified;
	}
	
	
	@Override
	public boolean embedCertificates(
			int sign_index, 
			boolean embed_ca_certificates, 
			boolean embed_complete_ca_certificates) 
	throws CCX509CertificateLoadException, CCX509InvalidSignatureFormatException, CCX509Exception, IllegalArgumentException
	{
		if (sign_index < 0 || sign_index >= this.signer_infos.size())
			throw new IllegalArgumentException("Неприпустиме значення індексу цифрового підпису: " + sign_index);
		SignerInfo signer_info = this.signer_infos.get(sign_index);

		return embedCertificates(signer_info, embed_ca_certificates, embed_complete_ca_certificates);
	}

	
	/**
	 * Builds the signer's path first, so a missing certificate throws before anything is embedded.
	 */
	@Override
	public boolean embedCertificates(
			CCX509SignerInfo signer_info, 
			boolean embed_ca_certificates, 
			boolean embed_complete_ca_certificates) 
	throws CCX509CertificateLoadException, CCX509InvalidSignatureFormatException, CCX509Exception, IllegalArgumentException
	{
		boolean modified = false;
		SignerInfo si = checkSignerInfoValidity(signer_info);
		
		// Get signer certificate and certification path.
		CertificationPath certPath = si.getSignerCertPath();
		CCX509Certificate signer_certificate = certPath.getUserCert();
		
		// Embed signer certificate if necessary.
		modified = embedSignerCertificate(signer_certificate);
		
		// Embed CA certificates.
		if (embed_ca_certificates) {
			// Here the quirk setting comes from the configuration alone, with false as the default
			// passed to asBoolean.
			boolean caCertRefsIITQuirksEnabled = x509Mgr.getConfig().getCACertRefsIITQuirks().asBoolean(false);
			si.setCACertificates(
					caCertRefsIITQuirksEnabled, 
					certPath, 
					embed_complete_ca_certificates);
			// Counted as a change whenever CA certificates are requested, since setCACertificates
			// always rewrites the references.
			modified = true;
		}
		
		return modified;
	}
	

	/**
	 * Encodes the full ContentInfo, rebuilt from the current lists on every call.
	 */
	@Override
	public byte[] get_encoded() {
		assertClosed();
		return toASN1Object().getDEREncoded();
	}


	/**
	 * Build the CMS SignedData structure from the current document state.
	 */
	private SignedData createSignedData() {
		// Digest algorithms are taken from the live list in insertion order.
		AlgorithmIdentifier[] digests_array = new AlgorithmIdentifier[this.digest_algorithms.size()];
		digests_array = this.digest_algorithms.toArray(digests_array);
		DERSet digest_algorithms = new DERSet(digests_array);
		
		DERSet certificates = null;
		// Empty certificate and CRL lists become absent fields rather than empty sets.
		if (this.certificates.size() > 0) {
			DSTUCertificate[] certificate_array = new DSTUCertificate[this.certificates.size()];
			for (int index = 0; index < certificate_array.length; index++)
				certificate_array[index] = this.certificates.get(index).getCertificate();
			certificates = new DERSet(certificate_array);
		}
		
		DERSet crls = null;
		if (this.crls.size() > 0) {
			DSTUCrl[] crl_array = new DSTUCrl[this.crls.size()];
			crl_array = this.crls.toArray(crl_array);
			crls = new DERSet(crl_array);
		}
		
		ply.bouncycastle.asn1.cms.SignerInfo[] signerInfoArray = new ply.bouncycastle.asn1.cms.SignerInfo[signer_infos.size()];
		int index = 0;
		Iterator<SignerInfo> it = signer_infos.iterator();
		// getSignerInfo rebuilds edited signers, so pending attribute changes reach the encoding
		// here.
		while (it.hasNext())
			signerInfoArray[index++] = it.next().getSignerInfo();
		DERSet signerInfosSet = new DERSet(signerInfoArray);
		
		// Detached signatures carry no encapsulated content.
		ContentInfo encap_content_info;
		if (encap_content_data == null)
			encap_content_info = new ContentInfo(encap_content_type, null);
		else
			encap_content_info = new ContentInfo(encap_content_type, new DEROctetString(encap_content_data));
		
		SignedData signed_data = new SignedData(digest_algorithms, encap_content_info, certificates, crls, signerInfosSet);
		return signed_data;
	}


	/**
	 * Returns the SignedData encoding without the outer ContentInfo, paired with the signedData
	 * OID string.
	 */
	public ContentInformation getSignedContentInfo() {
		assertClosed();
		byte[] encodedSignedData = createSignedData().getDEREncoded();
		return new ContentInformation(PKCSObjectIdentifiers.signedData.getId(), encodedSignedData);
	}


	public DERObject toASN1Object() {
		assertClosed();
		SignedData signed_data = createSignedData();
		ContentInfo content = new ContentInfo(PKCSObjectIdentifiers.signedData, signed_data);
		DERObject obj = content.toASN1Object();
		return obj;
	}


	/**
	 * Read-only view of the live shared pool.
	 */
	@Override
	public Collection<? extends CCX509CertificateInfo> getEmbeddedSignerCertificates() {
		assertClosed();
		return Collections.unmodifiableCollection(certificates);
	}

	/**
	 * Counter signature attached to a parent signer info.
	 * Signer info parsed from one counter-signature value. It keeps a link to the signer whose
	 * unsigned attributes held it.
	 */
	class CounterSignerInfo extends SignerInfo {
		SignerInfo parentSignerInfo;

		public CounterSignerInfo(SignerInfo parentSignerInfo, ASN1Sequence seq) {
			// Marked as a counter-signature so that verifyWithResult skips its content-type check.
			super(seq, true);
			this.parentSignerInfo = parentSignerInfo;
		}
	}

	//	****************************************************************************************************************
	//	** Вложенный класс, представляющий инфорцию о подписи
	//	****************************************************************************************************************
	/**
	 * Информация о подписи в PKCS#7-документе. <br>
	 * Wraps one CMS SignerInfo together with its parsed attribute sets. authAttributes and
	 * unauthAttributes are never null: an absent set becomes an empty X509AttributeSet, so callers
	 * can query them without null checks.
	 * An inner, non-static class, so each signer info can reach the document's x509Mgr,
	 * certificates and signer_infos.
	 */
	public class SignerInfo extends ASN1Encodable implements CCX509SignerInfo {
		/** Информация о подписи PKCS#7 */
		protected ply.bouncycastle.asn1.cms.SignerInfo signerInfo;

		/** Список сертификатов ЦС, вложенных в подпись */
		protected Set<? extends CCX509Certificate> caCertList;

		/** Авторизованные аттрибуты подписи pkcs7 */
		protected X509AttributeSet authAttributes;

		/**
		 * Неавторизованные аттрибуты подписи pkcs7.
		 * Keyed by attribute OID. remove returns the removed attribute, or null when there was
		 * none, and the boolean results below rely on that.
		 */
		protected X509AttributeSet unauthAttributes;

		/** Список встречних подписей */
		protected ArrayList<CounterSignerInfo> counterSigners;
		/**
		 * Set at construction and true only for counter-signers; it disables the content-type
		 * comparison in verifyWithResult.
		 */
		protected final boolean counterSignature; 
		
		/**
		 * Positive when the attribute sets hold edits not yet folded into signerInfo;
		 * getSignerInfo rebuilds the object and resets this to zero.
		 */
		protected int modificationCount;
		
		public void setModified() { modificationCount++; }
		public X509AttributeSet getUnauthAttributes() { return unauthAttributes; }
		
		/**
		 * Used when signing: the library object is built from the given parts, and the attribute
		 * sets are parsed from the same SETs.
		 */
		public SignerInfo(SignerIdentifier sid, 
				AlgorithmIdentifier digAlgorithm, 
				ASN1Set authenticatedAttributes,
				AlgorithmIdentifier digEncryptionAlgorithm,
	            ASN1OctetString encryptedDigest,
	            ASN1Set unauthenticatedAttributes) {
			
			signerInfo = new ply.bouncycastle.asn1.cms.SignerInfo
				(sid, digAlgorithm, authenticatedAttributes, digEncryptionAlgorithm, encryptedDigest, unauthenticatedAttributes);
			if (authenticatedAttributes != null)
				authAttributes = X509AttributeSet.getInstance(authenticatedAttributes);
			else authAttributes = new X509AttributeSet();
			if (unauthenticatedAttributes != null)
				unauthAttributes = X509AttributeSet.getInstance(unauthenticatedAttributes);
			else unauthAttributes = new X509AttributeSet();
			modificationCount = 0;
			counterSignature = false;
		}
		
		public SignerInfo(ply.bouncycastle.asn1.cms.SignerInfo signerInfo) {
			this(signerInfo, false);
		}
		
		/**
		 * Adopts the library object as it is and parses its attribute sets into editable form.
		 */
		public SignerInfo(ply.bouncycastle.asn1.cms.SignerInfo signerInfo, boolean counterSignature) {
			this.signerInfo = signerInfo;
			ASN1Set authenticatedAttributes = signerInfo.getAuthenticatedAttributes();
			ASN1Set unauthenticatedAttributes = signerInfo.getUnauthenticatedAttributes();
			if (authenticatedAttributes != null)
				authAttributes = X509AttributeSet.getInstance(authenticatedAttributes);
			else authAttributes = new X509AttributeSet();
			if (unauthenticatedAttributes != null)
				unauthAttributes = X509AttributeSet.getInstance(unauthenticatedAttributes);
			else unauthAttributes = new X509AttributeSet();
			modificationCount = 0;
			
			this.counterSignature = counterSignature;
		}
	
		public SignerInfo(ASN1Sequence seq, boolean counterSignature) {
			this(ply.bouncycastle.asn1.cms.SignerInfo.getInstance(seq), counterSignature);
		}
		
		public SignerInfo(ASN1Sequence seq) {
			this(ply.bouncycastle.asn1.cms.SignerInfo.getInstance(seq));
			modificationCount = 0;
		}
		
		/**
		 * Replaces the wrapped signer and discards pending attribute edits by resetting the
		 * counter.
		 */
		public void set(ply.bouncycastle.asn1.cms.SignerInfo signerInfo) {
			SignedDocumentImpl.this.assertClosed();
			
			this.signerInfo = signerInfo;
			ASN1Set authenticatedAttributes = signerInfo.getAuthenticatedAttributes();
			ASN1Set unauthenticatedAttributes = signerInfo.getUnauthenticatedAttributes();
			if (authenticatedAttributes != null)
				authAttributes = X509AttributeSet.getInstance(authenticatedAttributes);
			else authAttributes = new X509AttributeSet();
			if (unauthenticatedAttributes != null)
				unauthAttributes = X509AttributeSet.getInstance(unauthenticatedAttributes);
			else unauthAttributes = new X509AttributeSet();
			modificationCount = 0;
		}
		
		protected byte[] getEncapContentData() { return encap_content_data; }

		
		/**
		 * Same lookup as the outer helper, declared again in the inner class.
		 */
		protected ASN1Set get_attribute_values(ASN1Set attributes, ASN1ObjectIdentifier oid) {
			if (null == attributes)
				return null;
			Enumeration<?> en = attributes.getObjects();
			while (en.hasMoreElements()) {
				Attribute attr = Attribute.getInstance(en.nextElement());
				if (attr.getAttrType().equals(oid))
					return attr.getAttrValues();
			}
			return null;
		}

		
		protected DEREncodable get_attribute_value(ASN1Set attributes, ASN1ObjectIdentifier oid) {
			ASN1Set values = get_attribute_values(attributes, oid);
			if (null != values && values.size() != 0)
				return values.getObjectAt(0);
			return null;
		}

		
		/**
		 * Null when the attribute is missing or empty; a value that is not a Time is a format
		 * error.
		 */
		@Override
    	public Date get_signing_time() throws CCX509InvalidSignatureFormatException {
			SignedDocumentImpl.this.assertClosed();
			
    		X509Attribute attr = authAttributes.get(PKCSObjectIdentifiers.pkcs_9_at_signingTime);
			if (null == attr || attr.isEmpty()) return null;
			DEREncodable obj = attr.getFirstValue();
    		
    		if (obj != null) {
	    		try {
		    		Time time = Time.getInstance(obj);
		    		Date signing_time = time.getDate();
		    		return signing_time;
		    	}
				catch (IllegalArgumentException e) {
					throw new CCX509InvalidSignatureFormatException("Неприпустимий формат атрибута pkcs_9_at_signingTime.");
		    	}
    		}
			
			return null;
    	}
		
	
		@Override
		public CertificationPath getSignerCertPath() 
		throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException
    	{
			return getSignerCertPath(IgnoreUseRequire.USE);
    	}
		
		
		/**
		 * Tagged SIDs are resolved through the first signingCertificateV2 ID, so a missing
		 * attribute raises a format error; other SIDs go straight to buildCertPath.
		 */
		public CertificationPath getSignerCertPath(IgnoreUseRequire embeddedCertUsage) 
		throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException
    	{
			SignedDocumentImpl.this.assertClosed();
			
			Set<? extends CCX509Certificate> embeddedCaCertificates;
			// On the tagged route, the usage also decides whether the document's own certificates
			// are offered; buildCertPath always offers them.
			if ( embeddedCertUsage.enabled() )
				embeddedCaCertificates = get_embedded_ca_certificates();
			else
				embeddedCaCertificates = new HashSet<CCX509Certificate>();
			
			SignerIdentifier signerId = getSID();
			if (signerId.isTagged()) {
				ESSCertIDv2[] certIdv2 = get_cert_id_v2();
				if (certIdv2 != null && certIdv2.length > 0) {
					CertificationPath signerCertPath = SignedDocumentImpl.this.buildCertPathForVerify(
							embeddedCertUsage, certIdv2[0], embeddedCaCertificates );
					return signerCertPath;
				}
			}
			
			CertificationPath signerCertPath = SignedDocumentImpl.this.buildCertPath(signerId, embeddedCaCertificates);
			return signerCertPath;
    	}


		
		/**
		 * Attempt to retrieve certificate matching info from signed document.
		 */
		@Override
		public CCX509CertificateInfo get_signing_certificate_info() 
		throws CCX509CertificateLoadException, CCX509CertificateNotFoundException, CCX509InvalidSignatureFormatException
		{
			// Looks for the embedded certificate first, then asks the manager's certificate store
			// by the first signingCertificateV2 issuer and serial. A store miss throws instead of
			// returning null.
			SignedDocumentImpl.this.assertClosed();
			
			// First, try to find embedded certificate.
			CCX509Certificate signerCert = getEmbeddedSignerCertificate();
			if (null != signerCert)
				return signerCert;
			
			// Retrieve certificate id v2 attribute from signed document.
			ESSCertIDv2 certId = this.get_cert_id_v2()[0];
			
			// Search certificate by id v2.
			CertificateSelector selector = SignedDocumentImpl.this.buildSelectorFromESSCertIDv2(certId);
			// A load failure is rethrown with the selector text appended to the message.
			Collection<? extends CCX509Certificate> foundCerts = null;
			try {
				foundCerts = x509Mgr.getCertManager().getCertStore().getCertificates(selector);
			}
			catch (CCX509CertificateLoadException e) {
				throw new CCX509CertificateLoadException(
						e.getLocalizedMessage() + " Ідентифікатор сертифіката: " + selector.toString(), e);
			}
			
			// If no certificate found, throw a CCX509CertificateNotFoundException.
			if ( foundCerts.isEmpty() )
				throw new CCX509CertificateNotFoundException("Не знайдено сертифікат підписувача: " + selector.toString());
			
			// Return found certificate.
			CCX509Certificate cert = foundCerts.iterator().next();
			return cert;
		}


		/**
		 * Only the first value of the attribute is read. An empty ID list is a format error, so
		 * callers may take element 0.
		 */
		public ESSCertIDv2[] get_cert_id_v2() throws CCX509InvalidSignatureFormatException {
			SignedDocumentImpl.this.assertClosed();
			
    		X509Attribute attr = authAttributes.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
			if (null == attr) throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах відсутній id_aa_signingCertificateV2.");
			
			DEREncodable obj = attr.getFirstValue();
    		if (null == obj) throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах пусте значення id_aa_signingCertificateV2.");
    		
    		try {
    			SigningCertificateV2 signing_certificate_v2 = SigningCertificateV2.getInstance(obj);
        		ESSCertIDv2[] cert_id_v2_list = signing_certificate_v2.getCerts();
        		if (cert_id_v2_list == null || cert_id_v2_list.length < 1)
        			throw new CCX509InvalidSignatureFormatException("У атрибуті id_aa_signingCertificateV2 відсутній ідентифікатор сертификата.");
        		return cert_id_v2_list;
    		}
    		catch (IllegalArgumentException e) {
    			throw new CCX509InvalidSignatureFormatException("Неприпустимий формат атрибута id_aa_signingCertificateV2.");
    		}
		}

		public byte[] get_message_digest() throws CCX509InvalidSignatureFormatException {
			assertClosed();
			X509Attribute attr = authAttributes.get(PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
			if (null == attr) {
				throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах відсутній message-digest.");
			}

			DEREncodable obj = attr.getFirstValue();
			if (null == obj) {
				throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах пусте значення message-digest.");
			}
			// A value that is not an OCTET STRING makes the cast throw ClassCastException.
			ASN1OctetString ostr = (ASN1OctetString) obj.getDERObject();
			byte[] message_digest = ostr.getOctets();
			return message_digest;
		}

		public ASN1ObjectIdentifier get_content_type() throws CCX509InvalidSignatureFormatException {
			assertClosed();
			X509Attribute attr = authAttributes.get(PKCSObjectIdentifiers.pkcs_9_at_contentType);
			if (attr == null) {
				throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах відсутній content-type.");
			}

			DEREncodable obj = attr.getFirstValue();
			if (null == obj) {
				throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах пусте значення content-type.");
			}

			DERObject o = obj.getDERObject();
			// Any value that is not an OID is a format error that names its class.
			if (!(o instanceof ASN1ObjectIdentifier)) {
				throw new CCX509InvalidSignatureFormatException("Атрибут content-type має неприпустимий формат: " + o.getClass().getName());
			}
			ASN1ObjectIdentifier content_type = (ASN1ObjectIdentifier) o;

			return content_type;
		}

		/**
		 * Парсинг встречних подписей в контейнере PKCS#7
		 */
		public List<? extends SignerInfo> parseCounterSignatures() throws CCX509InvalidSignatureFormatException {
			// Parsed once and cached; later changes to the unsigned attributes do not show in the
			// cached list. A bad value fails the call and leaves the cache unset.
			assertClosed();

			if (null != counterSigners)
				return counterSigners;

			ArrayList<CounterSignerInfo> counterSigners = new ArrayList<CounterSignerInfo>();

			// Поиск значения аттрибута counter-signature в неподписанной части
			X509Attribute attr = unauthAttributes.get(PKCSObjectIdentifiers.pkcs_9_at_counterSignature);
			if (null != attr && !attr.isEmpty()) {
				Iterator<DEREncodable> itValues = attr.iterator(); // итерируем значения аттрибута
				while (itValues.hasNext()) {
					DEREncodable der = itValues.next();
					if (!(der instanceof ASN1Sequence)) {
						throw new CCX509InvalidSignatureFormatException("Помилка у форматі цифрового підпису: очікується SEQUENCE, знайдено " + der.getClass().getName());
					}

					try {
						// Each counter-signer keeps a link to this signer as its parent.
						CounterSignerInfo signerInfo = new CounterSignerInfo(this, (ASN1Sequence) der);
						counterSigners.add(signerInfo);
					} catch (IllegalArgumentException e) {
						throw new CCX509InvalidSignatureFormatException("Помилка у форматі цифрового підпису: " + e.getLocalizedMessage(), e);
					}
				}
			}

			this.counterSigners = counterSigners;
			return this.counterSigners;
		}

		/**
		 * Получение сертификата подписчика, вложенного в подпись
		 *
		 * @return сертификат или NULL, если вложенного сертификата нет
		 */
		public CCX509Certificate getEmbeddedSignerCertificate() {
			assertClosed();

			SignerIdentifier sid = getSID();

			// Matches the SID against the document-wide pool, so the certificate may have been
			// embedded for another signer.
			Collection<? extends CCX509CertificateInfo> signerCerts = SignedDocumentImpl.this.getEmbeddedSignerCertificates();
			for (CCX509CertificateInfo certInfo : signerCerts) {
				CCX509Certificate cert = (CCX509Certificate) certInfo;
				if (cert.equals_to(sid)) {
					return cert;
				}
			}
			return null;
		}

		/**
		 * Получение списка сертификатов ЦС, вложенных в подпись
		 */
		@Override
		public Collection<? extends CCX509Certificate> getEmbeddedCACertificates() {
			assertClosed();
			return Collections.unmodifiableCollection(this.get_embedded_ca_certificates());
		}

		/**
		 * Получение списка сертификатов ЦС, вложенных в подпись
		 */
		public Set<? extends CCX509Certificate> get_embedded_ca_certificates() {
			// Reads certValues once and caches the result, the empty case included. Only sequence
			// values are read, and certificates that cannot be parsed are logged and skipped.
			assertClosed();

			if (null != caCertList) {
				return caCertList;
			}

			// Поиск значений аттрибута id-aa-ets-certValues в неподписанной
			// части
			X509Attribute attr = unauthAttributes.get(PKCSObjectIdentifiers.id_aa_ets_certValues);
			if (null != attr && !attr.isEmpty()) {
				LinkedHashSet<CCX509Certificate> caCertSet = new LinkedHashSet<CCX509Certificate>();

				Iterator<DEREncodable> it = attr.getValues().iterator();
				while (it.hasNext()) {
					DEREncodable obj = it.next();
					// Values that are not sequences are ignored.
					if (obj instanceof ASN1Sequence) {
						ASN1Sequence seq = (ASN1Sequence) obj;
						Enumeration<?> en_seq = seq.getObjects();
						while (en_seq.hasMoreElements()) {
							DEREncodable obj_seq = (DEREncodable) en_seq.nextElement();
							try {
								CCX509Certificate cert = CCX509Certificate.getInstance(obj_seq);
								caCertSet.add(cert);
							} catch (CertificateParsingException | IllegalArgumentException e) {
								DebugHelper.println("Invalid embedded certificate: " + e);
								DebugHelper.println(e);
							}
						}
					}
				}

				// Присвоение списка вложенных сертификатов ЦС
				caCertList = caCertSet;
			} else {
				// Установка флага, что нет вложенных сертификатов
				caCertList = Collections.<CCX509Certificate>emptySet();
			}

			return caCertList;
		}

		/**
		 * Получение отпечатков всех сертификатов, использованных при создании подписи
		 *
		 * @param includeSigner true, если в списке должен быть сертификат подписанта.
		 * @return список отпечатков сертификатов
		 * @throws CCX509InvalidSignatureFormatException некорректное содержимое подписи
		 */
		public Collection<? extends OtherCertIdWithQuirks> getCompleteCertificateRefs(boolean includeSigner) throws CCX509InvalidSignatureFormatException {
			// The signer reference, built from signingCertificateV2, comes first, and the
			// certificateRefs entries follow in stored order; orderCertList and the revocation
			// references rely on this order.
			assertClosed();

			OtherCertIdWithQuirks signerCertId = null;
			if (includeSigner) {
				// Element 0 is the signer's ID, as written by sign.
				ESSCertIDv2 signerEssCertId = get_cert_id_v2()[0]; // 0-й элемент - всегда сертификат подписчика
				IssuerSerialWithQuirks issuerSerial = new IssuerSerialWithQuirks(false, signerEssCertId.getIssuerSerial());
				signerCertId = new OtherCertIdWithQuirks(signerEssCertId.getHashAlgorithm(), signerEssCertId.getCertHash(), issuerSerial);
			}

			X509Attribute attr = unauthAttributes.get(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
			if (attr == null || attr.isEmpty()) {
				// Атрибута id-aa-ets-certificateRefs немає, повертаємо тільки сертифікат підписувача
				if (signerCertId != null) {
					ArrayList<OtherCertIdWithQuirks> refList = new ArrayList<OtherCertIdWithQuirks>();
					refList.add(signerCertId);
					return refList;
				}
				return Collections.emptyList();
			} else {
				DEREncodable obj = attr.getFirstValue();
				if (!(obj instanceof ASN1Sequence)) {
					// A non-sequence value raises IllegalArgumentException rather than a format
					// exception.
					throw new IllegalArgumentException("Неприпустиме значення атрибута id-aa-ets-certificateRefs: " + obj.getClass().getName());
				}
				ASN1Sequence seq = (ASN1Sequence) obj;

				ArrayList<OtherCertIdWithQuirks> list = new ArrayList<OtherCertIdWithQuirks>();
				if (signerCertId != null) {
					list.add(signerCertId);
				}
				// Any bad entry fails the whole call, with its index in the message.
				for (int index = 0; index < seq.size(); index++) {
					try {
						OtherCertIdWithQuirks certId = OtherCertIdWithQuirks.getInstance(seq.getObjectAt(index));
						list.add(certId);
					} catch (IllegalArgumentException | ClassCastException e) {
						throw new CCX509InvalidSignatureFormatException("Неприпустимий формат значення атрибута id-aa-ets-certificateRefs з індексом " + index + ": " + e.getLocalizedMessage(), e);
					}
				}

				return list;
			}
		}

		/**
		 * Вложение сертификата подписанта и его цепи ЦС (если нужно) в документ
		 */
		@Override
		public void embedCertificates(boolean useIITQuirks, boolean embedCompleteCertPath) throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException, CCX509CertificateLoadException {
			// Without embedCompleteCertPath, only the signer certificate is added and no
			// references are written.
			assertClosed();

			CertificationPath certPath = getSignerCertPath();
			CCX509Certificate signerCert = certPath.getUserCert();

			// Вложение сертификата подписанта
			SignedDocumentImpl.this.embedSignerCertificate(signerCert);

			// Добавление цепи сертификатов ЦС в подпись
			if (embedCompleteCertPath) {
				this.setCACertificates(useIITQuirks, certPath, true); // добавляем цепь из найденного сертификата
			}
		}

		/**
		 * Adds one timestamp only when none exists. Returns true when it added one and false when
		 * one was already there. The servers are the configured TSA server plus those named in the
		 * signer certificate.
		 */
		@Override
		public boolean embedSignatureTimestamp() throws CCX509TimeStampException, CCX509CertificateNotFoundException, CCX509InvalidSignatureFormatException, CCX509CertificateLoadException {
			assertClosed();

			Collection<? extends CCX509Timestamp> timestamps = getSignatureTimestamps();
			if (timestamps.isEmpty()) { // если нет штампов, добавляем

				Collection<? extends CCX509Timestamp> sigTimestamps = getSignatureTimestamps();
				if (sigTimestamps.isEmpty()) {

					CCX509Certificate signerCert = (CCX509Certificate) get_signing_certificate_info();
					TimestampRequestOptions tsaRequestOptions = TimestampRequestOptions
						.getBuilder()
						.addServer(x509Mgr.getConfig().getTsaServer())
						.addServerList(signerCert.getTSAServers())
						.enableRequestServerCertificate(x509Mgr.getConfig().getTsaRequestCertificates())
						.build();
					addSignatureTimestamp(tsaRequestOptions, signerCert);
				}
				return true;
			}
			return false;
		}

		/**
		 * Установка set сертификатов ЦС
		 *
		 * @param quirks         true, если ссылки на сертификаты формируются в режиме совместимости с IIT
		 * @param certPath       цепь сертификации
		 * @param addCertValues  true, если добавить цепь вместе со значенями сертификатов.
		 *                       False - только ссылки
		 * @return true, если неподписанные аттрибуты изменены
		 */
		public boolean setCACertificates(boolean quirks, CertificationPath certPath, boolean addCertValues) {
			// Always replaces certificateRefs with references to the path's CA certificates in
			// path order. With addCertValues it also replaces certValues and the cached CA list.
			// The result is therefore always true.
			assertClosed();

			CryptoConfig cryptoConfig = getX509Mgr().getConfig().getCryptoConfig();

			Collection<? extends CCX509Certificate> certList = certPath.getCACertList();

			// Модифицируем неподписанные аттрибуты
			boolean attrsModified = false;
			X509Attribute attr = unauthAttributes.get(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
			if (attr != null && !attr.isEmpty()) {
				attrsModified = true;
			}

			ASN1EncodableVector vRefs = new ASN1EncodableVector();
			Iterator<? extends CCX509Certificate> it = certList.iterator();
			while (it.hasNext()) {
				CCX509Certificate cert = it.next();
				try {
					OtherCertIdWithQuirks certId = cert.getOtherCertIdWithQuirks(cryptoConfig, quirks);
					vRefs.add(certId);
				} catch (CertificateEncodingException e) {
					// An encoding failure becomes an unchecked IllegalArgumentException.
					throw new IllegalArgumentException("Помилка кодування сертифіката: " + e.getLocalizedMessage(), e);
				}
			}
			// Adding under the same OID replaces the previous references attribute.
			attr = new X509Attribute(PKCSObjectIdentifiers.id_aa_ets_certificateRefs, new DERSequence(vRefs));
			unauthAttributes.add(attr);
			attrsModified = true;

			// Updating the cache keeps get_embedded_ca_certificates consistent without reparsing
			// the attribute.
			if (addCertValues) {
				// Присвоение списка вложенных сертификатов
				caCertList = new LinkedHashSet<>(certList);

				// Установка объекта аттрибута со значениями сертификатов ЦС
				it = certList.iterator();
				ASN1EncodableVector vCerts = new ASN1EncodableVector();
				while (it.hasNext()) {
					CCX509Certificate cert = it.next();
					vCerts.add(cert);
				}

				attr = new X509Attribute(PKCSObjectIdentifiers.id_aa_ets_certValues, new DERSequence(vCerts));
				unauthAttributes.add(attr);
				attrsModified = true;
			}

			if (attrsModified) {
				setModified();
			}
			return attrsModified;
		}

        /**
         * Впорядкувати список сертифікатів відповідно до їх посилань.
         * 
         * @param certRefs Посилання на сертифікати.
         * @param certList Множина сертифікатів.
         * @return Упорядкований список сертифікатів.
         * @throws CCX509InvalidSignatureFormatException Помилка у форматі ЕЦП.
         * @throws CCX509CertificateNotFoundException Не знайдено сертифікат, на
         * який є посилання в переданому переліку посилань.
         */        
        private
        List<CCX509Certificate> orderCertList(
            Collection<? extends OtherCertIdWithQuirks> certRefs,
            Collection<? extends CCX509Certificate> certList
            ) throws CCX509InvalidSignatureFormatException,
CCX509CertificateNotFoundException
        {
            // Сертифікати з certList будемо шукати в цьому кеші в першу чергу.
            CertificateCache cache = CertificateCacheFactory.createLocal(
                certList, false);
            
            // Шаблон сертифікатів
            CertificateSelector sel = new CertificateSelector();
            
            // One certificate per reference, in reference order; duplicate references give
            // duplicate entries.
            ArrayList<CCX509Certificate> orderedList =
                new ArrayList<CCX509Certificate>();
            
            // A reference without issuerSerial is matched by hashing each candidate with the
            // reference's own algorithm. Only certList is searched for such references, not the
            // cache or the getTrustedAnchors lookup.
            for (OtherCertIdWithQuirks certId: certRefs)
            {
                IssuerSerial issuerSerial = certId.getIssuerSerial();
                
                if (null == issuerSerial)
                {
                    AlgorithmIdentifier hashAlgId = certId.getAlgorithmHash();
                    byte[] certIdHash = certId.getCertHash();
                    // Посилання за геш-кодом.
                    CCX509Certificate foundCert = null;
                    
                    int index = 0;
                    
                    for (CCX509Certificate cert: certList)
                    {
                        try
                        {
                            OtherCertIdWithQuirks certOtherCertId =
                                cert.getOtherCertIdWithQuirks(hashAlgId, false);
                        
                            if (Arrays.equals(
                                certIdHash, certOtherCertId.getCertHash()))
                            {
                                foundCert = cert;
                                break;
                            }
                        }
                        catch (CCX509UnsupportedAlgorithmException e)
                        {
                            throw new CCX509InvalidSignatureFormatException(
String.format(
"Помилка у форматі OtherCertID: непідтримуваний алгоритм геша сертифіката: %s.",
hashAlgId.getAlgorithm()));
                        }
                        catch (CertificateEncodingException e)
                        {
                            throw new CCX509InvalidSignatureFormatException(
String.format(
"Помилка у форматі OtherCertID: помилка кодування сертифіката: %s.", cert), e);
                        }
                    }
                    
                    // A hash reference that matches no path certificate fails, with the hash in
                    // hex in the message.
                    if (null == foundCert)
                    {
                        throw new CCX509CertificateNotFoundException(
String.format(
"Не знайдено сертифікат по посиланню [%d] за гешем %s.", index, DSTUUtils.toHex(certIdHash)));
                    }
                    
                    orderedList.add(foundCert);
                    
                    ++ index;
                    
                    continue; // for certId..
                }
                
                GeneralNames names = issuerSerial.getIssuer();
                X500Principal issuer = null;
                
                // The first directory name is used, unlike buildSelectorFromESSCertIDv2, which
                // keeps the last.
                for (GeneralName genName: names.getNames())
                {
                    if (GeneralName.directoryName != genName.getTagNo())
                    {
                        // Пропускаємо інші типи імен.
                        continue; // for genName..
                    }
                    
                    try
                    {
                        issuer = new X500Principal(
                            genName.getName().getDERObject().getDEREncoded());
                    }
                    catch (Exception e)
                    {
                        throw new CCX509InvalidSignatureFormatException(
                            "Помилка у форматі імені в OtherCertID: " +
                            e.getLocalizedMessage(), e);
                    }
                    
                    break; // for genName..
                }
                
                if (null == issuer)
                {
                    throw new CCX509InvalidSignatureFormatException(
                        "Помилка у форматі OtherCertID: не знайдено ім'я " +
                        "видавця.");
                }
                
                BigInteger serial = issuerSerial.getSerial().getPositiveValue();
                
                // One selector is reused for every reference; each pass overwrites its issuer and
                // serial.
                sel.setIssuerAndSerial(issuer, serial);
                
                // Спочатку шукаємо у кеші.
                Set<? extends CCX509Certificate> foundCerts =
                    cache.get(sel);
                
                // getTrustedAnchors serves only as a fallback for issuer-serial references that no
                // path certificate matches.
                if (foundCerts.isEmpty())
                {
                    // Не знайдено. Пошукаємо серед довірених сертифікатів. 
                    foundCerts = x509Mgr.getTrustedAnchorMgr().
                        getTrustedAnchors(sel);
                }
                
                if (foundCerts.isEmpty())
                {
                    throw new CCX509CertificateNotFoundException(
String.format(
"Не знайдено сертифікат по посиланню: видавець: %s, номер: %s",
                    issuer.toString(), serial.toString()));
                }
                
                // With several matches, the first in iteration order is taken.
                orderedList.add(foundCerts.iterator().next());
                
            } // for certId
            
            return orderedList;
        }
        
        /**
         * Додавання в неаутентифіковані атрибути цифрового підпису посилання на
         * комплект довідкової інформації та комплект значень. Порядок
         * кваліфікованих сертифікатів з довідкової інформації відповідає порядку
         * посилань на сертифікати в об'єкті підписувача.
         * 
         * @param quirks Поправки.
         * @param certPath Шлях сертифікації.
         * @param revInfo Дані щодо статусів сертифікатів.
         * @throws IllegalArgumentException Помилка у вхідних даних.
         * @throws CCX509InvalidSignatureFormatException Помилка у форматі ЕЦП.
         * @throws CCX509CertificateNotFoundException У ЕЦП є посилання на
         * сертифікати, які не знайдено в шляху сертифікації.
         */
        void setRevocationInfo(
            SignatureCreateOptions.Quirks quirks,
            CertificationPath certPath,
            CertificateRevocationCheckResult revInfo
            ) throws IllegalArgumentException,
CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException
        {
            // The config is read once for the quirk lookups below.
            final CCX509Config config = x509Mgr.getConfig();
            List<? extends CCX509Certificate> certList =
                certPath.getCertificates();
            
            // Посилання на сертифікати в цифровому підписі.
            ArrayList<OtherCertIdWithQuirks> certRefs = new ArrayList<OtherCertIdWithQuirks>(
                getCompleteCertificateRefs(true)
                );
            
            if (certRefs.isEmpty())
            {
                throw new IllegalArgumentException(
"В цифровому підписі відсутні посилання на сертифікати.");
            }
            
            ArrayList<CrlOcspRef> revRefs = new ArrayList<CrlOcspRef>();
            ArrayList<BasicOcspResponse> ocspValues =
                new ArrayList<BasicOcspResponse>();
            
            // Certificates are visited in reference order so that the revocation references line
            // up with the certificate references.
            List<CCX509Certificate> orderedCertList =
                orderCertList(certRefs, certList);
            
            for (CCX509Certificate cert: orderedCertList)
            {
                if (cert.isRoot())
                {
                    // Кореневий сертифікат не потребує інформації про відкликання.
                    continue;
                }
                // Every non-root certificate needs a successful status that carries an OCSP
                // response. A missing status, a failed one or one without an OCSP response aborts
                // before any attribute is written.
                CCX509CertificateStatus status = revInfo.getStatus(cert);
                if (null == status)
                {
                    throw new IllegalArgumentException(String.format(
"Не знайдена відповідь OCSP для сертифіката %s.",
                X509CertHelper.getCertNamesSerialAndKeyIdText(cert)));
                }
                if (! status.is_successful())
                {
                    throw new IllegalArgumentException(String.format(
"Неможливо збереження неуспішної відповіді OCSP для сертифіката %s.",
                X509CertHelper.getCertNamesSerialAndKeyIdText(cert)));
                }
                BasicOcspResponse ocspResp = status.getOcspResponse();
                
                if (null == ocspResp)
                {
                    throw new IllegalArgumentException(String.format(
"Підтримується збереження тільки відповіді OCSP для сертифіката %s.",
                X509CertHelper.getCertNamesSerialAndKeyIdText(cert)));
                }
                
                // When the quirk applies, the response is trimmed to the responder's own
                // certificates before it is referenced and stored, so the reference and the value
                // describe the same object.
                if (SignatureCreateOptions.Quirks.
                    getLimitOcspResponseCertsIITQuirksEffectiveValue(
                        quirks, config))
                {
                    ocspResp = ocspResp.limitCertificatesToServerOnly();
                }
                
                CrlOcspRef ref = new CrlOcspRef(ocspResp);

                revRefs.add(ref);
                ocspValues.add(ocspResp);
                
                if (SignatureCreateOptions.Quirks.
                    getLimitOcspResponsesToSignerOnlyIITQuirksEffectiveValue(
                        quirks, config))
                {
                    // Залишаємо відповідь тільки на перший некореневий сертифікат
                    break;
                }
            }
            
            // Pads with null entries until there is one per certificate, roots included. Example:
            // signer, CA and root with two OCSP references get one null appended at the end.
            if (SignatureCreateOptions.Quirks.
                getRevRefsAddNullsIITQuirksEffectiveValue(quirks, config))
            {
                while (revRefs.size() < orderedCertList.size())
                {
                    revRefs.add(null);
                }
            }
            
            // Writes the references and the values as two attributes, each replacing any earlier
            // one under the same OID, and bumps the counter so that getSignerInfo rebuilds.
            CompleteRevocationRefs compRevRefs = new CompleteRevocationRefs(revRefs);
            
            X509Attribute revRefAttr = compRevRefs.toAttribute();
            unauthAttributes.add(revRefAttr);
            ++ modificationCount;
            
            RevocationValues revValues = new RevocationValues(ocspValues);
            
            X509Attribute attrRevValues = revValues.toAttribute();
            unauthAttributes.add(attrRevValues);
            ++ modificationCount;
        }
        
        /**
         * Пошук в масиві відповідей OCSP потрібної, за допомогою даних із
         * {@link OcspResponsesID }.
         * 
         * @param respList Список відповідей OCSP.
         * @param ocspResponsesId Дані для пошуку відповіді OCSP.
         * @return Знайдена відповідь, або null.
         */
        private
        BasicOcspResponse findOcspResponse(
            Collection<? extends BasicOcspResponse> respList,
            OcspResponsesID ocspResponsesId
            )
        {
            // Шукаємо відповідь на сертифікат за OcspResponsesID.
            
            OcspIdentifier refOcspId =
                ocspResponsesId.getOcspIdentifier();
            OtherHash refOcspHash =
                ocspResponsesId.getOcspRepHash();
            
            // Matching has two stages: first by responder ID, then by the reference's response
            // hash, but only when several responses share that ID. Example: two responses from one
            // responder and a reference without a hash give null.
            ArrayList<BasicOcspResponse> ocspIdMatchedResponses =
                new ArrayList<BasicOcspResponse>();
            
            for (BasicOcspResponse resp: respList)
            {
                OcspIdentifier respOcspId = resp.getResponderId();
                
                if (respOcspId.equals(refOcspId))
                {
                    ocspIdMatchedResponses.add(resp);
                }
            }
            
            // A single responder match is accepted without checking the hash.
            if (ocspIdMatchedResponses.isEmpty())
            {
                // Нема відповіді з потрібним OcspIdentifier.
                return null;
                
            }
            else if (ocspIdMatchedResponses.size() == 1)
            {
                // OcspIdentifier однозначно вказує на відповідь.
                return ocspIdMatchedResponses.get(0);
                
            }
            else if (null == refOcspHash)
            {
                return null;
            }
            
            // Уточнюємо посилання через геш відповіді.
            for (BasicOcspResponse resp: ocspIdMatchedResponses)
            {
                // A hash algorithm that cannot be computed skips that candidate instead of failing
                // the lookup.
                try
                {
                    OtherHash respHash =
                        OcspResponsesID.getOtherHash(resp,
                            refOcspHash.getHashAlgorithm());
                    
                    if (Arrays.equals(
                            refOcspHash.getHashValue(),
                            respHash.getHashValue()))
                    {
                        // Знайдено!
                        return resp;
                    }
                }
                catch (NoSuchAlgorithmException e)
                {
                    if (DebugHelper.debugging())
                    {
                        DebugHelper.println(
"OcspResponsesID.getOtherHash: unsupported hash algorithm: " +
refOcspHash.getHashAlgorithm().getAlgorithm().getId());
                    }
                }
                
            } // for (BasicOcspResponse resp: ocspIdMatchedResponses)
            
            return null;
        }
        
        /**
         * Визначення сертифікатів з ланцюга сертифікації, що підлягають
         * перевірці щодо статусів, та відповідей OCSP для них.
         * 
         * @param verifyOptions Параметри перевірки.
         * @param certPath шлях сертифікації.
         * @return Таблиця, для кожного сертифіката в якій перелік
         * відповідей OCSP (BasicOCSPResponse).
         * @throws CCX509InvalidSignatureFormatException Помилка у форматі ЕЦП.
         * @throws CCX509CertificateNotFoundException У ЕЦП є посилання на
         * сертифікати, які не знайдено в шляху сертифікації. 
         */
        public
        Map<CCX509Certificate, List<BasicOcspResponse>> buildRevocationCheckerInfo(
            SignatureVerifyOptions verifyOptions,
            CertificationPath certPath
            ) throws CCX509InvalidSignatureFormatException,
CCX509CertificateNotFoundException
        {
            // With REQUIRE, every missing piece is a format error; otherwise the method returns
            // what it could match, possibly an empty map.
            SignedDocumentImpl.this.assertClosed();
            final String methodName = "buildRevocationCheckerInfo: ";
            IgnoreUseRequire embeddedCertStatusUsage =
                verifyOptions.getEmbeddedCertStatusUsage();
            Collection<? extends CCX509Certificate> certList = certPath.getCertificates();
            Collection<? extends OtherCertIdWithQuirks> certRefs = getCompleteCertificateRefs(true);
            if (certRefs.isEmpty())
            {
                // Цифровий підпис повинен містити хоча б одне посилання на сертифікат.
                if (embeddedCertStatusUsage.required())
                {
                    throw new CCX509InvalidSignatureFormatException(
"Цифровий підпис не містить посилань на сертифікаті.");
                }
                return Collections.emptyMap();
            }
            
            // The ordered certificates and the revocation references are walked in step below, so
            // both follow reference order.
            List<? extends CCX509Certificate> orderedCertList =
                orderCertList(certRefs, certList);
            
            certRefs = null;
            
            // Перевірка статусу сертифікатів
            
            CompleteRevocationRefs completeRevRefs =
                getCompleteRevocationRefs();
            
            // Without revocation references there is nothing to map; REQUIRE turns this into a
            // format error.
            if (null == completeRevRefs)
            {
                if (embeddedCertStatusUsage.required())
                {
                    throw new CCX509InvalidSignatureFormatException(
"Цифровий підпис не містить посилань на відповіді OCSP.");
                }
                return Collections.emptyMap();
            }
            
            Collection<? extends CrlOcspRef> revRefs = completeRevRefs.getRefs();
            
            RevocationValues revValues = getCompleteRevocationValues();
            // Missing values, or values without OCSP responses, end the mapping in the same way.
            if (null == revValues || (!revValues.hasOcspVals()))
            {
                String msg =
"Цифровий підпис не містить відповідей OCSP.";
                
                DebugHelper.println(msg);

                if (embeddedCertStatusUsage.required())
                {
                    throw new CCX509InvalidSignatureFormatException(msg);
                }
                return Collections.emptyMap();
            }
            
            Collection<? extends BasicOcspResponse> allOcspRespList =
                revValues.getOcspVals();
            
            LinkedHashMap<CCX509Certificate, List<BasicOcspResponse>> certToRespMap =
                new LinkedHashMap<CCX509Certificate, List<BasicOcspResponse>>();
            
            Iterator<? extends CCX509Certificate> itOrderedCertList =
                orderedCertList.iterator();
            
            Iterator<? extends CrlOcspRef> itRevRefs =
                revRefs.iterator();
            
            int index = 0;
            
            // Roots consume no revocation reference, so the reference iterator advances only for
            // non-root certificates, while index counts every certificate for the messages.
            // Example: signer, CA and root with two references map the signer to reference 0 and
            // the CA to reference 1.
            while (itOrderedCertList.hasNext())
            {
                CCX509Certificate cert = itOrderedCertList.next();
                
                if (cert.isRoot())
                {
                    // Для кореневого сертифіката інформацію про статус не вказуємо.
                    ++ index;
                    continue;
                }
                
                // When there are more non-root certificates than references, the remaining
                // certificates get no reference.
                if (! itRevRefs.hasNext())
                {
                    String msg =
String.format("У цифровому підписі відсутнє посилання на відповідь OCSP. Індекс посилання %d.", index);
                    DebugHelper.println(methodName + msg);
                    DebugHelper.println(methodName +
                        "Пов'язаний сертифікат: " + cert);
                    
                    // Відсутнє посилання на відповідь.
                    if (embeddedCertStatusUsage.required())
                    {
                        // When the check is limited to the signer, a missing reference for a CA
                        // certificate is tolerated even under REQUIRE.
                        if (verifyOptions.getLimitRevocationCheckToSignerOnly()
                            && cert.isCA())
                        {
                            // Не вважаємо помилкою.
                        }
                        else
                        {
                            throw new CCX509InvalidSignatureFormatException(msg);
                        }
                    }
                    ++ index;
                    continue; // for ..itOrderedCertList
                }
                CrlOcspRef crlOcspRef = itRevRefs.next();
                
                OcspListID ocspListId = crlOcspRef.getOcspIds();
                // A reference that carries no OCSP IDs is handled like a missing reference.
                if (null == ocspListId)
                {
                    String msg =
String.format("У цифровому підписі відсутні відповіді OCSP у посиланні на інформацію про статус сертифіката. Індекс посилання %d.", index);
                    DebugHelper.println(msg);
                    DebugHelper.println(methodName +
                        "Пов'язаний сертифікат: " + cert);
                    if (embeddedCertStatusUsage.required())
                    {
                        throw new CCX509InvalidSignatureFormatException(msg);
                    }
                    ++ index;
                    continue; // for ..itOrderedCertList
                }
                
                Collection<? extends OcspResponsesID> respIDList = ocspListId.getResponses();
                
                ArrayList<BasicOcspResponse> certOcspRespList =
                    new ArrayList<BasicOcspResponse>();
                
                // Each OCSP ID of the reference is resolved separately; unresolved ones are
                // skipped unless statuses are required.
                for (OcspResponsesID ocspResponsesId: respIDList)
                {
                    BasicOcspResponse resp = 
                        findOcspResponse(allOcspRespList, ocspResponsesId);
                    
                    if (null == resp)
                    {
                        String msg =
"В ЕЦП не знайдено відповідь OCSP, на яку є посилання: " +
ocspResponsesId.toString();
                        DebugHelper.println(msg);
                        if (embeddedCertStatusUsage.required())
                        {
                            throw new CCX509InvalidSignatureFormatException(msg);
                        }
                        // Переходимо до наступної відповіді в середині посилання.
                        continue; // for ocspResponsesId
                    }
                    
                    certOcspRespList.add(resp);
                    
                } // for ocspResponsesId
                
                // A certificate with no resolved response is left out of the map instead of
                // getting an empty list.
                if (!certOcspRespList.isEmpty())
                {
                    certToRespMap.put(cert, certOcspRespList);
                }
                
                ++ index;
                
            } // while (itOrderedCertList.hasNext())
            
            // LinkedHashMap keeps the certificates in reference order.
            return certToRespMap;
        }

		/**
		 * Stamps the encrypted digest bytes. An existing timestamp attribute gains another value
		 * instead of being replaced, so repeated calls accumulate tokens.
		 */
		public void addSignatureTimestamp(TimestampRequestOptions tsaRequestOptions, CCX509Certificate signingCert)
			throws CCX509TimeStampException
		{
			try {
				byte[] stampedData = getEncryptedDigest().getOctets();

				CryptoConfig cryptoConfig = SignedDocumentImpl.this.getX509Mgr().getConfig().getCryptoConfig();
				// The crypto config picks the digest algorithm from the signing certificate,
				// independently of the signer's own digest algorithm.
				AlgorithmIdentifier tsaDigestAlgId = cryptoConfig.getDigestAlgId(signingCert, true);
				TimestampImpl timestampToken = SignedDocumentImpl.this.x509Mgr.createTimestamp(tsaRequestOptions, tsaDigestAlgId, stampedData);
				// Looked up before creation so that a new token joins the existing ones in the
				// same attribute.
				X509Attribute attribute = unauthAttributes.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
				if (null == attribute) {
					attribute = new X509Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, timestampToken);
				} else {
					attribute.addValue(timestampToken);
				}
				unauthAttributes.add(attribute);
				++modificationCount;
			} catch (CCX509TimeStampException e) {
				throw new CCX509TimeStampException(String.format("Помилка отримання позначки часу цифрового підпису: %s", e.getLocalizedMessage()), e);
			} catch (CCX509UnsupportedAlgorithmException e) {
				throw new CCX509TimeStampException(String.format("Непідтримуваний алгоритм дайджесту для формування позначки часу цифрового підпису: %s", e.getLocalizedMessage()));
			}
		}

		/**
		 * Servers come from the options plus, unless turned off, those in the signing certificate.
		 * Here true is the default passed to asBoolean, whereas sign passes the configured
		 * setting.
		 */
		public void addSignatureTimestamp(SignatureCreateOptions sigCreateOptions, CCX509Certificate signingCert)
			throws CCX509TimeStampException
		{
			assertClosed();

			Collection<? extends String> serverList = sigCreateOptions.getTimestampOptions().getTSAServers();
			CCX509Certificate useTSAServersFromThisCert = null;
			if (sigCreateOptions.getTimestampOptions().getUseTSAFromSigningCertificate().asBoolean(true)) {
				useTSAServersFromThisCert = signingCert;
			}

			TimestampRequestOptions tsaRequestOptions = SignedDocumentImpl.this.x509Mgr.creatTSARequestOptions(
					serverList, useTSAServersFromThisCert );
			addSignatureTimestamp(tsaRequestOptions, signingCert);
		}


		/**
		 * Видаляє позначку часу цифрового підпису.
		 */
		public boolean removeAllSigTimestamps() {

			// All tokens go at once because they share one attribute; false means there was none.
			assertClosed();

			X509Attribute attribute = unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			if (null == attribute) {
				return false;
			}
			++modificationCount;
			return true;
		}

		/**
		 * Видаляє всі дані щодо перевірки статусу відкликаності цифрового підпису:
		 * OCSP-відповіді, CRL, посилання на OCSP-відповіді і CRL.
		 * 
		 * @return <code>true</code>, якщо вдалося видалити дані щодо
		 *         статусу відкликаності цифрового підпису, <code>false</code>,
		 *         якщо даних щодо статусу відкликаності цифрового підпису не знайдено.
		 */
		public boolean removeRevocationInfo() {

			assertClosed();

			boolean removed = false;

			X509Attribute attribute;
			attribute = unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_revocationValues);
			if ( null != attribute ) {
				removed = true;
			}
			attribute = unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
			if ( null != attribute ) {
				removed = true;
			}
			// The counter is bumped once, and only if at least one attribute was removed.
			if ( removed ) {
				++ modificationCount;
			}

			return removed;
		}


		/**
		 * Видаляє дані про сертифікати підпису і центрів сертифікації.
		 * 
		 * @param removeAlsoSignerCertificate Видаляти також і сертифікат підпису,
		 *            що сформував цей підпис.
		 * 
		 * @param removeRefs Видалити також посилання на сертифікати.
		 * @return <code>true</code>, якщо вдалося видалити дані про
		 *         сертифікати.
		 */
		@Override
		public boolean removeEmbeddedCertificates(boolean removeAlsoSignerCertificate, boolean removeRefs) {

			assertClosed();

			boolean removed = false;

			// 1. Сертифікат підпису, що сформував підпис.
			if (removeAlsoSignerCertificate) {
				// Identifier built from this signer's SID.
				CertificateIdentifier signerCertId = (CertificateIdentifier) getCertIdInfo();

				int sameSignersCount = 0;
				for (SignerInfo si : SignedDocumentImpl.this.signer_infos) {
					CertificateIdentifier cid = (CertificateIdentifier) si.getCertIdInfo();
					if ( signerCertId.equals(cid) ) {
						if ( ++sameSignersCount > 1 ) {
							break;
						}
					}
				}

				// Matching certificates leave the document-wide pool, so other signers that share
				// the certificate lose it as well.
				Iterator<CCX509Certificate> itCerts = SignedDocumentImpl.this.certificates.iterator();
				while (itCerts.hasNext()) {
					CCX509Certificate cert = itCerts.next();
					CertificateIdentifierInfo certId = cert.getCertificateId();
					if ( signerCertId.equals(certId) ) {
						itCerts.remove();
						removed = true;
					}
				}
			}


			// 2. Сертифікати центрів сертифікації.

			// 2.1. Видалити ids-aa-ets-certValues.
			X509Attribute attribute = unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_certValues);
			// Certificate values are removed regardless of removeRefs; references are removed only
			// when removeRefs is true.
			if ( null != attribute ) {
				removed = true;
				setModified();
			}

			if (removeRefs) {
				// 2.2. Видалити ids-aa-ets-certificateRefs.
				attribute = unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
				if ( null != attribute ) {
					removed = true;
					setModified();
				}
			}

			return removed;
		}

		/**
		 * Перевіряє цифровий підпис і оновлює його до заданого типу цифрового підпису.
		 * 
		 * @param verifyOptions Не використовується: застосовуються параметри оновлення за замовчуванням.
		 * 
		 * @param quirks Не використовується: застосовуються параметри оновлення за замовчуванням.
		 * 
		 * @param newSigType Новий тип цифрового підпису, до якого треба оновити цифровий підпис.
		 * 
		 * @return <code>true</code>, якщо цифровий підпис було успішно перевірено і було нараховано потрібні доповнення.
		 * 
		 * @throws CCX509InvalidSignatureFormatException Якщо цифровий підпис має неправильний формат.
		 * @throws CCX509CertificateLoadException       Якщо виникла помилка при завантаженні сертифікату з даних цифрового підпису.
		 * @throws CCX509CertificateNotFoundException    Якщо не знайдено сертифікат підпису у сховищі доступних сертифікатів.
		 * @throws CCX509CertificateNotValidException    Якщо сертифікат чи CA сертифікат недійсний.
		 * @throws CCX509TimeStampException              Якщо виникла помилка перевірки елементів цифрового підпису: мітки часу або виникла помилка при створенні позначки часу. 
		 * @throws CCX509Exception                       Якщо сталася інша помилка перевірки цифрового підпису.
		 * @throws IllegalArgumentException Якщо {@code newSigType} - {@code CAdES_C}, складніший ніж {@code CAdES_X_Long} або нижчий за поточний тип.
		 * @throws IllegalStateException Якщо документ був створений з відкріпленими цифровими підписаними даними.
		 */
		@Override
		public boolean verifyAndUpgradeSigToType(SignatureVerifyOptions verifyOptions, SignatureCreateOptions.Quirks quirks,
			SignedDocumentSigType newSigType)
				throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
				CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509TimeStampException,
				CCX509Exception, IllegalArgumentException, IllegalStateException
		{
			assertClosed();

			UpgradeSigToTypeOptions upgradeOptions = UpgradeSigToTypeOptions.getDefaults();

			if ( null == SignedDocumentImpl.this.encap_content_data ) {
				throw new IllegalStateException("Документ було створено з відкрипленими підписуваними даними.");
			}

			// Reads the encapsulated content; detached documents must use the stream or
			// digest-function overloads.
			ByteArrayInputStream is = new ByteArrayInputStream(SignedDocumentImpl.this.encap_content_data);

			MessageDigestFunction digestFunction = new MessageDigestFunctionImpl( is );
			try {
				return verifyAndUpgradeSigToType(digestFunction, newSigType, upgradeOptions);
			} catch (IOException e) {
				throw new CCX509Exception("Внутрішня помилка: " + e.getLocalizedMessage(), e);
			}
		}

		/**
		 * Перевіряє цифровий підпис і оновлює його до заданого типу цифрового підпису.
		 * 
		 * @param verifyOptions Задає параметри перевірки цифрового підпису.
		 * 
		 * @param quirks Деякі нестандартні поведінки для різних цифрових підписів виробництва різних програмних засобів. 
		 * @param is Потік підписуваних даних.
		 * @param newSigType Новий тип цифрового підпису, до якого треба оновити цифровий підпис.
		 * @return <code>true</code>, якщо цифровий підпис було успішно перевірено і було нараховано потрібні доповнення.
		 * @throws CCX509InvalidSignatureFormatException Якщо цифровий підпис має неправильний формат.
		 * @throws CCX509CertificateLoadException       Якщо виникла помилка при завантаженні сертифікату з даних цифрового підпису.
		 * @throws CCX509CertificateNotFoundException    Якщо не знайдено сертифікат підпису у сховищі доступних сертифікатів.
		 * @throws CCX509CertificateNotValidException    Якщо сертифікат чи CA сертифікат недійсний.
		 * @throws CCX509TimeStampException              Якщо виникла помилка перевірки елементів цифрового підпису: мітки часу або виникла помилка при створенні позначки часу. 
		 * @throws CCX509Exception                       Якщо сталася інша помилка перевірки цифрового підпису.
		 * @throws IOException Якщо виникла помилка вводу/виводу.
		 * @throws IllegalArgumentException Якщо {@code newSigType} - {@code CAdES_C}, складніший ніж {@code CAdES_X_Long} або нижчий за поточний тип.
		 */
		@Override
		public boolean verifyAndUpgradeSigToType(SignatureVerifyOptions verifyOptions, SignatureCreateOptions.Quirks quirks,
				InputStream is,	SignedDocumentSigType newSigType)
						throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
						CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509TimeStampException,
						CCX509Exception, IOException, IllegalArgumentException
		{
			// Only the quirks and the verify options are set on the builder; the other upgrade
			// options keep their builder values.
			UpgradeSigToTypeOptions upgradeOptions = UpgradeSigToTypeOptions.getBuilder()
					.setQuirks(quirks)
					.setSignatureVerifyOptions(verifyOptions)
					.build();

			MessageDigestFunction digestFunction = new MessageDigestFunctionImpl( is);
			return verifyAndUpgradeSigToType(digestFunction, newSigType, upgradeOptions);
		}

		/**
		 * Перевіряє цифровий підпис і оновлює його до заданого типу цифрового підпису.
		 * 
		 * @param verifyOptions Задає параметри перевірки цифрового підпису.
		 * 
		 * @param quirks Деякі нестандартні поведінки для різних цифрових підписів виробництва різних програмних засобів. 
		 * 
		 * @param digestFunction Інтерфейс для обчислення дайджесту підписуваних даних.
		 * @param newSigType Новий тип цифрового підпису, до якого треба оновити цифровий підпис.
		 * 
		 * @return <code>true</code>, якщо цифровий підпис було успішно перевірено і було нараховано потрібні доповнення.
		 * 
		 * @throws CCX509InvalidSignatureFormatException Якщо цифровий підпис має неправильний формат.
		 * @throws CCX509CertificateLoadException       Якщо виникла помилка при завантаженні сертифікату з даних цифрового підпису.
		 * @throws CCX509CertificateNotFoundException    Якщо не знайдено сертифікат підпису у сховищі доступних сертифікатів.
		 * @throws CCX509CertificateNotValidException    Якщо сертифікат чи CA сертифікат недійсний.
		 * @throws CCX509TimeStampException              Якщо виникла помилка перевірки елементів цифрового підпису: мітки часу або виникла помилка при створенні позначки часу. 
		 * @throws CCX509Exception                       Якщо сталася інша помилка перевірки цифрового підпису.
		 * @throws IOException Якщо виникла помилка вводу/виводу.
		 * @throws IllegalArgumentException Якщо {@code newSigType} - {@code CAdES_C}, складніший ніж {@code CAdES_X_Long} або нижчий за поточний тип.
		 */
		@Override
		public boolean verifyAndUpgradeSigToType(SignatureVerifyOptions verifyOptions, SignatureCreateOptions.Quirks quirks,
				MessageDigestFunction digestFunction, 
				SignedDocumentSigType newSigType)
						throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
						CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509TimeStampException,
						CCX509Exception, IOException, IllegalArgumentException
		{
			UpgradeSigToTypeOptions upgradeOptions = UpgradeSigToTypeOptions.getBuilder()
					.setQuirks(quirks)
					.setSignatureVerifyOptions(verifyOptions)
					.build();

			return verifyAndUpgradeSigToType(digestFunction, newSigType, upgradeOptions);
		}

		/**
		 * Перевіряє цифровий підпис і оновлює його до заданого типу цифрового підпису.
		 * 
		 * @param digestFunction Інтерфейс для обчислення дайджесту підписуваних даних.
		 * @param newSigType Новий тип цифрового підпису, до якого треба оновити цифровий підпис.
		 * @param upgradeOptions Задає дополнительные опції для зміни цифрового підписа.
		 * @return <code>true</code>, якщо цифровий підпис було успішно перевірено і було нараховано потрібні доповнення.
		 * @throws CCX509InvalidSignatureFormatException Якщо цифровий підпис має неправильний формат.
		 * @throws CCX509CertificateLoadException       Якщо виникла помилка при завантаженні сертифікату з даних цифрового підпису.
		 * @throws CCX509CertificateNotFoundException    Якщо не знайдено сертифікат підпису у сховищі доступних сертифікатів.
		 * @throws CCX509CertificateNotValidException    Якщо сертифікат чи CA сертифікат недійсний.
		 * @throws CCX509TimeStampException              Якщо виникла помилка перевірки елементів цифрового підпису: мітки часу або виникла помилка при створенні позначки часу. 
		 * @throws CCX509Exception                       Якщо сталася інша помилка перевірки цифрового підпису.
		 * @throws IOException Якщо виникла помилка вводу/виводу.
		 * @throws IllegalArgumentException Якщо {@code newSigType} - {@code CAdES_C}, складніший ніж {@code CAdES_X_Long} або нижчий за поточний тип.
		 */
		@Override
		public boolean verifyAndUpgradeSigToType(MessageDigestFunction digestFunction, 
				SignedDocumentSigType newSigType, 
				UpgradeSigToTypeOptions upgradeOptions)
						throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
						CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509TimeStampException,
						CCX509Exception, IOException, IllegalArgumentException
		{

			assertClosed();

			SignatureVerifyOptions verifyOptions = upgradeOptions.getSignatureVerifyOptions();
			SignedDocumentSigType currentSigType = getSigType();
			// The same type means nothing to add, so the call reduces to a plain verification with
			// the caller's options.
			if ( newSigType == currentSigType ) {
				return verify(verifyOptions, digestFunction);
			}

			// Тип не може бути складнішим за CAdES_X_Long
			if ( newSigType.compareTo(SignedDocumentSigType.CAdES_X_Long) > 0 ) {
				throw new IllegalArgumentException(String.format(
						"Не підтримується тип цифрового підпису складніший ніж CAdES_X_Long: запитуваний тип %s, існуючий тип: %s",
						newSigType, currentSigType));
			}
			// Не можна зменшувати тип підпису
			if ( newSigType.compareTo(currentSigType) < 0 ) {
				throw new IllegalArgumentException(String.format(
						"Не підтримується пониження типу цифрового підпису до %s, існуючий тип: %s",
						newSigType, currentSigType));
			}
			// newSigType не CAdES_С
			if ( newSigType == SignedDocumentSigType.CAdES_C ) {
				throw new IllegalArgumentException("Непідтримуваний тип цифрового підпису: " + newSigType);
			}


			// 1. Оновити цифровий підпис до потрібного рівня.

			if ( newSigType.hasSigTimestamp() ) {
				// Fetched before verification so that verifyWithResult can take it as the
				// validation time. The servers are the configured TSA server plus the signer
				// certificate's.
				Collection<? extends CCX509Timestamp> sigTimestamps = getSignatureTimestamps();

				if ( sigTimestamps.isEmpty() ) {
					// sig-timestamp еще нет в данном документе.

					CCX509Certificate signerCert = (CCX509Certificate) get_signing_certificate_info();

					// 1.1. Создаем TimestampRequestOptions из TSA-сервера конфигурации
					//      и TSA-серверов сертификата подписи.
					TimestampRequestOptions tsaRequestOptions = TimestampRequestOptions.getBuilder()
							.addServer(SignedDocumentImpl.this.x509Mgr.getConfig().getTsaServer())
							.addServerList(signerCert.getTSAServers())
							.enableRequestServerCertificate( SignedDocumentImpl.this.x509Mgr.getConfig().getTsaRequestCertificates())
							.build();

					// 2. Добавляем к себе sig-timestamp.
					addSignatureTimestamp(tsaRequestOptions, signerCert);
				}
			}

			// COMPLETE_REV_CHECK is always set so that statuses for the whole path are gathered
			// for storage; the skip flags follow the upgrade options.
			Set<VerifyWithResultOptions> verifyWithResultOptions = new HashSet<VerifyWithResultOptions>();
			verifyWithResultOptions.add(VerifyWithResultOptions.COMPLETE_REV_CHECK);

			if (upgradeOptions.getSkipSignatureVerify()) {
				verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_SIGNATURE_VERIFICATION);
			}
			if (upgradeOptions.getSkipSigTimestampVerify()) {
				verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_SIG_TIMESTAMP_VERIFICATION);
			}
			if (upgradeOptions.getSkipDataTimestampVerify()) {
				verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_DATA_TIMESTAMP_VERIFICATION);
			}


			SignatureVerifyOptions.Builder builder = SignatureVerifyOptions.getBuilder().set(verifyOptions);
			// IGNORE is raised to VERIFY_IF_PRESENT so that a timestamp, including one just added,
			// is checked and moves the validation time.
			if ( verifyOptions.getSignatureTimestampOption() == SignatureVerifyOptions.TimestampOption.IGNORE ) {
				builder.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.VERIFY_IF_PRESENT);
			}
			verifyOptions = builder.build();
			SigVerificationResult verificationResult = verifyWithResult(verifyOptions, digestFunction, verifyWithResultOptions);
			// An invalid signature returns false without further changes, but a timestamp added
			// above stays in the signer.
			if ( ! verificationResult.isSigValid() ) {
				return false;
			}

			// Цей CertificationPath використовується для додавання
			// CA-сертифікатів до цифрового підпису, а його сертифікат
			// підпису - для вбудовування в цифровий підпис.

			CertificationPath certPath = verificationResult.getCertPath();

			// The quirk flag combines the upgrade options' quirks with the configuration.
			SignatureCreateOptions.Quirks quirks = upgradeOptions.getQuirks();
			boolean caCertRefsIITQuirksEnabled = SignatureCreateOptions.Quirks.getCaCertRefsIITQuirksEffectiveValue(
					quirks, SignedDocumentImpl.this.x509Mgr.getConfig());

			boolean addCertValues = newSigType.hasCertValues();
			boolean addCertRefs = newSigType.hasCertRefs();

			// Certificate values are written only together with references, and the signer
			// certificate is embedded only when values are wanted.
			if ( addCertRefs ) {
				if ( addCertValues ) {
					CCX509Certificate signerCert = certPath.getUserCert();
					embedSignerCertificate(signerCert);
				}

				setCACertificates(caCertRefsIITQuirksEnabled, certPath, addCertValues);
			}

			// setRevocationInfo reads the statuses collected during verification; it is not given
			// a validator of its own.
			boolean addRevCheckValues = newSigType.hasRevocationValues();
			if ( addRevCheckValues ) {

				CertificateRevocationCheckResult revCheckResult = verificationResult.getRevocationCheckResult();

				setRevocationInfo(quirks, certPath, revCheckResult);
			}

			return true;
		}

		/**
		 * Видаляє все дані щодо перевірки статусу відкликаності цифрового підпису:
		 * OCSP-відповіді, CRL, посилання на OCSP-відповіді і CRL.
		 */
		public void removeRevocationValues() {

			// Bumps the counter even when neither attribute was present.
			unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_revocationValues);

			unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);

			++ modificationCount;
		}

		/**
		 * Зменшує тип цифрового підпису, видаляючи зайві дані.
		 * 
		 * @param newSigType Новий тип цифрового підпису.
		 * @throws IllegalArgumentException Якщо <code>newSigType</code> старший типу наявного цифрового підпису,
		 *             чи тип цифрового підпису <code>CAdES_С</code>.
		 */
		@Override
		public void downgradeSignature(SignedDocumentSigType newSigType) throws IllegalArgumentException {

			assertClosed();

			SignedDocumentSigType currentSigType = getSigType();
			if ( newSigType == currentSigType ) {
				return;
			}
			// Types compare by enum order, so a higher target is refused here.
			if (newSigType.compareTo(currentSigType) > 0) {
				throw new IllegalArgumentException("Неприпустиме значення типу цифрового підпису: " + newSigType);
			}

			if (newSigType == SignedDocumentSigType.CAdES_C) {
				throw new IllegalArgumentException("Непідтримуваний тип цифрового підпису: " + newSigType);
			}

			// Removal flags come from what the current type has and the target lacks, and dropping
			// references also drops the matching values. Example: if the current type has
			// certificate references and the target does not, both certificateRefs and certValues
			// are removed.
			boolean removeCertRefs = false;
			boolean removeCertValues = false;
			boolean removeSigTimestamp = false;
			boolean removeRevRefs = false;
			boolean removeRevValues = false;

			if ( currentSigType.hasCertRefs() && ! newSigType.hasCertRefs() ) {
				removeCertValues = true;
				removeCertRefs = true;
			}
			if ( currentSigType.hasCertValues() && ! newSigType.hasCertValues() ) {
				removeCertValues = true;
			}

			if ( currentSigType.hasSigTimestamp() && ! newSigType.hasSigTimestamp() ) {
				removeSigTimestamp = true;
			}

			// Losing either the revocation references or the revocation values removes both
			// attributes.
			if ( currentSigType.hasRevocationRefs() && ! newSigType.hasRevocationRefs() ) {
				removeRevValues = true;
				removeRevRefs = true;
			}
			if ( currentSigType.hasRevocationValues() && ! newSigType.hasRevocationValues() ) {
				removeRevValues = true;
				removeRevRefs = true;
			}

			if ( removeCertRefs ) {
				unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
				++ modificationCount;
			}
			if ( removeCertValues ) {
				unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_certValues);
				++ modificationCount;
			}

			if ( removeSigTimestamp ) {
				unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
				++ modificationCount;
			}

			if ( removeRevRefs ) {
				unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
				++ modificationCount;
			}
			if ( removeRevValues ) {
				unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_revocationValues);
				++ modificationCount;
			}

		}

		/**
		 * Falls back to placeholder text when the certificate or the signing time cannot be read,
		 * so it does not throw for those.
		 */
		public String toString() {
			if(closed) return "<Документ було закрито>";
			StringBuffer sb = new StringBuffer();
			try {
				CCX509Certificate cert = getSignerCertPath().getUserCert();
				sb.append( X509CertHelper.getCertNamesSerialAndKeyIdText(cert) );
			}
			catch(Exception e) {
				DebugHelper.println("SignerInfo: "+e.getLocalizedMessage());
				DebugHelper.println(e);
				sb.append( "<Інформація про сертифікат не може бути отримана>" );
			}
			sb.append( '\n' );
			Date signing_time = null;
			try {
				signing_time = get_signing_time();
			}
			catch(Exception e) { }
			sb.append( "Час підпису:\t" );
			if(signing_time == null) sb.append( "н/д" );
			else sb.append( signing_time.toString() );
			return sb.toString();
		}
		
		
		
		//
		//	Методы
		//
		
		
		public Collection<? extends CCX509Timestamp> getSignatureTimestamps() {
			// Tokens that cannot be parsed are skipped and logged only when debugging, so the list
			// can be shorter than the attribute's value count.
			assertClosed();
			X509Attribute attr = unauthAttributes.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			if(null == attr || attr.isEmpty()) return Collections.emptyList();
			ArrayList<TimestampImpl> timestampList = new ArrayList<TimestampImpl>();
			Collection<? extends DEREncodable> values = attr.getValues();
			for(DEREncodable o : values) { 
				try {
					TimestampImpl ts = TimestampImpl.getInstance(x509Mgr, o);
					timestampList.add(ts);
				}
				catch(IllegalArgumentException e) {
					if(DebugHelper.debugging()) {
						DebugHelper.println("Error parsing signature timestamp.");
						DebugHelper.println(e);
					}
				}
			}
			return timestampList;
		}
		
		
		public Collection<CCX509Timestamp> getContentTimestamps() {
			// Reads the signed attributes, since sign adds content timestamps there.
			assertClosed();
			X509Attribute attr = authAttributes.get(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp);
			if(null == attr || attr.isEmpty()) return Collections.emptyList();
			ArrayList<CCX509Timestamp> tsList = new ArrayList<CCX509Timestamp>();
			Iterator<DEREncodable> it = attr.iterator();
			while(it.hasNext()) {
				DEREncodable o = it.next();
				try {
					CCX509Timestamp ts = TimestampImpl.getInstance(x509Mgr, o);
					tsList.add(ts);
				}
				catch(IllegalArgumentException e) {
					if(DebugHelper.debugging()) {
						DebugHelper.println("Error parsing content timestamp.");
						DebugHelper.println(e);
					}
				}
			}
			return tsList;
		}
		
		
		/**
		 * Returns the first token that parses, or null.
		 */
		public CCX509Timestamp getContentTimestamp() {
			assertClosed();
			X509Attribute attr = authAttributes.get(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp);
			if(null == attr || attr.isEmpty()) return null;
			Iterator<DEREncodable> it = attr.iterator();
			while(it.hasNext()) {
				DEREncodable o = it.next();
				try {
					CCX509Timestamp ts = TimestampImpl.getInstance(x509Mgr, o);
					return ts;
				}
				catch(IllegalArgumentException e) {
					if(DebugHelper.debugging()) {
						DebugHelper.println("Error parsing content timestamp.");
						DebugHelper.println(e);
					}
				}
			}
			return null;
		}
		
		
		public AlgorithmIdentifier getDigestAlgorithm() {
			return getSignerInfo().getDigestAlgorithm();
		}
		
		
		public AlgorithmIdentifier getDigestEncryptionAlgorithm() {
			return getSignerInfo().getDigestEncryptionAlgorithm();
		}
				
		/**
		 * Reads the stored object without a rebuild; rebuilds keep the signature value anyway.
		 */
		public ASN1OctetString getEncryptedDigest() {
			return signerInfo.getEncryptedDigest();
		}
		
		public SignerIdentifier getSID() {
			return signerInfo.getSID();
		}
		
		/**
		 * When edits are pending, rebuilds the library object from the current attribute sets,
		 * keeping the SID, the algorithms and the signature value; an empty unsigned set becomes
		 * an absent field.
		 */
		public ply.bouncycastle.asn1.cms.SignerInfo getSignerInfo() {
			if(modificationCount > 0) {
				ASN1Set authAttrs = authAttributes.toASN1Set();
				ASN1Set unauthAttrs = null;
				if(!unauthAttributes.isEmpty()) {
					unauthAttrs = unauthAttributes.toASN1Set();
				}
				ply.bouncycastle.asn1.cms.SignerInfo signerInfo = new ply.bouncycastle.asn1.cms.SignerInfo(
					this.signerInfo.getSID(),
					this.signerInfo.getDigestAlgorithm(),
					authAttrs,
					this.signerInfo.getDigestEncryptionAlgorithm(),
					this.signerInfo.getEncryptedDigest(),
					unauthAttrs);
				this.signerInfo = signerInfo;
				modificationCount = 0;
			}
			return signerInfo;
		}
		
		public DERObject toASN1Object() {
			return getSignerInfo().getDERObject();
		}

		/**
		 * Only the first value is read; null when the attribute is absent or empty.
		 */
		public CompleteRevocationRefs getCompleteRevocationRefs() throws CCX509InvalidSignatureFormatException{
			assertClosed();
			X509Attribute attr = unauthAttributes.get(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
			if(null == attr || attr.isEmpty()) return null;
			DEREncodable obj = (DEREncodable) attr.getValues().iterator().next();
			if(null==obj) {
				return null;   				
			}
			try{
				CompleteRevocationRefs refs = CompleteRevocationRefs.getInstance(obj);
				return refs;
			}catch(IllegalArgumentException e){
				throw new CCX509InvalidSignatureFormatException("Помилка у форматі атрибута id-aa-ets-revocationRefs: "+e.getLocalizedMessage(),e);
			}			
		}

		public RevocationValues getCompleteRevocationValues() throws CCX509InvalidSignatureFormatException{
			assertClosed();
			X509Attribute attr = unauthAttributes.get(PKCSObjectIdentifiers.id_aa_ets_revocationValues);
			if(null == attr || attr.isEmpty()) return null;
			DEREncodable obj = (DEREncodable) attr.getValues().iterator().next();
			if(null==obj) {
				return null;   				
			}
			try {
				RevocationValues revValues = RevocationValues.getInstance(obj);
				return revValues;
			}catch(IllegalArgumentException e){
				DebugHelper.println("Помилка у форматі атрибута id-aa-ets-revocationValues: "+e.getLocalizedMessage());
				throw new CCX509InvalidSignatureFormatException("Помилка у форматі атрибута id-aa-ets-revocationValues: "+e.getLocalizedMessage(),e);
			}			
		}

		
		/**
		 * Checks the token's own signature first, then that its message imprint equals the hash of
		 * this signer's encrypted digest under the imprint's algorithm. Both failures throw rather
		 * than return false.
		 */
		public void verifySignatureTimestamp(TimestampImpl ts, SignatureVerifyOptions options) throws CCX509TimeStampException {
			assertClosed();
			byte[] encryptedDigest = getEncryptedDigest().getOctets();
			boolean sigValid = false;
			try {
				sigValid = ts.verifySignature(options);
			} catch (CCX509Exception e) {
				throw new CCX509TimeStampException("Неможливо перевірити цифровий підпис позначки часу: " + e.getLocalizedMessage(),e);
			}
			if(!sigValid) throw new CCX509TimeStampException("Недійсний цифровий підпис позначки часу цифрового підпису.");
			MessageImprint msgImprint = ts.getMessageImprint();
			byte[] tsContentHash = msgImprint.getHashedMessage();

			try {
				Digest digest = DigestFactory.getInstance(msgImprint.getHashAlgorithm());
				digest.update(encryptedDigest, 0, encryptedDigest.length);
				byte[] digestValue = new byte[digest.getDigestSize()];
				digest.doFinal(digestValue, 0);
				if(!Arrays.equals(digestValue, tsContentHash)) {
					throw new CCX509TimeStampException("Недійсна позначка часу цифрового підпису, тому що вона не відповідає даним.");
				}
			} catch (CCX509UnsupportedAlgorithmException e) {
				throw new CCX509TimeStampException("Непідтримуваний алгоритм гешування у позначці часу.",e);
			}
		}

		/**
		 * Returns the timestamp with the earliest time, or null when the list is empty. The
		 * comparison is strict, so on equal times the first one met is kept. Every element must be
		 * a TimestampImpl, otherwise the cast throws. Each one is verified unless
		 * skipSigTimestampVerification is set, and the first failure aborts the whole
		 * call.
		 */
		public TimestampImpl verifyAllSignatureTimestamps(Collection<? extends CCX509Timestamp> tsList, SignatureVerifyOptions verifyOptions, boolean skipSigTimestampVerification) throws CCX509TimeStampException {
			assertClosed();
			TimestampImpl oldestTimestamp = null;
			Date oldestDate = null;
			
			ArrayList<CCX509Timestamp> sortedTsList = new ArrayList<CCX509Timestamp>(tsList);
			Collections.sort(sortedTsList, new Comparator<CCX509Timestamp>(){
				public int compare(CCX509Timestamp left, CCX509Timestamp right) {
					long timeLeft = left.getTime().getTime();
					long timeRight = right.getTime().getTime();
					return (int)(timeLeft - timeRight);
				}
			} );
			
			for(Iterator<? extends CCX509Timestamp> it = tsList.iterator(); it.hasNext();) {
				TimestampImpl ts = (TimestampImpl) it.next();
				// Check timestamp signatures
				if(!skipSigTimestampVerification)
					verifySignatureTimestamp(ts, verifyOptions);
				Date date = ts.getTime();
				// Compute oldest signature timestamp
				if(oldestDate != null) {
					if(date.before(oldestDate)) {
						oldestDate = date;
						oldestTimestamp = ts;
					}
				} else {
					oldestDate = date;
					oldestTimestamp = ts;
				}
			}
			return oldestTimestamp;
		}
		
		/**
		 * Tokens are checked without nested timestamps, with embedded certificates used and
		 * setUseUntrustedSigTime enabled; only the revocation limit and the validity skip carry
		 * over from the signature options.
		 */
		public SignatureVerifyOptions deriveTimestampVerifyOptions(
				SignatureVerifyOptions sigVerifyOptions) {
			SignatureVerifyOptions tsVerifyOptions = SignatureVerifyOptions.getBuilder()
				.setDataTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE)
				.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE)
				.setEmbeddedCertsUsage(IgnoreUseRequire.USE)
				.setLimitRevocationCheckToSignerOnly( sigVerifyOptions.getLimitRevocationCheckToSignerOnly() )
				.setSkipValidityCheck( sigVerifyOptions.getSkipCertValidityCheck() )
				.setUseUntrustedSigTime(true)
				.build();
			return tsVerifyOptions;
		}
		
		/**
		 * Wraps the stream in a digest function and delegates.
		 */
		SigVerificationResult verifyWithResult(
				SignatureVerifyOptions options, InputStream detached_data, final Set<? extends VerifyWithResultOptions> verifyOptions)
			throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509TimeStampException, CCX509Exception, IOException
		{
			MessageDigestFunction digestFunction = new MessageDigestFunctionImpl( detached_data );
			return verifyWithResult(options, digestFunction, verifyOptions);
		}

	// Если counterSignature true, это контр-подпись.
	SigVerificationResult verifyWithResult(SignatureVerifyOptions options,
		MessageDigestFunction digestFunction,
                Set<? extends VerifyWithResultOptions> verifyOptions)
		throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, 
			CCX509CertificateNotValidException, CCX509TimeStampException,
			CCX509Exception, IOException{

          // Order: digest-list and attribute checks, signer path and certificate hash, validation
          // time from timestamps, path validation with revocation, content digest and data
          // timestamps, then the cryptographic check. Format and validation failures throw; only a
          // digest mismatch or a bad signature returns an invalid result.
          assertClosed();
          
          final String methodName = "verifyWithResult: ";

          boolean skipSignatureVerification = verifyOptions.contains(VerifyWithResultOptions.SKIP_SIGNATURE_VERIFICATION);
          boolean skipDataTimestampVerification = verifyOptions.contains(VerifyWithResultOptions.SKIP_DATA_TIMESTAMP_VERIFICATION);
          boolean skipSigTimestampVerification = verifyOptions.contains(VerifyWithResultOptions.SKIP_SIG_TIMESTAMP_VERIFICATION);

          CryptoConfig cryptoConfig = getX509Mgr().getConfig().getCryptoConfig();
               
              
          if(DebugHelper.debugging())
                DebugHelper.println(methodName + "verifyOptions: " + options);
          // Проверяем algorithmIdentifier в digest_algorithms
          boolean algIdFound = false;
          // The signer's digest algorithm must appear in the document's list under equalsAlgIds,
          // so for GOST 34.311 an entry with absent parameters still matches one with NULL
          // parameters.
          AlgorithmIdentifier digest_alg_id = getDigestAlgorithm();
          for(AlgorithmIdentifier algId : digest_algorithms){
              if(equalsAlgIds(digest_alg_id, algId))
              {
                  algIdFound = true;
                  break;
              }
          }
          if(!algIdFound)
          {
              DebugHelper.println(methodName + methodName + "Digest algorithm specified in SignerInfo, not found in digestAlgorithms list in SignedData: " + digest_alg_id);
              throw new CCX509InvalidSignatureFormatException("Алгоритм гешування, що вказаний у SignerInfo, відсутній у SignedData.");
          }

          // подписанные атрибуты                  
          if ( authAttributes.isEmpty() )
                throw new CCX509InvalidSignatureFormatException("Відсутні підписані атрибути.");
          
          //Выполняем проверку типа контента.
          //Для контр-подписи проверку типа контента не выполняем.
          if(!counterSignature){
              ASN1ObjectIdentifier content_type = get_content_type();
              if(!content_type.equals(encap_content_type)) // Контент в документе отличается
                      throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах значення content-type не співпадає з тим, шо вказане у SignedData.");
          }

          // Берём message-digest из подписанных атрибутов
          byte[] messageDigestBytes = get_message_digest();

          // Время подписи: signing-time из атрибутов, если это разрешено опциями
          Date signing_time = null;
          // Without this option the attribute is ignored, and the time comes from a timestamp or
          // the current clock.
          if(options.getUseUntrustedSigType())
              signing_time = get_signing_time();

          IgnoreUseRequire embeddedCertUsage = options.getEmbeddedCertsUsage();
          // The path is needed even when validation is skipped, because it supplies the signer
          // certificate for the hash and cryptographic checks.
          CertificationPath certPath = getSignerCertPath(embeddedCertUsage);
          
          CCX509Certificate signer_cert = certPath.getUserCert();
          
          ESSCertIDv2[] cert_id_v2_list = null;
          // Recomputes the ESSCertIDv2 hash over the loaded certificate with the attribute's own
          // hash algorithm; any failure, a mismatch included, surfaces as
          // CCX509SignatureException.
          if(!relaxed_attribute_checking){             
              try{
                  cert_id_v2_list = get_cert_id_v2();
                  ESSCertIDv2 signerCertId = cert_id_v2_list[0];
                  ESSCertIDv2 loadedSignerCertId = signer_cert.get_ESSCertIDv2(
                          cryptoConfig, signerCertId.getHashAlgorithm());
                  byte[] signerCertHash = signerCertId.getCertHash();
                  byte[] loadedSignerCertHash = loadedSignerCertId.getCertHash();
                  if(!Arrays.equals(signerCertHash, 
                          loadedSignerCertHash))
                      throw new CCX509SignatureException(
                              "Завантажений сертифікат підписувача не відповідає тому, що вказаний в підписі в ідентифікаторі ESSCertIDv2.");
              } catch(Exception e) {
                  throw new CCX509SignatureException(
                          "Помилка у структурі ідентифікатора сертифіката підписувача ESSCertIDv2: " 
                                  + e.getLocalizedMessage(), e);
              }
          }

          // The current time is the fallback when neither the attribute nor a timestamp supplies
          // one.
          if ( null==signing_time )
                signing_time = new Date();
                
          // Проверка ts            
          SignatureVerifyOptions.TimestampOption sigTimestampOption = options.getSignatureTimestampOption();
          // With IGNORE no timestamp is read, and the validation time stays as set above.
          if(sigTimestampOption != TimestampOption.IGNORE){
              Collection<? extends CCX509Timestamp> tsList = getSignatureTimestamps();
              TimestampImpl oldestTimestamp = null;
              if(!tsList.isEmpty()){
                  SignatureVerifyOptions tsVerifyOptions = deriveTimestampVerifyOptions(options);
                  oldestTimestamp = 
                          verifyAllSignatureTimestamps(tsList, tsVerifyOptions, skipSigTimestampVerification);
              } else {
                  if(sigTimestampOption 
                          == TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT)
                      throw new CCX509TimeStampException(
                              "Цифровий підпис не був завірений позначкою часу.");
              }
              
              // The oldest timestamp replaces the signing-time attribute as the validation time.
              if(null != oldestTimestamp)
                  signing_time = oldestTimestamp.getTime();
          }

          // Проверяем цепочку сертификатов подписывающего и их статус
          CertificateRevocationCheckResult revCheckResult = null;
          // With validity checking skipped, no path validation runs and an empty revocation result
          // is used.
          if(!options.getSkipCertValidityCheck()) {
            CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
            CertificationPathValidator.ValidFor op = 
              CertificationPathValidator.ValidFor.SIGN_VERIFY;
            CertificationPathValidator certPathValidator =
              x509Mgr.getCertPathValidator(op);

            CertificationPathValidatorParameters validatorParams = 
              certPathValidator.getParameters();
            validatorParams.setCertPathBuilder(pathBuilder);
            CertificateRevocationCheckerParameters revParams = 
                    validatorParams.getRevocationCheckerParams();
            
            boolean revParamsModified = false;
            
            // Revocation is fully checked unless the caller limits it to the signer and
            // COMPLETE_REV_CHECK is not set.
            if(!options.getLimitRevocationCheckToSignerOnly()
                    || verifyOptions.contains(VerifyWithResultOptions.COMPLETE_REV_CHECK)){
                validatorParams.setSkipRevocationCheck(false);
                revParams.removeOptions(Option.PREFER_CRLS, 
                        Option.ONLY_END_ENTITY, Option.SOFT_FAIL);
                revParamsModified = true;
            }
            // Embedded OCSP responses are handed to the checker. Under USE, a matching failure is
            // only logged and validation proceeds without them; under REQUIRE it becomes a format
            // error.
            if(options.getEmbeddedCertStatusUsage().enabled()) {
                try {
                    Map<CCX509Certificate, List<BasicOcspResponse>> ocspResponses = buildRevocationCheckerInfo(options, certPath);

                    revParams.setOcspResponses(ocspResponses);
                    if(options.getLimitRevocationCheckToSignerOnly()
                            && !verifyOptions.contains(VerifyWithResultOptions.COMPLETE_REV_CHECK))
                        revParams.setOption(Option.ONLY_END_ENTITY);
                    
                    // Online checks may fill gaps unless embedded statuses are required.
                    if(!options.getEmbeddedCertStatusUsage().required())
                        revParams.setOption(Option.ALLOW_ONLINE_CHECK_IF_OFFLINE_MISSING);
                    
                    revParamsModified = true;
                } catch (Exception e) {
                    if(DebugHelper.debugging());
                    DebugHelper.println(String.format("%s: %s", 
                            methodName, e.getLocalizedMessage()));
                    DebugHelper.println(e);
                    if(options.getEmbeddedCertStatusUsage() == IgnoreUseRequire.REQUIRE)
                        throw new CCX509InvalidSignatureFormatException(
                                "Помилка у форматі вбудованої інформації про статус сертифіката: " 
                                    + e.getLocalizedMessage(), e);
                }
            }
            if(revParamsModified)
                validatorParams.setRevocationCheckerParams(revParams);

            certPathValidator.setParameters(validatorParams);
            certPathValidator.validate(op,
                    certPath, signing_time);
            // The statuses are read back into SigVerificationResult so that the upgrade can store
            // them.
            revCheckResult = certPathValidator.getRevocationCheckResult();
          } else {
            revCheckResult = CertificateRevocationCheckResult.getEmptyInstance();
          }

          // Вычисление digest
          DigestInfo contentDigestInfo = null;
          if(!skipSignatureVerification){
            contentDigestInfo = calculateMessageDigestFunction(digest_alg_id, 
                            digestFunction);
            // A mismatch returns an invalid result with the path instead of throwing.
            if(!Arrays.equals(contentDigestInfo.getDigest(), messageDigestBytes)) {
                DebugHelper.println("Геш даних не співпадає з гешем у атрибуті message-digest.");
                return new SigVerificationResult(false, certPath, revCheckResult);
            }
            
            if(!skipDataTimestampVerification){
              SignatureVerifyOptions.TimestampOption dataTimestampOption = options.getDataTimestampOption();
              if(dataTimestampOption != TimestampOption.IGNORE){
                Collection<CCX509Timestamp> tsList = getContentTimestamps();
                if(!tsList.isEmpty()){
                    SignatureVerifyOptions tsVerifyOptions = deriveTimestampVerifyOptions(options);
                    // Each content timestamp must be validly signed and must carry exactly the
                    // content digest bytes.
                    for(CCX509Timestamp ts : tsList){
                        if(null != ts){
                            boolean verified = ((TimestampImpl)ts).verifySignature(tsVerifyOptions);
                            if(!verified)
                                throw new CCX509TimeStampException("Недійсний цифровий підпис позначки часу підписаних даних.");
                            byte[] tsContentHash = ((TimestampImpl)ts).getMessageImprint().getHashedMessage();
                            if(!Arrays.equals(contentDigestInfo.getDigest(), tsContentHash))
                                    throw new CCX509TimeStampException("Недійсна позначка часу підписаних даних.");
                        }
                    }
                } else {
                    if(dataTimestampOption 
                            == TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT)
                        throw new CCX509TimeStampException("Відсутня позначка часу підписаних даних.");
                }
              }
            }
          }
          
          // Проверка подписи
          if(!skipSignatureVerification)
          {
              // Verification uses the certificate found by path building.
              KeyMediaProvider media_provider = x509Mgr.getKeyMedia();
              ASN1ObjectIdentifier sigAlgOid = getDigestEncryptionAlgorithm().getAlgorithm();
              SignatureProvider sign_provider = 
                      media_provider.initVerify(sigAlgOid, signer_cert);
              // Подписываются атрибуты в DER-кодировке как SET (тег 0x31), а не с неявным тегом [0]
              DERTaggedObject tagged_authenticated_attributes = 
                      new DERTaggedObject(false, 0, authAttributes);
              // Must match the bytes built in sign, otherwise valid signatures fail.
              byte[] signed_attributes_bytes = tagged_authenticated_attributes.getDEREncoded();
              signed_attributes_bytes[0] = (byte) 0x31;
              sign_provider.update(signed_attributes_bytes);
              // Для ДСТУ 4145 значение подписи передаётся вместе с DER-заголовком OCTET STRING
              byte[] signature;
              // For DSTU 4145 the full OCTET STRING encoding is passed. Byte 2 equal to 4, with
              // byte 3 equal to the length minus 4, means the value is itself an OCTET STRING with
              // short-form headers. Example: 04 42 04 40 followed by 64 bytes is 68 bytes long and
              // 68 - 4 = 64, so when allowed the outer two header bytes are dropped, leaving 04 40
              // and the 64 bytes.
              if(JCEHelper.isDSTU4145AlgOid(sigAlgOid)){
                signature = getEncryptedDigest().getDEREncoded();
                if(signature[2] == 4 && signature[3] == signature.length - 4){
                    // Кажется, имеет место двойное оборачивание сигнатуры. Не соответствует стандарту.
                    DebugHelper.println("'signature' field seems contain signature value enveloped in OCTET STRING - wrong!");
                    if(options.getAllowDoubleEnvelopedSig()) {
                        byte[] newSignature = new byte[signature.length - 2];
                        System.arraycopy(signature, 2, newSignature, 0, signature.length - 2);
                        signature = newSignature;
                        if(DebugHelper.debugging())
                            DebugHelper.println("New signature value: " + DSTUUtils.toHex(signature));
                    }
                }
              } else {
                  signature = getEncryptedDigest().getOctets();
              }
              // A false result from verify is passed on as an invalid result that still carries
              // the path and the statuses.
              boolean signature_valid = sign_provider.verify(signature);
              return new SigVerificationResult(signature_valid, certPath, revCheckResult);
          }
          return new SigVerificationResult(true, certPath, revCheckResult);
        }

        /**
         * Empty option set: no skips, and the caller's revocation limits apply.
         */
        @Override
        public boolean verify(SignatureVerifyOptions options,
                MessageDigestFunction digestFunction) 
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, 
                    CCX509CertificateNotValidException, CCX509TimeStampException,
                    CCX509Exception, IOException {
            Set<? extends VerifyWithResultOptions> verifyWithResultOptions = Collections.emptySet();
            SigVerificationResult verifyResult = verifyWithResult(options, digestFunction, verifyWithResultOptions);
            return verifyResult.getSigValid();
        }
        
        @Override
        public boolean verify(SignatureVerifyOptions options,
                InputStream detached_data)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, 
                    CCX509CertificateNotValidException, CCX509TimeStampException,
                    CCX509Exception, IOException{

          Set<? extends VerifyWithResultOptions> verifyWithResultOptions = Collections.emptySet();
          MessageDigestFunction digestFunction = new MessageDigestFunctionImpl(detached_data);
          SigVerificationResult verifyResult = verifyWithResult(options, digestFunction, verifyWithResultOptions);
          return verifyResult.getSigValid();
        }

        /**
         * Verifies the signature against the encapsulated content.
         *
         * @throws IllegalStateException if the document has detached content
         */
        @Override
        public boolean verify(SignatureVerifyOptions options) throws CCX509InvalidSignatureFormatException,
                CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509TimeStampException,
                CCX509Exception, IllegalStateException {
            // Detached documents must pass the content stream.
            SignedDocumentImpl.this.assertClosed();
            byte[] encapsulatedContentData = getEncapContentData();
            if (encapsulatedContentData == null) {
                throw new IllegalStateException("Документ було створено з відкрипленими підписуваними даними.");
            }
            ByteArrayInputStream is = new ByteArrayInputStream(encapsulatedContentData);
            try {
                return verify(options, is);
            } catch (IOException ex) {
                throw new CCX509Exception("Внутрішня помилка: " + ex.getLocalizedMessage(), ex);
            }
        }

        /**
         * @return - issuerName and certSerialNumber of signer info
         */
        @Override
        public CertificateIdentifierInfo getCertIdInfo() {
            // A new identifier is built from the SID on each call.
            SignedDocumentImpl.this.assertClosed();
            final SignerIdentifier sid = getSID();
            final CertificateIdentifier certId = new CertificateIdentifier(sid);
            return certId;
        }



        /**
         * Classifies by presence, from the lowest type up. A policy ID gives EPES and a signature
         * timestamp gives T. With CA and revocation references as well it is C, and with CA
         * certificate values, OCSP values and an embedded signer certificate as well it is X_Long.
         * Example: a timestamp plus CA references but no revocation references stays T.
         */
        @Override
        public SignedDocumentSigType getSigType() {
            SignedDocumentImpl.this.assertClosed();
            boolean hasSigPolicyId = false;
            boolean hasCACertRefs = false;
            boolean hasCACertValues = false;
            boolean hasRevocationRefs = false;
            boolean hasRevocationValues = false;
            boolean hasSignatureTimestamp = false;
            boolean hasSignerCert = false;
            // An exception while matching the embedded signer certificate only leaves that flag
            // false.
            try {
                CCX509Certificate signerCert = getEmbeddedSignerCertificate();
                if (null != signerCert) hasSignerCert = true;
            } catch (Exception ex) {
                // silently omit
            }
            if (null != authAttributes) {
                X509Attribute sigPolicyAttr = authAttributes.get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
                if (null != sigPolicyAttr && !sigPolicyAttr.isEmpty()) hasSigPolicyId = true;
            }
            // A malformed certificateRefs attribute makes the result BES at once, even when a
            // timestamp is present.
            try {
                Collection<? extends OtherCertIdWithQuirks> certRefs = getCompleteCertificateRefs(false);
                if (certRefs.size() > 0) hasCACertRefs = true;
                Set<? extends CCX509Certificate> certValues = get_embedded_ca_certificates();
                if (certValues.size() > 0) hasCACertValues = true;
            } catch (CCX509InvalidSignatureFormatException ex) {
                DebugHelper.println("getSigType: error in complete certificate refs: " + ex.getLocalizedMessage());
                DebugHelper.println(ex);
                return SignedDocumentSigType.CAdES_BES;
            }
            try {
                CompleteRevocationRefs revRefs = getCompleteRevocationRefs();
                if (null != revRefs && !revRefs.isEmpty()) hasRevocationRefs = true;
            } catch (CCX509InvalidSignatureFormatException ex) {
                DebugHelper.println("Error in complete revocation references: " + ex.getLocalizedMessage());
                DebugHelper.println(ex);
            }
            // Revocation values are consulted only when references exist.
            if (hasRevocationRefs) {
                try {
                    RevocationValues revValues = getCompleteRevocationValues();
                    if (null != revValues && revValues.hasOcspVals()) hasRevocationValues = true;
                } catch (CCX509InvalidSignatureFormatException ex) {
                    DebugHelper.println("Error in complete revocation values: " + ex.getLocalizedMessage());
                    DebugHelper.println(ex);
                }
            }
            Collection<? extends CCX509Timestamp> sigTimestamps = getSignatureTimestamps();
            if (!sigTimestamps.isEmpty()) hasSignatureTimestamp = true;

            // The type only rises from BES through these checks; without a timestamp, references
            // and values do not raise it.
            SignedDocumentSigType sigType = SignedDocumentSigType.CAdES_BES;
            if (hasSigPolicyId) sigType = SignedDocumentSigType.CAdES_EPES;
            if (hasSignatureTimestamp) {
                sigType = SignedDocumentSigType.CAdES_T;
                if (hasCACertRefs && hasRevocationRefs) {
                    sigType = SignedDocumentSigType.CAdES_C;
                    if (hasCACertValues && hasRevocationValues && hasSignerCert) {
                        sigType = SignedDocumentSigType.CAdES_X_Long;
                    }
                }
            }
            return sigType;
        }
	}	// конец класса SignerInfo  (public class SignerInfo extends ASN1Encodable implements CCX509SignerInfo)

} // class SignedDocumentImpl
