/*
 * Holds an object identifier and an optional payload, and DER-encodes them as a sequence. The
 * sequence always has the identifier first. When the payload is present, it follows as an octet
 * string inside an explicit context tag 0.
 */
package com.lorrivel.ccx509;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;

public class ContentInformation
{
    private final ASN1ObjectIdentifier  contentType;
    private final byte[]                content;

    public ContentInformation(String contentType, byte[] content)
    {
        this.contentType = new ASN1ObjectIdentifier(contentType);
        // The array is kept without copying, so later changes made by the caller show up in
        // getContent and getEncoded.
        this.content = content;
    }

    public String getId()
    {
        return contentType.getId();
    }

    public byte[] getContent()
    {
        return content;
    }

    private DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(contentType);
        // A null or zero-length payload leaves out the tagged element, so the sequence then holds
        // only the identifier.
        if (content != null && content.length > 0)
        {
            DERTaggedObject tagged = new DERTaggedObject(true, 0, new DEROctetString(content));
            v.add(tagged);
        }
        return new DERSequence(v);
    }

    public byte[] getEncoded()
    {
        DERObject obj = toASN1Object();
        return obj.getDEREncoded();
    }
}
