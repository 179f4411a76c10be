/*
 * Holds a PKCS#12 safe bag whose value is an encrypted PKCS#8 private key, exposing its bag type
 * OID and ASN.1 value to the SafeBag base. The local key identifier is read lazily from the bag
 * attributes through PKCS12Utils.getLocalKeyId and cached.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.core.certs.KeyIdentifier;

import java.util.Collection;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class PKCS8ShroudedKeyBag extends SafeBag {

	protected EncryptedPrivateKeyInfo encryptedPrivateKey;
	/**
	 * Cache for getLocalKeyId; it stays null until a lookup finds a matching attribute.
	 */
	protected KeyIdentifier localKeyId;
	
	/**
	 * Parses obj as an EncryptedPrivateKeyInfo; the key stays encrypted until
	 * PKCS12Utils.decryptPrivateKey is called.
	 */
	public static PKCS8ShroudedKeyBag getInstance(DERObject obj, Collection<? extends Attribute> attributes) {
		EncryptedPrivateKeyInfo encryptedPrivateKey = EncryptedPrivateKeyInfo.getInstance(obj);	
		return new PKCS8ShroudedKeyBag(encryptedPrivateKey, attributes);
	}
	
	public PKCS8ShroudedKeyBag(EncryptedPrivateKeyInfo encryptedPrivateKey, Collection<? extends Attribute> attributes) {
		super(attributes);
		this.encryptedPrivateKey = encryptedPrivateKey;
	}
	
	public PKCS8ShroudedKeyBag(EncryptedPrivateKeyInfo encryptedPrivateKey, DERSet attributes) {
		super(attributes);
		this.encryptedPrivateKey = encryptedPrivateKey;
	}
	
	@Override
	public ASN1ObjectIdentifier getBagId() {
		return PKCSObjectIdentifiers.pkcs8ShroudedKeyBag;		
	}

	@Override
	public DERObject getValueObject() {
		return encryptedPrivateKey.toASN1Object();
	}
	
	public EncryptedPrivateKeyInfo getEncryptedPrivateKey() {
		return encryptedPrivateKey;
	}
	
	/**
	 * Caches the lookup under a lock on this object, and the second check inside it skips
	 * recomputation when another thread filled the field first. A null result is not remembered,
	 * so bags without the attribute repeat the scan on every call.
	 */
	public KeyIdentifier getLocalKeyId() {
		if (localKeyId == null) {
			synchronized(this) {
				if (localKeyId != null) {
					return localKeyId;
				}
				localKeyId = PKCS12Utils.getLocalKeyId(getAttributes());
				return localKeyId;
			}
		}
		return localKeyId;
	}
	
}
