package com.lorrivel.ccx509.core.pkcs.pkcs12;

import java.util.Collection;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * secretBag: довільний секрет, тип якого задає secretTypeId.
 * <pre>
 * SecretBag ::= SEQUENCE {
 *     secretTypeId  BAG-TYPE.&amp;id ({SecretTypes}),
 *     secretValue   [0] EXPLICIT BAG-TYPE.&amp;Type ({SecretTypes}{@secretTypeId})
 * }
 * </pre>
 * Для розібраного секрету getSecret() повертає вміст тегу [0].
 */
public class SecretBag extends SafeBag {

	protected ASN1ObjectIdentifier secretTypeId;
	protected ASN1Encodable secret;

	/**
	 * Вимагає SEQUENCE з двох елементів і тегу 0, інакше IllegalArgumentException. Атрибути
	 * передаються до SafeBag без змін.
	 */
	public static SecretBag getInstance(DERObject obj, Collection<? extends Attribute> attributes)
	{
		if (!(obj instanceof ASN1Sequence))
		{
			throw new IllegalArgumentException("SecretBag: непідтримуваний тип об'єкту: "
					+ (obj == null ? "null" : obj.getClass().getName()));
		}
		
		ASN1Sequence seq = (ASN1Sequence) obj;
		
		if (seq.size() != 2)
		{
			throw new IllegalArgumentException("SecretBag: неприпустимий формат - довжина SEQUENCE " + seq.size());
		}
		
		DERObjectIdentifier typeId = DERObjectIdentifier.getInstance(seq.getObjectAt(0));
		ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(seq.getObjectAt(1));
		
		if (tagged.getTagNo() != 0)
		{
			throw new IllegalArgumentException("SecretBag: помилка у форматі. tag=" + tagged.getTagNo());
		}
		
		return new SecretBag(new ASN1ObjectIdentifier(typeId.getId()), tagged.getObject(), attributes);
	}

	public SecretBag(ASN1ObjectIdentifier secretTypeId, ASN1Encodable secret)
	{
		this.secretTypeId = secretTypeId;
		this.secret = secret;
	}

	private SecretBag(ASN1ObjectIdentifier secretTypeId, ASN1Encodable secret, Collection<? extends Attribute> attributes)
	{
		super(attributes);
		this.secretTypeId = secretTypeId;
		this.secret = secret;
	}

	@Override
	public ASN1ObjectIdentifier getBagId()
	{
		return PKCSObjectIdentifiers.secretBag;
	}

	@Override
	public DERObject getValueObject()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		
		v.add(secretTypeId);
		v.add(new DERTaggedObject(true, 0, secret));
		
		return new DERSequence(v);
	}

	public ASN1ObjectIdentifier getSecretTypeId()
	{
		return secretTypeId;
	}

	public ASN1Encodable getSecret()
	{
		return secret;
	}
}
