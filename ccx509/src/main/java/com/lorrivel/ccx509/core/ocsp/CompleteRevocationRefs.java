/*
 * Holds a list of CrlOcspRef entries and converts it to and from an ASN.1 SEQUENCE, and can wrap
 * itself in an X509Attribute tagged with the revocation-refs attribute OID. Instances come either
 * from a collection or from a parsed sequence through getInstance, and toASN1Object writes the
 * list back in the same order.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.pkcs7.CrlOcspRef;

import java.util.ArrayList;
import java.util.Collection;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Структура даних для зберігання unsigned-атрибута з
 * посиланнями на дані про відкликання, що належать підпису.<br>
 * <pre>
 *   CompleteRevocationRefs ::= SEQUENCE OF CrlOcspRef 
 * </pre>
 */
public class CompleteRevocationRefs extends ASN1Encodable
{
	private final ArrayList<CrlOcspRef> refs; 

	/**
	 * The collection is copied into a new list, so later changes to the caller's collection are
	 * not seen here; a null collection fails inside the ArrayList constructor.
	 */
	public CompleteRevocationRefs(Collection<CrlOcspRef> refs) {
    	this.refs = new ArrayList<CrlOcspRef>(refs);
	}
	
	public CompleteRevocationRefs(ASN1Sequence seq) {
		 refs = new ArrayList<CrlOcspRef>();
	        for(int index=0; index < seq.size(); index++) {
	            try
	            {
	            	DEREncodable obj = seq.getObjectAt(index);
	            	// Elements that are not sequences, or are empty sequences, are skipped without
	            	// error, so an entry that toASN1Object wrote as an empty sequence is not read
	            	// back.
	            	if(obj instanceof ASN1Sequence) {
	            		ASN1Sequence obj_seq = (ASN1Sequence)obj;
	            		if(obj_seq.size() > 0) {
	            			CrlOcspRef ref = CrlOcspRef.getInstance(obj);
	            			refs.add(ref);	            			
	            		}
	            	}
	            }
	            catch(IllegalArgumentException e) {
	                // The parse error is rethrown with the element's zero-based index, so a bad
	                // third element reports index 2.
	                throw new IllegalArgumentException(String.format(
	                    "CompleteRevocationRefs: неприпустимий формат об'єкта з індексом %d: %s",
	                    index,
	                    e.getMessage()), e);
	            }
	        }
	}
	
	public static CompleteRevocationRefs getInstance(Object o) {
		// Null comes back as null, an existing instance is returned as is, and any other type
		// throws with its class name.
		if(o == null || o instanceof CompleteRevocationRefs) {
			return (CompleteRevocationRefs) o;
		} else if(o instanceof ASN1Sequence) {
			return new CompleteRevocationRefs((ASN1Sequence) o);
		}
		else
		throw new IllegalArgumentException(
				new StringBuilder("CompleteRevocationRefs: непідтримуваний об'єкт у фабриці: ")
					.append(o.getClass().getName())
					.toString() );
	}
	
	public Collection<? extends CrlOcspRef> getRefs() {
		// The internal list itself is returned, not a copy.
		return refs;
	}
	
	public boolean isEmpty() {
		return this.refs.isEmpty();
	}
	
	/**
	 * Створює X509Attribute, та спаковує в нього комплекс references
	 * @return X509Attribute з вказаними revocation-refs
	 */
	public X509Attribute toAttribute() {
        return new X509Attribute(
        		PKCSObjectIdentifiers.id_aa_ets_revocationRefs,
        		this);
	}
	
	/**
	 * Повертає об'єкт для генерації ASN.1-структури цього об'єкта.
	 */
	@Override
	public DERObject toASN1Object() {

        ASN1EncodableVector v = new ASN1EncodableVector();
        for(int index=0; index < refs.size(); index++) {
        	CrlOcspRef ref = refs.get(index);
        	// A null entry is written as an empty sequence, so the output keeps one element for
        	// each list entry.
        	if(ref != null) {
        		v.add(refs.get(index));
        	} else v.add(new DERSequence());		// додаємо пусту послідовність
        }
        return new DERSequence(v);
	}
	
}
