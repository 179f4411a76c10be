/*
 * Describes one certificate search: either an attribute name paired with a string, binary or
 * integer value, or a ready LDAP filter. getLDAPFilter turns it into filter text. getEncoded and
 * getInstance carry it as a DER SEQUENCE of version 1, the attribute name and the value, where the
 * name raw marks a filter. The objectClass placed in every non-raw filter comes from a static
 * field shared by all instances.
 */
package com.lorrivel.ccx509;

import com.lorrivel.DSTU4145Core.DSTUUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERUTF8String;

public class CCX509CertificateSelector {
		
	// raw: вместо пары атрибут/значение используется готовый LDAP фильтр
	boolean raw = false;
	/**
	 * Read only when raw is true; the other constructors leave it null.
	 */
	private String rawSearchFilter;

	private String attrName;
	private String attrValue;
	/**
	 * At most one of the binary and integer fields is set, each by its own constructor, and both
	 * constructors also fill attrValue with a text form.
	 */
	private byte[] attrBinaryValue;
	private BigInteger attrIntegerValue;
	
	public byte[] getEncoded() {		
		DERObject obj = toASN1Object();
		return obj.getDEREncoded();
	}
	
	/**
	 * Example: a selector for EDRPOUCode with string 123 encodes as SEQUENCE { INTEGER 1,
	 * UTF8String EDRPOUCode, UTF8String 123 }.
	 */
	private DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();

		v.add(new DERInteger(1)); // version
		
		DERUTF8String attr_name;
		if (raw) {
			attr_name = new DERUTF8String("raw");
			v.add(attr_name);
			v.add(new DERUTF8String(rawSearchFilter));
		}
		else {
			attr_name = new DERUTF8String(attrName);
			v.add(attr_name);
			// The integer and binary fields are tested before attrValue because their constructors
			// also fill attrValue, which would otherwise be encoded as text and lose the value
			// type.
			if (attrIntegerValue != null) {
				v.add(new DERInteger(attrIntegerValue));
			}
			else if (attrBinaryValue != null) {
				v.add(new DEROctetString(attrBinaryValue));
			}
			else {
				v.add(new DERUTF8String(attrValue));
			}			
		}
		
		DERSequence attribute = new DERSequence(v);
		
		return attribute;
	}
	
	/**
	 * Accepts null or a selector as is, DER bytes which are parsed and passed back in, or an ASN.1
	 * sequence; anything else throws IllegalArgumentException.
	 */
	public static CCX509CertificateSelector getInstance(Object o) {
		if (o == null || o instanceof CCX509CertificateSelector) 
		{
			return (CCX509CertificateSelector) o;
		}
		if (o instanceof byte[]) 
		{
			try {
				ByteArrayInputStream is = new ByteArrayInputStream((byte[]) o);
				ASN1InputStream in = new ASN1InputStream(is);
				// Only the first ASN.1 object in the array is read.
				DERObject derObject = in.readObject();
				
				if (derObject == null) {
					throw new IllegalArgumentException("Непідтримуваний формат структури.");
				}
				else {
					return getInstance(derObject);
				}
			} catch (IOException ioe) {
				throw new IllegalArgumentException("Непідтримуваний формат структури.");
			}
		}
		else if (o instanceof ASN1Sequence) 
		{
			ASN1Sequence sequence = (ASN1Sequence)o;
			// Fewer than three elements are rejected; elements after the third are ignored.
			if (sequence.size() < 3) {
				throw new IllegalArgumentException("Bad sequence size: " + sequence.size());
			}			
			
			DERInteger version = DERInteger.getInstance(sequence.getObjectAt(0));
			if (version.getValue().intValue() != 1)
				throw new IllegalArgumentException("Unsupported structure version: " + version.getValue().intValue());
			
			DERUTF8String attr_name = DERUTF8String.getInstance(sequence.getObjectAt(1));

			// Any encoding whose name is raw decodes as a raw filter, so an ordinary attribute
			// named raw comes back as a filter holding its value.
			if (attr_name.getString().equals("raw")) {
				DERUTF8String raw_ldap_filter = DERUTF8String.getInstance(sequence.getObjectAt(2));
				return new CCX509CertificateSelector(raw_ldap_filter.getString());
			}
			
			DERObject attr_value = (DERObject) sequence.getObjectAt(2);
			
			if (attr_value instanceof DERInteger) {
				return new CCX509CertificateSelector(attr_name.getString(), ((DERInteger) attr_value).getValue()); 						
			}
			else if (attr_value instanceof DEROctetString) {
				return new CCX509CertificateSelector(attr_name.getString(), ((DEROctetString) attr_value).getOctets()); 
			}
			else if (attr_value instanceof DERUTF8String) {
				return new CCX509CertificateSelector(attr_name.getString(), ((DERUTF8String) attr_value).getString());
			}
			
			throw new IllegalArgumentException("Unsupported object type: " + attr_value.getClass().getCanonicalName());			
		}
		
		throw new IllegalArgumentException("unknown object in factory");				
	}
	
	public static String defaultLDAPObjectClass = "*";

	public final static String x509authorityKeyIdentifier = "x509authorityKeyIdentifier";
	public final static String x509subjectKeyIdentifier = "x509subjectKeyIdentifier";
	
	public final static String x509EDRPOU = "EDRPOUCode";
	public final static String x509DRFOU = "DRFOUCode";
	
	public final static String x509CipherExtUserID = "cipherExternalUserID";
		
	public CCX509CertificateSelector(String attrName, String val) {
		this.attrName = attrName;
		this.attrValue = val;
	}
	
	/**
	 * Each byte becomes a backslash followed by DSTUUtils.toHex of the byte, already in escaped
	 * form, so getLDAPFilter inserts this text without escaping it again; a null array throws
	 * NullPointerException.
	 */
	public CCX509CertificateSelector(String attrName, byte[] val) {
		this.attrName = attrName;
		attrBinaryValue = val;
		
		// каждый байт записывается как \hh
		StringBuilder sb = new StringBuilder(val.length*3);
		for (int i = 0; i < val.length; i++) {
			String c = DSTUUtils.toHex(val[i]);
			sb.append("\\" + c);				
		}
		attrValue = sb.toString(); 
	}
	
	public CCX509CertificateSelector(String attrName, BigInteger val) {
		this.attrName = attrName;
		attrIntegerValue = val;
		// This is the decimal form of the value, with a minus sign for negatives, and
		// getLDAPFilter escapes it like any string value.
		attrValue = val.toString();
	}	
	
	public CCX509CertificateSelector(String searchFilter) {
		rawSearchFilter = searchFilter;
		raw = true;
		// Empty name and value keep the getters from returning null; getEncoded writes raw as the
		// name instead.
		attrValue = "";
		attrName = "";
	}
	
	/**
	 * These characters are always written as a backslash and their hex code.
	 */
	static String escape_chars = ",\\#+<>;\"=()";
	
	/**
	 * Escapes special characters anywhere, but a space only at the first or last position; the
	 * empty string comes back unchanged. Example: "a b " becomes a b\20, keeping the inner space,
	 * and a lone space becomes \20.
	 */
	static String escape_ldap_string(String st) {		
		StringBuilder sb = new StringBuilder(st.length());
		
		StringCharacterIterator sci = new StringCharacterIterator(st);
		
		char c = sci.first();
		
		if (c == CharacterIterator.DONE)
			return st;
				
		if (-1 != escape_chars.indexOf(c)) {
			sb.append('\\');
			sb.append(DSTUUtils.toHex(c));
		}
		else if (c == ' ')
			sb.append("\\20");
		else
			sb.append(c);
        
        c = sci.next();

	    while (c != CharacterIterator.DONE) {
            if (-1 != escape_chars.indexOf(c)) {
            	sb.append('\\');
            	sb.append(DSTUUtils.toHex(c));
            }
            else if (c == ' ' && sci.getIndex() == (sci.getEndIndex() - 1)) 
            	sb.append("\\20");
            else
            	sb.append(c);
            c = sci.next();
		}
		
		return sb.toString();
	}
	
	public String getLDAPFilter() {
		if (!raw) {
			// Example: attribute EDRPOUCode, value 123 and the default objectClass * give
			// (&(objectClass=*)(EDRPOUCode=123)).
			StringBuilder sb = new StringBuilder(64 + attrValue.length() + attrName.length());
			sb.append("(&(objectClass=").append(defaultLDAPObjectClass).append(")(");
			sb.append(attrName).append("=");

			if (attrBinaryValue == null)
				sb.append(escape_ldap_string(attrValue));				
			else
				sb.append(attrValue);
			
			sb.append("))");
			return sb.toString();
		} else {
			// A raw selector returns its filter exactly as given, with no objectClass clause.
			return rawSearchFilter;
		}
	}
	
	public byte[] getAttrBinaryValue() {
		return attrBinaryValue;
	}
	
	public BigInteger getAttrIntegerValue() {
		return attrIntegerValue;
	}
	
	public String getAttrName() {
		return attrName;
	}
	
	public String getAttrValue() {
		return attrValue;
	}

	@Override
	public String toString() {
		return getLDAPFilter();
	}
	
	public static void setDefaultLDAPObjectClass(String ldapObjectClass) {
		// A null argument leaves the previous class in place; any change affects later filters of
		// every selector.
		if (ldapObjectClass != null) {
			defaultLDAPObjectClass = ldapObjectClass;
		}
	}

	public static String getDefaultLDAPObjectClass() {
		return defaultLDAPObjectClass;
	}	

	public boolean isSearchBySubjectKeyID() {
		// True only for the subject key identifier attribute with a binary value; the same name
		// with a string value gives false.
		if (getAttrName().equals(x509subjectKeyIdentifier)) {
			if (getAttrBinaryValue() != null)
				return true;
		}
		
		return false;
	}

	
	
}
