/*
 * A keyBag SafeBag that holds an unencrypted PrivateKeyInfo. SafeBag.getInstance calls getInstance
 * here for the keyBag type. SafeBag.toASN1Object places getValueObject inside the [0] tag and uses
 * getBagId as the bagId.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.core.pkcs.PrivateKeyInfo;

import java.util.Collection;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * keyBag: незашифрований особистий ключ у форматі PrivateKeyInfo (PKCS#8).
 */
public class PrivateKeyBag extends SafeBag {

	protected PrivateKeyInfo privateKeyInfo;

	/**
	 * obj має бути структурою PrivateKeyInfo. Атрибути передаються до SafeBag без змін.
	 */
	public static PrivateKeyBag getInstance(DERObject obj, Collection<? extends Attribute> attributes)
	{
		PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(obj);
		// A null parse result is rejected, so a bag built by getInstance always holds a key and
		// getValueObject has a key to encode.
		if (privateKeyInfo == null)
		{
			throw new IllegalArgumentException("PrivateKeyBag: відсутній особистий ключ.");
		}
		return new PrivateKeyBag(privateKeyInfo, attributes);
	}

	public PrivateKeyBag(PrivateKeyInfo privateKeyInfo, Collection<? extends Attribute> attributes)
	{
		super(attributes);
		this.privateKeyInfo = privateKeyInfo;
	}

	@Override
	public ASN1ObjectIdentifier getBagId()
	{
		return PKCSObjectIdentifiers.keyBag;
	}

	@Override
	public DERObject getValueObject()
	{
		return privateKeyInfo.toASN1Object();
	}

	public PrivateKeyInfo getPrivateKeyInfo()
	{
		return privateKeyInfo;
	}
}
