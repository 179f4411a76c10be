package com.lorrivel.ccx509.core.pkcs.pkcs12;

import java.util.Collection;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERObject;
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
	 * Розбирає значення мішка як {@link com.lorrivel.ccx509.core.ascm.SecretBag}. Атрибути
	 * передаються до SafeBag без змін.
	 */
	public static SecretBag getInstance(DERObject obj, Collection<? extends Attribute> attributes)
	{
		com.lorrivel.ccx509.core.ascm.SecretBag bag = com.lorrivel.ccx509.core.ascm.SecretBag.getInstance(obj);
		return new SecretBag(bag.get_type_id(), bag.get_value(), attributes);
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
		return new com.lorrivel.ccx509.core.ascm.SecretBag(secretTypeId, secret).toASN1Object();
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
