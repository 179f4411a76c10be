/*
 * Holds X509 attributes keyed by their type OID in insertion order, one attribute per OID, and
 * encodes them as a DER SET. A cached ASN1Set sits beside the map. Building from a parsed set
 * keeps that set as the cache, and add, addAll and remove clear it. toASN1Set rebuilds the set
 * only when the cache is missing or lacks the encoding of some current attribute. When input holds
 * two attributes of the same type, the later one replaces the earlier.
 */
package com.lorrivel.ccx509.core.pkcs;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.pkcs.Attribute;

/**
 * Колекція атрибутів X509, заснована на <code>LinkedHashMap</code>,
 * служить обгорткою для ASN1Set.
 */
public class X509AttributeSet extends ASN1Encodable implements Iterable<X509Attribute> {
	
	
	/**
	 * Keyed by attribute type, so put replaces any earlier attribute of the same OID; insertion
	 * order fixes the order used by iteration, toString and rebuilt encodings.
	 */
	private LinkedHashMap<ASN1ObjectIdentifier, X509Attribute> attrs =
			new LinkedHashMap<ASN1ObjectIdentifier, X509Attribute>();
	
	
	/*
	 * Кешоване закодоване значення набору атрибутів.
	 * При зміні списку атрибутів скидається в null.
	 */
	private ASN1Set valuesSet;
	
	
	public X509AttributeSet() {
		this.valuesSet = null;
	}
	
	/**
	 * Builds a new X509Attribute from each source attribute but reuses the source's cached set
	 * reference, so an unchanged copy encodes the same way as the original.
	 */
	public X509AttributeSet(X509AttributeSet right) {
		for (X509Attribute attr : right.attrs.values()) {
			X509Attribute attrCopy = new X509Attribute(attr);
			this.attrs.put(attrCopy.getType(), attrCopy );
		}
		this.valuesSet = right.valuesSet;
	}
	
    /**
     * The parsed set becomes the cache, so re-encoding returns the original encoding while every
     * attribute still matches; a null set fails with NullPointerException at size().
     */
    public X509AttributeSet(ASN1Set set) {
    	this.valuesSet = set;
    	try {
	        for (int index = 0; index < set.size(); ++index) {
	            X509Attribute attr = X509Attribute.getInstance( set.getObjectAt(index) );
	            this.attrs.put(attr.getType(), attr);
	        }
    	} catch (IllegalArgumentException e) {
    		// Rewraps element parse failures with this class's prefix, keeping the cause.
    		throw new IllegalArgumentException("X509AttributeSet: помилка у форматі: " + e.getLocalizedMessage(), e);
    	}
    }
	
	public X509AttributeSet(Collection<? extends Attribute> set) {
		this.valuesSet = null;
    	try {
	        for (Attribute attrValue : set) {
	        	X509Attribute attr = X509Attribute.getInstance(attrValue);
	            attrs.put(attr.getType(), attr);
	        }
    	} catch (IllegalArgumentException e) {
    		throw new IllegalArgumentException("X509AttributeSet: помилка у форматі: " + e.getLocalizedMessage(), e);
    	}
	}
	
	public static X509AttributeSet getInstance(Object o) {
		// A null argument returns null because casting null succeeds.
		if (null == o || o instanceof X509AttributeSet) return (X509AttributeSet)o;
		if (o instanceof ASN1Set) return new X509AttributeSet( (ASN1Set) o );
		throw new IllegalArgumentException("X509AttributeSet: непідтримуваний об'єкт у фабриці: " + o.getClass().getName());
	}
	
	
	public int size() {
		return this.attrs.size();
	}
	
	public boolean isEmpty() {
		return this.attrs.isEmpty();
	}
	
	public boolean containsAttribute(ASN1ObjectIdentifier oid) {
		return this.attrs.containsKey(oid);
	}
	
	public X509Attribute get(ASN1ObjectIdentifier oid) {
		return this.attrs.get(oid);
	}
	
	public void add(X509Attribute attr) {
		this.attrs.put(attr.getType(), attr);
		this.valuesSet = null;
	}
	
	public void addAll(X509AttributeSet attributes) {
		// putAll stores the other set's attribute objects themselves, not copies, and overwrites
		// attributes of the same type.
		this.attrs.putAll(attributes.attrs);
		this.valuesSet = null;
	}
	
	public X509Attribute remove(ASN1ObjectIdentifier oid) {
		X509Attribute attr = this.attrs.remove(oid);
		// The cache is kept when the OID was absent, since nothing changed.
		if (null != attr)
			this.valuesSet = null;
		return attr;
	}
	
	@Override
	public Iterator<X509Attribute> iterator() {
		return this.attrs.values().iterator();
	}
	
	public ASN1Set toASN1Set() {
		// The cached set is returned until add, addAll or remove clears it, or a contained
		// attribute changes.
		if (null != valuesSet && cacheMatches()) return valuesSet;
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (Iterator<X509Attribute> it = this.iterator(); it.hasNext(); ) {
			X509Attribute attr = it.next();
			v.add( attr.toASN1() );
		}
		this.valuesSet = new DERSet(v);
		return this.valuesSet;
	}
	
	/**
	 * Checks that every current attribute encoding is still present in the cached set.
	 */
	private boolean cacheMatches() {
		// Scans the whole cached set for each attribute by comparing DER encodings, e.g. three
		// attributes against three cached items take up to nine comparisons.
		for (X509Attribute attr : this.attrs.values()) {
			DERObject enc = attr.toASN1().getDERObject();
			boolean found = false;
			for (int i = 0; i < valuesSet.size() && !found; i++) {
				found = enc.equals(valuesSet.getObjectAt(i).getDERObject());
			}
			if (!found) return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		// Lists only types with a trailing separator, e.g. two attributes print as "{A, B, }".
		for (X509Attribute attr : this.attrs.values()) {
			sb.append(attr.getType());
			sb.append(", ");
		}
		sb.append("}");
		return sb.toString();
	}

	@Override
	public DERObject toASN1Object() {
		// Delegates to toASN1Set, so DER encoding uses the same cache.
		return toASN1Set();
	}

}
