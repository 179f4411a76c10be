/*
 * A safeContentsBag, whose value is a nested SafeContents. Decoding goes through
 * SafeContents.getInstance, so nested bags are parsed recursively. Encoding asks the nested table
 * for its current encoding on each call, so later edits to its bag list are reflected in the
 * output.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import java.util.Collection;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * safeContentsBag: вкладена таблиця SafeContents.
 */
public class SafeContentsBag extends SafeBag {

	protected SafeContents safeContents;

	/**
	 * obj має бути SEQUENCE OF SafeBag. Атрибути передаються до SafeBag без змін.
	 */
	public static SafeContentsBag getInstance(DERObject obj, Collection<? extends Attribute> attributes)
	{
		return new SafeContentsBag(SafeContents.getInstance(obj), attributes);
	}

	public SafeContentsBag(SafeContents safeContents, Collection<? extends Attribute> attributes)
	{
		super(attributes);
		this.safeContents = safeContents;
	}

	@Override
	public ASN1ObjectIdentifier getBagId()
	{
		return PKCSObjectIdentifiers.safeContentsBag;
	}

	@Override
	public DERObject getValueObject()
	{
		return safeContents.toASN1Object();
	}

	public SafeContents getSafeContents()
	{
		return safeContents;
	}
}
