/*
 * Base type for PKCS#12 SafeBag entries. getInstance decodes a SEQUENCE and picks a subclass by
 * bagId. toASN1Object re-encodes any bag from the subclass's getBagId and getValueObject plus the
 * attribute list kept here. Decoding checks the element count and the [0] tag before it parses
 * attributes, then hands the untagged value and the attributes to the subclass factory.
 * getAttributes returns the live field, so changes to that list alter later encodings.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.pkcs.Attribute;

/**
 * Елемент таблиці SafeContents контейнера PKCS#12 (RFC 7292, розділ 4.2).
 * <pre>
 * SafeBag ::= SEQUENCE {
 *     bagId          BAG-TYPE.&amp;id ({PKCS12BagSet}),
 *     bagValue       [0] EXPLICIT BAG-TYPE.&amp;Type({PKCS12BagSet}{@bagId}),
 *     bagAttributes  SET OF PKCS12Attribute OPTIONAL
 * }
 * </pre>
 * Підкласи визначають bagId та вміст bagValue, атрибути зберігаються тут.
 */
public abstract class SafeBag extends ASN1Encodable {

	/**
	 * Атрибути SafeBag (friendlyName, localKeyId тощо). Порожній список не кодується.
	 */
	protected ArrayList<Attribute> attributes;

	/**
	 * Розбирає SafeBag і створює об'єкт підкласу за типом bagId. Невідомий тип або помилка у
	 * форматі дають IllegalArgumentException.
	 */
	public static SafeBag getInstance(Object obj)
	{
		// A bag that is already built is returned unchanged, so getInstance works on decoded and
		// constructed objects alike.
		if (obj instanceof SafeBag)
		{
			return (SafeBag) obj;
		}
		
		if (!(obj instanceof ASN1Sequence))
		{
			throw new IllegalArgumentException("SafeBag: непідтримуваний тип об'єкту: "
					+ (obj == null ? "null" : obj.getClass().getName()));
		}
		
		ASN1Sequence seq = (ASN1Sequence) obj;
		
		// Two elements mean there are no attributes; three mean the bagAttributes SET is present.
		if (seq.size() != 2 && seq.size() != 3)
		{
			throw new IllegalArgumentException("SafeBag: неприпустимий формат - довжина SEQUENCE " + seq.size());
		}
		
		DERObjectIdentifier bagId = DERObjectIdentifier.getInstance(seq.getObjectAt(0));
		ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(seq.getObjectAt(1));
		
		// Only context tag [0] is accepted for bagValue.
		if (tagged.getTagNo() != 0)
		{
			throw new IllegalArgumentException("SafeBag: помилка у форматі. tag=" + tagged.getTagNo());
		}
		
		// The object inside the tag is passed on, so the subclass factories see the bare bagValue.
		DERObject value = tagged.getObject();
		
		// The list is built even when empty, so subclasses always receive a non-null collection.
		ArrayList<Attribute> attributes = new ArrayList<Attribute>();
		if (seq.size() == 3)
		{
			Enumeration en = ASN1Set.getInstance(seq.getObjectAt(2)).getObjects();
			while (en.hasMoreElements())
			{
				attributes.add(Attribute.getInstance(en.nextElement()));
			}
		}
		
		// Any bag type without a case here reaches default and is rejected, with its OID in the
		// message.
		switch (BagType.getInstance(bagId))
		{
			case keyBag: return PrivateKeyBag.getInstance(value, attributes);
			case pkcs8ShroudedKeyBag: return PKCS8ShroudedKeyBag.getInstance(value, attributes);
			case certBag: return CertBag.getInstance(value, attributes);
			case crlBag: return CRLBag.getInstance(value, attributes);
			case secretBag: return SecretBag.getInstance(value, attributes);
			case safeContentsBag: return SafeContentsBag.getInstance(value, attributes);
			default: throw new IllegalArgumentException("Непідтримуваний тип SafeBag: " + bagId.getId());
		}
	}

	protected SafeBag()
	{
		this.attributes = new ArrayList<Attribute>();
	}

	/**
	 * Атрибути копіюються у власний список; null означає відсутність атрибутів.
	 */
	protected SafeBag(Collection<? extends Attribute> attributes)
	{
		// Copying keeps the bag independent of the caller's collection; null and an empty
		// collection both give an empty list.
		this.attributes = (attributes == null)
				? new ArrayList<Attribute>()
				: new ArrayList<Attribute>(attributes);
	}

	protected SafeBag(DERSet attributes)
	{
		this.attributes = new ArrayList<Attribute>();
		if (attributes != null)
		{
			Enumeration en = attributes.getObjects();
			while (en.hasMoreElements())
			{
				this.attributes.add(Attribute.getInstance(en.nextElement()));
			}
		}
	}

	/**
	 * Список атрибутів копіюється, самі атрибути спільні з right.
	 */
	protected SafeBag(SafeBag right)
	{
		// This is a shallow copy: the new list holds the same Attribute objects as right, but
		// adding or removing entries affects only one of the two lists.
		this.attributes = new ArrayList<Attribute>(right.attributes);
	}

	/**
	 * Ідентифікатор типу SafeBag (bagId).
	 */
	public abstract ASN1ObjectIdentifier getBagId();

	/**
	 * Вміст SafeBag (bagValue) без тегу [0].
	 */
	public abstract DERObject getValueObject();

	public List<Attribute> getAttributes()
	{
		return attributes;
	}

	public BagType getBagType()
	{
		return BagType.getInstance(getBagId());
	}

	@Override
	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		
		v.add(getBagId());
		v.add(new DERTaggedObject(true, 0, getValueObject()));
		
		// An empty list omits bagAttributes, so a bag decoded with an empty SET re-encodes without
		// that field.
		if (!attributes.isEmpty())
		{
			ASN1EncodableVector attrs = new ASN1EncodableVector();
			for (Attribute attr : attributes)
			{
				attrs.add(attr);
			}
			v.add(new DERSet(attrs));
		}
		
		return new DERSequence(v);
	}
}
