/*
 * Keeps an ordered collection of X509Attribute values keyed by their type OID and produces their
 * DER SET encoding. A LinkedHashMap holds the attributes, so iteration and encoding follow
 * insertion order, and putting an attribute whose OID is already present replaces the value but
 * keeps its original position. The field valuesSet caches the encoded set. The ASN1Set constructor
 * seeds it with the parsed input, the mutators clear it, and toASN1Set rebuilds it when it is null
 * or when cacheMatches finds a current attribute whose encoding it lacks.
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
 * Набор X509-аттрибутов.
 * 
 * Состоит из элементов X509Attribute
 * 
 */
public class X509AttributeSet extends ASN1Encodable implements Iterable<X509Attribute> {
	/**
	 * One entry per OID, so input that repeats an OID keeps only the last attribute for it.
	 */
	private LinkedHashMap<ASN1ObjectIdentifier, X509Attribute> attrs;
	/**
	 * A null value means toASN1Set must rebuild the encoding on its next call.
	 */
	private ASN1Set valuesSet;
	
	/**
	 * Инициализация пустым набором аттрибутов.
	 */
	public X509AttributeSet() {
		this.attrs = new LinkedHashMap<ASN1ObjectIdentifier, X509Attribute>();
		this.valuesSet = null;
	}
	
	/**
	 * Независимая инициализация.
	 */
	public X509AttributeSet(X509AttributeSet right) {
		this.attrs = new LinkedHashMap<ASN1ObjectIdentifier, X509Attribute>();
		
		Collection<X509Attribute> values = right.attrs.values();
		for (X509Attribute attr : values) {
			// Each attribute is copied, so later changes to the copied attributes do not reach
			// right; the cached set object, however, is shared with right.
			X509Attribute attrCopy = new X509Attribute(attr);
			attrs.put(attrCopy.getType(), attrCopy);
		}
		
		this.valuesSet = right.valuesSet;
	}

	/**
	 * Инициализация набором аттрибутов.
	 */
	public X509AttributeSet(ASN1Set set) {
		this.attrs = new LinkedHashMap<ASN1ObjectIdentifier, X509Attribute>();
		// The input set becomes the cache, so toASN1Set can return it unchanged as long as every
		// parsed attribute's encoding still appears in it.
		this.valuesSet = set;
		
		try {
			int index = 0;
			while (index < set.size()) {
				X509Attribute attr = X509Attribute.getInstance(set.getObjectAt(index));
				attrs.put(attr.getType(), attr);
				index++;
			}
		} catch (IllegalArgumentException e) {
			// Parse failures from X509Attribute.getInstance are rethrown with a set-level message,
			// and the original exception is kept as the cause.
			throw new IllegalArgumentException("X509AttributeSet: помилка у форматі: " + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Инициализация списком аттрибутов.
	 */
	public X509AttributeSet(Collection<?extends Attribute> set) {
		this.attrs = new LinkedHashMap<ASN1ObjectIdentifier, X509Attribute>();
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
	
	/**
	 * Factory.
	 */
	public static X509AttributeSet getInstance(Object o) {
		// A null argument returns null, and an existing X509AttributeSet is returned as the same
		// object, not a copy.
		if (o == null || o instanceof X509AttributeSet) {
			return (X509AttributeSet)o;
		}
		if (o instanceof ASN1Set) {
			return new X509AttributeSet((ASN1Set)o);
		}
		throw new IllegalArgumentException(
				"X509AttributeSet: непідтримуваний об'єкт у фабриці: "+o.getClass().getName());
	}
	
	/**
	 * Размер набора.
	 */
	public int size() {
		return attrs.size();
	}
	
	/**
	 * Проверка на пустоту.
	 */
	public boolean isEmpty() {
		return attrs.isEmpty();
	}
	
	/**
	 * Проверка на наличие аттрибута.
	 */
	public boolean containsAttribute(ASN1ObjectIdentifier oid) {
		return attrs.containsKey(oid);
	}
	
	/**
	 * Получение аттрибута по его oid.
	 */
	public X509Attribute get(ASN1ObjectIdentifier oid) {
		return attrs.get(oid);
	}
	
	/**
	 * Добавление аттрибута в набор.
	 */
	public void add(X509Attribute attr) {
		// An attribute with the same type replaces the existing one, and the cache is dropped.
		attrs.put(attr.getType(), attr);
		valuesSet = null;
	}
	
	/**
	 * Переносит все аттрибуты из другого набора.
	 */
	public void addAll(X509AttributeSet attributes) {
		// Entries from attributes overwrite same-OID entries here, and the X509Attribute objects
		// end up shared by both sets.
		attrs.putAll(attributes.attrs);
		valuesSet = null;
	}
	
	/**
	 * Удаление аттрибута по его oid.
	 * 
	 * @return возвращает удаленный аттрибут.
	 */
	public X509Attribute remove(ASN1ObjectIdentifier oid) {
		X509Attribute attr = attrs.remove(oid);
		// When the OID was absent nothing changed, so the cached encoding stays valid.
		if (attr != null) {
			valuesSet = null;
		}
		return attr;
	}

	@Override
	public Iterator<X509Attribute> iterator() {
		return attrs.values().iterator();
	}
	
	/**
	 * Получение ASN-формы набора.
	 */
	public ASN1Set toASN1Set() {
		// The check only proves that each current encoding is in the cache. It does not prove that
		// the cache holds no extra elements.
		if (valuesSet != null && cacheMatches()) {
			return valuesSet;
		}
		
		ASN1EncodableVector v = new ASN1EncodableVector();
		Iterator<X509Attribute> it = iterator();
		while (it.hasNext()) {
			X509Attribute attr = it.next();
			v.add(attr.toASN1());
		}
		// Cached until the next add, addAll or effective remove, or until a contained attribute changes.
		valuesSet = new DERSet(v);
		
		return valuesSet;
	}
	
	/**
	 * Checks that every current attribute encoding is still present in the cached set.
	 */
	private boolean cacheMatches() {
		// Each attribute is re-encoded and searched linearly, so n attributes against m cached
		// elements cost up to n*m comparisons, for example 9 for 3 and 3.
		for (X509Attribute attr : attrs.values()) {
			DERObject enc = attr.toASN1().getDERObject();
			boolean found = false;
			for (int i = 0; i < valuesSet.size() && !found; i++) {
				found = enc.equals(valuesSet.getObjectAt(i).getDERObject());
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for (X509Attribute attr : attrs.values()) {
			sb.append(attr.getType());
			// Every type is followed by ", ", so two attributes print as "{a, b, }".
			sb.append(", "); 
		}
		sb.append("}");
		return sb.toString();
	}

	@Override
	public DERObject toASN1Object() {
		// Routes the ASN1Encodable encoding hooks through toASN1Set, so they use the same cached
		// or rebuilt set.
		return toASN1Set();
	}
}
