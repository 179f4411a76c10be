/*
 * Wraps one certification request, either PKCS#10 or a registered PKCS#7 request, in a small DER
 * SEQUENCE. The SEQUENCE holds a version, an optional generation time and an explicitly tagged
 * OCTET STRING with the raw request, where tag 0 marks PKCS#10 and tag 1 marks PKCS#7. Instances
 * come from the getInstance factory, the SEQUENCE-parsing constructor or the two constructors that
 * wrap a built request, and toASN1Object writes the same layout back. Accessors parse
 * request_bytes on first use and cache the result in p10 or pkcs7. For PKCS#7 the inner PKCS#10 is
 * taken from the registered request, and most subject, extension and key-usage queries then read
 * that PKCS#10.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.CCX509CertificateRequestType;
import com.lorrivel.ccx509.CCX509CertificationRequestInfo;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.certs.CertificateHTMLFormatter;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.certs.RegisteredCertRequest;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10CertificateRequest;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Principal;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.Attribute;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.Time;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import ply.bouncycastle.asn1.x509.X509Name;

public class CertificateRequestContainer extends ASN1Encodable implements CCX509CertificationRequestInfo{

  protected int version; //версія контейнера
  /**
   * Null when the container SEQUENCE has two elements. In that case toASN1Object leaves the
   * element out, so the encoded size is again 2.
   */
  protected Time gen_date; // generation date, optional
  /**
   * Assigned exactly once in every constructor. In the SEQUENCE constructor the switch either
   * assigns it or throws.
   */
  protected final CCX509CertificateRequestType requestType;
  /**
   * The raw DER request kept by the container. get_bytes hands out copies, so callers and the lazy
   * parsers never share this array.
   */
  protected byte[] request_bytes; // either PKCS#10 or registered (PKCS#7) request
  /**
   * Lazily filled cache. For a PKCS#7 container it holds the PKCS#10 taken out of the registered
   * request, not a parse of request_bytes.
   */
  protected PKCS10CertificateRequest p10 = null;
  /**
   * Lazily filled cache, only used when requestType is PKCS7.
   */
  protected RegisteredCertRequest pkcs7 = null;
  /**
   * Merged result of the extensionRequest attributes. It stays null, and is rebuilt on each call,
   * while the request carries no such attribute.
   */
  protected X509Extensions requested_extensions = null;
  
  /**
   * Context tag numbers used in the encoded container. get_type also returns them as plain ints.
   */
  public static final int PKCS10_REQUEST = 0;
  public static final int PKCS7_REQUEST = 1;
  
  /**
   * Returns null or an existing instance unchanged and parses an ASN1Sequence directly. A byte[]
   * is decoded as one DER object that must be a SEQUENCE; any other argument type is rejected. An
   * empty array makes readObject return null, which becomes the "EOF" IOException. A top-level
   * object that is not a SEQUENCE fails the cast. Both cases surface as
   * CCX509InvalidFormatException.
   */
  public static CertificateRequestContainer getInstance(Object o) throws CCX509InvalidFormatException{
    if(o == null || o instanceof CertificateRequestContainer) return (CertificateRequestContainer)o;
    else if(o instanceof ASN1Sequence) return new CertificateRequestContainer((ASN1Sequence)o);
    else if(o instanceof byte[]){
      try{
        ByteArrayInputStream bIs = new ByteArrayInputStream((byte[])o);
        ASN1InputStream aIn = new ASN1InputStream(bIs);
        ASN1Sequence  seq = (ASN1Sequence)aIn.readObject();
        // Only the first DER object is read, so bytes after it are not examined.
        aIn.close();
        if(seq != null) return new CertificateRequestContainer(seq);
        else throw new IOException("EOF");
      }catch(IOException e){
        throw new CCX509InvalidFormatException("неприпустимий формат контейнеру із запитом на сертифікацію.", e);
      }catch(ClassCastException e){
        throw new CCX509InvalidFormatException("неприпустимий формат контейнеру із запитом на сертифікацію.", e);
      }
    }else throw new CCX509InvalidFormatException("непідтримуваний об'єкт у фабриці: "+o.getClass().getName());
  }
  
  /**
   * Accepts exactly two or three elements. With three, element 1 must be a Time and the tagged
   * request is element 2; with two, the tagged request follows the version directly. Example:
   * {INTEGER 0, [1] OCTET STRING} gives version 0, no date and PKCS7. Any failure inside the try,
   * including a wrong element type or the unknown-tag throw from the switch, is rewrapped by the
   * outer catch.
   */
  public CertificateRequestContainer(ASN1Sequence seq) throws CCX509InvalidFormatException{
    int seqSize = seq.size();
    if(seqSize < 2 || seqSize > 3)
      throw new CCX509InvalidFormatException("Неприпустимий розмір SEQUENCE контейнера із запитом на сертифікацію: "+seqSize);
    try{
      int index = 0;
      version = DERInteger.getInstance(seq.getObjectAt(index++)).getValue().intValue();
      // The index only advances past a date when one is present, which keeps the tagged object at
      // the right position for both sizes.
      if(seqSize == 3) gen_date = Time.getInstance(seq.getObjectAt(index++));
      else gen_date = null;
      ASN1TaggedObject tagged = (ASN1TaggedObject)seq.getObjectAt(index++);
      int tagNo = tagged.getTagNo();
      switch(tagNo){
        case PKCS10_REQUEST: requestType = CCX509CertificateRequestType.PKCS10; break;
        case PKCS7_REQUEST: requestType = CCX509CertificateRequestType.PKCS7; break;
        default: throw new CCX509InvalidFormatException("Неприпустимий формат контейнера із запитом на сертифікацію: тип запроса "+tagNo);
      }
      // explicit=true reads the OCTET STRING as the content inside the tag, which matches the
      // explicit DERTaggedObject written by toASN1Object.
      ASN1OctetString os = ASN1OctetString.getInstance(tagged, true);
      request_bytes = os.getOctets();
    }catch(Exception e){
      throw new CCX509InvalidFormatException("Неприпустимий формат контейнера із запитом на сертифікацію.", e);
    }
  }
  
  /**
   * Builds a version 0 container around an already built registered request. A null date leaves
   * the time out, and a non-null one is stored as GeneralizedTime. The pkcs7 cache is not set
   * here, so later accessors parse the stored DER bytes again.
   */
  public CertificateRequestContainer(RegisteredCertRequest request, Date gen_date){
    this.version = 0;
    this.gen_date = (gen_date == null)? null : new Time(new DERGeneralizedTime(gen_date));
    requestType = CCX509CertificateRequestType.PKCS7;
    request_bytes = request.getDEREncoded();
  }
  
  /**
   * Same as the registered-request constructor, but the container is marked PKCS10 and the p10
   * cache is left empty.
   */
  public CertificateRequestContainer(PKCS10CertificateRequest request, Date gen_date){
    this.version = 0;
    this.gen_date = (gen_date == null)? null : new Time(new DERGeneralizedTime(gen_date));
    requestType = CCX509CertificateRequestType.PKCS10;
    request_bytes = request.getDEREncoded();
  }
  
  /**
   * Writes version, then the date only if present, then the request under tag 0 or 1. The result
   * is the layout the SEQUENCE constructor accepts.
   */
  public DERObject toASN1Object(){
    ASN1EncodableVector v = new ASN1EncodableVector();
    v.add(new DERInteger(version));
    if(gen_date != null) v.add(gen_date);
    int tagNo;
    switch(requestType){
      case PKCS10: tagNo = PKCS10_REQUEST; break;
      case PKCS7: tagNo = PKCS7_REQUEST; break;
      default: throw new IllegalStateException();
    }
    DERTaggedObject tagged = new DERTaggedObject(true, tagNo, new DEROctetString(request_bytes));
    v.add(tagged);
    return new DERSequence(v);
  }
  
  /* (non-Javadoc)
   * @see CCX509CertificationRequestInfo#get_type()
   */
  public int get_type(){
    // Maps the enum back to the tag constants, for example PKCS7 gives 1. Any other enum value
    // raises IllegalStateException.
    switch(requestType){
      case PKCS10: return PKCS10_REQUEST;
      case PKCS7: return PKCS7_REQUEST;
      default: throw new IllegalStateException();
    }
  }
  
  /* (non-Javadoc)
   * @see CCX509CertificationRequestInfo#getType()
   */
  public CCX509CertificateRequestType getType(){
    return requestType;
  }

  /* (non-Javadoc)
   * @see CCX509CertificationRequestInfo#get_bytes()
   */
  public byte[] get_bytes(){
    // Defensive copy, so changes made by the caller cannot alter the stored request or what later
    // parses see.
    byte[] bytes = new byte[request_bytes.length];
    System.arraycopy(request_bytes, 0, bytes, 0, request_bytes.length);
    return bytes;
  }

  /* (non-Javadoc)
   * @see CCX509CertificationRequestInfo#get_date()
   */
  public Date get_date(){
    // Returns null when the container carried no generation time.
    return (gen_date == null)? null : gen_date.getDate();
  }
  
  /**
   * Building the text calls getSubjectKeyId, which may parse the request. If parsing fails, the
   * key id part prints as null.
   */
  public String toString(){
    StringBuffer sb = new StringBuffer();
    sb.append("Тип:\t"+requestType);
    sb.append("Дата:\t"+((gen_date == null)? "не вказана" : gen_date.getDate())+"\n");
    sb.append("Ід.ключа:\t"+getSubjectKeyId());
    return sb.toString();
  }
  
  /**
   * Picks the parser by request type and caches it in p10 or pkcs7. Any parsing or lookup
   * exception is logged and turned into null, so callers must handle a null result.
   */
  public KeyIdentifier getSubjectKeyId(){
    try{
      if(getType() == CCX509CertificateRequestType.PKCS10){
        if(p10 == null) p10 = PKCS10CertificateRequest.getInstance(get_bytes());
        KeyIdentifier subject_key_id = p10.get_subject_key_id();
        return subject_key_id;
      }else{
        if(pkcs7 == null) pkcs7 = RegisteredCertRequest.getInstance(get_bytes());
        return pkcs7.getSubjectKeyId();
      }
    }catch(Exception e){
      DebugHelper.println(e);
      return null;
    }
  }
  
  /* (non-Javadoc)
   * @see CCX509CertificationRequestInfo#getSubjectKeyID()
   */
  public byte[] getSubjectKeyID(){
    // Passes on the null from getSubjectKeyId when the request cannot be parsed or has no key id.
    KeyIdentifier key_id = getSubjectKeyId();
    if(key_id != null) return key_id.getBytes();
    else return null;
  }
  
  /**
   * For PKCS#7 the request info comes from the registered request itself rather than from its
   * inner PKCS#10. Errors are logged and give null.
   */
  public CertificationRequestInfo get_request_info(){
    try{
      if(getType() == CCX509CertificateRequestType.PKCS10){
        if(p10 == null) p10 = PKCS10CertificateRequest.getInstance(get_bytes());
        return p10.getCertificationRequestInfo();
      }else{
        if(pkcs7 == null) pkcs7 = RegisteredCertRequest.getInstance(get_bytes());
        return pkcs7.get_request_info();
      }
    }catch(Exception e){
      DebugHelper.println(e);
      return null;
    }
  }
  
  /* (non-Javadoc)
   * @see CCX509CertificationRequestInfo#toHTML()
   */
  public String toHTML(){
    // Loads p10 first, taking it from the registered request for PKCS#7 containers. A parsing
    // error returns null before any HTML is built.
    try{
      if(p10 == null){
        if(getType() == CCX509CertificateRequestType.PKCS10){
          p10 = PKCS10CertificateRequest.getInstance(get_bytes());
        }else{
          if(pkcs7 == null) pkcs7 = RegisteredCertRequest.getInstance(get_bytes());
          p10 = pkcs7.get_p10();
        }
      }
    }catch(Exception e){
      DebugHelper.println(e);
      return null;
    }
    CertificationRequestInfo info = p10.getCertificationRequestInfo();
    StringBuffer sb = new StringBuffer();
    sb.append("<html><body>");
    // The declared charset only matters once the returned String is written out as bytes in that
    // encoding.
    sb.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\"/>");
    sb.append("</head>\n");
    sb.append(CertificateHTMLFormatter.getCSS());
    sb.append("<h1>Інформація про запит на сертифікацію.</h1>\n");
    sb.append("<table class=\"data\" align=\"center\">");
    sb.append("<tr><td colspan=\"2\"><h3>Власник</h3></td></tr>\n");
    X509Name subject = info.getSubject();
    sb.append(CertificateHTMLFormatter.nameToHtml(subject));
    // Subject Public Key.
    sb.append("<tr><td colspan=\"2\"><h3>Відкритий ключ</h3></td></tr>\n");
    SubjectPublicKeyInfo pki = info.getSubjectPublicKeyInfo();
    sb.append(CertificateHTMLFormatter.dump_SubjectPKI(pki));
    // requested extensions
    X509Extensions extensions = p10.get_requested_extensions();
    sb.append(CertificateHTMLFormatter.dump_X509Extensions(extensions));
    // signature
    sb.append("<tr><td colspan=\"2\"><h3>Цифровий підпис</h3></td>\n");
    sb.append("<tr><td>Алгоритм</td><td>");
    ASN1ObjectIdentifier sigOID = p10.getSignatureAlgorithm().getAlgorithm();
    // Shows the DSTU name when the map knows the algorithm OID; otherwise the dotted OID string is
    // shown.
    String alg_name = DSTUObjectIdentifiers.oid_to_name_map.get(sigOID);
    if(alg_name == null) alg_name = sigOID.getId();
    sb.append(alg_name);
    sb.append("</td></tr>");
    sb.append("<tr><td>Підпис</td><td class=\"fixed\">");
    sb.append(CertificateHTMLFormatter.dump_bytes(p10.getSignature().getBytes()));
    sb.append("</td></tr>\n");
    sb.append("</table>");
    sb.append("</body></html>");
    return sb.toString();
  }
  
  /**
   * Same lazy loading as toHTML, but a failure raises CCX509RuntimeException instead of returning
   * null. The subject, attribute and extension helpers below all depend on it, so they propagate
   * that exception.
   */
  protected PKCS10CertificateRequest get_p10(){
    if(p10 == null){
      try{
        if(getType() == CCX509CertificateRequestType.PKCS10){
          p10 = PKCS10CertificateRequest.getInstance(get_bytes());
        }else{
          if(pkcs7 == null) pkcs7 = RegisteredCertRequest.getInstance(get_bytes());
          p10 = pkcs7.get_p10();
        }
      }catch(Exception e){
        DebugHelper.println(e);
        throw new CCX509RuntimeException("Помилка у запроcі на сертифікацію. "+e, e);
      }
    }
    return p10;
  }
  
  public SubjectPublicKeyInfo getSubjectPublicKeyInfo(){
    PKCS10CertificateRequest req = get_p10();
    // Guards against a null PKCS#10 taken from a registered request; a parsing failure has already
    // thrown in get_p10.
    if(req == null) return null;
    SubjectPublicKeyInfo subjPki = req.get_subject_pki();
    return subjPki;
  }
  
  protected X509Name getSubject(){
    PKCS10CertificateRequest p10 = get_p10();
    return p10.getCertificationRequestInfo().getSubject();
  }
  
  /**
   * The name is lowercased before lookup, so "CN" and "cn" resolve alike. An unknown name returns
   * null without parsing the request.
   */
  public String getSubjectComponent(String component_name){
    DERObjectIdentifier oid = (DERObjectIdentifier)X509Name.DefaultLookUp.get(component_name.toLowerCase());
    if(oid == null) return null;
    return getSubjectComponent(oid);
  }
  
  /**
   * Same name lookup as the single-value variant, but returns every value for that OID.
   */
  public String[] getSubjectComponents(String component_name){
    DERObjectIdentifier oid = (DERObjectIdentifier)X509Name.DefaultLookUp.get(component_name.toLowerCase());
    if(oid == null) return null;
    return getSubjectComponents(oid);
  }
  
  /**
   * Returns only the first value for the OID in the subject, or null when the OID is absent.
   */
  public String getSubjectComponent(DERObjectIdentifier oid){
    X509Name subject = getSubject();
    if(oid == null) return null;
    Vector values = subject.getValues(oid);
    if(values == null || values.size() == 0) return null;
    return (String)values.elementAt(0).toString();
  }
  
  /**
   * Returns every value for the OID in the order the subject lists them, or null when there are
   * none.
   */
  public String[] getSubjectComponents(DERObjectIdentifier oid){
    X509Name subject = getSubject();
    if(oid == null) return null;
    Vector values = subject.getValues(oid);
    if(values == null || values.size() == 0) return null;
    Vector<String> components = new Vector<String>();
    Enumeration en_values = values.elements();
    while(en_values.hasMoreElements()) components.add(en_values.nextElement().toString());
    String[] component_strings = new String[components.size()];
    return components.toArray(component_strings);
  }
  
  /* (non-Javadoc)
   * @see CCX509CertificationRequestInfo#getSubjectName()
   */
  public String getSubjectName(){
    return getSubject().toString();
  }
  
  /* (non-Javadoc)
   * @see CCX509CertificationRequestInfo#getSubjectDN()
   */
  public Principal getSubjectDN(){
    // An encoding failure, or a DN that X500Principal rejects with IllegalArgumentException, gives
    // null instead of an exception.
    try{
      return new X500Principal(getSubject().getEncoded());
    }catch(IOException e){
      return null;
    }catch(IllegalArgumentException e){
      return null;
    }
  }
  
  public X500Principal getSubjectX500Principal(){
    return X509NameUtils.toX500Principal(getSubject());
  }
  
  /* (non-Javadoc)
   * @see CCX509CertificationRequestInfo#getCN()
   */
  public String getCN(){
    // Falls back to surname followed by given name with no separator. For example, surname "A" and
    // given name "B" give "AB", and when neither is present the result is an empty string, not
    // null.
    String cn = getSubjectComponent(X509Name.CN);
    if(cn != null) return cn;
    String surname = getSubjectComponent(X509Name.SURNAME);
    String givenName = getSubjectComponent(X509Name.GIVENNAME);
    StringBuilder sb = new StringBuilder();
    if(surname != null) sb.append(surname);
    if(givenName != null) sb.append(givenName);
    return sb.toString();
  }
  
  /**
   * Filters the PKCS#10 attribute set by type. Entries that fail to parse are skipped silently,
   * and the result is never null, only empty when nothing matches.
   */
  protected Vector<Attribute> getAttributes(DERObjectIdentifier oid){
    Vector<Attribute> attrs = new Vector<Attribute>();
    CertificationRequestInfo p10 = get_p10().getCertificationRequestInfo();
    ASN1Set all_attrs = p10.getAttributes();
    if(all_attrs == null) return attrs;
    for(Enumeration en = all_attrs.getObjects(); en.hasMoreElements();){
      try{
        Attribute attribute = Attribute.getInstance(en.nextElement());
        if(attribute.getAttrType().equals(oid)) attrs.add(attribute);
      }catch(Exception e){}
    }
    return attrs;
  }
  
  /**
   * Merges the values of every extensionRequest attribute into one X509Extensions through the
   * generator, keeping each extension's criticality. The merged result is cached only after
   * generation, so a request without such attributes returns null on every call.
   */
  protected X509Extensions get_requested_extensions(){
    if(requested_extensions != null) return requested_extensions;
    X509ExtensionsGenerator gen = new X509ExtensionsGenerator();
    Vector<Attribute> attrs = getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
    if(attrs == null || attrs.size() == 0) return null;
    for(Enumeration<Attribute> en_attrs = attrs.elements(); en_attrs.hasMoreElements();){
      Attribute attribute = en_attrs.nextElement();
      Enumeration en_attr_values = attribute.getAttrValues().getObjects();
      // a malformed value stops processing of the remaining values of this attribute
      try{
        while(en_attr_values.hasMoreElements()){
          X509Extensions exts = X509Extensions.getInstance(en_attr_values.nextElement());
          ASN1ObjectIdentifier[] oids = exts.getExtensionOIDs();
          for(int i=0; i<oids.length; ++i){
            X509Extension ext = exts.getExtension(oids[i]);
            gen.addExtension(oids[i], ext.isCritical(), ext.getParsedValue());
          }
        }
      }catch(Exception e){}
    }
    requested_extensions = gen.generate();
    return requested_extensions;
  }
  
  /* (non-Javadoc)
   * @see CCX509CertificationRequestInfo#getExtension(java.lang.String)
   */
  public byte[] getExtension(String oid_str){
    // Returns the raw extnValue octets, that is the DER encoding of the extension value, not its
    // parsed form. An ill-formed OID string makes the ASN1ObjectIdentifier constructor throw.
    X509Extensions extensions = get_requested_extensions();
    if(extensions == null) return null;
    ASN1ObjectIdentifier oid =new ASN1ObjectIdentifier(oid_str);
    X509Extension extension = extensions.getExtension(oid);
    if(extension == null) return null;
    return extension.getValue().getOctets();
  }
  
  /**
   * Any failure while parsing the subjectDirectoryAttributes extension is reported as null.
   */
  protected SubjectDirectoryAttributes getSubjectDirectoryAttributes(){
    X509Extensions exts = get_requested_extensions();
    if(exts == null) return null;
    X509Extension ext = exts.getExtension(X509Extension.subjectDirectoryAttributes);
    if(ext == null) return null;
    try{
      ASN1Encodable o = ext.getParsedValue();
      SubjectDirectoryAttributes attrs = SubjectDirectoryAttributes.getInstance(o);
      return attrs;
    }catch(Exception e){
      return null;
    }
  }
  
  /**
   * Returns the value set of the first attribute with a matching type, so later attributes of the
   * same type are ignored.
   */
  protected ASN1Set getSubjectDirectoryAttributeValues(DERObjectIdentifier oid){
    SubjectDirectoryAttributes attrs = getSubjectDirectoryAttributes();
    if(attrs == null) return null;
    Vector<Attribute> v = attrs.getAttributes();
    for(Enumeration<Attribute> en = v.elements(); en.hasMoreElements();){
      Attribute attr = en.nextElement();
      if(attr.getAttrType().equals(oid)){
        ASN1Set values = attr.getAttrValues();
        return values;
      }
    }
    return null;
  }

  /**
   * Returns the first value in string form, or null when the attribute is missing or has no
   * values.
   */
  protected String getSubjectDirectoryAttributeString(DERObjectIdentifier oid){
    ASN1Set values = getSubjectDirectoryAttributeValues(oid);
    if(values == null || values.size() == 0) return null;
    DEREncodable t = values.getObjectAt(0);
    return (t.toString());
  }
  
  /* (non-Javadoc)
   * @see CCX509CertificationRequestInfo#getCustomId()
   */
  public String getCustomId(){
    // This getter and the four after it differ only in the OID they pass, each reading the first
    // value of one subject directory attribute.
    return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.extUserID);
  }
  
  /* (non-Javadoc)
   * @see CCX509CertificationRequestInfo#getEDRPOU()
   */
  public String getEDRPOU(){
    return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.EDRPOU_Code);
  }
  
  /* (non-Javadoc)
   * @see CCX509CertificationRequestInfo#getDRFOU()
   */
  public String getDRFOU(){
    return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.DRFOU_Code);
  }
  
  /* (non-Javadoc)
   * @see CCX509CertificationRequestInfo#getPassport()
   */
  public String getPassport(){
    return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.passport);
  }
  
  /* (non-Javadoc)
   * @see CCX509CertificationRequestInfo#getEDDRUN()
   */
  public String getEDDRUN(){
    return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.id_ce_EDDRUN);
  }
  
  /* (non-Javadoc)
   * @see CCX509CertificationRequestInfo#getEmail()
   */
  public String getEmail(){
    // Scans subjectAlternativeName and returns the first rfc822Name entry, skipping any other name
    // types. Any failure, including a non-string name, is logged and gives null.
    X509Extensions extensions = get_requested_extensions();
    if(extensions == null) return null;
    X509Extension ext = extensions.getExtension(X509Extension.subjectAlternativeName);
    if(ext == null) return null;
    try{
      ASN1Encodable obj = ext.getParsedValue();
      for(Enumeration it = DERSequence.getInstance(obj).getObjects(); it.hasMoreElements();){
        GeneralName genName = GeneralName.getInstance(it.nextElement());
        if(genName.getTagNo() != GeneralName.rfc822Name) continue;
        String email = ((DERString)genName.getName()).getString();
        return email;
      }
    }catch(Throwable e){
      DebugHelper.println("CertificationRequestInfo.getEmail: "+e);
      DebugHelper.println(e);
    }
    return null;
  }
  
  /* (non-Javadoc)
   * @see CCX509CertificationRequestInfo#getPublicKeyBytes()
   */
  public byte[] getPublicKeyBytes(){
    // The subject key BIT STRING content is decoded as DER and must be an OCTET STRING, whose
    // content is returned. A failure in get_p10 happens before the try and is not caught here.
    byte[] encapsed_bytes = get_p10().getCertificationRequestInfo().
      getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
    try{
      ASN1Object o = ASN1Object.fromByteArray(encapsed_bytes);
      return ((ASN1OctetString)o).getOctets();
    }catch(Throwable e){
      DebugHelper.println("CertificationRequestInfo.getPublicKeyBytes: "+e);
      DebugHelper.println(e);
    }
    return null;
  }
  
  /**
   * Takes the first element of the cipher profile extension's SEQUENCE. If that element is an OID,
   * its dotted form is returned; otherwise, or for an empty or non-SEQUENCE value, the result is
   * null.
   */
  public String get_profile_id(){
    X509Extensions extensions = get_requested_extensions();
    if(extensions == null) return null;
    X509Extension extension = extensions.getExtension(DSTUObjectIdentifiers.ext_cipher_profile);
    if(extension == null) return null;
    try{
      ASN1Encodable ext_value = extension.getParsedValue();
      if(!(ext_value instanceof ASN1Sequence) || ((ASN1Sequence)ext_value).size() <= 0) return null;
      DEREncodable obj = ((ASN1Sequence)ext_value).getObjectAt(0);
      if(!(obj instanceof ASN1ObjectIdentifier)) return null;
      return ((ASN1ObjectIdentifier)obj).getId();
    }catch(IllegalArgumentException e){
      return null;
    }
  }
  
  /* (non-Javadoc)
   * @see CCX509CertificationRequestInfo#getExtendedKeyUsage()
   */
  public List<String> getExtendedKeyUsage() throws CertificateParsingException{
    // Always returns an unmodifiable list, empty when the extension is absent or not a SEQUENCE.
    // Parse errors are rethrown as CertificateParsingException.
    List<String> list = new ArrayList<String>();
    X509Extensions extensions = get_requested_extensions();
    X509Extension extKeyUsage = null;
    if(extensions != null) extKeyUsage = extensions.getExtension(X509Extension.extendedKeyUsage);
    if(extKeyUsage != null){
      try{
        ASN1Encodable o = (ASN1Encodable)extKeyUsage.getParsedValue();
        if(o instanceof ASN1Sequence){
          ASN1Sequence seq = (ASN1Sequence)o;
          for(int i = 0;i != seq.size();i++){
            list.add(((DERObjectIdentifier)seq.getObjectAt(i)).getId());
          }
        }
      }catch(IllegalArgumentException e){
        throw new CertificateParsingException("Помилка розбору 'extended key usage'.", e);
      }
    }
    return Collections.unmodifiableList(list);
  }
  
  /* (non-Javadoc)
   * @see CCX509CertificationRequestInfo#getKeyUsage()
   */
  public boolean[] getKeyUsage(){
    // Returns an empty array when the extension is absent, unparseable or not a BIT STRING. The
    // result is padded to at least 9 entries, so every named key usage bit can be indexed. Bits
    // are read most significant first; for example bytes {0x84} with 0 pad bits give length 8,
    // padded to 9, with index 0 and index 5 true.
    X509Extensions extensions = get_requested_extensions();
    if(extensions == null) return new boolean[0];
    X509Extension ext = extensions.getExtension(X509Extension.keyUsage);
    if(ext != null){
      ASN1Encodable o;
      try{
        o = (ASN1Encodable)ext.getParsedValue();
      }catch(IllegalArgumentException e){
        return new boolean[0];
      }
      if(!(o instanceof DERBitString)) return new boolean[0];
      DERBitString bits = (DERBitString)o;
      byte[] bytes = bits.getBytes();
      int length = (bytes.length*8) - bits.getPadBits();
      boolean[] keyUsage = new boolean[length<9?9:length];
      for(int i=0;i!=length;i++){
        keyUsage[i] = (bytes[i/8] & (0x80 >>> (i%8))) != 0;
      }
      return keyUsage;
    }
    return new boolean[0];
  }
  
  /* (non-Javadoc)
   * @see CCX509CertificationRequestInfo#getKeyType()
   */
  public KeyType getKeyType(){
    // Bit 0 (digitalSignature) is checked first, so a request with both bits set reports
    // SIGNATURE. Bit 4 (keyAgreement) alone gives KEY_AGREEMENT, and neither bit gives null.
    boolean[] keyUsages = getKeyUsage();
    if( keyUsages.length > 0 && keyUsages[0])  return KeyType.SIGNATURE;
    if(        4 < keyUsages.length  && keyUsages[4])  return KeyType.KEY_AGREEMENT;
    return null;
  }
  
  /* (non-Javadoc)
   * @see CCX509CertificationRequestInfo#getSubjectTelephoneNumbers()
   */
  public Set<String> getSubjectTelephoneNumbers(){
    // Keeps only string-typed values and drops duplicates while keeping their first-seen order.
    // When the attribute is missing, the result is the shared immutable empty set.
    ASN1Set valuesSet = getSubjectDirectoryAttributeValues(DSTUObjectIdentifiers.id_at_telephoneNumber);
    if(valuesSet == null || valuesSet.size() == 0) return Collections.emptySet();
    LinkedHashSet<String> values = new LinkedHashSet<String>();
    for(Enumeration en = valuesSet.getObjects(); en.hasMoreElements();){
      DEREncodable o = (DEREncodable)en.nextElement();
      if(o instanceof DERString){
        DERString derStr = (DERString)o;
        String value = derStr.getString();
        values.add(value);
      }
    }
    return values;
  }
}
