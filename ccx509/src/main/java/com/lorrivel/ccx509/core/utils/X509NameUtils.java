/*
 * Converts between the JDK's X500Principal and the ASN.1 library's X509Name and X500Name, and
 * renders names as strings. Most conversions go through the DER encoding, and each conversion
 * returns null for null input. The static maps give keywords for OIDs that RFC 2253 output would
 * otherwise print in dotted form, and the reverse map gives the OID for each keyword.
 */
package com.lorrivel.ccx509.core.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x509.X509Name;

public class X509NameUtils {
	
	private static Map<String, String> oidNameMap;
	private static Map<String, String> nameOidMap;
	
	static {
		// Власні назви атрибутів для OID, які використовує X500Principal.getName
		HashMap<String, String> oidMap = new HashMap<String, String>();

		oidMap.put(X509Name.GIVENNAME.getId(), "GIVENNAME");
		oidMap.put(X509Name.SURNAME.getId(), "SURNAME");
		oidMap.put(X509Name.T.getId(), "T");
		oidMap.put(X509Name.POSTAL_CODE.getId(), "PostalCode");
		
		// The serial number attribute is keyed by its dotted OID string rather than a library
		// constant.
		oidMap.put("2.5.4.5", "SERIALNUMBER");
		
		oidNameMap = Collections.unmodifiableMap(oidMap);
		
		
		// Reverse map from keyword to OID; the five keywords are distinct, so no entry is
		// overwritten. Both maps are unmodifiable, so the getters can hand them out directly.
		HashMap<String, String> nameMap = new HashMap<String, String>();
		Set<Map.Entry<String, String>> set = oidNameMap.entrySet();
		for (Map.Entry<String, String> entry : set) {
			nameMap.put(entry.getValue(), entry.getKey());
		}
		
		nameOidMap = Collections.unmodifiableMap(nameMap);
	}
	
	private X509NameUtils() {
	}
	
	/**
	 * Returns the same unmodifiable map as getOidNameMap.
	 */
	public static Map<String, String> getOidToNameMap() {
		return oidNameMap;
	}

	/**
	 * Формує рядок імені
	 * @param name Ім'я для якого потрібно сформувати рядок
	 * @return 	   Сформований рядок
	 */
	public static String nameToString(X509Name name) {
		// true reverses the RDN order, so the last RDN is printed first, and DefaultSymbols
		// supplies the attribute keywords.
		return name.toString(true, X509Name.DefaultSymbols);
	}
	
	public static String nameToString(X500Name name) {
		// Goes through the DER encoding so the output matches the Principal overload's RFC 2253
		// text with the custom keywords.
		return nameToString(new X500Principal(name.getDEREncoded()));
	}
	
	/**
	 * Other principal types fall back to getName; a null principal throws NullPointerException.
	 */
	public static String nameToString(Principal principal) {
		if (principal instanceof X500Principal) {
			X500Principal x500Principal = (X500Principal) principal;
			return x500Principal.getName("RFC2253", oidNameMap);
		}

		return principal.getName();
	}

	
	public static X500Principal toX500Principal(X509Name name) {
		if (name == null) {
			return null;
		}

		return new X500Principal(name.getDEREncoded());
	}

	public static X500Principal toX500Principal(X500Name name) {
		if (name != null) {
			return new X500Principal(name.getDEREncoded());
		}
		return null;
	}
	
	public static X500Principal toX500Principal(Principal principal) {
		if (principal == null) {
			return null;
		}

		if (principal instanceof X500Principal) {
			return (X500Principal) principal;
		}
		
		// Any other principal is parsed from its getName string as a distinguished name, which
		// throws IllegalArgumentException if the string is not one.
		return new X500Principal(principal.getName());
	}
	
	
	public static X509Name toX509Name(X500Principal principal) {
		if (principal == null) {
			return null;
		}

		try {
			// Parses the principal's DER encoding; the stream is closed in the finally block, and
			// any IOException is rethrown unchecked.
			ASN1InputStream ais = new ASN1InputStream(new ByteArrayInputStream(principal.getEncoded()));

			try {
				return X509Name.getInstance(ais.readObject());
			} finally {
				ais.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static X509Name toX509Name(X500Name x500Name) {
		if (x500Name == null) {
			return null;
		}
		// Reads the X500Name's ASN.1 sequence directly rather than parsing encoded bytes.
		return X509Name.getInstance(ASN1Sequence.getInstance(x500Name.getDERObject()));
	}
	
	
	public static X500Name toX500Name(X500Principal principal) {
		if (principal == null) {
			return null;
		}
		
		try {
			// Same parse as toX509Name(X500Principal), but it yields an X500Name.
			ASN1InputStream ais = new ASN1InputStream(new ByteArrayInputStream(principal.getEncoded()));

			try {
				return X500Name.getInstance(ais.readObject());
			} finally {
				ais.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static X500Name toX500Name(X509Name x509Name) {
		if (x509Name == null) {
			return null;
		}
		return X500Name.getInstance(x509Name);
	}
	
	public static Map<String, String> getOidNameMap() {
		return oidNameMap;
	}

	public static Map<String, String> getNameOidMap() {
		return nameOidMap;
	}
	
}
