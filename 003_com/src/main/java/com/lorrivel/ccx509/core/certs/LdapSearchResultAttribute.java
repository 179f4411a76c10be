/*
 * Holds one search-result attribute as an identifier string plus raw bytes, and converts it to and
 * from a two-element ASN.1 SEQUENCE. getInstance accepts an existing instance, a decoded sequence
 * or encoded bytes. Bytes are decoded and passed back through getInstance, so the sequence branch
 * does all field checks. toASN1Object writes the identifier as UTF8String and the value as OCTET
 * STRING, in the same positions getInstance reads.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.DSTU4145Core.DSTUUtils;

import java.io.IOException;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;
import ply.bouncycastle.asn1.DERUTF8String;

/**
 * Ідентифікатор та значення атрибуту в результатах пошуку
 */
public class LdapSearchResultAttribute extends ASN1Encodable
{
	private String id;
	private byte[] value;

        public String getId()
        {
            return id;
        }

        public byte[] getValue()
        {
            return value;
        }
	
	/**
	 * Null input gives null, and an existing instance is returned as is. Any other unsupported
	 * type ends in the final IllegalArgumentException, which names its class.
	 */
	public static LdapSearchResultAttribute getInstance(Object o)
	{
	        if (o == null) {
	            return null;
	        }
        
        	if (o instanceof LdapSearchResultAttribute) {
	                return (LdapSearchResultAttribute)o;
	        }
        
	    	if (o instanceof ASN1Sequence) {        	
	            ASN1Sequence seq = (ASN1Sequence)o;
	            // Exactly two elements are required; a three-element sequence is rejected with
	            // size 3 in the message.
	            if (seq.size() != 2) {
	            	throw new IllegalArgumentException("LdapSearchResultAttribute: неприпустима довжина SEQUENCE: "+ seq.size());
	            }
	            
	            try
	            {
		            // Any DERString subtype is accepted as the identifier, and the second element
		            // must be an OCTET STRING. A wrong element type raises ClassCastException,
		            // which is turned into IllegalArgumentException.
		            DERString str_id = (DERString) seq.getObjectAt(0);
		            DEROctetString ostr_value = (DEROctetString) seq.getObjectAt(1);
		            
		            return new LdapSearchResultAttribute(str_id.getString(), ostr_value.getOctets());
	            } catch(ClassCastException e)
	            {
	            	throw new IllegalArgumentException("LdapSearchResultAttribute: неприпустимий формат даних");
	            }
	    	}
	    	
	    	if (o instanceof byte[]) {        	
	            byte[] bytes = (byte[])o;
	            ASN1InputStream ais = new ASN1InputStream(bytes);
	            try
                {
                    // Only the first encoded object is read; a null result means no object could
                    // be read.
                    DERObject obj =ais.readObject();
                    ais.close();
                    if (null == obj) {
                        throw new IllegalArgumentException("LdapSearchResultAttribute: неприпустимий формат даних.");
                    }
                    // If the decoded object is not a sequence, the recursive call falls through to
                    // the unknown-object exception.
                    return getInstance(obj);
                } catch (IOException ex)
                {
                    throw new IllegalArgumentException("LdapSearchResultAttribute: неприпустимий формат даних.");
                }
	    	}
	        
	        throw new IllegalArgumentException("LdapSearchResultAttribute: невідомий об'єкт у фабриці: "+ o.getClass().getName());
	}
    
	public LdapSearchResultAttribute(String id, byte[] value)
	{
	    this.id = id;
	    this.value = value;
	}

	@Override
	public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        
        v.add(new DERUTF8String(id));
        v.add(new DEROctetString(value));
            
        return new DERSequence(v);
	}

	@Override
	public String toString()
	{
	    String s;
	    
	    // Gives the value length, then the hex text from DSTUUtils.toHex; a two-byte value gives
	    // "value(2)=" followed by that hex.
	    s = "id='"+ id +"'value(" + value.length + ")=" + DSTUUtils.toHex(value);
	    
	    return s;
	}
}
