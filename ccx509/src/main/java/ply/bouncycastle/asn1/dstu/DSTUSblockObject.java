/*
 * Carries a GOST 28147-89 S-box through ASN.1. An object can be built from a G28147Sblock or from
 * OCTET STRING bytes, and getInstance chooses the constructor by the argument's type. toASN1Object
 * writes the S-box back as an OCTET STRING of its compressed table.
 */
package ply.bouncycastle.asn1.dstu;

import com.ixrodor.security.G28147Sblock;

import java.security.InvalidKeyException;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;

/**
 * S-box of GOST 28147-89 (DKE) as an OCTET STRING of its 64-byte compressed form.
 */
public class DSTUSblockObject extends ASN1Encodable
{
	/** the default S-box */
	public static final DSTUSblockObject defaultSbox = new DSTUSblockObject(new G28147Sblock());

	protected G28147Sblock sblock;

	/**
	 * @param sblock the S-box, null for the default one
	 */
	public DSTUSblockObject(G28147Sblock sblock)
	{
		// null is replaced by a fresh default S-box, so sblock is never null and toASN1Object
		// needs no check.
		this.sblock = sblock != null ? sblock : new G28147Sblock();
	}

	/**
	 * @param octets the 64-byte compressed (or the 128-byte expanded) S-box
	 * @throws IllegalArgumentException for another length
	 */
	public DSTUSblockObject(ASN1OctetString octets)
	{
		try
		{
			// An InvalidKeyException from G28147Sblock is turned into an IllegalArgumentException
			// that keeps its message and its cause.
			this.sblock = new G28147Sblock(octets.getOctets());
		}
		catch (InvalidKeyException e)
		{
			throw new IllegalArgumentException("Неприпустимий ДКЕ: " + e.getMessage(), e);
		}
	}

	/**
	 * @param obj a DSTUSblockObject, an OCTET STRING or a G28147Sblock
	 * @return the object, or null for null
	 */
	public static DSTUSblockObject getInstance(Object obj)
	{
		// null passes through the cast and comes back as null, and an existing object is returned
		// itself rather than copied.
		if (obj == null || obj instanceof DSTUSblockObject)
			return (DSTUSblockObject) obj;
		if (obj instanceof ASN1OctetString)
			return new DSTUSblockObject((ASN1OctetString) obj);
		if (obj instanceof G28147Sblock)
			return new DSTUSblockObject((G28147Sblock) obj);
		throw new IllegalArgumentException("Неприпустимий об'єкт ДКЕ: " + obj.getClass().getName());
	}

	public G28147Sblock getSblock()
	{
		return sblock;
	}

	@Override
	public DERObject toASN1Object()
	{
		// Always writes the compressed form, so an object read from the 128-byte expanded form
		// encodes to 64 bytes, not to its own input.
		return new DEROctetString(G28147Sblock.compress(sblock.GetSblock()));
	}
}
