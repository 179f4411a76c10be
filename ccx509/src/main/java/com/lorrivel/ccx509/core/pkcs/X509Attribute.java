/*
 * Holds one attribute: an object identifier type and an ordered list of values, built from one of
 * several library attribute classes or from a raw two-element sequence. The list attrValues is the
 * working copy of the values, while valuesSet caches their ASN.1 SET form. The cached set is taken
 * as-is from parsed input, cleared by addValue, and rebuilt on demand by getValuesASN1Set. toASN1
 * emits a SEQUENCE of the type followed by that set. Equality and ordering look only at the type,
 * so two attributes with the same identifier but different values compare as equal.
 */
package com.lorrivel.ccx509.core.pkcs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.x509.Attribute;

public class X509Attribute implements Comparable<X509Attribute>, Iterable<DEREncodable>
{
    private ASN1ObjectIdentifier attrType;
    private ArrayList<DEREncodable> attrValues;
    /**
     * Cached SET of the values; null means it must be rebuilt from attrValues before encoding.
     */
    private ASN1Set valuesSet;
    
    public X509Attribute(ASN1ObjectIdentifier attrType)
    {
        this.attrType = attrType;
        this.attrValues = new ArrayList<>();
        this.valuesSet = null;
    }
    
    public X509Attribute(ASN1ObjectIdentifier attrType, DEREncodable value)
    {
        this.attrType = attrType;
        this.attrValues = new ArrayList<>();
        this.attrValues.add(value);
        this.valuesSet = null;
    }

    /**
     * The value list is copied, but the cached set object is shared with the source attribute.
     */
    public X509Attribute(X509Attribute right)
    {
        this.attrType = right.attrType;
        this.attrValues = new ArrayList<>(right.attrValues);
        this.valuesSet = right.valuesSet;
    }
    
    public X509Attribute(Attribute attr)
    {
        this.attrType = attr.getAttrType();
        this.attrValues = new ArrayList<>();
        // The parsed set is kept so that re-encoding an unchanged attribute returns the same set
        // object rather than a rebuilt one.
        this.valuesSet = attr.getAttrValues();
        
        for (int index = 0; index < valuesSet.size(); index++) {
            DEREncodable v = valuesSet.getObjectAt(index);
            attrValues.add(v);
        }
    }
    
    public X509Attribute(ply.bouncycastle.asn1.cms.Attribute attr)
    {
        this.attrType = new ASN1ObjectIdentifier(attr.getAttrType().getId());
        this.attrValues = new ArrayList<>();
        this.valuesSet = attr.getAttrValues();
        
        for (int index = 0; index < valuesSet.size(); index++) {
            DEREncodable v = valuesSet.getObjectAt(index);
            attrValues.add(v);
        }
    }
    
    public X509Attribute(ply.bouncycastle.asn1.pkcs.Attribute attr)
    {
        this.attrType = new ASN1ObjectIdentifier(attr.getAttrType().getId());
        this.attrValues = new ArrayList<>();
        this.valuesSet = attr.getAttrValues();
        
        for (int index = 0; index < valuesSet.size(); index++) {
            DEREncodable v = valuesSet.getObjectAt(index);
            attrValues.add(v);
        }
    }
    
    /**
     * Expects exactly [type OID, SET of values]. A wrong element class raises a
     * ClassCastException, which is rethrown as an IllegalArgumentException with the same message.
     */
    public X509Attribute(ASN1Sequence seq)
    {
        if (seq.size() != 2) {
            throw new IllegalArgumentException("X509Attribute: неприпустима довжина"
                    + " послідовності: " + seq.size());
        }
        
        try {
            this.attrType = new ASN1ObjectIdentifier(
                    ((ASN1ObjectIdentifier)seq.getObjectAt(0)).getId());

            this.attrValues = new ArrayList<>();
            this.valuesSet = (ASN1Set)seq.getObjectAt(1);
        
            for (int index = 0; index < valuesSet.size(); index++) {
                DEREncodable v = valuesSet.getObjectAt(index);
                attrValues.add(v);
            }
            
        } catch (IllegalArgumentException | ClassCastException exc) {
            throw new IllegalArgumentException("X509Attribute: помилка у форматі: "
                    + exc.getLocalizedMessage(), exc);
        }
    }
    
    public static X509Attribute getInstance(Object o)
    {
        // A null input falls into this branch and returns null rather than throwing.
        if (o == null || o instanceof X509Attribute) {
            return (X509Attribute)o;
        }
        
        else if (o instanceof Attribute) {
            return new X509Attribute((Attribute)o);
        }
        
        else if (o instanceof ply.bouncycastle.asn1.cms.Attribute) {
            return new X509Attribute((ply.bouncycastle.asn1.cms.Attribute)o);
        }
        
        else if (o instanceof ply.bouncycastle.asn1.pkcs.Attribute) {
            return new X509Attribute((ply.bouncycastle.asn1.pkcs.Attribute)o);
        }
        
        else if (o instanceof ASN1Sequence) {
            return new X509Attribute((ASN1Sequence)o);
        }
        
        throw new IllegalArgumentException("X509Attribute: непідтримуваний об'єкт у фабриці: " +
                o.getClass().getName());
    }
    
    public ASN1ObjectIdentifier getType()
    {
        return attrType;
    }
    
    /**
     * Returns the internal list itself, not a copy.
     */
    public Collection<DEREncodable> getValues()
    {
        return attrValues;
    }
    
    /**
     * Returns null for an attribute with no values; otherwise returns the value that was added or
     * parsed first.
     */
    public DEREncodable getFirstValue()
    {
        if (isEmpty()) {
            return null;
        }
        
        return attrValues.iterator().next();
    }
    
    public boolean isEmpty()
    {
        return attrValues.isEmpty();
    }
    
    public boolean addValue(ASN1Encodable newValue)
    {
        // Duplicates are detected with the values' equals. A repeat returns false and leaves both
        // the list and the cached set untouched.
        if (attrValues.contains(newValue)) {
            return false;
        }
        
        attrValues.add(newValue);
        
        // Invalidates the cached set so that the next encoding includes the new value.
        valuesSet = null;
        return true;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof X509Attribute)) {
            return false;
        }
        
        X509Attribute right = (X509Attribute)obj;
        // Values are ignored, so an attribute with one value equals an attribute of the same type
        // with ten values.
        if (!attrType.equals(right.attrType)) {
            return false;
        }
        
        return true;
    }
    
    @Override
    public int compareTo(X509Attribute right)
    {
        // The dotted identifiers are compared as strings, not number by number, so "1.2.10" sorts
        // before "1.2.9".
        return attrType.getId().compareTo(right.attrType.getId());
    }

    @Override
    public Iterator<DEREncodable> iterator()
    {
        return attrValues.iterator();
    }
    
    public ASN1Set getValuesASN1Set()
    {
        if (valuesSet != null) {
            return valuesSet;
        } else {
            // The rebuilt DERSet is stored, so later calls reuse it until addValue clears it
            // again.
            ASN1EncodableVector v = new ASN1EncodableVector();
            
            for (DEREncodable value: attrValues) {
                v.add(value);
            }
            
            valuesSet = new DERSet(v);
            return valuesSet;
        }
    }
    
    public ASN1Sequence toASN1()
    {
        final ASN1Set values = getValuesASN1Set();
        final ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(this.attrType);
        v.add(values);
        
        return new DERSequence(v);
    }
    
    @Override
    public String toString()
    {
        // Prints the identifier and the number of values, for example "{1.2.3: 2}".
        return String.format("{%s: %d}", this.attrType.getId(), this.attrValues.size());
    }
}
