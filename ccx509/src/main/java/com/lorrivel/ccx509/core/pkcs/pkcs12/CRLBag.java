/*
 * Holds a CRL as a PKCS#12 SafeBag value in the DER form SEQUENCE { crlType OID, [0] EXPLICIT crl
 * }. getInstance parses and validates that sequence, accepting only the x509Crl type, and
 * getValueObject writes the same two-element shape back. Bag attributes are kept by the SafeBag
 * base.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import java.util.Collection;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.dstu.DSTUCrl;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class CRLBag extends SafeBag 
{
    protected DSTUCrl crl;

	/**
	 * Any IllegalArgumentException raised inside the try, including the tag and type checks, is
	 * rethrown wrapped in one generic format message, so the specific reason sits in the cause. A
	 * wrong sequence size or a non-sequence object is reported directly.
	 */
	public static CRLBag getInstance(DERObject obj, Collection<? extends Attribute> attributes)
	{
		if (obj instanceof ASN1Sequence)
		{
			ASN1Sequence seq = (ASN1Sequence) obj;
			
			if (seq.size() != 2)
			{
				throw new IllegalArgumentException("CRLBag: неприпустимий формат - довжина SEQUENCE " + seq.size());
			}
			
			try
			{
				DERObjectIdentifier crlType = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0));
				ASN1TaggedObject tagged = DERTaggedObject.getInstance(seq.getObjectAt(1));
				
				if (tagged.getTagNo() != 0)
				{
					throw new IllegalArgumentException("CRLBag: помилка у форматі. tag=" + tagged.getTagNo());
				}
				
				if (!crlType.equals(PKCSObjectIdentifiers.x509Crl))
				{
					throw new IllegalArgumentException("CRLBag: непідтримуваний тип СОС: " +  crlType.getId());
				}
			
				DSTUCrl crl = DSTUCrl.getInstance(tagged.getObject());
				return new CRLBag(crl, attributes);
			}
			catch (IllegalArgumentException e)
			{
				throw new IllegalArgumentException("CRLBag: помилка у форматі.", e);
			}
			
		}
		else
		{
			throw new IllegalArgumentException("CRLBag: непідтримуваний тип об'єкту: " + obj.getClass().getName());
		}
	}
	
    
	/**
	 * The new bag refers to the same DSTUCrl object as the source.
	 */
	public CRLBag(CRLBag right)
	{
		super(right);
		this.crl = right.crl;
	}

    public CRLBag(DSTUCrl crl, Collection<? extends Attribute> attributes)
    {
    	super(attributes);
    	
        this.crl = crl;
    }

    public CRLBag(DSTUCrl crl, DERSet attributes)
    {
    	super(attributes);
    	
        this.crl = crl;
    }

    
	@Override
	public ASN1ObjectIdentifier getBagId() {
    	return PKCSObjectIdentifiers.crlBag;
	}

	@Override
	public DERObject getValueObject() {
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(PKCSObjectIdentifiers.x509Crl);
        // The true flag marks explicit tagging, matching the [0] wrapper that getInstance unwraps
        // with getObject.
        v.add(new DERTaggedObject(true, 0, this.crl));
        
        return new DERSequence(v);
	}

	
	public DSTUCrl getCrl() 
	{
		return crl;
	}	
	
	
}
