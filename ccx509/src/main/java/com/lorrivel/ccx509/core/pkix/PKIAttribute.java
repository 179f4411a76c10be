/*
 * Wraps an ASN.1 attribute as an object identifier plus an ordered list of values. It is built
 * from a collection or by copying the values of any of the three library attribute classes. It
 * encodes itself back as a SEQUENCE of the type and a SET of the values. The static getInstance
 * factory takes an existing instance, one of those attribute classes, a sequence, raw bytes or a
 * stream, and routes encoded forms back through itself until it reaches a sequence or attribute
 * object. Equality compares the type and the values in list order, while the hash uses only the
 * type, so equal objects always hash alike.
 */
package com.lorrivel.ccx509.core.pkix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.pkcs.Attribute;

/**
 * Атрибут PKI.
 * 
 */
public class PKIAttribute extends ASN1Encodable implements Iterable<DEREncodable> {
    
    /**
     * Тип атрибуту.
     */
    private final ASN1ObjectIdentifier type;

    /**
     * Значення атрибуту.
     */
    private final ArrayList<DEREncodable> values;

    /**
     * Конструктор.
     * 
     * @param type тип атрибуту.
     * @param values значення атрибуту.
     */
    public PKIAttribute(ASN1ObjectIdentifier type, Collection<? extends DEREncodable> values) {
        
        this.type = type;
        // The values are copied into a fresh list, so later changes to the caller's collection do
        // not reach this attribute.
        this.values = new ArrayList<DEREncodable>(values);
        
    }

    /**
     * Конструктор на основі <code>ply.bouncycastle.asn1.pkcs.Attribute</code> .
     * 
     * @param attr атрибут.
     */
    @SuppressWarnings("deprecation")
    public PKIAttribute(Attribute attr) {
        
        // The type is rebuilt from the dotted identifier string, so the field is an
        // ASN1ObjectIdentifier whatever identifier class the source attribute holds.
        this.type = new ASN1ObjectIdentifier(attr.getAttrType().getId());

        ArrayList<DEREncodable> values = new ArrayList<DEREncodable>();
        // Values are taken in the enumeration order of the source value set, and each element is
        // cast to DEREncodable, so an element of another type would raise ClassCastException.
        Enumeration<?> en = attr.getAttrValues().getObjects();
        
        while (en.hasMoreElements()) {
            values.add((DEREncodable) en.nextElement());
        }
        
        this.values = values;
        
    }
    
    /**
     * Конструктор на основі <code>ply.bouncycastle.asn1.cms.Attribute</code> .
     * 
     * @param attr атрибут.
     */
    @SuppressWarnings("deprecation")
    public PKIAttribute(ply.bouncycastle.asn1.cms.Attribute attr) {
        
        // Same value copying as the PKCS constructor, applied to the CMS attribute class.
        this.type = new ASN1ObjectIdentifier(attr.getAttrType().getId());

        ArrayList<DEREncodable> values = new ArrayList<DEREncodable>();
        Enumeration<?> en = attr.getAttrValues().getObjects();
        
        while (en.hasMoreElements()) {
            values.add((DEREncodable) en.nextElement());
        }
        
        this.values = values;
        
    }    
    
    /**
     * Конструктор на основі <code>ply.bouncycastle.asn1.x509.Attribute</code> .
     * 
     * @param attr атрибут.
     */
    @SuppressWarnings("deprecation")
    public PKIAttribute(ply.bouncycastle.asn1.x509.Attribute attr) {
        
        // Same value copying as the PKCS constructor, applied to the X.509 attribute class.
        this.type = new ASN1ObjectIdentifier(attr.getAttrType().getId());

        ArrayList<DEREncodable> values = new ArrayList<DEREncodable>();
        Enumeration<?> en = attr.getAttrValues().getObjects();
        
        while (en.hasMoreElements()) {
            values.add((DEREncodable) en.nextElement());
        }
        
        this.values = values;
        
    }    
    
    /* (non-Javadoc)
     * @see ply.bouncycastle.asn1.ASN1Encodable#toASN1Object()
     */
    @Override
    public DERObject toASN1Object() {
        
        ASN1EncodableVector av;
        
        av = new ASN1EncodableVector();
        for (DEREncodable der : values) {
            av.add(der);
        }
        // The values go inside a SET, then the type and that set form the outer SEQUENCE, e.g.
        // SEQUENCE { oid, SET { v1, v2 } }.
        DERSet valuesSet = new DERSet(av);
        
        av = new ASN1EncodableVector();
        av.add(type);
        av.add(valuesSet);
        
        return new DERSequence(av);
        
    }

    /* (non-Javadoc)
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<DEREncodable> iterator() {
        return this.values.iterator();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // хеш лише за типом атрибуту
        return type.hashCode();
    }

    /**
     * Отримати перший елемент списку значень.
     * 
     * @return значення перший елемент списку значень.
     */
    public DEREncodable getFirst() {
        // An attribute with no values gives null here instead of throwing.
        if (values.isEmpty()) {
            return null;
        } else {
            return values.get(0);
        }
    }

    /**
     * Розмір списку значень.
     * @return розмір списку значень.
     */
    public int size() {
        return values.size();
    }

    /**
     * Спосіб визначення чи список значень пустий.
     * @return чи список значень пустий.
     */
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object right) {
        
        if (right == null) {
            return false;
        }

        // An exact class match is required, so a subclass instance never equals a PKIAttribute and
        // vice versa, which keeps equals symmetric.
        if (right.getClass() != this.getClass()) {
            return false;
        }

        PKIAttribute rv = (PKIAttribute)right;
        
        if (!this.getType().equals(rv.getType())) {
            return false;
        }
        
        // Size is checked first so the paired loop below can call rit.next() without running out;
        // values are then compared position by position, so the same values in another order are
        // not equal.
        if (this.size() != rv.size()) {
            return false;
        }

        Iterator<DEREncodable> lit = this.iterator();
        Iterator<DEREncodable> rit = rv.iterator();

        DEREncodable ld, rd;
        
        while (lit.hasNext()) {
            ld = lit.next();
            rd = rit.next();
            if (!ld.equals(rd)) {
                return false;
            }
        }
        
        return true;

    }

    /**
     * Список значень.
     * 
     * @return список значень.
     */
    public Collection<? extends DEREncodable> getValues() {
        return values;
    }

    /**
     * Тип атрибуту.
     * 
     * @return тип атрибуту.
     */
    public ASN1ObjectIdentifier getType() {
        return type;
    }

    /**
     * Фабрика об'єкта.
     * @param o об'єкт-кандидат.
     * @return повертає або переданий об'єкт або новий екземпляр.
     */
    public static final PKIAttribute getInstance(Object o) {

        // null is returned as is, and an existing instance is returned without copying.
        if ((o == null) || (o instanceof PKIAttribute)) {
            return (PKIAttribute)o;
        }

        if (o instanceof ply.bouncycastle.asn1.cms.Attribute) {
            return new PKIAttribute((ply.bouncycastle.asn1.cms.Attribute)o);
        }
        
        if (o instanceof Attribute) {
            return new PKIAttribute((Attribute)o);
        }

        if (o instanceof ply.bouncycastle.asn1.x509.Attribute) {
            return new PKIAttribute((ply.bouncycastle.asn1.x509.Attribute)o);
        }
        
        // A bare sequence is decoded through the CMS attribute class, which expects the SEQUENCE {
        // type, SET of values } layout.
        if (o instanceof ASN1Sequence) {
            ply.bouncycastle.asn1.cms.Attribute attr = ply.bouncycastle.asn1.cms.Attribute.getInstance(o);
            return new PKIAttribute(attr);
        }

        if (o instanceof byte []) {
            // Bytes are wrapped in a stream and handled by the InputStream branch below.
            return getInstance(new ByteArrayInputStream((byte [])o));
        }
        
        if (o instanceof InputStream) {
            
            // Only the first object of the stream is read and fed back into getInstance, so it
            // must be a sequence or one of the handled classes; an empty stream makes readObject
            // return null and so gives a null result. Closing the ASN1InputStream here also closes
            // the caller's stream.
            try (ASN1InputStream ais = new ASN1InputStream((InputStream)o)) {
                DERObject obj = ais.readObject();
                return getInstance(obj);
            } catch (IOException e) {
                // The IOException is not attached as the cause, so only this message reaches the
                // caller.
                throw new IllegalArgumentException("Unable to parse object from its encoding.");
            }
            
        }
        
        throw new IllegalArgumentException(
                "Unsupported object in factory: " + o.getClass().getName());
        
    }
    
}
