/*
 * Holds the object identifiers the library uses as public constants, all built once when the class
 * loads. Ukrainian-standard identifiers are made by appending dotted suffixes to the ua string.
 * The library's own identifiers are branches of cipherBaseOid. The static block then fills
 * oid_to_name_map with display names for the signature, hash, cipher and key-agreement
 * identifiers, and every other identifier has no entry.
 */
package ply.bouncycastle.asn1.dstu;

import java.util.Hashtable;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERObjectIdentifier;

/**
 * Object identifiers of the Ukrainian standards (arc 1.2.804.2.1.1.1), of X.500 and PKIX, and of
 * the library itself (arc {@link #cipherBaseOid}).
 */
public class DSTUObjectIdentifiers
{
	/**
	 * Identifiers are formed by string concatenation, so each suffix must start with a dot; for
	 * example, ua + ".1.2.1" gives 1.2.804.2.1.1.1.1.2.1.
	 */
	private static final String ua = "1.2.804.2.1.1.1";

	// ---- GOST 28147-89 (1.2.804.2.1.1.1.1.1.1)
	/** simple replacement */
	public static final ASN1ObjectIdentifier gost28147_ecb = new ASN1ObjectIdentifier(ua + ".1.1.1.1");
	/** gamma (counter mode) */
	public static final ASN1ObjectIdentifier gost28147_ofb = new ASN1ObjectIdentifier(ua + ".1.1.1.2");
	/** gamma with feedback */
	public static final ASN1ObjectIdentifier gost28147_cfb = new ASN1ObjectIdentifier(ua + ".1.1.1.3");
	/** imitation insert (MAC) */
	public static final ASN1ObjectIdentifier gost28147_imit = new ASN1ObjectIdentifier(ua + ".1.1.1.4");
	/** key wrap */
	public static final ASN1ObjectIdentifier gost28147_wrap = new ASN1ObjectIdentifier(ua + ".1.1.1.5");
	/**
	 * The HMAC identifier sits at ua.1.1.2, beside the GOST 28147-89 modes under ua.1.1.1, not
	 * under the hash arc ua.1.2.
	 */
	public static final ASN1ObjectIdentifier id_hmacGost34311 = new ASN1ObjectIdentifier(ua + ".1.1.2");

	// ---- GOST 34.311-95
	public static final ASN1ObjectIdentifier gost34311hash = new ASN1ObjectIdentifier(ua + ".1.2.1");

	// ---- DSTU 4145-2002 in polynomial basis: little-endian and big-endian ("DSTU") encodings
	public static final ASN1ObjectIdentifier dstu4145_pb_le = new ASN1ObjectIdentifier(ua + ".1.3.1.1");
	/**
	 * The big-endian identifier is a child of the little-endian one (dstu4145_pb_le plus .1.1), so
	 * a prefix match on dstu4145_pb_le would accept both; only an equality test tells them apart.
	 */
	public static final ASN1ObjectIdentifier dstu4145_pb_dstu = new ASN1ObjectIdentifier(ua + ".1.3.1.1.1.1");

	/*
	 * Named curves. The standard gives one identifier to each curve whatever the byte order, so
	 * the _le_ and _dstu_ names of a curve stand for the same identifier.
	 */
	public static final ASN1ObjectIdentifier dstu4145_pb_le_nc_163 = new ASN1ObjectIdentifier(ua + ".1.3.1.1.2.0");
	/**
	 * The last arc counts the curves from 0 to 9 in order of field degree, so nc_163 ends in .2.0
	 * and nc_257 ends in .2.6.
	 */
	public static final ASN1ObjectIdentifier dstu4145_pb_le_nc_167 = new ASN1ObjectIdentifier(ua + ".1.3.1.1.2.1");
	public static final ASN1ObjectIdentifier dstu4145_pb_le_nc_173 = new ASN1ObjectIdentifier(ua + ".1.3.1.1.2.2");
	public static final ASN1ObjectIdentifier dstu4145_pb_le_nc_179 = new ASN1ObjectIdentifier(ua + ".1.3.1.1.2.3");
	public static final ASN1ObjectIdentifier dstu4145_pb_le_nc_191 = new ASN1ObjectIdentifier(ua + ".1.3.1.1.2.4");
	public static final ASN1ObjectIdentifier dstu4145_pb_le_nc_233 = new ASN1ObjectIdentifier(ua + ".1.3.1.1.2.5");
	public static final ASN1ObjectIdentifier dstu4145_pb_le_nc_257 = new ASN1ObjectIdentifier(ua + ".1.3.1.1.2.6");
	public static final ASN1ObjectIdentifier dstu4145_pb_le_nc_307 = new ASN1ObjectIdentifier(ua + ".1.3.1.1.2.7");
	public static final ASN1ObjectIdentifier dstu4145_pb_le_nc_367 = new ASN1ObjectIdentifier(ua + ".1.3.1.1.2.8");
	public static final ASN1ObjectIdentifier dstu4145_pb_le_nc_431 = new ASN1ObjectIdentifier(ua + ".1.3.1.1.2.9");

	/**
	 * Each _dstu_ constant is the very instance of its _le_ partner, not a second object, so both
	 * == and equals are true between them.
	 */
	public static final ASN1ObjectIdentifier dstu4145_pb_dstu_nc_163 = dstu4145_pb_le_nc_163;
	public static final ASN1ObjectIdentifier dstu4145_pb_dstu_nc_167 = dstu4145_pb_le_nc_167;
	public static final ASN1ObjectIdentifier dstu4145_pb_dstu_nc_173 = dstu4145_pb_le_nc_173;
	public static final ASN1ObjectIdentifier dstu4145_pb_dstu_nc_179 = dstu4145_pb_le_nc_179;
	public static final ASN1ObjectIdentifier dstu4145_pb_dstu_nc_191 = dstu4145_pb_le_nc_191;
	public static final ASN1ObjectIdentifier dstu4145_pb_dstu_nc_233 = dstu4145_pb_le_nc_233;
	public static final ASN1ObjectIdentifier dstu4145_pb_dstu_nc_257 = dstu4145_pb_le_nc_257;
	public static final ASN1ObjectIdentifier dstu4145_pb_dstu_nc_307 = dstu4145_pb_le_nc_307;
	public static final ASN1ObjectIdentifier dstu4145_pb_dstu_nc_367 = dstu4145_pb_le_nc_367;
	public static final ASN1ObjectIdentifier dstu4145_pb_dstu_nc_431 = dstu4145_pb_le_nc_431;

	// ---- key agreement schemes of the CMS of the Ukrainian standards
	public static final ASN1ObjectIdentifier id_dhSinglePass_stdDH_gost34311kdf_scheme = new ASN1ObjectIdentifier(ua + ".1.3.2");
	/**
	 * The cofactor scheme is ua.1.3.4, and the standard scheme just above is ua.1.3.2.
	 */
	public static final ASN1ObjectIdentifier id_dhSinglePass_cofactorDH_gost34311kdf_scheme = new ASN1ObjectIdentifier(ua + ".1.3.4");

	// ---- certificates of the Ukrainian standards
	/** qualified certificate statement */
	public static final ASN1ObjectIdentifier id_ua_diglow_qcs_QcCompliance = new ASN1ObjectIdentifier(ua + ".2");
	/** certificate policy of reinforced certificates */
	public static final ASN1ObjectIdentifier reinforced_cert_policy_oid = new ASN1ObjectIdentifier(ua + ".2.2");
	/** extended key usage: electronic stamp */
	public static final ASN1ObjectIdentifier UAExtKeyUsage_Stamp = new ASN1ObjectIdentifier(ua + ".3.9");
	/** subject directory attributes: taxpayer number, enterprise code, passport, register number */
	public static final ASN1ObjectIdentifier DRFOU_Code = new ASN1ObjectIdentifier(ua + ".11.1.4.1.1");
	/**
	 * The subject directory attributes follow the pattern ua.11.1.4.N.1, with N being 1, 2, 3 and
	 * 11 for the four constants.
	 */
	public static final ASN1ObjectIdentifier EDRPOU_Code = new ASN1ObjectIdentifier(ua + ".11.1.4.2.1");
	public static final ASN1ObjectIdentifier passport = new ASN1ObjectIdentifier(ua + ".11.1.4.3.1");
	public static final ASN1ObjectIdentifier id_ce_EDDRUN = new ASN1ObjectIdentifier(ua + ".11.1.4.11.1");

	// ---- X.500 attribute types, PKIX
	public static final ASN1ObjectIdentifier id_at_telephoneNumber = new ASN1ObjectIdentifier("2.5.4.20");
	public static final ASN1ObjectIdentifier id_at_userCertificate = new ASN1ObjectIdentifier("2.5.4.36");
	public static final ASN1ObjectIdentifier id_at_cACertificate = new ASN1ObjectIdentifier("2.5.4.37");
	/** access method of the time-stamping service (RFC 3161) */
	public static final ASN1ObjectIdentifier id_ad_tsa = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.48.3");

	// ---- the library's own arc
	public static final ASN1ObjectIdentifier cipherBaseOid = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845");

	/** Diffie-Hellman key agreement on DSTU 4145 curves, and its named curves */
	public static final ASN1ObjectIdentifier dstu_dh_pb = cipherBaseOid.branch("1.1");
	/**
	 * branch appends its argument to the identifier, so this constant is 1.3.6.1.4.1.7845.1.1.2.0;
	 * the curve index uses the same 0 to 9 order as the DSTU 4145 named curves.
	 */
	public static final ASN1ObjectIdentifier dstu_dh_pb_nc_163 = dstu_dh_pb.branch("2.0");
	public static final ASN1ObjectIdentifier dstu_dh_pb_nc_167 = dstu_dh_pb.branch("2.1");
	public static final ASN1ObjectIdentifier dstu_dh_pb_nc_173 = dstu_dh_pb.branch("2.2");
	public static final ASN1ObjectIdentifier dstu_dh_pb_nc_179 = dstu_dh_pb.branch("2.3");
	public static final ASN1ObjectIdentifier dstu_dh_pb_nc_191 = dstu_dh_pb.branch("2.4");
	public static final ASN1ObjectIdentifier dstu_dh_pb_nc_233 = dstu_dh_pb.branch("2.5");
	public static final ASN1ObjectIdentifier dstu_dh_pb_nc_257 = dstu_dh_pb.branch("2.6");
	public static final ASN1ObjectIdentifier dstu_dh_pb_nc_307 = dstu_dh_pb.branch("2.7");
	public static final ASN1ObjectIdentifier dstu_dh_pb_nc_367 = dstu_dh_pb.branch("2.8");
	public static final ASN1ObjectIdentifier dstu_dh_pb_nc_431 = dstu_dh_pb.branch("2.9");

	/** certificate extensions and key purposes of the key agreement */
	public static final ASN1ObjectIdentifier dstu_dh_ext = cipherBaseOid.branch("2.1.1");
	/** extension holding the SubjectPublicKeyInfo of the key agreement key */
	public static final ASN1ObjectIdentifier dstu_dh_ext_pubKey = dstu_dh_ext.branch("1");
	/**
	 * dstu_dh_ext is 1.3.6.1.4.1.7845.2.1.1, and these extensions take the next arcs .2, .3 and .4
	 * beneath it.
	 */
	public static final ASN1ObjectIdentifier dstu_dh_ext_privileged_user = dstu_dh_ext.branch("2");
	public static final ASN1ObjectIdentifier dstu_dh_ext_secAdmin = dstu_dh_ext.branch("3");
	public static final ASN1ObjectIdentifier dstu_dh_ext_tempCert = dstu_dh_ext.branch("4");

	/** extended key usages */
	public static final ASN1ObjectIdentifier tempCertificate = cipherBaseOid.branch("2.1.2");
	public static final ASN1ObjectIdentifier id_kp_cipher_generateDHKeys = cipherBaseOid.branch("2.1.3");
	public static final ASN1ObjectIdentifier id_kp_issuerStartCertificates = cipherBaseOid.branch("2.1.4");
	public static final ASN1ObjectIdentifier id_eku_public_certificate = cipherBaseOid.branch("2.1.5");
	public static final ASN1ObjectIdentifier id_kp_RA = cipherBaseOid.branch("2.1.6");
	public static final ASN1ObjectIdentifier id_kp_certifyRevocationRequests = cipherBaseOid.branch("2.1.7");

	/** certificate extensions and subject directory attributes */
	public static final ASN1ObjectIdentifier ext_secure_media_info = cipherBaseOid.branch("2.1.8");
	/**
	 * These continue the same numbering under 2.1, from 2.1.8 to 2.1.12, after the extended key
	 * usages.
	 */
	public static final ASN1ObjectIdentifier ext_cipher_profile = cipherBaseOid.branch("2.1.9");
	public static final ASN1ObjectIdentifier id_ext_cipher_DHParameters = cipherBaseOid.branch("2.1.10");
	public static final ASN1ObjectIdentifier id_cipher_UID = cipherBaseOid.branch("2.1.11");
	public static final ASN1ObjectIdentifier extUserID = cipherBaseOid.branch("2.1.12");

	/** signed attribute: version of the signing library */
	public static final ASN1ObjectIdentifier pkcs7_sig_version = cipherBaseOid.branch("2.2.1");

	/** certificate profiles: profile number N is profile_id_base.N */
	public static final ASN1ObjectIdentifier profile_id_base = cipherBaseOid.branch("3");
	/**
	 * Profile number 1 under profile_id_base, which gives 1.3.6.1.4.1.7845.3.1.
	 */
	public static final ASN1ObjectIdentifier profile_organization = profile_id_base.branch("1");

	/** PKCS#12 secret bag holding a certificate request container */
	public static final ASN1ObjectIdentifier SECRET_BAG_CERT_REQUEST_CONTAINER = cipherBaseOid.branch("5.1");

	/** Names of the algorithms, shown for signature algorithm identifiers. */
	public static final Hashtable<DERObjectIdentifier, String> oid_to_name_map = new Hashtable<DERObjectIdentifier, String>();

	/**
	 * Static initializers run in textual order, so the constants and the map already exist here.
	 * If this block moved above them, the keys would be null and Hashtable.put would throw
	 * NullPointerException.
	 */
	static
	{
		// Keys are the constant instances, and a lookup uses the identifier's equals and hashCode.
		// Only these ten identifiers get names, so a lookup for a named curve or a certificate
		// identifier returns null.
		oid_to_name_map.put(dstu4145_pb_le, "ДСТУ 4145-2002 з ГОСТ 34.311-95");
		// The two signature variants differ in display only by the "(big-endian)" suffix.
		oid_to_name_map.put(dstu4145_pb_dstu, "ДСТУ 4145-2002 з ГОСТ 34.311-95 (big-endian)");
		oid_to_name_map.put(gost34311hash, "ГОСТ 34.311-95");
		oid_to_name_map.put(id_hmacGost34311, "HMAC ГОСТ 34.311-95");
		oid_to_name_map.put(gost28147_ecb, "ГОСТ 28147-89, проста заміна");
		oid_to_name_map.put(gost28147_ofb, "ГОСТ 28147-89, гамування");
		oid_to_name_map.put(gost28147_cfb, "ГОСТ 28147-89, гамування зі зворотним зв'язком");
		oid_to_name_map.put(gost28147_imit, "ГОСТ 28147-89, імітовставка");
		oid_to_name_map.put(gost28147_wrap, "ГОСТ 28147-89, захист ключа");
		// The key-agreement identifier is the only entry from the library's own arc.
		oid_to_name_map.put(dstu_dh_pb, "Діффі-Геллман на кривих ДСТУ 4145-2002");
	}
}
