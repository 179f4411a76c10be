/*
 * Renders a parsed certificate as one self-contained HTML page of two-column table rows with
 * Ukrainian labels. toHTML builds the page in a fixed order: subject and issuer names through
 * nameToHtml, then serial numbers through format_serial, then validity dates, the public key, the
 * extensions and the signature. Public keys go from dump_SubjectPKI to dump_AlgorithmIdentifier
 * and then to dump_AlgorithmParams. dump_X509Extensions picks a rendering branch by extension OID,
 * and some branches hand off to the attribute, authority-key and general-name helpers. Each helper
 * returns a markup fragment and writes no shared state, and OIDs missing from the static label
 * tables are printed in dotted form.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.lorrivel.DSTU4145Core.DSTUDomainParams;
import com.lorrivel.DSTU4145Core.DSTUField;
import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.core.utils.Utils;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.util.PLYUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUCertificate;
import ply.bouncycastle.asn1.dstu.DSTUDHAlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.Attribute;
import ply.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import ply.bouncycastle.asn1.x509.BasicConstraints;
import ply.bouncycastle.asn1.x509.CRLDistPoint;
import ply.bouncycastle.asn1.x509.DistributionPoint;
import ply.bouncycastle.asn1.x509.DistributionPointName;
import ply.bouncycastle.asn1.x509.ExtendedKeyUsage;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.GeneralNames;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.PolicyInformation;
import ply.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Класс, реализующий вывод структур данных сертификата в виде HTML.
 * 
 */

public class CertificateHTMLFormatter{
	/**
	 * Style sheet that getCSS places into the page. The classes "data", "value" and "fixed" are
	 * the ones used by the generated rows, and "fixed" sets monospace fonts so hex dumps line up
	 * in columns.
	 */
	protected static final String css = "<!-- CSS Stylesheet -->" +
            "<style type=\"text/css\">" +
			"table.data {border:1px solid #c3c3c3;" +
			"border-collapse:collapse;}" +
			"table.data th{border:1px solid #c3c3c3;padding:3px;vertical-align:center;}" +
			"table.data td{ border:1px solid #c3c3c3;padding:3px;vertical-align:center;}" +
			"table.data td.value{border:1px solid #c3c3c3;padding:3px;vertical-align:center;}" +
			"table.data td.fixed{font-size: 90%;font-family:\"Lucida Console\", \"Courier New\";" +
			"border:1px solid #c3c3c3;padding:3px;vertical-align:center;}" +
			"h1 { font-size:140%;text-align:center;}" +
			"</style>";
	
	/**
	 * Хэш, ассоциирующий OID'ы элементов X509Name с текстовыми представлениями
	 */

	static protected Hashtable<DERObjectIdentifier,String> name_map = 
		new Hashtable<DERObjectIdentifier, String>();

	/**
	 * Инициализация ассоциаций
	 */

	static {
		// Labels that nameToHtml reads for name components. A component OID not listed here falls
		// back to the library's X509Name.OIDLookUp table.
		name_map.put(X509Name.CN, "Повне ім'я");
		name_map.put(X509Name.GIVENNAME, "Ім'я та по батькові");
		name_map.put(X509Name.SURNAME, "Прізвище");
		name_map.put(X509Name.O, "Організація");
		name_map.put(X509Name.OU, "Підрозділ");
		name_map.put(X509Name.ST, "Адреса");
		name_map.put(X509Name.L, "Місто");
		name_map.put(X509Name.ST, "Область");
		name_map.put(X509Name.C, "Країна");
		name_map.put(X509Name.STREET, "Вулиця");
		name_map.put(X509Name.SERIALNUMBER, "Серійний номер");
	}
	
	/**
	 * The reference is final, but the map itself can still be changed. It supplies the list-item
	 * text in the extendedKeyUsage branch of dump_X509Extensions, and a purpose OID that is not
	 * listed is printed as its dotted identifier.
	 */
	public final static HashMap<DERObjectIdentifier,String> ext_keyusage_map;
	static {
		// Filled once while the class loads, so the map is complete before any formatting method
		// can read it.
		ext_keyusage_map = new HashMap<DERObjectIdentifier, String>();
		ext_keyusage_map.put(KeyPurposeId.id_kp_serverAuth, "автентифікація сервера");
		ext_keyusage_map.put(KeyPurposeId.id_kp_clientAuth, "автентифікація клієнта");
		ext_keyusage_map.put(KeyPurposeId.id_kp_codeSigning, "цифровий підпис виконуваного коду");
		ext_keyusage_map.put(KeyPurposeId.id_kp_emailProtection, "захист электронної пошти");
        ext_keyusage_map.put(KeyPurposeId.id_kp_ipsecEndSystem,"id_kp_ipsecEndSystem");
        ext_keyusage_map.put(KeyPurposeId.id_kp_ipsecTunnel, "id_kp_ipsecUser");
        ext_keyusage_map.put(KeyPurposeId.id_kp_timeStamping, "вироблення позначок часу");
        ext_keyusage_map.put(KeyPurposeId.id_kp_OCSPSigning, "вироблення відповідей OCSP");
        // The remaining keys come from the national-profile identifiers in DSTUObjectIdentifiers
        // rather than from KeyPurposeId.
        ext_keyusage_map.put(DSTUObjectIdentifiers.UAExtKeyUsage_Stamp, "цифрова печатка");
        ext_keyusage_map.put(DSTUObjectIdentifiers.id_kp_issuerStartCertificates, "видача стартових сертифікатів");
        ext_keyusage_map.put(DSTUObjectIdentifiers.id_eku_public_certificate, "публічний сертифікат");
    }

	/**
	 * Label table used by dump_SubjectDirectoryAttributes for every attribute other than
	 * extUserID. That method prints a missed lookup as the attribute's dotted OID.
	 */
	static Hashtable<ASN1ObjectIdentifier, String> subjectDirAttributesToString;
	static {
		subjectDirAttributesToString = new Hashtable<ASN1ObjectIdentifier, String>();
        subjectDirAttributesToString.put(DSTUObjectIdentifiers.extUserID, "Зовнішній ідентифікатор");
		subjectDirAttributesToString.put(DSTUObjectIdentifiers.DRFOU_Code, "ЄДРФОУ");
		subjectDirAttributesToString.put(DSTUObjectIdentifiers.EDRPOU_Code, "ЄДРПОУ");
        subjectDirAttributesToString.put(DSTUObjectIdentifiers.passport, "Паспорт");
        subjectDirAttributesToString.put(DSTUObjectIdentifiers.id_ce_EDDRUN, "Унікальний номер у державному демографічному реєстрі");
        subjectDirAttributesToString.put(DSTUObjectIdentifiers.id_at_telephoneNumber, "Номер телефону власника");
	}

	
	/**
	 * Большинство элементов X509Name выводится на экран как
	 * "<элемент> <значение>". Например, "Страна UA". Этот метод
	 * помогает выводить все элементы X509Name на экран.
	 */

	public static String nameToHtml(X509Name name){
		// Produces bare rows with no enclosing table, so the caller must supply the table. One row
		// is emitted per name component, in the name's own order, and a repeated component type
		// gives repeated rows. An empty name yields an empty string.
		StringBuffer b = new StringBuffer();
		
		Vector oids = name.getOIDs();
		Vector values = name.getValues();
		
		// getOIDs and getValues are read as parallel vectors, and the element at each index of one
		// belongs to the element at the same index of the other.
		for (int index = 0; index < oids.size(); index++){
			DERObjectIdentifier oid = (DERObjectIdentifier)oids.get(index);
			String title = name_map.get(oid);
			b.append("<tr><td>");
			// If neither table knows the OID, title stays null and StringBuffer writes the text
			// "null" into the label cell.
			if (title == null){
				title = (String)X509Name.OIDLookUp.get(oid);
			}
			b.append(title);
			// The cast requires every component value to be a String. The value is escaped, but
			// the label above it is taken from the code's own tables and is written unescaped.
			String value = (String)values.get(index);
			b.append("</td><td class=\"value\">");
			b.append(escapeHtml(value));
			b.append("</td></tr>");
		}
		return b.toString();
	}
	
	/**
	 * Returns the same shared constant on every call; no copy is made.
	 */
	public static String getCSS(){
		return css;
	}

	/**
	 * Escapes the five characters that could end an attribute or open a tag, so certificate text
	 * is shown literally; "A&B<C" becomes "A&amp;B&lt;C". A null input returns null.
	 */
	private static String escapeHtml(String s){
		if (s == null){
			return null;
		}
		// The buffer starts at the input length. Each escaped character adds several characters,
		// so the buffer grows past that size when needed.
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch (c){
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Форматирование серийного номера
	 */
	
	public static String format_serial(byte[] serial){
		// Formats the whole array. A null array throws NullPointerException when its length is
		// read, and an empty array gives an empty string.
		return format_serial(serial, 0, serial.length);
	}
	
	/**
	 * Форматирование подстроки серийного номера
	 */
	
	public static String format_serial(byte[] serial, int offset, int size){
		// Each byte from offset to offset+size-1 becomes one upper-cased hex group. The groups are
		// separated by single spaces, and none is placed after the last one. For size 3 that means
		// three groups with two spaces between them. The caller must keep offset+size within the
		// array.
		StringBuffer sb = new StringBuffer();
		for (int index = 0; index < size; index ++){
			sb.append(DSTUUtils.toHex(serial[offset + index]).toUpperCase());
			if (index != size - 1){
				sb.append(" ");
			}
		}
		return sb.toString();
	}

    /**
     * Builds the page in a fixed order: owner, issuer, the two serial numbers, validity, public
     * key, extensions and signature, all inside one centred table. The result is a Java String.
     */
    public static String toHTML(CCX509Certificate certInfo) {
        DSTUCertificate cert = certInfo.getCertificate();

        StringBuffer sb = new StringBuffer();
        sb.append("<html><body>");
        // The meta tag declares a windows-1251 page. Whether the bytes really match that encoding
        // depends on whoever writes this string out.
        sb.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\"/>");
        sb.append("</head>\n");
        sb.append(getCSS());
        sb.append("<h1>Информація про сертифікат.</h1>\n");
        sb.append("<table class=\"data\" align=\"center\">");

        // The owner and issuer sections each start with a full-width heading row, followed by the
        // rows produced by nameToHtml.
        sb.append("<tr><td colspan=\"2\"><h3>Власник</h3></td></tr>\n");
        X509Name subject = cert.getSubject();
        sb.append(nameToHtml(subject));

        sb.append("<tr><td colspan=\"2\"><h3>Центр сертифікації ключів</h3></td></tr>\n");
        X509Name issuer = cert.getIssuer();
        sb.append(nameToHtml(issuer));

        sb.append("<tr><td>");
        // getSubjectUserID may return null. In that case the row shows the word for "absent"
        // instead of a hex dump.
        byte[] bytes = certInfo.getSubjectUserID();
        sb.append("<tr><td>");
        sb.append("Серійний номер власника сертифікату");
        sb.append("</td><td class=\"fixed\">");
        if (bytes != null) {
            String value = format_serial(bytes);
            sb.append(value);
        } else {
            sb.append("Відсутній");
        }
        sb.append("</td></tr>");

        // The serial number is turned into big-endian bytes so it prints most significant byte
        // first, as spaced hex on a single line.
        bytes = Utils.BigIntegerToBigBytes(cert.getSerialNumber());
        sb.append("<tr><td>");
        sb.append("Серійний номер сертифікату");
        sb.append("</td><td class=\"fixed\">");
        String value = format_serial(bytes);
        sb.append(value);
        sb.append("</td></tr>");

        sb.append("</td></tr>");

        sb.append("<tr><td>");
        // LONG date and time styles use the JVM's default locale and time zone. The same
        // certificate can therefore print differently on different hosts.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
        sb.append("<tr><td>");
        sb.append("Початок дії");
        sb.append("</td><td class=\"value\">");
        String value1 = df.format(cert.getNotBefore());
        sb.append(value1);
        sb.append("</td></tr>");
        sb.append("<tr><td>");
        sb.append("Кінець дії");
        sb.append("</td><td class=\"value\">");
        String value2 = df.format(cert.getNotAfter());
        sb.append(value2);
        sb.append("</td></tr>");
        sb.append("</td></tr>\n");

        sb.append("<tr><td colspan=\"2\"><h3>Відкритий ключ ЕЦП</h3></td></tr>\n");
        // Both the key information and the extensions come from the to-be-signed part of the
        // certificate. dump_SubjectPKI returns rows that go straight into the page table.
        SubjectPublicKeyInfo pki = cert.getTBSCert().getSubjectPublicKeyInfo();
        sb.append(dump_SubjectPKI(pki));

        X509Extensions extensions = cert.getTBSCert().getExtensions();
        sb.append(dump_X509Extensions(extensions));

        sb.append("<tr><td colspan=\"2\"><h3>Цифровий підпис</h3></td>\n");
        sb.append("<tr><td>Алгоритм</td><td>");
        // The raw signature-algorithm OID is wrapped so it can be looked up in the name map. When
        // the lookup misses, the dotted form is shown.
        DERObjectIdentifier sigOID = new DERObjectIdentifier(cert.getSigAlgOID());
        String alg_name = DSTUObjectIdentifiers.oid_to_name_map.get(sigOID);
        if (alg_name == null){
            alg_name = sigOID.getId();
        }
        sb.append(alg_name);
        sb.append("</td></tr>");
        sb.append("<tr><td>Підпис</td><td class=\"fixed\">");
        // Unlike the serial numbers, the signature is split into 16-byte lines by dump_bytes.
        sb.append(dump_bytes(cert.getSignature()));
        sb.append("</td></tr>\n");

        sb.append("</table>");
        sb.append("</body></html>");
        return sb.toString();
    }

    /**
     * Returns two rows: a parameter row holding a nested table from dump_AlgorithmIdentifier, and
     * a key row. The same rows are used in the page table and inside the Diffie-Hellman public-key
     * extension.
     */
    public static String dump_SubjectPKI(SubjectPublicKeyInfo pki){
        StringBuffer sb = new StringBuffer();

        sb.append("<tr><td>Параметри</td><td>");
        sb.append(dump_AlgorithmIdentifier(pki.getAlgorithmId()));
        sb.append("</td></tr>");

        sb.append("<tr><td>Відкритий ключ</td><td class=\"fixed\">");
        DERBitString bstr = pki.getPublicKeyData();
        // The bit-string contents are parsed as one DER object and expected to be an octet string
        // that holds the key. A parse IOException gives the "invalid key format" text. An object
        // of another type is not caught here and raises ClassCastException to the caller.
        try {
            DEROctetString ostr =
                    (DEROctetString)DERBitString.fromByteArray(bstr.getBytes());
            sb.append(dump_bytes(ostr.getOctets()));
        } catch (IOException e) {
            sb.append("неприпустимий формат відкритого ключа");
        }
        return sb.toString();
    }

    /**
     * PLYUtils gives big-endian bytes, which are reversed when the parameters are little-endian.
     * Bytes 01 02 therefore display as 02 01, matching the parameters' own byte order.
     */
    static byte[] BigIntegerToBytes(boolean big_endian, BigInteger bn){
        byte[] bytes = PLYUtils.BigIntegerToBigBytes(bn);
        if (!big_endian){
            bytes = DSTUUtils.reverseArray(bytes);
        }
        return bytes;
    }
	
	/**
	 * With dump_named_curve set, it emits one summary row: the standard family chosen by parameter
	 * type, the byte order and the field degree M. Otherwise it emits explicit rows for field, A,
	 * B, base-point order and base point. In both cases it ends with the S-box row. Parameters
	 * that are not DSTUSignParams are cast to DSTUDHDomainParams.
	 */
	static String dump_AlgorithmParams(
            DSTUDomainParams params, boolean dump_named_curve, boolean force_sbox_inclusion) 
    {
		StringBuffer sb = new StringBuffer();
		
		DSTUField field = params.getField();
		
		if (dump_named_curve){
			sb.append("<tr><td>Іменована крива</td><td>");
            if (params instanceof DSTUSignParams){
                sb.append("ДСТУ 4145-2002, ПБ, ");
            } else {
                sb.append("ДСТУ ISO/IEC 15946-3:2006, ПБ, ");			
            }
			sb.append((params.is_big_endian() ? "big" : "little") + "-endian");
			sb.append(", " + field.getM());
			sb.append("</td></tr>\n");						
		} else {
			sb.append("<tr><td>Поле</td><td>");
			// Lists the exponents of the field polynomial from highest to lowest, with the
			// trailing 1 as the constant term. For example, M=257, K3=12 and K1=0 give "257, 12,
			// 1". With M=257, K3=12, K2=6 and K1=3, the K1>0 test adds the middle terms and gives
			// "257, 12, 6, 3, 1".
			sb.append(field.getM() + ", " + field.getK3());
			if (field.getK1() > 0){
				sb.append(", " + field.getK2() + ", " + field.getK1());		
			}
			sb.append(", 1");	
			sb.append("</td></tr>\n");
			sb.append("<tr><td>A</td><td class=\"fixed\">");
			// A, B and the base-point order all pass through BigIntegerToBytes, so they print in
			// the parameters' own byte order.
			sb.append(dump_bytes(BigIntegerToBytes(params.is_big_endian(), params.getA())));
			sb.append("</td></tr>\n");
			sb.append("<tr><td>B</td><td class=\"fixed\">");
			sb.append(dump_bytes(BigIntegerToBytes(params.is_big_endian(), params.getB())));
			sb.append("</td></tr>\n");
			sb.append("<tr><td>Порядок базової точки</td><td class=\"fixed\">");
			sb.append(dump_bytes(BigIntegerToBytes(params.is_big_endian(), params.getBasePointOrder())));
			sb.append("</td></tr>\n");
			byte[] bp = null;
            if (params instanceof DSTUSignParams){
                DSTUSignParams sign_params = (DSTUSignParams)params;
                // For signature parameters only the base point's X coordinate is printed, encoded
                // at the field degree M.
                DSTUPoint pt = sign_params.getBasePoint(true);
                if (pt != null){
                    bp = pt.getXAsBytes(sign_params.getField().getM());
                }
                if (!params.is_big_endian()){
                    bp = DSTUUtils.reverseArray(bp);
                }
            } else {
                // For Diffie-Hellman parameters the base point comes already encoded from
                // getEncodedBP. It is reversed to little-endian in the same way as the signature
                // case.
                DSTUDHDomainParams dh_params = (DSTUDHDomainParams)params;
                bp = dh_params.getEncodedBP(true);
                if (!dh_params.is_big_endian()){
                    bp = DSTUUtils.reverseArray(bp);
                }
            }
            // The base-point row is emitted only when an encoding was obtained.
            if (bp != null){
                sb.append("<tr><td>Базова точка</td><td class=\"fixed\">");
                sb.append(dump_bytes(bp));
                sb.append("</td></tr>\n");
            }
		}
		
		sb.append("<tr><td>ДКЕ</td><td class=\"fixed\">");

		G28147Sblock sblock = params.getSblock();

        // The S-box row shows the word for "default" only when the S-box is the default and
        // inclusion is not forced. Otherwise the S-box is compressed with G28147Sblock.compress
        // and hex-dumped. Signature parameters pass the forced flag from their identifier, while
        // Diffie-Hellman parameters always pass false.
        if (!force_sbox_inclusion && sblock.is_default()) {
            sb.append("За промовчанням");
        } else {
            byte[] sbox = sblock.GetSblock();
            sbox = G28147Sblock.compress(sbox);
            sb.append(dump_bytes(sbox));
        }

        sb.append("</td></tr>\n");
		
		return sb.toString();
	}	
	
	/**
	 * Вывод идентификатора алгоритма и его параметров в виде HTML-таблицы.
	 */
	
	public static String dump_AlgorithmIdentifier(AlgorithmIdentifier algId){
		// Always returns a complete nested table. A signature OID and a Diffie-Hellman OID each
		// select explicit or named-curve output, depending on whether the identifier carries a
		// named-curve OID. Any other OID gets generic one-cell rows. An IllegalArgumentException
		// raised while parsing parameters adds an escaped error line before the table is closed.
		StringBuffer sb = new StringBuffer();	
		sb.append("<table class=\"data\">\n");

		try{
			if (DSTU4145AlgorithmIdentifier.is_oid_supported(algId.getObjectId())){
				DSTU4145AlgorithmIdentifier dstu_alg = DSTU4145AlgorithmIdentifier.getInstance(algId);
				DSTUSignParams sign_pars =  dstu_alg.get_parameters();
				DERObjectIdentifier named_curve = dstu_alg.get_name_curve_oid();
				if (named_curve != null){
					sb.append(dump_AlgorithmParams(sign_pars, true, dstu_alg.is_sbox_forced())); 
				} else {
					sb.append(dump_AlgorithmParams(sign_pars, false, dstu_alg.is_sbox_forced()));
				}
            } else if (DSTUDHAlgorithmIdentifier.is_oid_supported(algId.getObjectId())) {
                DSTUDHAlgorithmIdentifier dh_alg = DSTUDHAlgorithmIdentifier.getInstance(algId);
                DSTUDHDomainParams dh_params =  dh_alg.get_parameters();
                DERObjectIdentifier named_curve = dh_alg.get_named_curve_oid();
                if (named_curve != null){
                    sb.append(dump_AlgorithmParams(dh_params, true, false));
                } else {
                    sb.append(dump_AlgorithmParams(dh_params, false, false));
                }
            } else {
				sb.append("<tr><td>Алгоритм</td></tr>");
				sb.append("<tr><td>");
				sb.append(algId.getAlgorithm());
				sb.append("</td></tr>");				
				sb.append("<tr><td>Параметри</td></tr>");
				sb.append("<tr><td class=\"fixed\">");
				// The generic branch shows parameters only when they form a DERSequence with at
				// least two elements. The second element must be an octet string, and its bytes
				// are printed as unspaced hex. A shorter or non-sequence value prints the word for
				// "none".
				DERSequence seq = algId.getParameters() instanceof DERSequence
						? (DERSequence)algId.getParameters() : null;
				if (seq != null && seq.size() > 1){
					DEROctetString ostr = (DEROctetString)seq.getObjectAt(1);
					sb.append(DSTUUtils.toHex(ostr.getOctets()));						
				} else {
					sb.append("не має");
				}
				sb.append("</td></tr>");
			}
		} catch(IllegalArgumentException e){
			sb.append("<br>Неприпустимий формат параметрів: " + escapeHtml(e.getMessage()));				
		}
		sb.append("</table>");					
		return sb.toString();
	}
	
	/**
	 * Splits the bytes into lines of 16 spaced hex groups joined by line breaks. For 40 bytes,
	 * fullblocks is 2 and remainder is 8, so two full lines are followed by an 8-byte line. 32
	 * bytes give exactly two lines, and an empty array gives an empty string.
	 */
	public static String dump_bytes(byte[] bytes){
		StringBuffer sb = new StringBuffer();
		
		int fullblocks = bytes.length / 16;		
		
		for (int block_index = 0; block_index < fullblocks; block_index++){
			if (block_index != 0){
				sb.append("<br>\n");			
			}
			sb.append(format_serial(bytes, block_index * 16, 16));
			sb.append("\n");
		}
		int remainder = bytes.length - fullblocks * 16;
		if (remainder > 0){
			sb.append("<br>\n");			
			sb.append(format_serial(bytes, fullblocks * 16, remainder));					
			sb.append("\n");
		}			
		
		return sb.toString();
	}

    /**
     * Метод для вывода расширений сертификата.
     */

    public static String dump_X509Extensions(X509Extensions extensions){
        // Starts with a heading row, then emits one row per extension in the order returned by
        // oids(). The label cell is prefixed with "(!) " when the extension is critical. Parse
        // failures become inline error text only in branches that catch them. The keyUsage,
        // extendedKeyUsage, authorityKeyIdentifier and public-key branches have no catch, so their
        // exceptions reach the caller of toHTML.
        StringBuffer sb = new StringBuffer();

        sb.append("<tr><td colspan=\"2\"><h3>Розширення сертифікату</h3></td></tr>");
        Enumeration oids = extensions.oids();
        //  цикл для обхода OID-ов (идентификаторов каждого расширения)
        while (oids.hasMoreElements()) {
            ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier)(oids.nextElement());
            X509Extension ext = extensions.getExtension(oid);
            boolean critical = ext.isCritical();
            sb.append("<tr><td>");
            if (critical){
                sb.append("(!) ");
            }
            // начало ветки для различных возможных расширений
            if (oid.equals(X509Extension.basicConstraints)){	// основные ограничения
                sb.append("Основні обмеження");
                sb.append("</td><td>");
                sb.append("<ul>");
                try {
                    // Lists the CA flag when it is set, and the path-length limit only when one is
                    // present. Any exception during parsing becomes a single error item.
                    BasicConstraints bc = BasicConstraints.getInstance(ext.getParsedValue());
                    if (bc.isCA()){
                        sb.append("<li>ЦСК</li>");
                    }
                    BigInteger path_length = bc.getPathLenConstraint();
                    if (path_length != null){
                        sb.append("<li>pathLenConstraint: " + path_length.toString());
                    }
                } catch(Exception e) {
                    sb.append("<li>Помилка у структурі сертифікату</li>");
                }
                sb.append("</td>\n");
            }
            // точки распространения CRL
            else if (oid.equals(X509Extension.cRLDistributionPoints) ||
                    oid.equals(X509Extension.freshestCRL)){
                // расширение с адресами, откуда можно скачать список отозванных сертификатов
                if (oid.equals(X509Extension.cRLDistributionPoints)){
                    sb.append("Точки доступу до CRL");
                } else {
                    sb.append("Дельта CRL");
                }
                sb.append("</td><td>");
                sb.append("<ul>");
                try {
                    // Handles both CRL extensions with one parser, and the label is chosen by OID.
                    // Distribution points without a name are skipped. Each named point is printed
                    // through its toString form, escaped.
                    CRLDistPoint dps = CRLDistPoint.getInstance(ext.getParsedValue());
                    DistributionPoint[] dp = dps.getDistributionPoints();
                    for (int index = 0; index < dp.length; index++){
                        DistributionPointName dpn = dp[index].getDistributionPoint();
                        if (dpn != null){
                            String s = dpn.getName().toString();
                            sb.append("<li>" + escapeHtml(s) + "</li>");
                        }
                    }
                } catch(Exception e) {
                    sb.append("<li>Помилка у структурі сертифікату</li>");
                }
                sb.append("</td>\n");
            } else if (oid.equals(X509Extension.certificatePolicies)){
                sb.append("Політики сертифікації");
                sb.append("</td><td>");
                sb.append("<ul>");
                try {
                    // получаем последовательность политик
                    ASN1Sequence seq_of_policies = (ASN1Sequence)(ext.getParsedValue());
                    Enumeration en = seq_of_policies.getObjects();
                    while (en.hasMoreElements()){
                        // берем из последовательности отдельную политику
                        PolicyInformation policy_info = PolicyInformation.getInstance(en.nextElement());
                        // если этот OID соответствует OID'у усиленного сертификата выводим для нагляности
                        // человеческое сообщение.
                        if (policy_info.getPolicyIdentifier().equals(DSTUObjectIdentifiers.reinforced_cert_policy_oid)){
                            sb.append("<li>Посилений сертифікат.</li>");
                        } else {	// иначе выводим OID политики.
                            sb.append("<li>" + policy_info.getPolicyIdentifier() + "</li>");
                        }
                    }
                } catch (Exception e){
                    sb.append("<li>Помилка у структурі сертификату</li>");
                }
                sb.append("</td>\n");
            // дальше - все то же самое, только для расширений без сложной структуры
            } else if (oid.equals(X509Extension.keyUsage)){
                sb.append("Призначення сертифікату");
                sb.append("</td><td>");
                sb.append("<ul>");
                DERBitString usage = KeyUsage.getInstance(ext);
                // The bit string's integer value is tested against each KeyUsage mask in a fixed
                // order. For example, a value with only the digitalSignature and keyCertSign bits
                // set produces exactly two items, the signature item first.
                int value = usage.intValue();
                if ((value & KeyUsage.digitalSignature) != 0){
                    sb.append("<li>цифровий підпис</li>");
                }
                if ((value & KeyUsage.nonRepudiation) != 0){
                    sb.append("<li>неможливість відкликання підпису</li>");
                }
                if ((value & KeyUsage.keyEncipherment) != 0){
                    sb.append("<li>шифрування ключів</li>");
                }
                if ((value & KeyUsage.dataEncipherment) != 0){
                    sb.append("<li>шифрування даних</li>");
                }
                if ((value & KeyUsage.keyAgreement) != 0){
                    sb.append("<li>погодження ключів</li>");
                }
                if ((value & KeyUsage.keyCertSign) != 0){
                    sb.append("<li>видання сертифікатів</li>");
                }
                if ((value & KeyUsage.cRLSign) != 0){
                    sb.append("<li>видання списков отозванных сертификатов (CRL)</li>");
                }
                if ((value & KeyUsage.encipherOnly) != 0){
                    sb.append("<li>тільки зашифрування</li>");
                }
                if ((value & KeyUsage.decipherOnly) != 0){
                    sb.append("<li>тільки розшифрування</li>");
                }
                sb.append("</td>\n");
            } else if (oid.equals(X509Extension.extendedKeyUsage)){
                sb.append("Уточнене призначення ключа");
                sb.append("</td><td><ul>");
                // Each purpose OID becomes one item, labelled from ext_keyusage_map or shown as
                // its dotted identifier.
                Vector usages = ExtendedKeyUsage.getInstance(ext).getUsages();
                Enumeration en_usages = usages.elements();
                while (en_usages.hasMoreElements()){
                    DERObjectIdentifier kp = (DERObjectIdentifier)en_usages.nextElement();
                    String description = ext_keyusage_map.get(kp);
                    sb.append("<li>");
                    if (description != null){
                        sb.append(description);
                    } else {
                        sb.append(kp.getId());
                    }
                    sb.append("</li>");
                }
                sb.append("</ul></td>\n");
            } else if (oid.equals(X509Extension.subjectDirectoryAttributes)){
                sb.append("Персональні дані</td><td>");
                // Reads one DER object from the extension's octet content. On success the stream
                // is closed before the object is used, and on failure it is closed in the catch
                // block.
                ASN1InputStream is = new ASN1InputStream(ext.getValue().getOctetStream());
                try {
                    final DERObject o = is.readObject();
                    is.close();
                    if (o != null){
                        ASN1Sequence seq = (ASN1Sequence)o;
                        SubjectDirectoryAttributes attrs = SubjectDirectoryAttributes.getInstance(seq);
                        sb.append(dump_SubjectDirectoryAttributes(attrs));
                    } else {
                        // Empty content produces no object. Throwing here sends that case to the
                        // same "invalid format" output as a read error.
                        throw new IOException();
                    }
                } catch(IOException e){
                    sb.append("неприпустимий формат");
                    try{
                        is.close();
                    } catch(IOException x){
                        // ошибка закрытия потока не влияет на вывод
                    }
                }
                sb.append("</td>");
            } else if (oid.equals(DSTUObjectIdentifiers.ext_cipher_profile)){
                sb.append("Профіль сертифікату</td><td><ul>");
                try {
                    // fromByteArray parses the extension bytes as one DER object. The casts then
                    // require a sequence whose elements are all OIDs, and the organization profile
                    // is shown as text. A failed cast or parse adds error text after any items
                    // already written.
                    DERSequence seq = (DERSequence)DERBitString.fromByteArray(ext.getValue().getOctets());
                    Enumeration en = seq.getObjects();
                    while (en.hasMoreElements()){
                        sb.append("<li>");
                        DERObjectIdentifier profile_oid = (DERObjectIdentifier)en.nextElement();
                        if (profile_oid.equals(DSTUObjectIdentifiers.profile_organization)){
                            sb.append("організація");
                        } else {
                            sb.append(profile_oid.getId());
                        }
                        sb.append("</li>");
                    }
                } catch(ClassCastException e){
                    sb.append("неприпустиий формат");
                } catch(IOException e){
                    sb.append("неприпустиий формат");
                }
                sb.append("</ul></td>");
            }
            else if (oid.equals(X509Extension.subjectKeyIdentifier)){
                try {
                    sb.append("Идентифікатор ключа</td><td>");
                    // The key identifier must decode to an octet string. It is printed as spaced
                    // hex on one line, without the 16-byte split used by dump_bytes.
                    DEROctetString ostr = (DEROctetString)DERBitString.fromByteArray(ext.getValue().getOctets());
                    sb.append(format_serial(ostr.getOctets()));
                } catch(ClassCastException e){
                    sb.append("неприпустиий формат");
                } catch(IOException e){
                    sb.append("неприпустиий формат");
                }
                sb.append("</ul></td>");
            }
            else if (oid.equals(X509Extension.authorityKeyIdentifier)){
                sb.append("Идентифікатор ЦСК</td><td>");
                // The extension is handed to AuthorityKeyIdentifier.getInstance without a local
                // catch, and the result is rendered as a nested table.
                AuthorityKeyIdentifier auth = AuthorityKeyIdentifier.getInstance(ext);
                sb.append(dump_AuthorityKeyIdentifier(auth));
                sb.append("</td>\n");
            }
            else if (oid.equals(X509Extension.subjectAlternativeName)){
                sb.append("Додаткові дані підписувача</td><td>");
                try{
                    // IOException, ClassCastException and IllegalArgumentException from decoding
                    // all give the same red error text. The issuer-name branch below handles
                    // errors the same way.
                    GeneralNames names =
                            GeneralNames.getInstance(DERBitString.fromByteArray(ext.getValue().getOctets()));
                    sb.append(dump_GeneralNames(names));
                } catch(IOException e){
                    sb.append("<font color=\"red\">неприпустимий формат</font>");
                } catch(ClassCastException e){
                    sb.append("<font color=\"red\">неприпустимий формат</font>");
                } catch(IllegalArgumentException e){
                    sb.append("<font color=\"red\">неприпустимий формат</font>");
                }
                sb.append("</td>\n");
            } else if (oid.equals(X509Extension.issuerAlternativeName)){
                sb.append("Додаткові дані ЦСК</td><td>");
                try{
                    GeneralNames names =
                            GeneralNames.getInstance(DERBitString.fromByteArray(ext.getValue().getOctets()));
                    sb.append(dump_GeneralNames(names));
                } catch(IOException e){
                    sb.append("<font color=\"red\">неприпустимий формат</font>");
                } catch(ClassCastException e){
                    sb.append("<font color=\"red\">неприпустимий формат</font>");
                } catch(IllegalArgumentException e){
                    sb.append("<font color=\"red\">неприпустимий формат</font>");
                }
                sb.append("</td>\n");
            } else if (oid.equals(DSTUObjectIdentifiers.dstu_dh_ext_pubKey)){
                sb.append("Відкритий ключ зв'язку</td><td><table class=\"data\">\n");
                // The extension value must be a SubjectPublicKeyInfo sequence. Its rows from
                // dump_SubjectPKI are wrapped in a table of their own.
                DERSequence seq = (DERSequence) X509Extension.convertValueToObject(ext);
                SubjectPublicKeyInfo pki = SubjectPublicKeyInfo.getInstance(seq);
                sb.append(dump_SubjectPKI(pki));
                sb.append("</table></td>\n");
            // неизвестное расширение выводится как OID и байты значения.
            } else {
                // Any OID without a branch shows its dotted form and a hex dump of the raw
                // extension value.
                sb.append(oid.getId());
                sb.append("</td><td class=\"fixed\">");
                sb.append(dump_bytes(ext.getValue().getOctets()));
                sb.append("</td>\n");
            }
            // Every branch leaves its row open, and the row is closed here.
            sb.append("</tr>");
        }

        return sb.toString();
    }

	/**
	 * Returns a nested table with one row per attribute. extUserID values must be DERString, and
	 * each is printed as escaped text. Other attributes are labelled from
	 * subjectDirAttributesToString or shown as their dotted OID, and their values are printed
	 * through toString, escaped. Each value in an attribute's set becomes a separate list item.
	 */
	static public String dump_SubjectDirectoryAttributes(SubjectDirectoryAttributes attributes){
		StringBuffer sb = new StringBuffer();
		Vector<Attribute> list = attributes.getAttributes();
		Enumeration<Attribute> en = list.elements();
		sb.append("<table class=\"data\">\n");
		while (en.hasMoreElements()){
			Attribute attr = en.nextElement();
			DERObjectIdentifier oid = attr.getAttrType();
			ASN1Set values = attr.getAttrValues();
			if (oid.equals(DSTUObjectIdentifiers.extUserID)){
				sb.append("<tr><td>Зовнішній ідентифікатор</td><td><ul>");
				Enumeration en_values = values.getObjects();
				while (en_values.hasMoreElements()){
					Object obj = en_values.nextElement();
					DERString str = (DERString)obj;
					sb.append("<li>");
					sb.append(escapeHtml(str.getString()));
					sb.append("</li>");
				}
				sb.append("</ul>\n");
			} else {
				sb.append("<tr><td>");
				String value = subjectDirAttributesToString.get(oid);
				if (value == null){
					value = oid.getId();
				}
				sb.append(value);
				sb.append("</td><td><ul>");
				Enumeration en_values = values.getObjects();			
				while (en_values.hasMoreElements()){
					Object obj = en_values.nextElement();
					sb.append("<li>");
					sb.append(escapeHtml(obj.toString()));
					sb.append("</li>");
				}
				sb.append("</ul>\n");
			}
		}
		sb.append("</table>\n");
		return sb.toString();
	}

    /**
     * Emits up to three rows, and each appears only when its field is present: key identifier,
     * issuer names and issuer serial number. An identifier with none of these fields gives an
     * empty table.
     */
    static public String dump_AuthorityKeyIdentifier(AuthorityKeyIdentifier authority){
        StringBuffer sb = new StringBuffer();
        sb.append("<table class=\"data\">");
        byte[] keyId = authority.getKeyIdentifier();
        if (keyId != null){
            sb.append("<tr><td>Идентифікатор ключа</td>");
            sb.append("<td>");
            sb.append(format_serial(keyId));
            sb.append("</td></tr>\n");
        }
        GeneralNames names = authority.getAuthorityCertIssuer();
        if (names != null){
            sb.append("<tr><td>Назва</td>");
            sb.append("<td>");
            sb.append(dump_GeneralNames(names));
            sb.append("</td></tr>\n");
        }
        BigInteger serial = authority.getAuthorityCertSerialNumber();
        if (serial != null){
            sb.append("<tr><td>Назва</td>");
            sb.append("<td>");
            sb.append(format_serial(Utils.BigIntegerToBigBytes(serial)));
            sb.append("</td></tr>\n");
        }
        sb.append("</table>\n");
        return sb.toString();
    }

    /**
     * Wraps the output of dump_GeneralName for every entry in one table. An empty name list gives
     * an empty table.
     */
    static public String dump_GeneralNames(GeneralNames names){
		StringBuffer sb = new StringBuffer();
		sb.append("<table class=\"data\">");
		GeneralName[] genNames = names.getNames();
		for (int index = 0; index < genNames.length; index++){
			sb.append(dump_GeneralName(genNames[index]));
		}
		sb.append("</table>\n");
		return sb.toString();
	}

	/**
	 * Chooses the rendering from the GeneralName choice tag: 1 e-mail, 2 DNS name, 4 directory
	 * name, 6 URI, 7 IP address and 8 registered ID. Any other tag leaves the label cell empty. A
	 * value whose type does not match its tag is caught as ClassCastException and replaced with
	 * red error text.
	 */
	static public String dump_GeneralName(GeneralName name) {
		StringBuffer	sb = new StringBuffer();

		int tagNo = name.getTagNo();
		sb.append("<td>");
		try {
			switch (tagNo){
				case 2: {
					sb.append("DNS адреса</td><td>");
					DERString str = (DERString)name.getName();
					sb.append(escapeHtml(str.getString()));
					break;
				}
				case 1: {
					sb.append("e-mail</td><td>");
					DERString str = (DERString)name.getName();
					sb.append(escapeHtml(str.getString()));
					break;
				}
				case 4: {
					sb.append("Назва</td><td>");
					X509Name x509name = (X509Name)name.getName();
					sb.append(nameToHtml(x509name));
					break;
				}
				case 6: {
					sb.append("URI</td><td>");
					DERString str = (DERString)name.getName();
					sb.append(escapeHtml(str.getString()));
					break;
				}
				case 7: {
					sb.append("IP-адреса</td>");
					DEROctetString ostr = (DEROctetString)name.getName();
					byte[] bytes = ostr.getOctets();
					// A four-byte address prints as dotted decimal, and each byte is masked with
					// 0xFF because Java bytes are signed. For example, the byte 0xC8, read as -56,
					// prints as 200. Any other length prints as spaced hex.
					if (bytes.length == 4){
						sb.append("<td>");
						sb.append("" + (bytes[0] & 0xFF));
						sb.append("." + (bytes[1] & 0xFF));
						sb.append("." + (bytes[2] & 0xFF));
						sb.append("." + (bytes[3] & 0xFF));
					} else {
						sb.append("<td class=\"fixed\">");
						sb.append(format_serial(bytes));
					}
					break;
				}
				case 8: {
					sb.append("Зареєстрований ідентифікатор</td><td>");
					DERObjectIdentifier oid = (DERObjectIdentifier)name.getName();
					sb.append(oid.getId());
					break;
				}
			}
		} catch(ClassCastException e){
			sb.append("<font color=\"red\">неприпустимий формат</font>");
		}

		sb.append("</td></tr>");
		return sb.toString();
	}
}
