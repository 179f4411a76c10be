package com.lorrivel.ccx509.core.certs;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.x509.X509Extension;

/**
 * X509Extension holds only criticality and value; this subclass keeps the OID with them, so one
 * object describes a whole extension.
 */
public class X509ExtensionEx extends X509Extension
{
	protected final ASN1ObjectIdentifier oid;

	/**
	 * Creates a new extension object with given OID, criticality and content.
	 *
	 * @param oid the OID of the extension
	 * @param critical flag, whether the extension is critical
	 * @param value the content of the extension (not in an octet string)
	 */
	public X509ExtensionEx(ASN1ObjectIdentifier oid, boolean critical,
			ASN1Encodable value)
	{
		// The value is DER-encoded and then wrapped in an OCTET STRING, as the extension value
		// field requires.
		super(critical, new DEROctetString(value.getDEREncoded()));

		this.oid = oid;
	}

	/**
	 * Creates a new extension object with given OID, criticality and content.
	 *
	 * @param oid the OID of the extension
	 * @param critical flag, whether the extension is critical
	 * @param value the content of the extension (not in an octet string)
	 */
	public X509ExtensionEx(ASN1ObjectIdentifier oid, boolean critical,
			byte[] value)
	{
		// The bytes are wrapped unchanged, so they must already be the DER encoding of the
		// extension content.
		super(critical, new DEROctetString(value));

		this.oid = oid;
	}

	/**
	 * Creates a new extension object with given OID. Use
	 * <code>X509Extension</code>'s criticality and content.
	 *
	 * @param oid the OID of the extension
	 * @param extension extension whose criticality and value will be reused
	 */
	public X509ExtensionEx(ASN1ObjectIdentifier oid, X509Extension extension)
	{
		super(extension.isCritical(), extension.getValue());

		this.oid = oid;
	}

	/**
	 * @return the OID of this extension
	 */
	public ASN1ObjectIdentifier getId()
	{
		return oid;
	}

	public X509Extension getExtension()
	{
		// Returns this object itself, not a separate copy.
		return this;
	}

	@Override
	public int hashCode()
	{
		// Both the OID and the inherited criticality and value feed the hash, matching equals,
		// which requires both to agree.
		return oid.hashCode() + super.hashCode();
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null)
			return false;

		if (!(o instanceof X509ExtensionEx))
			return false;

		X509ExtensionEx right = (X509ExtensionEx) o;

		if (!getId().equals(right.getId()))
			return false;

		if (!super.equals(right))
			return false;

		return true;
	}
}
