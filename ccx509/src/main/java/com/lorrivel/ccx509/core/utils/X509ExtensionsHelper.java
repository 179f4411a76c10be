/*
 * Reads and edits the extended key usage extension in a map of X.509 extensions keyed by OID, and
 * turns such a map into an X509Extensions object. The add and remove methods parse the stored
 * extension and change its list of key purposes. They then store a newly encoded non-critical
 * extension under the same OID, so the map must be mutable, and each returns whether the map
 * changed.
 */
package com.lorrivel.ccx509.core.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Vector;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.x509.ExtendedKeyUsage;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;

public class X509ExtensionsHelper {

	private X509ExtensionsHelper() {
	}

	/**
	 * Copies keys and values into two parallel vectors in the map's iteration order, so the
	 * extensions keep their insertion order in the result.
	 */
	public static X509Extensions generateExtensions(LinkedHashMap<ASN1ObjectIdentifier, X509Extension> extMap) {
		int extCount = extMap.size();
		Vector<ASN1ObjectIdentifier> oids = new Vector<ASN1ObjectIdentifier>(extCount);
		Vector<X509Extension> exts = new Vector<X509Extension>(extCount);
		
		Iterator<Map.Entry<ASN1ObjectIdentifier, X509Extension>> it = extMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<ASN1ObjectIdentifier, X509Extension> entry = it.next();
			
			oids.add(entry.getKey());
			exts.add(entry.getValue());
		}
		
		return new X509Extensions(oids, exts);
	}

	/**
	 * Returns the key purposes in extension order with duplicates dropped; a missing extension
	 * gives an empty set rather than null.
	 */
	public static LinkedHashSet<KeyPurposeId> getExtendedKeyUsage(Map<ASN1ObjectIdentifier, X509Extension> extensions) {
		X509Extension ext = extensions.get(X509Extension.extendedKeyUsage);
		if (ext != null) {
			ExtendedKeyUsage eku = ExtendedKeyUsage.getInstance(ext);
			LinkedHashSet<KeyPurposeId> extendedKeyUsage = 
					new LinkedHashSet<KeyPurposeId>(eku.getUsages());
			return extendedKeyUsage;
		} else {
			return new LinkedHashSet<KeyPurposeId>();
		}
	}

	/**
	 * Removes every occurrence of the purpose, not just the first. The extension is re-encoded
	 * only when something was removed, and if every purpose goes, an extension with an empty list
	 * is stored.
	 */
	public static boolean removeKeyPurposeId(Map<ASN1ObjectIdentifier, X509Extension> extensions,
			ASN1ObjectIdentifier keyPurposeOid) {
		boolean modified = false;
	
		X509Extension ext = extensions.get(X509Extension.extendedKeyUsage);
		if (ext != null) {
			ExtendedKeyUsage eku = ExtendedKeyUsage.getInstance(ext);
			KeyPurposeId keyPurposeId = new KeyPurposeId(keyPurposeOid.getId());

			Vector<KeyPurposeId> v = eku.getUsages();
			Iterator<KeyPurposeId> it = v.iterator();
			while (it.hasNext()) {
				KeyPurposeId kp = it.next();
				if (kp.equals(keyPurposeId)) {
					it.remove();
					modified = true;
				}
			}
			
			if (modified) {
				eku = new ExtendedKeyUsage(v);
				ext = new X509Extension(false, new DEROctetString(eku));
				// replace suffices because the get above found a value under this key.
				extensions.replace(X509Extension.extendedKeyUsage, ext);
			}
		}
		
		return modified;
	}

	/**
	 * If the purpose is already listed, nothing changes and the method returns false. Otherwise
	 * the purpose is appended to the existing list, or, when no extension exists, a new one
	 * holding only this purpose is put into the map.
	 */
	public static boolean addKeyPurposeId(Map<ASN1ObjectIdentifier, X509Extension> extensions, 
			ASN1ObjectIdentifier keyPurposeOid) {
		boolean modified = false;
		KeyPurposeId keyPurposeId = new KeyPurposeId(keyPurposeOid.getId());

		X509Extension ext = extensions.get(X509Extension.extendedKeyUsage);
		if (ext != null) {
			ExtendedKeyUsage eku = ExtendedKeyUsage.getInstance(ext);

			if (!eku.hasKeyPurposeId(keyPurposeId)) {
				Vector<KeyPurposeId> v = eku.getUsages();
				v.add(keyPurposeId);
				
				eku = new ExtendedKeyUsage(v);
				ext = new X509Extension(false, new DEROctetString(eku));
				extensions.replace(X509Extension.extendedKeyUsage, ext);
				
				modified = true;
			}
		} else {
			ExtendedKeyUsage eku = new ExtendedKeyUsage(keyPurposeId);
			ext = new X509Extension(false, new DEROctetString(eku));
			extensions.put(X509Extension.extendedKeyUsage, ext);
			
			modified = true;
		}
		
		return modified;
	}

}
