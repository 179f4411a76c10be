/*
 * Wraps a PKCS#10 certification request, parsed with the bundled ASN.1 library, and exposes its
 * subject, public key and requested extensions through the CCX509CertificationRequestInfo
 * accessors. Most extension getters first call get_requested_extensions, which scans the request
 * attributes for the extension-request attribute and caches the value it finds; getKeyUsageObj
 * caches its own result in a second field the same way. Subject-name getters read the X509Name
 * from the request info, while identity codes and telephone numbers come from the subject
 * directory attributes extension inside the requested extensions. Most getters turn parse failures
 * into null or empty results, while getKeyUsageObj and getExtendedKeyUsage throw checked
 * exceptions instead. toHTML and toHTMLBody render the same data as an HTML table.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs10;

import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.ccx509.CCX509CertificateRequestType;
import com.lorrivel.ccx509.CCX509CertificationRequestInfo;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509SecureMediaIO;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateHTMLFormatter;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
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
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.CertificationRequest;
import ply.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * The request info, signature algorithm and signature are held by the library superclass; this
 * class adds lookups, caching and HTML formatting on top of them.
 */
public class PKCS10CertificateRequest extends CertificationRequest implements
		CCX509CertificationRequestInfo {

	/**
	 * Преобразует заданный объект в PKCS10 certification request, если это
	 * возможно.
	 * 
	 * <p>
	 * Поддерживаются следующие типы объектов: PKCS10CertificateRequest,
	 * ASN1Sequence, java.io.InputStream, byte[]
	 * 
	 * <p>
	 * Если объект недопустимый или не может быть обработан, будет вызвано
	 * исключение IllegalArgumentException.
	 * 
	 * @param o
	 *            объект формата X509CertificationRequest
	 */
	public static PKCS10CertificateRequest getInstance(Object o) {
		// A null argument yields null rather than an exception, so callers must check the result.
		if (o == null)
			return null;
		// An existing instance is returned as the same object, not re-parsed.
		if (o instanceof PKCS10CertificateRequest) {
			return (PKCS10CertificateRequest) o;
		}
		if (o instanceof ASN1Sequence) {
			try {
				// Both checked exceptions from the constructor are rethrown as
				// IllegalArgumentException, so callers of the factory handle one unchecked type.
				return new PKCS10CertificateRequest((ASN1Sequence) o);
			} catch (IOException e) {
				throw new IllegalArgumentException(
						"Помилка у форматі запиту на сертифікацію.", e);
			} catch (CCX509Exception e) {
				throw new IllegalArgumentException(
						"Помилка у форматі запиту на сертифікацію.", e);
			}
		}
		if (o instanceof InputStream) {
			try {
				// Only the first ASN.1 object is read, and the object read is cast to DERSequence;
				// closing the ASN1InputStream also closes the caller's stream, since it is a
				// filter stream.
				ASN1InputStream asn1_is = new ASN1InputStream((InputStream) o);
				DERSequence seq = (DERSequence) asn1_is.readObject();
				asn1_is.close();
				// readObject returns null at end of input, for example when an empty byte array
				// was passed.
				if (seq == null) {
					throw new IllegalArgumentException(
							"Неприпустимий формат запиту на сертифікацію.");
				}
				try {
					return new PKCS10CertificateRequest(seq);
				} catch (CCX509Exception e) {
					throw new IllegalArgumentException(
							"Помилка у форматі запиту на сертифікацію.", e);
				}
			} catch (IOException e) {
				throw new IllegalArgumentException(
						"Помилка у форматі запиту на сертифікацію.", e);
			}
		}
		if (o instanceof byte[]) {
			// Byte arrays go through the InputStream branch, so they get the same parsing and
			// error messages; an empty array ends in the invalid-format exception.
			ByteArrayInputStream is = new ByteArrayInputStream((byte[]) o);
			return getInstance(is);
		}
		// Any other argument type is rejected, and the message carries its runtime class name.
		throw new IllegalArgumentException(
				"PKCS10CertificationRequest: непідтримуваний об'єкт у фабриці: "
						+ o.getClass().getName());
	}

	/**
	 * Создаёт новый объект PKCS10CertificateRequest.
	 * 
	 * @param seq
	 *            массив с разобранными частями запроса.
	 * @throws IOException
	 * @throws CCX509Exception
	 */
	public PKCS10CertificateRequest(ASN1Sequence seq) throws IOException,
			CCX509Exception {
		// The superclass splits the sequence into request info, signature algorithm and signature.
		super(seq);
	}

	/**
	 * Создаёт новый объект PKCS10CertificateRequest.
	 * 
	 * @param request_info
	 *            блок CertificationRequestInfo
	 * @param sig_alg
	 *            алгоритм подписи запроса
	 * @param sig
	 *            значение подписи запроса
	 */
	public PKCS10CertificateRequest(CertificationRequestInfo request_info,
			AlgorithmIdentifier sig_alg, DERBitString sig) {
		super(request_info, sig_alg, sig);
	}

	/**
	 * Отбирает расширения существующего сертификата, допустимые в запросе на
	 * сертификацию.
	 * 
	 * @param keyType
	 *            тип ключа
	 * @param keyMediaProvider
	 *            провайдер носителя закрытого ключа
	 * @param old_cert
	 *            текущий сертификат
	 * @param newSubjectKeyID
	 *            новый идентификатор ключа
	 * @param newSubjectPubKey
	 *            новый открытый ключ
	 * @param scm_io
	 *            интерфейс ввода-вывода
	 * @throws CCX509Exception
	 */
	public PKCS10CertificateRequest(KeyType keyType,
			KeyMediaProvider keyMediaProvider, CCX509Certificate old_cert,
			KeyIdentifier newSubjectKeyID, DSTUPublicKey newSubjectPubKey,
			CCX509SecureMediaIO scm_io) throws CCX509Exception {

		X509Extensions extensions = old_cert.getCertificate().getTBSCert()
				.getExtensions();
		extensions = X509ExtensionsFilter.exclude(extensions,
				ExtensionFilters.pkcs10FromCertificateExcludedOids);

	}

	/**
	 * Возвращает расширения, требуемые в запросе на сертификацию. Эти
	 * расширения хранятся в атрибуте PKCS9 1.2.840.113549.1.9.14
	 * 
	 */
	public X509Extensions get_requested_extensions() {
		// Only a found value is cached; when the request has no extension-request attribute the
		// result stays null and the attributes are rescanned on every call.
		if (requestedExtensions != null) {
			return requestedExtensions;
		}

		CertificationRequestInfo req_info = getCertificationRequestInfo();
		ASN1Set attributes = req_info.getAttributes();
		if (attributes == null)
			return null;
		Enumeration en = attributes.getObjects();
		while (en.hasMoreElements()) {
			Attribute obj = Attribute.getInstance(en.nextElement());
			// Only the first extension-request attribute is examined; if its value set is empty,
			// null is returned without looking at later attributes.
			if (obj.getAttrType().equals(
					PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
				ASN1Set attrValues = obj.getAttrValues();
				if (attrValues.size() > 0) {
					// Only the first value of the attribute is used and stored in the cache field.
					requestedExtensions = X509Extensions.getInstance(attrValues
							.getObjectAt(0));
					return requestedExtensions;
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns null when there are no requested extensions, no subject key identifier extension, or
	 * the extension cannot be parsed; parse errors are only logged through DebugHelper.
	 */
	public KeyIdentifier get_subject_key_id() {
		try {
			X509Extensions extensions = get_requested_extensions();
			if (extensions == null) {
				return null;
			}
			X509Extension extension = extensions
					.getExtension(X509Extension.subjectKeyIdentifier);
			if (extension == null) {
				return null;
			}
			SubjectKeyIdentifier skid = SubjectKeyIdentifier
					.getInstance(extension);
			return new KeyIdentifier(skid.getKeyIdentifier());
		} catch (IllegalArgumentException e) {
			DebugHelper
					.println("PKCS10CertificationRequest: unable to parse request");
			DebugHelper.println(e);
			return null;
		} catch (ClassCastException e) {
			DebugHelper
					.println("PKCS10CertificationRequest: unable to parse request");
			DebugHelper.println(e);
			return null;
		}
	}

	public CertificationRequestInfo getRequestInfo() {
		return getCertificationRequestInfo();
	}

	public SubjectPublicKeyInfo get_subject_pki() {
		// The key comes from the request info itself, not from the requested extensions.
		SubjectPublicKeyInfo pki = getRequestInfo()
				.getSubjectPublicKeyInfo();
		return pki;
	}

	/**
	 * Unlike getKeyUsage, this throws when the keyUsage extension is absent or malformed; a
	 * successful result is cached in the keyUsage field.
	 */
	public KeyUsage getKeyUsageObj() throws CCX509InvalidFormatException {
		if (keyUsage != null) {
			return keyUsage;
		}
		X509Extensions extensions = get_requested_extensions();
		X509Extension extension = null;
		if (extensions != null) {
			extension = extensions.getExtension(X509Extension.keyUsage);
		}
		if (extension == null) {
			throw new CCX509InvalidFormatException(
					"Помилка у форматі запиту на сертифікацію: відсутнє розширення keyUsage.");
		}
		try {
			// Any failure while reading the bit string is wrapped in CCX509InvalidFormatException
			// with the original exception as cause.
			keyUsage = new KeyUsage(KeyUsage.getInstance(extension));
			return keyUsage;
		} catch (Exception e) {
			throw new CCX509InvalidFormatException(
					"Помилка у форматі 'keyUsage' запиту на сертифікацію.", e);
		}
	}

	/**
	 * Lazily filled caches: keyUsage is set only by getKeyUsageObj and requestedExtensions only by
	 * get_requested_extensions; both stay null until a lookup succeeds.
	 */
	protected KeyUsage keyUsage;
	protected X509Extensions requestedExtensions;

	@Override
	public int get_type() {
		return 0;
	}

	@Override
	public CCX509CertificateRequestType getType() {
		return CCX509CertificateRequestType.PKCS10;
	}

	@Override
	public byte[] get_bytes() {
		// DER encoding of the whole signed request, built from the info, algorithm and signature
		// held by the superclass.
		byte[] bytes = toASN1Object().getDEREncoded();
		return bytes;
	}

	@Override
	public Date get_date() {
		return null;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Тип:\t");
		sb.append(getType().toString() + "\n");
		// String concatenation prints "null" when the request carries no subject key identifier.
		sb.append("Ід.ключа:\t" + get_subject_key_id());
		return sb.toString();
	}

	@Override
	public byte[] getSubjectKeyID() {
		// Byte form of get_subject_key_id; null when no identifier is present or it cannot be
		// parsed.
		KeyIdentifier key_id = get_subject_key_id();
		if (key_id != null) {
			return key_id.getBytes();
		}
		return null;
	}

	public CertificationRequestInfo get_request_info() {
		return getCertificationRequestInfo();
	}

	public String toHTMLBody() {

		CertificationRequestInfo info = getCertificationRequestInfo();

		StringBuffer sb = new StringBuffer();

		sb.append("<table class=\"data\" align=\"center\">");

		sb.append("<tr><td colspan=\"2\"><h3>Власник</h3></td></tr>\n");

		X509Name subject = info.getSubject();
		sb.append(CertificateHTMLFormatter.nameToHtml(subject));

		// Параметры открытого ключа
		sb
				.append("<tr><td colspan=\"2\"><h3>Відкритий ключ</h3></td></tr>\n");
		SubjectPublicKeyInfo pki = info.getSubjectPublicKeyInfo();
		sb.append(CertificateHTMLFormatter.dump_SubjectPKI(pki));

		X509Extensions extensions = get_requested_extensions();
		// The requested extensions may be null here, and that value is passed straight to the
		// formatter.
		sb.append(CertificateHTMLFormatter.dump_X509Extensions(extensions));

		// Информация о цифровой подписи
		sb
				.append("<tr><td colspan=\"2\"><h3>Цифровий підпис</h3></td>\n");
		sb.append("<tr><td>Алгоритм</td><td>");

		// The algorithm is taken from the outer signature field of the request, not from the
		// request info.
		ASN1ObjectIdentifier sigOID = this.getSignatureAlgorithm()
				.getAlgorithm();
		// DSTU algorithms get a readable name from the library map; any other OID falls back to
		// its dotted string form.
		String alg_name = DSTUObjectIdentifiers.oid_to_name_map.get(sigOID);
		if (alg_name == null) {
			alg_name = sigOID.getId();
		}
		sb.append(alg_name);
		sb.append("</td></tr>");
		sb.append("<tr><td>Підпис</td><td class=\"fixed\">");
		// The raw signature bit-string bytes are rendered by the formatter's byte dump.
		sb.append(CertificateHTMLFormatter.dump_bytes(this.getSignature()
				.getBytes()));
		sb.append("</td></tr>\n");
		sb.append("</table>");
		return sb.toString();
	}

	@Override
	public String toHTML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<html><body>");
		// The head declares the windows-1251 charset, and the shared CSS is appended right after
		// it.
		sb
				.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\"/>");
		sb.append("</head>\n");
		sb.append(CertificateHTMLFormatter.getCSS());
		sb
				.append("<h1>Інформація про запит на сертифікацію.</h1>\n");
		sb.append(toHTMLBody());
		sb.append("</body></html>");
		return sb.toString();
	}

	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
		SubjectPublicKeyInfo subjPki = get_subject_pki();
		return subjPki;
	}

	/**
	 * Возвращает имя субъекта данного запроса в соответствии со стандартом
	 * X.509.
	 */
	protected X509Name getSubject() {
		return getCertificationRequestInfo().getSubject();
	}

	public String getSubjectComponent(String component_name) {
		// The name is lower-cased before the lookup, so "CN" and "cn" resolve to the same OID; an
		// unknown name gives null instead of an exception.
		DERObjectIdentifier oid = (DERObjectIdentifier) X509Name.DefaultLookUp
				.get(component_name.toLowerCase());
		if (oid == null)
			return null;
		return getSubjectComponent(oid);
	}

	public String[] getSubjectComponents(String component_name) {
		// Same case-insensitive lookup as the single-value variant, but all values of the
		// component are returned.
		DERObjectIdentifier oid = (DERObjectIdentifier) X509Name.DefaultLookUp
				.get(component_name.toLowerCase());
		if (oid == null)
			return null;
		return getSubjectComponents(oid);
	}

	public String getSubjectComponent(DERObjectIdentifier oid) {
		X509Name subject = getSubject();
		if (oid == null)
			return null;
		// Only the first value is returned; a subject with two OU values yields just the first one
		// in name order.
		Vector values = subject.getValues(oid);
		if (values == null)
			return null;
		if (values.size() == 0)
			return null;
		return values.elementAt(0).toString();
	}

	public String[] getSubjectComponents(DERObjectIdentifier oid) {
		X509Name subject = getSubject();
		if (oid == null)
			return null;
		Vector values = subject.getValues(oid);
		if (values == null)
			return null;
		if (values.size() == 0)
			return null;
		// Each value is converted with toString, keeping the order in which the X509Name holds
		// them.
		Vector<String> components = new Vector<String>();
		Enumeration en_values = values.elements();
		while (en_values.hasMoreElements()) {
			components.add(en_values.nextElement().toString());
		}
		String[] component_strings = new String[components.size()];
		return components.toArray(component_strings);
	}

	@Override
	public String getSubjectName() {
		return getSubject().toString();
	}

	@Override
	public Principal getSubjectDN() {
		try {
			// The DER-encoded subject is handed to X500Principal; an encoding failure or an
			// encoding it rejects gives null.
			return new X500Principal(getSubject().getEncoded());
		} catch (IOException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public X500Principal getSubjectX500Principal() {
		return X509NameUtils.toX500Principal(getSubject());
	}

	@Override
	public String getCN() {
		// Without a CN the result is surname followed by given name with no separator, e.g. "A"
		// and "B" give "AB"; if neither exists an empty string, not null, is returned.
		String cn = getSubjectComponent(X509Name.CN);
		if (cn != null)
			return cn;
		String surname = getSubjectComponent(X509Name.SURNAME);
		String givenName = getSubjectComponent(X509Name.GIVENNAME);
		StringBuilder sb = new StringBuilder();
		if (surname != null)
			sb.append(surname);
		if (givenName != null)
			sb.append(givenName);
		return sb.toString();
	}

	/**
	 * Collects every request attribute of the given type in order; entries that fail to parse are
	 * skipped, and the result is an empty vector, never null, when nothing matches.
	 */
	protected Vector<Attribute> getAttributes(DERObjectIdentifier oid) {
		Vector<Attribute> attrs = new Vector<Attribute>();
		CertificationRequestInfo p10 = getCertificationRequestInfo();
		ASN1Set all_attrs = p10.getAttributes();
		if (all_attrs == null)
			return attrs;
		Enumeration en = all_attrs.getObjects();
		while (en.hasMoreElements()) {
			try {
				Attribute attribute = Attribute.getInstance(en.nextElement());
				if (attribute.getAttrType().equals(oid))
					attrs.add(attribute);
			} catch (Exception e) {
			}
		}
		return attrs;
	}

	@Override
	public byte[] getExtension(String oid_str) {
		X509Extensions extensions = get_requested_extensions();
		if (extensions == null) {
			return null;
		}
		// oid_str must be a dotted OID string; the returned bytes are the contents of the
		// extension's OCTET STRING, that is, the DER encoding of the extension value itself.
		ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(oid_str);
		X509Extension extension = extensions.getExtension(oid);
		if (extension == null) {
			return null;
		}
		return extension.getValue().getOctets();
	}

	protected SubjectDirectoryAttributes getSubjectDirectoryAttributes() {
		X509Extensions exts = get_requested_extensions();
		if (exts == null)
			return null;
		X509Extension ext = exts
				.getExtension(X509Extension.subjectDirectoryAttributes);
		if (ext == null)
			return null;
		try {
			// Any failure while parsing the extension value is reported as null, the same as an
			// absent extension.
			ASN1Encodable o = ext.getParsedValue();
			SubjectDirectoryAttributes attrs = SubjectDirectoryAttributes
					.getInstance(o);
			return attrs;
		} catch (Exception e) {
			return null;
		}
	}

	protected ASN1Set getSubjectDirectoryAttributeValues(DERObjectIdentifier oid) {
		SubjectDirectoryAttributes attrs = getSubjectDirectoryAttributes();
		if (attrs == null)
			return null;
		// The whole value set of the first attribute with a matching type is returned; later
		// attributes of the same type are ignored.
		Vector<Attribute> v = attrs.getAttributes();
		Enumeration<Attribute> en = v.elements();
		while (en.hasMoreElements()) {
			Attribute attr = en.nextElement();
			if (attr.getAttrType().equals(oid)) {
				ASN1Set values = attr.getAttrValues();
				return values;
			}
		}
		return null;
	}

	protected String getSubjectDirectoryAttributeString(DERObjectIdentifier oid) {
		ASN1Set values = getSubjectDirectoryAttributeValues(oid);
		if (values == null)
			return null;
		if (values.size() == 0)
			return null;

		// Only the first value of the set is used, converted with toString.
		DEREncodable t = values.getObjectAt(0);
		return t.toString();
	}

	@Override
	public String getCustomId() {
		// This getter and the four below share one path: requested extensions, then the subject
		// directory attributes extension, then the first value of the given attribute, with null
		// whenever a step finds nothing.
		return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.extUserID);
	}

	@Override
	public String getEDRPOU() {
		return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.EDRPOU_Code);
	}

	@Override
	public String getDRFOU() {
		return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.DRFOU_Code);
	}

	@Override
	public String getPassport() {
		return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.passport);
	}

	@Override
	public String getEDDRUN() {
		return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.id_ce_EDDRUN);
	}

	@Override
	public String getEmail() {
		X509Extensions extensions = get_requested_extensions();
		if (extensions == null)
			return null;

		X509Extension ext = extensions
				.getExtension(X509Extension.subjectAlternativeName);
		if (ext == null)
			return null;

		try {
			ASN1Encodable obj = ext.getParsedValue();

			// The subject alternative name is read as a sequence of GeneralName entries; the first
			// rfc822Name is returned and other name types are skipped.
			for (Enumeration<?> it = DERSequence.getInstance(obj).getObjects(); it
					.hasMoreElements();) {
				GeneralName genName = GeneralName.getInstance(it.nextElement());
				if (genName.getTagNo() == GeneralName.rfc822Name) {
					String email = ((DERString) genName.getName()).getString();
					return email;
				}
			}
		} catch (Throwable e) {
			// Any Throwable while parsing, including a failing DERString cast, is logged and
			// reported as null.
			DebugHelper.println("CertificationRequestInfo.getEmail: " + e);
			DebugHelper.println(e);
			return null;
		}
		return null;
	}

	@Override
	public byte[] getPublicKeyBytes() {
		// The subjectPublicKey bit string content is itself DER; it is parsed and cast to an OCTET
		// STRING, whose octets are returned, with any failure logged and turned into null.
		byte[] encapsed_bytes = getCertificationRequestInfo().getSubjectPublicKeyInfo()
				.getPublicKeyData().getBytes();
		try {
			ASN1Object o = ASN1Object.fromByteArray(encapsed_bytes);
			return ((ASN1OctetString) o).getOctets();
		} catch (Throwable e) {
			DebugHelper.println("CertificationRequestInfo.getPublicKeyBytes: "
					+ e);
			DebugHelper.println(e);
			return null;
		}
	}

	@Override
	public String get_profile_id() {
		X509Extensions extensions = get_requested_extensions();
		if (extensions == null) {
			return null;
		}
		X509Extension extension = extensions
				.getExtension(DSTUObjectIdentifiers.ext_cipher_profile);
		if (extension == null) {
			return null;
		}
		try {
			ASN1Encodable ext_value = extension.getParsedValue();
			// The profile extension must be a non-empty sequence whose first element is an OID;
			// anything else gives null, otherwise the OID is returned in dotted form.
			if (ext_value instanceof ASN1Sequence == false
					|| ((ASN1Sequence) ext_value).size() <= 0) {
				return null;
			}
			DEREncodable obj = ((ASN1Sequence) ext_value).getObjectAt(0);
			if (obj instanceof ASN1ObjectIdentifier == false) {
				return null;
			}
			return ((ASN1ObjectIdentifier) obj).getId();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public List<String> getExtendedKeyUsage() throws CertificateParsingException {
		// When the extension is absent the result is an empty list; the list is rebuilt on every
		// call and returned read-only.
		List<String> list = new ArrayList<String>();
		X509Extensions extensions = get_requested_extensions();
		X509Extension extKeyUsage = null;
		if (extensions != null) {
			extKeyUsage = extensions.getExtension(X509Extension.extendedKeyUsage);
		}
		if (extKeyUsage != null) {
			try {
				ASN1Encodable o = extKeyUsage.getParsedValue();
				if (o instanceof ASN1Sequence) {
					ASN1Sequence seq = (ASN1Sequence) o;
					for (int i = 0; i < seq.size(); i++) {
						// Each element is cast to an OID and stored in dotted form; a parse error
						// raised as IllegalArgumentException is rethrown as
						// CertificateParsingException.
						list.add(((DERObjectIdentifier) seq.getObjectAt(i)).getId());
					}
				}
			} catch (IllegalArgumentException e) {
				throw new CertificateParsingException(
						"Помилка розбору 'extended key usage'.", e);
			}
		}
		return Collections.unmodifiableList(list);
	}

	@Override
	public boolean[] getKeyUsage() {
		X509Extensions extensions = get_requested_extensions();
		if (extensions == null) {
			return new boolean[0];
		}
		X509Extension ext = extensions.getExtension(X509Extension.keyUsage);
		if (ext != null) {
			ASN1Encodable o;
			try {
				o = ext.getParsedValue();
			} catch (IllegalArgumentException e) {
				return new boolean[0];
			}
			if (!(o instanceof DERBitString)) {
				return new boolean[0];
			}
			DERBitString bits = (DERBitString) o;
			byte[] bytes = bits.getBytes();
			// The number of meaningful bits is total bits minus padding; a single byte 0x88 with 3
			// pad bits gives 8 - 3 = 5 bits.
			int length = (bytes.length * 8) - bits.getPadBits();
			// The array has at least 9 entries, one per named keyUsage bit, so indexes 0 to 8 are
			// always valid when the extension parsed; entries past length stay false.
			boolean[] keyUsage = new boolean[(length < 9) ? 9 : length];
			for (int i = 0; i != length; i++) {
				// Bits are read most significant first: for 0x88, i = 0 tests 0x80 and i = 4 tests
				// 0x08, so entries 0 and 4 are true.
				keyUsage[i] = ((bytes[i / 8] & (0x80 >>> (i % 8))) != 0);
			}
			return keyUsage;
		}
		return new boolean[0];
	}

	@Override
	public KeyType getKeyType() {
		// digitalSignature is checked first, so a key with both bits set counts as SIGNATURE; with
		// neither bit, or no keyUsage extension, the result is null.
		boolean[] keyUsages = getKeyUsage();
		// bit 0 - digitalSignature, bit 4 - keyAgreement
		if (keyUsages.length > 0 && keyUsages[0]) {
			return KeyType.SIGNATURE;
		}
		if (4 < keyUsages.length
				&& keyUsages[4]) {
			return KeyType.KEY_AGREEMENT;
		}
		return null;
	}

	@Override
	public Set<String> getSubjectTelephoneNumbers() {
		ASN1Set valuesSet = getSubjectDirectoryAttributeValues(DSTUObjectIdentifiers.id_at_telephoneNumber);
		// An absent attribute or empty value set yields an immutable empty set; otherwise only
		// DERString values are kept, in order, with duplicates collapsed by the LinkedHashSet.
		if (valuesSet == null || valuesSet.size() == 0)
			return Collections.emptySet();
		LinkedHashSet<String> values = new LinkedHashSet<String>();
		Enumeration en = valuesSet.getObjects();
		while (en.hasMoreElements()) {
			DEREncodable o = (DEREncodable) en.nextElement();
			if (o instanceof DERString) {
				DERString derStr = (DERString) o;
				String value = derStr.getString();
				values.add(value);
			}
		}
		return values;
	}
}
