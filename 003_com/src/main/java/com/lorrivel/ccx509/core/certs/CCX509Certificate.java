/*
 * Wraps a parsed DSTU certificate so that it can be used as a standard Java `X509Certificate` and
 * as the library's own certificate-info type. Each public factory parses input into a
 * `DSTUCertificate` and passes it to the single real constructor. That constructor fixes the key
 * identifiers, issuer/serial pair, hash code, unsupported critical extensions, service URL lists
 * and signature algorithm name up front. Most getters delegate to the wrapped certificate. Derived
 * values (signature check result, parsed QC statements, OtherCertID and ESSCertIDv2 identifiers)
 * are computed on first request and cached in atomic references, where the first stored value
 * wins.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.CertificateIdentifierInfo;
import com.lorrivel.ccx509.Validity;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.pkix.iitquirks.IssuerSerialWithQuirks;
import com.lorrivel.ccx509.core.pkix.iitquirks.OtherCertIdWithQuirks;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509CertHelper;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;
import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUCertificate;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.ess.OtherCertID;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.BasicConstraints;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.GeneralNames;
import ply.bouncycastle.asn1.x509.IssuerSerial;
import ply.bouncycastle.asn1.x509.PolicyInformation;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509Name;
import ply.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import ply.bouncycastle.asn1.x509.qualified.Iso4217CurrencyCode;
import ply.bouncycastle.asn1.x509.qualified.MonetaryValue;
import ply.bouncycastle.asn1.x509.qualified.QCStatement;
import ply.bouncycastle.util.Arrays;

@SuppressWarnings("serial")
public class CCX509Certificate
  extends X509Certificate
  implements CCX509CertificateInfo, X509Extension, DEREncodable
{
  /**
   * The parsed certificate that every getter reads from; it is the only non-transient field
   * holding certificate data, so the transient caches below are rebuilt from it.
   */
  private DSTUCertificate cert;
  /**
   * Cache for `get_other_cert_id`; it stays null until the first call computes the digest of the
   * encoded certificate.
   */
  private transient AtomicReference<OtherCertID> other_cert_id = new AtomicReference<OtherCertID>();
  /**
   * Two cache slots for `getOtherCertIdWithQuirks`: index 0 holds the identifier built without
   * quirks and index 1 the one built with quirks, so both forms can be cached side by side.
   */
  private transient AtomicReferenceArray<OtherCertIdWithQuirks> otherCertIdWithQuirks = new AtomicReferenceArray<OtherCertIdWithQuirks>(2);
  private transient AtomicReference<ESSCertIDv2> ess_cert_id = new AtomicReference<ESSCertIDv2>();
  /**
   * Copied from the subject key identifier's hash so that `hashCode` agrees with `equals`, which
   * also compares subject key identifiers.
   */
  private final transient int hashCodeValue;
  private final transient KeyIdentifier subjectPublicKeyId;
  private final transient KeyIdentifier issuerPublicKeyId;
  private final transient IssuerAndSerial issuerAndSerial;
  /**
   * Holds the result of the first signature check in `verifySignature` that passed the issuer
   * key-id test; null means no check has completed yet.
   */
  private transient AtomicReference<Boolean> sigVerificationResult = new AtomicReference<Boolean>();
  private final String sigAlgName;
  /**
   * Critical extension OIDs of this certificate that are not in the static supported set; filled
   * once in the constructor and exposed read-only.
   */
  final protected Set<String> unsupportedCriticalExtensionOIDs;
  
  /**
   * Кеш розібраних структур QCStatement за OID твердження.
   * Заповнюється при першому зверненні до getQcStatements().
   */
  final protected transient AtomicReference<Map<String,QCStatement>> qcStatements = new AtomicReference<Map<String,QCStatement>>();
  /**
   * Both URL collections are wrapped as unmodifiable in the constructor, so callers cannot change
   * what later lookups see.
   */
  private final Collection<String> timestampServers;
  private final Collection<String> ocspServers;
  
  /**
   * Critical extensions this class treats as understood; any other critical OID found in a
   * certificate ends up in `unsupportedCriticalExtensionOIDs`.
   */
  private static final HashSet<String> supportedCriticalExtensionOIDs = new HashSet<String>();
  static {
	  supportedCriticalExtensionOIDs.add( ply.bouncycastle.asn1.x509.X509Extension.authorityKeyIdentifier.getId() );
	  supportedCriticalExtensionOIDs.add( ply.bouncycastle.asn1.x509.X509Extension.subjectKeyIdentifier.getId() );
	  supportedCriticalExtensionOIDs.add( ply.bouncycastle.asn1.x509.X509Extension.keyUsage.getId() );
	  supportedCriticalExtensionOIDs.add( ply.bouncycastle.asn1.x509.X509Extension.extendedKeyUsage.getId() );
	  supportedCriticalExtensionOIDs.add( ply.bouncycastle.asn1.x509.X509Extension.subjectAlternativeName.getId() );
	  supportedCriticalExtensionOIDs.add( ply.bouncycastle.asn1.x509.X509Extension.issuerAlternativeName.getId() );
	  supportedCriticalExtensionOIDs.add( ply.bouncycastle.asn1.x509.X509Extension.basicConstraints.getId() );
	  supportedCriticalExtensionOIDs.add( ply.bouncycastle.asn1.x509.X509Extension.cRLDistributionPoints.getId() );
	  supportedCriticalExtensionOIDs.add( ply.bouncycastle.asn1.x509.X509Extension.freshestCRL.getId() );
	  supportedCriticalExtensionOIDs.add( ply.bouncycastle.asn1.x509.X509Extension.certificatePolicies.getId() );
	  supportedCriticalExtensionOIDs.add( ply.bouncycastle.asn1.x509.X509Extension.qCStatements.getId() );
  }
  
  /**
   * Перевіряє підпис поточного сертифіката для пари ключ-сертифікат.
   * @param keyMedia постачальник операцій підпису/перевірки підпису.
   * @param issuerCert сертифікат емітента.
   * @return повертає значення true, якщо підпис вірний для поточного сертифіката;
   * інакше повертає false.
   */
  public boolean verifySignature(KeyMediaProvider keyMedia, CCX509Certificate issuerCert) throws CCX509Exception {
	  // The issuer key id written in this certificate must equal the subject key id of the
	  // candidate issuer; otherwise the candidate cannot have signed it, and false is returned
	  // without touching the cache.
	  KeyIdentifier issuerKeyId = issuerCert.getSubjectKeyId();
	  if( !getIssuerKeyId().equals(issuerKeyId) ) {
		  if( DebugHelper.debugging() )
			  DebugHelper.println(String.format("Verifying cert sig: issuer cert keyId differs from the supplied certificate subject keyId: %s, %s", getIssuerKeyId(), issuerKeyId));
		  return false;
	  }
	  
	  // Once a result is cached it is returned for any later call, whichever key media or issuer
	  // certificate is passed, provided the key-id test above matched.
	  Boolean sigVerificationResult = this.sigVerificationResult.get();
	  if( sigVerificationResult != null )
		  return sigVerificationResult;
	  
	  if( DebugHelper.debugging() ) {
		  DebugHelper.println("Verifying cert sig...");
		  DebugHelper.println(X509CertHelper.getCertNamesSerialAndKeyIdText(this));
	  }
	  
	  // The signature covers the DER encoding of the to-be-signed part only, so those bytes and
	  // the certificate's own signature algorithm OID are fed to the verifier that the key media
	  // creates for the issuer certificate.
	  byte[] tbsCertBytes = getCertificate().getTBSCert().getDEREncoded();
	  ASN1ObjectIdentifier sigAlgOid = getCertificate().getSignatureAlgOid();
	  SignatureProvider sigProv = keyMedia.initVerify(sigAlgOid, issuerCert);
	  sigProv.update(tbsCertBytes);
      byte[] rawSignatureBytes = getCertificate().getSignature();
	  boolean sigValid = sigProv.verify(rawSignatureBytes);
	  if( DebugHelper.debugging() )
		  DebugHelper.println("sigValid=" + sigValid);
	  
	  // `compareAndSet` keeps the first stored result if two threads verify at the same time; each
	  // thread still returns the value it computed itself.
	  this.sigVerificationResult.compareAndSet(null, Boolean.valueOf(sigValid));
	  return sigValid;
  }
  
  /**
   * Повертає об'єкт сертифікат, декодований зі вказаного потоку байт.
   * @param is потік байтів, який  повинен містити закодоване тіло сертифіката.
   * @return об'єкт сертифікат, декодований зі вказаного потоку байт.
   * @throws CertificateParsingException якщо дані потоку не відповідають закодованому
   * форматові сертифіката.
   * @throws IOException у разі помилки читання потоку.
   */
  public static CCX509Certificate getInstance(InputStream is) throws CertificateParsingException, IOException {
    // Each `getInstance` overload parses with the matching `DSTUCertificate.getInstance` and then
    // runs the private constructor, so all derived fields are set the same way whatever the input
    // form.
    DSTUCertificate cert = DSTUCertificate.getInstance(is);
    return new CCX509Certificate(cert);
  }
  
  /**
   * Конструює об'єкт сертифікат, декодований з вказаного масиву байт.
   * 
   * @param certEncoding масив байт, який повинен містити сертифікат, закодований
   * ціфрові правилами кодування (DEREncoded bytes).
   * @return об'єкт сертифікат, декодований з вказаного масиву байт.
   * @throws CertificateParsingException якщо вказаний масив байт не відповідає закодованому
   * форматові сертифіката.
   */
  public static CCX509Certificate getInstance(byte[] certEncoding) throws CertificateParsingException {
    DSTUCertificate cert = DSTUCertificate.getInstance(certEncoding);
    return new CCX509Certificate(cert);
  }

  /**
   * Конструює об'єкт сертифікат, використовуючи вказаний об'єкт сертифікат
   * java.security.cert.Certificate.
   * 
   * @param certificate сертифікат, який зварто перетворити на об'єкт CCX509Certificate.
   * @return об'єкт сертифікат, побудований з вказаного сертифіката.
   * @throws CertificateParsingException якщо вказаний сертифікат не відповідає
   * форматові сертифіката.
   */
  public static CCX509Certificate getInstance(Certificate certificate)
    throws CertificateParsingException
  {
    DSTUCertificate cert = DSTUCertificate.getInstance(certificate);
    return new CCX509Certificate(cert);
  }

  /**
   * Конструює об'єкт сертифікат, використовуючи вказаний об'єкт сертифікат.
   * 
   * @param certificate сертифікат, який зварто перетворити на об'єкт CCX509Certificate.
   * @return об'єкт сертифікат, побудований з вказаного об'єкта.
   * @throws CertificateParsingException якщо вказаний об'єкт не відповідає
   * форматові сертифіката.
   */
  public static CCX509Certificate getInstance(DEREncodable certificate)
    throws CertificateParsingException
  {
    DSTUCertificate cert = DSTUCertificate.getInstance(certificate);
    return new CCX509Certificate(cert);
  }

  /**
   * Конструює об'єкт сертифікат, використовуючи вказаний об'єкт сертифікат.
   * 
   * @param certificate сертифікат, який зварто перетворити на об'єкт CCX509Certificate.
   * @return об'єкт сертифікат, побудований з вказаного об'єкта.
   * @throws CertificateParsingException якщо вказаний об'єкт не відповідає
   * форматові сертифіката.
   */
  public static CCX509Certificate getInstance(ASN1Encodable certificate)
    throws CertificateParsingException
  {
    DSTUCertificate cert = DSTUCertificate.getInstance(certificate);
    return new CCX509Certificate(cert);
  }

  /**
   * The wrapped certificate must be assigned first, because the calls to `getIssuerX500Principal`,
   * `getSerialNumber` and `getCriticalExtensionOIDs` below all read it.
   */
  private CCX509Certificate(DSTUCertificate cert) {
    this.cert = cert;
    subjectPublicKeyId = cert.getSubjectKeyId();
    issuerPublicKeyId = cert.getIssuerKeyId();
    issuerAndSerial = new IssuerAndSerial(getIssuerX500Principal(), getSerialNumber());
    hashCodeValue = subjectPublicKeyId.hashCode();
    
    // `getCriticalExtensionOIDs` builds a new set on each call, so removing the supported OIDs
    // from it changes nothing shared; null (no extensions) becomes an empty set, so
    // `hasUnsupportedCriticalExtension` reports false.
    Set<String> criticalOids = getCriticalExtensionOIDs();
    unsupportedCriticalExtensionOIDs = (null == criticalOids) ? new HashSet<String>() : criticalOids;
    unsupportedCriticalExtensionOIDs.removeAll(supportedCriticalExtensionOIDs);
    ocspServers = Collections.unmodifiableCollection(cert.getIssuerOcspUrls());
    timestampServers = Collections.unmodifiableCollection(cert.getTimestampAuthorities());
    
    String algName;
    // If the signature OID has no JCE name mapping, the dotted OID string is used as the algorithm
    // name, so `getSigAlgName` always has a value to return.
    try {
        algName = JCEHelper.sigAlgOidToName(cert.getSignatureAlgOid());
    } catch(Exception e) {
        algName = cert.getSigAlgOID();
    }
    sigAlgName = algName;
  }
  
  /**
   * Both constructors parse their input and delegate to the main constructor.
   */
  private CCX509Certificate(InputStream is) throws CertificateParsingException, IOException {
	  this(DSTUCertificate.getInstance(is));
 }

  private CCX509Certificate(byte[] cert_bytes) throws CertificateParsingException {
      this(DSTUCertificate.getInstance(cert_bytes));
  }
  
  public final DSTUCertificate getCertificate() {
    return cert;
  }

  public  Date getNotBefore() {
      return cert.getNotBefore();
  }

  public  Date getNotAfter() {
      return cert.getNotAfter();
  }
  
  /**
   * Повертає загальне ім'я суб'єкта сертифікату (common name).
   * Якщо компонента CN відсутня, складає ім'я зі значень
   * прізвища (якщо є) та імені (якщо є) суб'єкта.
   */
  public String getCN() {
    // Walks the subject name's OIDs and values in parallel vectors; the first CN found is returned
    // at once, and surname and given name are only collected as a fallback.
    X509Name name = cert.getSubject();
    String surname = null;
    String givenName = null;
    Vector<?> oids = name.getOIDs();
    Vector<?> values = name.getValues();
    int count = oids.size();
    for(int index = 0; index < count; ++index) {
    	DERObjectIdentifier oid = (DERObjectIdentifier) oids.get( index );
    	if( oid.equals(X509Name.CN) ) {
    		Object obj = values.elementAt(index);
    		return obj.toString();
    	}
    	// If the name has several surname or given-name entries, the last one seen is used.
    	if( oid.equals(X509Name.SURNAME) )
    		surname = values.elementAt(index).toString();
    	else if( oid.equals(X509Name.GIVENNAME) )
    		givenName = values.elementAt(index).toString();
    }
    
    // Fallback example: surname "A" and given name "B" give "A B"; only a given name gives "B";
    // neither gives an empty string, never null.
    StringBuffer sb = new StringBuffer();
    if( surname != null )
    	sb.append(surname);
    if( givenName != null ) {
    	if( sb.length() != 0 )
    		sb.append(" ");
    	sb.append(givenName);
    }
    return sb.toString();
  }

  public  String getSubjectName() {
    return cert.getSubjectX500Principal().toString();
  }

  public  byte[] getSubjectKeyID() {
    return subjectPublicKeyId.getBytes();
  }
  
  public KeyIdentifier getSubjectKeyId() {
    return subjectPublicKeyId;
  }
  
  public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
    return cert.getSubjectPKI();
  }
  
  public  byte[] getSubjectUserID() {
	// A UID carried in the dedicated extension as an OCTET STRING takes priority; otherwise the
	// UID field of the certificate body is returned.
	ASN1Encodable obj = cert.getExtensionParsedValue(DSTUObjectIdentifiers.id_cipher_UID);
	if( obj != null && obj instanceof ASN1OctetString )
		return ((ASN1OctetString) obj).getOctets();
    return cert.getSubjectUID();
  }
  
  public byte[] getIssuerKeyID() {
    return getIssuerKeyId().getBytes();
  }
  
  public KeyIdentifier getIssuerKeyId() {
    return issuerPublicKeyId;
  }
  
  public  byte[] getIssuerSubjectKeyID() {
    return getIssuerKeyID();
  }
  
  public boolean[] getKeyUsage() {
    return cert.getKeyUsage();
  }
  
  protected String getSubjectDirectoryAttributeString(DERObjectIdentifier oid) {
	// Returns the text of the first value of the given subject directory attribute, or null when
	// the attribute is absent or has no values; any further values are ignored.
	ASN1Set values = cert.getSubjectDirectoryAttributeValues(oid);
	if( null == values || values.size() == 0 )
		return null;
	
	DEREncodable t = values.getObjectAt(0);
	return t.toString();
  }
  
  @Override
  public Set<String> getSubjectTelephoneNumbers() {
	// Collects every string value of the telephone-number attribute in encoding order; non-string
	// values are skipped, and repeated numbers appear once because the result is a set.
	ASN1Set values = cert.getSubjectDirectoryAttributeValues(DSTUObjectIdentifiers.id_at_telephoneNumber);
	if( null == values || values.size() == 0 )
		return Collections.emptySet();
	
	LinkedHashSet<String> telephoneNumbers = new LinkedHashSet<String>();
	Enumeration<?> en = values.getObjects();
	while( en.hasMoreElements() ) {
		DEREncodable t = (DEREncodable) en.nextElement();
		if( t instanceof DERString ) {
			DERString derStr = (DERString) t;
			telephoneNumbers.add(derStr.getString());
		}
	}
	return telephoneNumbers;
  }
  
  public  String getCustomId() {
	return getSubjectDirectoryAttributeString( DSTUObjectIdentifiers.extUserID );
  }
  
  @Override
  public  String getEDRPOU() {
	return getSubjectDirectoryAttributeString( DSTUObjectIdentifiers.EDRPOU_Code );
  }
  
  @Override
  public  String getDRFOU() {
	return getSubjectDirectoryAttributeString( DSTUObjectIdentifiers.DRFOU_Code );
  }
  
  @Override
  public  String getPassport() {
	return getSubjectDirectoryAttributeString( DSTUObjectIdentifiers.passport );
  }
  
  @Override
  public  String getEDDRUN() {
	return getSubjectDirectoryAttributeString( DSTUObjectIdentifiers.id_ce_EDDRUN );
  }
  
  /**
   * Повертає список посилань на сервери мітокчасу (TSA) сертифікату.
   * @return список посилань на сервери мітокчасу (TSA) сертифікату.
   */
  public Collection<String> getTSAServers() {
	return timestampServers;
  }
  
  /**
   * Повертає список посилань на OCSP сервери емітента.
   * @return список посилань на OCSP сервери емітента.
   */
  public Collection<String> getIssuerOCSPServers() {
    return ocspServers;
  }
  
  /**
   * Повертає список посилань на сертифікати емітента.
   * @return список посилань на сертифікати емітента.
   */
  public Collection<String> getIssuerCertificateUrls() {
    // Unlike the TSA and OCSP lists, this collection comes straight from the wrapped certificate
    // on each call rather than being wrapped once at construction.
    return cert.getIssuerCertificateUrls();
  }
  
  public String toString() {
	return X509CertHelper.getCertNamesSerialKeyIdValidityText(this);
  }  
  
  public  byte[] getDEREncoded() {
    // Encoding failures become an unchecked exception here, so callers of this variant need not
    // handle a checked one; `getEncoded` below throws a checked `CertificateEncodingException`
    // instead.
    try {
      return cert.getEncoded();
    }
    catch(java.io.IOException e) {
      throw new CCX509RuntimeException(new CertificateEncodingException(e.toString(), e));
    }
  }
  
  public List<String> getExtendedKeyUsage() throws CertificateParsingException {
    return cert.getExtendedKeyUsage();
  }
  
  
  public List<? extends ASN1ObjectIdentifier> getExtendedKeyUsageOids() throws CertificateParsingException {
    return cert.getExtendedKeyUsageOids();
  }
  
  public boolean checkExtendedKeyUsage(String keyPurposeOid) {
	return cert.checkExtendedKeyUsage(keyPurposeOid);
  }
  
  public boolean isCA() {
      return cert.isCA();
  }
  
  @Override
  public boolean isTemporary() {
    return cert.isTemporary();
  }
  
  public byte[] getPublicKeyBytes()
  {
      // Reads the raw contents of the subject public key BIT STRING; some keys are stored wrapped
      // in an OCTET STRING, and the code below removes that wrapper.
      byte[] key_bytes = cert.getTBSCert().getSubjectPublicKeyInfo()
      .getPublicKeyData().getBytes();
      // If the bytes do not parse as ASN.1, or parse as something other than an OCTET STRING, the
      // unparsed key bytes are returned unchanged.
      try {
          DERObject encapsed = ASN1Object.fromByteArray(key_bytes);
          
          if (encapsed instanceof ASN1OctetString) {
              key_bytes = ((ASN1OctetString) encapsed).getOctets();
          }
      } catch (IllegalArgumentException e) {
        ;
      } catch (IOException e) {
        ;
      }

      return key_bytes;
  }
  
  public byte[] getExtension(String oid_string) {
    // Returns whatever the wrapped certificate returns for the OID, or null if the extension is
    // absent.
    byte[] extension_value = cert.getExtensionValue(oid_string);

    return extension_value;
  }
  
  public String toHTML() {
	return CertificateHTMLFormatter.toHTML( this );
  }
  
  public String get_profile_id() {
    // The profile extension is expected to be a sequence whose first element is the profile OID;
    // any other shape, an empty sequence or a missing extension gives null.
    Object ext_value = cert.getExtensionParsedValue(DSTUObjectIdentifiers.ext_cipher_profile);
    if( ext_value instanceof ASN1Sequence && ((ASN1Sequence) ext_value).size() > 0 )
    {
      ASN1Sequence obj_id_seq = (ASN1Sequence) ext_value; 
      DEREncodable obj = obj_id_seq.getObjectAt(0);
      if( obj instanceof ASN1ObjectIdentifier )
      {
          return ((ASN1ObjectIdentifier) obj).getId();
      }
    }
    
    return null;
  }
  
  @Override
  public  String getEmail() {
	byte[] extVal = getExtension(X509Extensions.SubjectAlternativeName.getId());
	if( null == extVal )
	  return null;
	
	try {
		// The extension value is decoded into the sequence of GeneralName entries from the subject
		// alternative name.
		ASN1Sequence derSeq = DERSequence.getInstance(DSTUCertificate.fromExtensionValue(extVal));
		Enumeration<?> it = derSeq.getObjects();
		while( it.hasMoreElements() ) {
			GeneralName genName = GeneralName.getInstance(it.nextElement());
			// Only the first rfc822Name entry is returned; later e-mail names and all other name
			// kinds are ignored.
			if( genName.getTagNo() != 1 ) // rfc822Name
				continue;
			
			String email = ((DERString) genName.getName()).getString();
			return email;
		}
	} catch (IOException e) {
	  DebugHelper.println("getEmail(): exception encountered");
	  DebugHelper.println( e.toString() );
	}
	
	return null;
  }  
  
  public boolean isQualifiedCert() {
	// Qualified status is decided only by the presence of the compliance statement OID among the
	// cached QC statements; the statement's content is not inspected.
	Map<String,QCStatement> qcStatements = getQcStatements();
	if( qcStatements.containsKey(DSTUObjectIdentifiers.id_ua_diglow_qcs_QcCompliance.getId()) )
		return true;
	return false;
  }
  
  public boolean isPrivateKeyOnQSCD() {
    Map<String,QCStatement> qcStatements = getQcStatements();
    if( qcStatements.containsKey(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD.getId()) )
      return true;
    return false;  
  }
  
  /**
   * Static variant that parses the QC statements extension from any extensions block; it does not
   * use or fill this instance's cache.
   */
  public static Map<String,QCStatement> getQcStatements(X509Extensions extensions) {
	  ply.bouncycastle.asn1.x509.X509Extension ext = extensions.getExtension(ply.bouncycastle.asn1.x509.X509Extension.qCStatements);
	  if( null == ext )
		  return Collections.emptyMap();
	  
	  LinkedHashMap<String,QCStatement> qcStatements = new LinkedHashMap<String,QCStatement>();
	  ASN1Encodable extValue = null;
	  // A failure to parse the extension value is logged and the method returns an empty map, not
	  // an exception.
	  try {
		  extValue = ext.getParsedValue();
	  } catch(Exception e) {
		  DebugHelper.println("CCX509Certificate:getQcStatements: error in QCStatement: " + e.getLocalizedMessage());
	  }
	  if( null != extValue && extValue instanceof ASN1Sequence )
	  {
		  try {
		      // Statements are keyed by their statement OID; if two statements share an OID the
		      // later one replaces the earlier one. A failure midway is logged and leaves the
		      // statements read so far in the map.
		      ASN1Sequence seq = (ASN1Sequence) extValue; 
		      for(int index=0; index < seq.size(); ++index) {
		    	  QCStatement qcStatement = QCStatement.getInstance(seq.getObjectAt(index));
		    	  qcStatements.put( qcStatement.getStatementId().getId(), qcStatement );
		      }
		  } catch(Exception e) {
			  DebugHelper.println("CCX509Certificate:getQcStatements: error in QCStatement: " + e.getLocalizedMessage());
			  DebugHelper.println( e );
		  }
	  }
	  
	  return qcStatements;
  }
  
  /**
   * Synchronized, so concurrent first calls parse the extension only once; after that, the cached
   * map is returned without reparsing.
   */
  private synchronized Map<String,QCStatement> getQcStatements() {
	Map<String,QCStatement> qcStatements = this.qcStatements.get();
	if( null != qcStatements )
	  return qcStatements;
	
	// Parsing follows the same rules as the static variant; a missing or malformed extension gives
	// an empty or partial map, and that result is cached too, so parsing is not retried.
	qcStatements = new LinkedHashMap<String,QCStatement>();
	ASN1Encodable extValue = cert.getExtensionParsedValue(ply.bouncycastle.asn1.x509.X509Extension.qCStatements);
	if( null != extValue && extValue instanceof ASN1Sequence )
	{
	  try {
	      ASN1Sequence seq = (ASN1Sequence) extValue; 
	      for(int index=0; index < seq.size(); ++index) {
	    	  QCStatement qcStatement = QCStatement.getInstance(seq.getObjectAt(index));
	    	  qcStatements.put( qcStatement.getStatementId().getId(), qcStatement );
	      }
	  } catch(Exception e) {
	    DebugHelper.println("CCX509Certificate:getQcStatements: error in QCStatement: " + e.getLocalizedMessage());
	    DebugHelper.println( e );
	  }
	}

	this.qcStatements.compareAndSet(null, qcStatements);
	return qcStatements;
  }

  public  boolean is_reinforced() {
    // Returns true only when the certificate policies extension is a sequence and one of its
    // policy identifiers equals the reinforced policy OID; a malformed policy entry ends the
    // search with false.
    ASN1Encodable obj = cert.getExtensionParsedValue(ply.bouncycastle.asn1.x509.X509Extension.certificatePolicies);
    if( null == obj )
    	return false;
    if( !(obj instanceof ASN1Sequence) )
	    return false;
	    
    try {
		ASN1Sequence seq_of_policies = (ASN1Sequence) obj;
		Enumeration<?> en = seq_of_policies.getObjects();
		while( en.hasMoreElements() ) {
			PolicyInformation policy_info = PolicyInformation.getInstance(en.nextElement());
			if( !policy_info.getPolicyIdentifier().equals(DSTUObjectIdentifiers.reinforced_cert_policy_oid) )
				continue;
			
			return true;
		}
	} catch (IllegalArgumentException e) {
		;
	}
	
    return false;
  }
  
  /**
   * Повертає строкове представлення граничного значення сумової вартості для
   * операцій з поточним сертифікатом (QCStatement LimitValue) у форматі
   * "валюта:сума:експонента".
   * @return граничне значення сумової вартості для операцій з поточним сертифікатом
   * або null, якщо його не задано.
   */
  public String get_qc_limit_value() {
	// Example: an alphabetic currency "UAH", amount 5 and exponent 3 give "UAH:5:3"; a numeric
	// currency code is written as its number instead.
	Map<String,QCStatement> qcStatements = getQcStatements();
	try {
		QCStatement qcStatement = (QCStatement) qcStatements.get(ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue.getId());
		if( null == qcStatement )
		    return null;
		
		MonetaryValue value = MonetaryValue.getInstance( qcStatement.getStatementInfo() );
	  	StringBuffer sb = new StringBuffer();
	  	
	  	Iso4217CurrencyCode currency = value.getCurrency();
	  	if( currency.isAlphabetic() )
	  		sb.append( currency.getAlphabetic() );
	  	else
	  		sb.append( currency.getNumeric() );
	  	
	  	sb.append(':');
	  	sb.append( value.getAmount() );
	  	
	  	sb.append(':');
	  	sb.append( value.getExponent() );
		  	  	
	  	return sb.toString();
	} catch (Exception e) {
		throw new CCX509RuntimeException("Помилка у форматі QCStatements", e );
	}
  }
  
  @Override
  public  boolean isValidNow() {
    return cert.isValidNow();
  }
  
  public void checkValidity() throws CertificateNotYetValidException, CertificateExpiredException {
    checkValidity(new Date());
  }
  
  /**
   * Both bounds are inclusive: a date exactly equal to notBefore or notAfter passes, because
   * `before` and `after` are strict comparisons.
   */
  public void checkValidity(Date date) throws CertificateNotYetValidException, CertificateExpiredException {
    Date not_before = getNotBefore();
    Date not_after = getNotAfter();
    
    if (date.before(not_before)) {
      throw new CertificateNotYetValidException(String.format("Сертифікат ще не діє на дату %s.", X509CertHelper.getCertDateText(date)));
    }
    if (date.after(not_after)) {
      throw new CertificateExpiredException(String.format("Закінчився термін дії сертифікату на дату %s.", X509CertHelper.getCertDateText(date)));
    }
  }
  
  public int getBasicConstraints() {
    // Follows the `X509Certificate` contract: -1 when the extension is missing or the certificate
    // is not a CA, `Integer.MAX_VALUE` when a CA has no path length limit, otherwise the limit
    // itself (for example 0 for a CA that may sign only end-entity certificates).
    BasicConstraints bc = cert.getBasicConstraints();
    if( null == bc || !bc.isCA() )
      return -1;
    
    BigInteger path_length = bc.getPathLenConstraint();
    if( null == path_length )
        return Integer.MAX_VALUE;
    return path_length.intValue();
  }
  
  /**
   * Builds the `X509Certificate` alternative-names shape: each entry is a two-element list of the
   * integer tag and a value. Returns null when the extension is absent, and turns a malformed name
   * into `CertificateParsingException`.
   */
  protected Collection<List<?>> altNames_to_collection(ASN1Encodable obj) throws CertificateParsingException {
    if (null == obj) {
        return null;
    }
    
    try {
        @SuppressWarnings("rawtypes")
        Vector<List<?>> coll = new Vector<List<?>>();
        GeneralNames names = GeneralNames.getInstance(obj);
        
        GeneralName[] name_list = names.getNames();
        for (int i = 0; i < name_list.length; i++) {
            GeneralName name = name_list[i];
            
            @SuppressWarnings("rawtypes")
            Vector<Object> list = new Vector<Object>(); 
            int tagNo = name.getTagNo();
            
            list.add(tagNo);
            
            // Name kinds that have no string form, and any tag above registeredID, are returned as
            // their DER-encoded bytes.
            if (tagNo == GeneralName.otherName || tagNo == GeneralName.x400Address || tagNo == GeneralName.ediPartyName
                    || tagNo > GeneralName.registeredID) {
                byte[] bytes = name.getName().getDERObject().getDEREncoded();
                list.add(bytes);
            } else if (tagNo == GeneralName.iPAddress) {
                // IP address octets are turned into text through `InetAddress`; only 4 or 16
                // octets are accepted, and any other length fails and becomes a
                // `CertificateParsingException` through the catch below.
                byte[] addr = ASN1OctetString.getInstance(name.getName()).getOctets();
                list.add(ipAddressToString(addr));
            } else if (name.getName() instanceof DERString) {
                list.add(((DERString) name.getName()).getString());
            } else {
                String str = name.getName().toString();
                list.add(str);
            }
            
            coll.add(list);
        }
        
        return coll;
    } catch(IllegalArgumentException e) {
        throw new CertificateParsingException(e);
    }
  }
  
  /**
   * The resulting `UnknownHostException` is rethrown as `IllegalArgumentException` so that
   * `altNames_to_collection` reports it as a parsing error.
   */
  private static String ipAddressToString(byte[] addr) {
    try {
        return InetAddress.getByAddress(addr).getHostAddress();
    } catch (UnknownHostException e) {
        throw new IllegalArgumentException(e);
    }
  }
  
  @Override
  public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException
  {
      ASN1Encodable obj = cert.getExtensionParsedValue(ply.bouncycastle.asn1.x509.X509Extension.issuerAlternativeName);

      return altNames_to_collection( obj );
  }
  
  @Override
  public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
      ASN1Encodable obj = cert.getExtensionParsedValue(ply.bouncycastle.asn1.x509.X509Extension.subjectAlternativeName);

      return altNames_to_collection( obj );
  }
  
  @SuppressWarnings("deprecation")
  public static boolean[] bitstring_to_boolean_array(DERBitString bs) {
	  if (bs == null)
		  return null;
	  byte[] bytes = bs.getBytes();
	  // The array length is the bit count minus the unused padding bits; for example, 2 bytes with
	  // 3 pad bits give 13 flags, and flag 9 is read from byte 1 with mask 1<<1.
	  boolean[] bools = new boolean[bytes.length * 8 - bs.getPadBits()];
	  for (int bitNo = 0; bitNo < bools.length; bitNo++) {
		  final byte b = bytes[bitNo / 8];
		  bools[bitNo] = (b & (1 << (bitNo & 7))) != 0; // bits of each byte are read least significant first
	  }
	  return bools;
}
  
  @Override
  public boolean[] getIssuerUniqueID() {
	  DERBitString bs = cert.getTBSCert().getIssuerUniqueId();
	  return bitstring_to_boolean_array(bs);
  }
  
  @Override
  public boolean[] getSubjectUniqueID() {
	  DERBitString bs = cert.getTBSCert().getSubjectUniqueId();
	  return bitstring_to_boolean_array(bs);
  }
  
  @Override
  public X500Principal getIssuerX500Principal() {
    return cert.getIssuerX500Principal();
  }
  
  @Override
  public Principal getIssuerDN() {
	return getIssuerX500Principal();
  }
  
  @Override
  public X500Principal getSubjectX500Principal() {
	return cert.getSubjectX500Principal();
  }
  
  @Override
  public Principal getSubjectDN() {
	return getSubjectX500Principal();
  }
  
  @Override
  public BigInteger getSerialNumber() {
    return cert.getSerialNumber();
  }
  
  @Override
  public String getSigAlgName() {
    return sigAlgName;
  }
  
  @Override
  public String getSigAlgOID() {
    return cert.getSigAlgOID();
  }
  
  public ASN1ObjectIdentifier getSignatueAlgOid() {
	  return cert.getSignatureAlgOid();
  }
  
  @Override
  public byte[] getSigAlgParams() {
    // Always null, so callers see no signature algorithm parameters for these certificates.
    return null;
  }
  
  @Override
  public byte[] getSignature() {
    return cert.getSignature();
  }
  
  @Override
  public byte[] getTBSCertificate() {
    return cert.getTBSCert().getDEREncoded();
  }
  
  @Override
  public int getVersion() {
    return cert.getVersion();
  }
  
  @Override
  public byte[] getEncoded() throws CertificateEncodingException {
    try {
      return cert.getEncoded();
    }
    catch(IOException e) {
      throw new CertificateEncodingException(e);
    }
  }
  
  @Override
  public PublicKey getPublicKey() {
    return cert.getPublicKey();
  }
  
  @Override
  public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
	// Maps the signature OID to a JCE algorithm name and verifies through the standard `Signature`
	// API from the named provider; an unmapped OID is reported as `NoSuchAlgorithmException`.
	String sigAlgName;
	try {
		sigAlgName = JCEHelper.sigAlgOidToName( getSignatueAlgOid() );
	} catch (CCX509UnsupportedAlgorithmException e) {
		throw new NoSuchAlgorithmException(e);
	}
	Signature engine = Signature.getInstance(sigAlgName, sigProvider);
	engine.initVerify(key);
	engine.update( getTBSCertificate() );
	// Following the `X509Certificate` contract, a failed check throws rather than returning false.
	if( false == engine.verify( getSignature() ) )
		throw new SignatureException("Недійсний цифровий підпис сертифіката.");
  }
  
  @Override
  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
	// Verification here is done by the wrapped certificate, not through a JCE provider.
	if( !cert.verifySign(key) )
		throw new SignatureException("Недійсний цифровий підпис сертифіката.");
  }
  
  public boolean hasUnsupportedCriticalExtension() {
	  return !unsupportedCriticalExtensionOIDs.isEmpty();
  }
  
  public Set<String> getUnsupportedCriticalExtensionOIDs() {
	  return Collections.unmodifiableSet(unsupportedCriticalExtensionOIDs);
  }
  
  public Set<String> getCriticalExtensionOIDs() {
    // Returns a new mutable set on each call, or null when the certificate has no extensions at
    // all; the constructor relies on getting a fresh copy.
    X509Extensions exts = cert.getTBSCert().getExtensions();
    if( null == exts )
      return null;
    
    ASN1ObjectIdentifier[] oids = exts.getCriticalExtensionOIDs();
    Set<String> set = new java.util.HashSet<String>();
    for(int index=0; index < oids.length; ++index)
      set.add( oids[index].getId() );
    return set;
  }
  
  public Set<String> getNonCriticalExtensionOIDs() {
    X509Extensions exts = cert.getTBSCert().getExtensions();
    if( null == exts )
      return null;
    
    ASN1ObjectIdentifier[] oids = exts.getNonCriticalExtensionOIDs();
    Set<String> set = new java.util.HashSet<String>();
    for(int index=0; index < oids.length; ++index)
      set.add( oids[index].getId() );
    return set;
  }
  
  @Override
  public byte[] getExtensionValue(String oid) {
    return cert.getExtensionValue(oid);
  }
  
  public BigInteger get_subject_serial_number() {
    return cert.getSerialNumber();
  }
  
  public OtherCertID get_other_cert_id(CryptoConfig cryptoConfig) throws CertificateEncodingException {
    // The digest algorithm is chosen by the crypto config for this certificate, and the hash
    // covers the full encoded certificate. If two threads compute at once, the first value stored
    // is kept, but each caller receives the one it computed.
    OtherCertID otherCertId = other_cert_id.get();
    if( otherCertId == null ) try {
      Hash digest = cryptoConfig.getHasherForESSCertIDv2(this);
      byte[] certificate_bytes = getEncoded();
      digest.update(certificate_bytes);
      byte[] digestValue = digest.doFinal();
      AlgorithmIdentifier digestAlgId = digest.getAlgId();
      otherCertId = new OtherCertID(digestAlgId, digestValue, get_IssuerSerial());
      other_cert_id.compareAndSet(null, otherCertId);
    }
    catch(CCX509UnsupportedAlgorithmException e) {
      throw new CertificateEncodingException(e);
    }
    
    return otherCertId;
  }
  
  public OtherCertIdWithQuirks getOtherCertIdWithQuirks(AlgorithmIdentifier hashAlgId, boolean quirks) throws CertificateEncodingException, CCX509UnsupportedAlgorithmException {
	  // Slot 0 caches the plain form and slot 1 the quirks form.
	  int index = quirks ? 1 : 0;
	  OtherCertIdWithQuirks certId = otherCertIdWithQuirks.get(index);
	  // A cached value is reused only if its hash algorithm matches the request. Because
	  // `compareAndSet` stores only into an empty slot, a slot already holding another algorithm
	  // keeps that value, and the requested one is recomputed on every call.
	  if( null == certId || !certId.getAlgorithmHash().equals(hashAlgId) ) try {
		  Hash digest = DigestFactory.getInstance(hashAlgId);
	      byte[] certificate_bytes = getEncoded();
	      digest.update(certificate_bytes);
	      byte[] digestValue = digest.doFinal();
	      AlgorithmIdentifier digestAlgId = digest.getAlgId();
	      certId = new OtherCertIdWithQuirks(digestAlgId, digestValue, new IssuerSerialWithQuirks(quirks, get_IssuerSerial()) );
	      otherCertIdWithQuirks.compareAndSet(index, null, certId);
	  } catch(CCX509UnsupportedAlgorithmException e) {
		  // The unsupported-algorithm error is rethrown with the requested algorithm OID in the
		  // message.
		  throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуваний алгоритм гешування для OtherCertID: %s.", hashAlgId.getAlgorithm()), e);
	  }
  
	  return certId;
  }
  
  /**
   * Shares the slots with the overload above and returns any cached value without checking its
   * hash algorithm, so whichever overload fills a slot first decides what this one returns.
   */
  public OtherCertIdWithQuirks getOtherCertIdWithQuirks(CryptoConfig cryptoConfig, boolean quirks) throws CertificateEncodingException {
	  int index = quirks ? 1 : 0;
	  OtherCertIdWithQuirks certId = otherCertIdWithQuirks.get(index);
	  if( null == certId ) try {
	      Hash digest = cryptoConfig.getHasherForESSCertIDv2(this);
	      byte[] certificate_bytes = getEncoded();
	      digest.update(certificate_bytes);
	      byte[] digestValue = digest.doFinal();
	      AlgorithmIdentifier digestAlgId = digest.getAlgId();
	      certId = new OtherCertIdWithQuirks(digestAlgId, digestValue, new IssuerSerialWithQuirks(quirks, get_IssuerSerial()) );
	      otherCertIdWithQuirks.compareAndSet(index, null, certId);
	  } catch (CCX509UnsupportedAlgorithmException e) {
		  throw new CertificateEncodingException(e);
	  }
	  
	  return certId;
  }
  
  /**
   * Built fresh on each call: the issuer name is wrapped as a single GeneralName and paired with
   * this certificate's serial number.
   */
  public IssuerSerial get_IssuerSerial() {
	  return new IssuerSerial(
			  new GeneralNames(new GeneralName(getCertificate().getIssuer())),
			  new DERInteger(get_subject_serial_number())
	  );
  }
  
  public IssuerAndSerial getIssuerAndSerial() {
	  return issuerAndSerial;
  }
  
  /**
   * Hashes the DER encoding with the config-chosen algorithm and caches the result under the same
   * first-stored-wins rule as `get_other_cert_id`. An encoding failure surfaces as the unchecked
   * exception from `getDEREncoded`.
   */
  public ESSCertIDv2 get_ESSCertIDv2(CryptoConfig cryptoConfig) throws CertificateEncodingException {
    ESSCertIDv2 essCertId = ess_cert_id.get();
    if( null == essCertId ) try {
          Hash digest = cryptoConfig.getHasherForESSCertIDv2(this);
          byte[] certBytes = getDEREncoded();
          digest.update(certBytes);
          byte[] digestValue = digest.doFinal();
          AlgorithmIdentifier digestAlgId = digest.getAlgId();
          essCertId = new ESSCertIDv2(digestAlgId, digestValue, get_IssuerSerial());
          ess_cert_id.compareAndSet(null, essCertId);
    }
    catch(CCX509UnsupportedAlgorithmException e) {
    	  throw new CertificateEncodingException(e);
    }
    
    return essCertId;
  }
  
  /**
   * Повертає ідентифікатор сертифіката у форматі ESSCertIDv2, яке відповідає
   * криптографічній геш-функції, вказаній в якості параметра digestAlgId.
   * @param cryptoConfig конфігурація криптографічних служб 
   * @param digestAlgId алгоритм для обчислення гешу поточного сертифікату.
   * @return ідентифікатор сертифіката ESSCertIDv2 з гешем за вказаним алгоритмом.
   * @throws CertificateEncodingException
   * @throws CCX509UnsupportedAlgorithmException якщо вказаний алгоритм гешування не підтримується.
   */
  public ESSCertIDv2 get_ESSCertIDv2(CryptoConfig cryptoConfig, AlgorithmIdentifier digestAlgId) throws CertificateEncodingException, CCX509UnsupportedAlgorithmException {
	  // The cached default identifier is returned when its hash algorithm already matches the
	  // request; for any other algorithm a new identifier is computed on each call and not cached.
	  ESSCertIDv2 ess_cert_id = get_ESSCertIDv2(cryptoConfig);
	  if( ess_cert_id.getHashAlgorithm().equals(digestAlgId) )
		  return ess_cert_id;
	  
      Hash digest = DigestFactory.getInstance(digestAlgId);
      byte[] certBytes = getDEREncoded();
      digest.update(certBytes);
      byte[] digestValue = digest.doFinal();
      ess_cert_id = new ESSCertIDv2(digestAlgId, digestValue, get_IssuerSerial());
      return ess_cert_id;
  }
  
  public IssuerAndSerialNumber get_issuer_and_serial_number() {
    return new IssuerAndSerialNumber(cert.getIssuer(), cert.getSerial());
  }
  
  public CertificateIdentifierInfo getCertificateId() {
    return new CertificateIdentifier(get_issuer_and_serial_number(), getSubjectKeyId());
  }
  
  public boolean equals_to(SignerIdentifier sid) {
    // A tagged signer identifier carries a subject key identifier, matched by comparing raw bytes;
    // an untagged one carries issuer and serial number.
    DEREncodable sid_obj = sid.getId();
    
    if( sid.isTagged() )
    {
      if( !(sid_obj instanceof ASN1OctetString) )
          return false;
      
      ASN1OctetString skid_ostr = (ASN1OctetString) sid_obj;
      
      if( Arrays.areEqual(getSubjectKeyID(), skid_ostr.getOctets()) )
        return true;
      
      return false;
    }
    
    try {
        // A value that cannot be read as issuer and serial number means no match, not an error.
        IssuerAndSerialNumber issuer_and_serial = IssuerAndSerialNumber.getInstance(sid_obj);
        
        if( !issuer_and_serial.equals(get_issuer_and_serial_number()) )
          return false;
    }
    catch(IllegalArgumentException e) {
      return false;
    }
    
    return true;
  }
  
  @Override
  public boolean equals(Object o) {
	  // Equality rests only on the subject key identifier: another wrapper, a bare
	  // `KeyIdentifier`, or a `DSTUCertificate` with the same key id all count as equal.
	  if( null == o )
		  return false;
	  
	  if( o instanceof CCX509Certificate ) {
		  CCX509Certificate right = (CCX509Certificate) o;
		  // The cached hash code is derived from the subject key id, so unequal hash codes rule
		  // out equal key ids and save the full comparison.
		  if( hashCode() != right.hashCode() )
			  return false;
		  if( getSubjectKeyId().equals(right.getSubjectKeyId()) )
			  return true;
		  return false;
	  }
	  
	  if( o instanceof KeyIdentifier ) {
		  if( getSubjectKeyId().equals(o) )
			  return true;
		  return false;
	  }

	  if( o instanceof DSTUCertificate ) {
		  DSTUCertificate right = (DSTUCertificate) o;
		  if( getSubjectKeyId().equals(right.getSubjectKeyId()) )
			  return true;
		  return false;
	  }
	  
	  return super.equals(o);
  }
  
  @Override
  public int hashCode() {
	  return hashCodeValue;
  }

  public boolean canSign() {
    return cert.canSign();
  }
  
  public boolean canEncrypt() {
	// Encryption needs key agreement and is refused when the key usage restricts the key to
	// deciphering only; `canDecrypt` applies the mirror rule for enciphering only.
	return cert.canKeyAgreement() && !cert.checkKeyUsage(8); // decipherOnly
  }

  public boolean canDecrypt() {
	return cert.canKeyAgreement() && !cert.checkKeyUsage(7); // encipherOnly
  }

  public boolean canKeyAgreement() {
    return cert.canKeyAgreement();
  }
  
  public boolean isRoot() {
    // A certificate counts as root when the wrapped certificate reports itself self-signed.
    return getCertificate().isSelfSigned();
  }
  
  @Override
  public DERObject getDERObject() {
	  return cert.getDERObject();
  }

  @Override
  public boolean isForDigitalStamping() {
    return cert.checkExtendedKeyUsage(DSTUObjectIdentifiers.UAExtKeyUsage_Stamp); 
  }

  @Override
  public Validity getValidity() {
    // A new `Validity` is built on each call from the current notBefore and notAfter dates.
    return new Validity(getNotBefore(), getNotAfter());
  }
  
  @Override
  public String getIITStylePrivateKeyMediaName() {
	  try {
		// Returns the name for the first extended key usage OID that maps to one; null if none
		// maps or the extension cannot be parsed.
		List<? extends ASN1ObjectIdentifier> extendedKeyUsages = getExtendedKeyUsageOids();
		for (ASN1ObjectIdentifier extendedKeyUsage : extendedKeyUsages) {
		    String name = IITExtendedKeyUsage.iitMediaOidToText(extendedKeyUsage);
		    if( null != name )
		    	return name;
		}
	} catch (CertificateParsingException e) {
		return null;
	}
	
    return null;
  }

  @Override
  public X509Certificate getX509Certificate() {
    // The wrapper already is an `X509Certificate`, so no conversion is needed.
    return this;
  }
  
}
