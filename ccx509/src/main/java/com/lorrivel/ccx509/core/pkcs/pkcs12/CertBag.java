/*
 * Holds an X.509 certificate as a PKCS#12 SafeBag value, kept as the octet string inside SEQUENCE
 * { certType OID, [0] EXPLICIT value }. getInstance parses that shape and turns away the sdsi type
 * and any other non-X.509 type, and getValueObject writes the X.509 form back. Attributes live in
 * the SafeBag base. The certIsX509 flag tells which of the two certificate fields is in use, and
 * every constructor taking an octet string sets it to true.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import java.util.Collection;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class CertBag extends SafeBag implements Cloneable {

	/**
	 * Overriding clone as public widens access to the protected Object method; the Cloneable
	 * marker lets the superclass chain copy the object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	protected ASN1OctetString x509Certificate;

    protected DERObject sdsiCertificate;

    protected boolean certIsX509;

    
	/**
	 * As in the CRL bag, failures inside the try, including the tag and type checks, come back
	 * wrapped in one generic format exception whose cause holds the detail.
	 */
	public static CertBag getInstance(DERObject obj, Collection<? extends Attribute> attributes)
	{
		if (obj instanceof ASN1Sequence)
		{
			ASN1Sequence seq = (ASN1Sequence) obj;
			
			if (seq.size() != 2)
			{
				throw new IllegalArgumentException("CertBag: неприпустимий формат - довжина SEQUENCE " + seq.size());
			}
			
			try
			{
				DERObjectIdentifier certType = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0));
				ASN1TaggedObject tagged = DERTaggedObject.getInstance(seq.getObjectAt(1));
				
				if (tagged.getTagNo() != 0)
				{
					throw new IllegalArgumentException("CertBag: помилка у форматі. tag=" + tagged.getTagNo());
				}
				
				if (!certType.equals(PKCSObjectIdentifiers.x509Certificate))
				{
					if (certType.equals(PKCSObjectIdentifiers.sdsiCertificate))
					{
						throw new IllegalArgumentException("Сертифікати атрибутів не підтримуються.");
					}
					
					throw new IllegalArgumentException("CertBag: непідтримуваний тип сертифіката: " +  certType.getId());
				}
			
				ASN1OctetString ostr = ASN1OctetString.getInstance(tagged.getObject());
				return new CertBag(ostr, attributes);
			}
			catch (IllegalArgumentException e)
			{
				throw new IllegalArgumentException("CertBag: помилка у форматі.", e);
			}
			
		}
		else
		{
			throw new IllegalArgumentException("CertBag: непідтримуваний тип об'єкту: " + obj.getClass().getName());
		}
	}
	
    
	/**
	 * Copies only the field that the flag marks as in use and sets the other to null, so the copy
	 * follows the same flag.
	 */
	public CertBag(CertBag right)
	{
		super(right);
		
		this.certIsX509 = right.certIsX509;
		if (this.certIsX509)
		{
			this.x509Certificate = right.x509Certificate;
			this.sdsiCertificate = null;
		}
		else
		{
			this.sdsiCertificate = right.sdsiCertificate;
			this.x509Certificate = null;			
		}
	}
	
    /**
     * No attributes are passed, so the SafeBag no-argument constructor is used.
     */
    public CertBag(ASN1OctetString cert)
    {
        x509Certificate = cert;
        certIsX509 = true;
    }

    public CertBag(ASN1OctetString cert, Collection<? extends Attribute> attributes)
    {
    	super(attributes);
    	
        x509Certificate = cert;
        certIsX509 = true;
    }

    public CertBag(ASN1OctetString cert, DERSet attributes)
    {
    	super(attributes);
    	
        x509Certificate = cert;
        certIsX509 = true;
    }

    
	@Override
	public ASN1ObjectIdentifier getBagId() {
    	return PKCSObjectIdentifiers.certBag;
	}

	@Override
	public DERObject getValueObject() {
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(PKCSObjectIdentifiers.x509Certificate);
        v.add(new DERTaggedObject(true, 0, this.x509Certificate));
        
        return new DERSequence(v).toASN1Object();
	}	

	
	/**
	 * Returns the stored octet string as parsed from the bag, without decoding it into a
	 * certificate structure.
	 */
	public ASN1OctetString getX509CertificateOctets() 
	{
		return x509Certificate;
	}	
	
	
	public boolean isX509Certificate()
	{
		return certIsX509;
	}	
	
}
