/*
 * Holds a group of attributes keyed by their object identifier in an unmodifiable map that keeps
 * insertion order. It is built from a collection of PKIAttribute objects or from an ASN.1 SET
 * whose elements go through PKIAttribute.getInstance. Lookups by type return the attribute or its
 * first value, iteration yields attributes in insertion order, and toASN1Object writes them back
 * as a SET. The getInstance factory turns bytes into a stream, reads one object from it and
 * requires that object to be a SET.
 */
package com.lorrivel.ccx509.core.pkix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSet;

/**
 * Атрибути PKI.
 * 
 */
public class PKIAttributes extends ASN1Encodable implements Iterable<PKIAttribute> {
    
    /**
     * Атрибути.
     */
    private final Map<ASN1ObjectIdentifier, PKIAttribute> attributes;

    /**
     * Конструктор з колекції атрибутів.
     * 
     * @param attributes колекція атрибутів.
     */
    public PKIAttributes(Collection<? extends PKIAttribute> attributes) {
        
        // A LinkedHashMap keeps the order in which types first appear. When two attributes share a
        // type, the later one replaces the earlier but keeps the first one's position, e.g. types
        // A, B, A give order A, B holding the second A.
        LinkedHashMap<ASN1ObjectIdentifier, PKIAttribute> map = 
                new LinkedHashMap<ASN1ObjectIdentifier, PKIAttribute>();
        
        for (PKIAttribute attribute : attributes) {
            map.put(attribute.getType(), attribute);
        }
        
        // The map is wrapped read-only, so the getters and the iterator cannot change the
        // attributes after construction.
        this.attributes = Collections.unmodifiableMap(map);
        
    }

    /**
     * Конструктор на наборі <code>ply.bouncycastle.asn1.ASN1Set</code>. 
     * 
     * @param set набір з атрибутами.
     */
    public PKIAttributes(ASN1Set set) {

        LinkedHashMap<ASN1ObjectIdentifier, PKIAttribute> map = 
                new LinkedHashMap<ASN1ObjectIdentifier, PKIAttribute>();
        
        Enumeration<?> en = set.getObjects();
        PKIAttribute attr;
        
        while (en.hasMoreElements()) {
            // Each SET element must be something PKIAttribute.getInstance accepts, usually a
            // SEQUENCE in attribute layout; otherwise its IllegalArgumentException propagates out
            // of this constructor.
            attr = PKIAttribute.getInstance(en.nextElement());
            map.put(attr.getType(), attr);
        }
        
        this.attributes = Collections.unmodifiableMap(map);
        
    }

    /**
     * @return ітератор атрибутів.
     */
    @Override
    public Iterator<PKIAttribute> iterator() {
        return attributes.values().iterator();
    }

    /**
     * @return кількість атрибутів.
     */
    public int size() {
        return attributes.keySet().size();
    }

    /**
     * @return чи немає атрибутів.
     */
    public boolean isEmpty() {
        return attributes.isEmpty();
    }

    /**
     * Перше значення атрибуту заданого типу.
     * 
     * @param type тип атрибуту.
     * @return перше значення або null, якщо атрибуту немає.
     */
    public DEREncodable getFirstValue(ASN1ObjectIdentifier type) {
        
        PKIAttribute attr = attributes.get(type);
        // null comes back both when the type is absent and when the attribute exists but has no
        // values, so the result alone cannot tell these cases apart.
        if (attr == null) {
            return null;
        } else {
            return attr.getFirst();
        }
        
    }

    /**
     * Атрибут заданого типу.
     * 
     * @param type тип атрибуту.
     * @return атрибут або null, якщо його немає.
     */
    public PKIAttribute get(ASN1ObjectIdentifier type) {

        PKIAttribute attr = attributes.get(type);
        return attr;
        
    }

    /* (non-Javadoc)
     * @see ply.bouncycastle.asn1.ASN1Encodable#toASN1Object()
     */
    @Override
    public DERObject toASN1Object() {
        
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (ASN1ObjectIdentifier oid : attributes.keySet()) {
            // Each PKIAttribute is added as an encodable, so it contributes its own SEQUENCE
            // encoding to the SET, in the map's key order.
            v.add(attributes.get(oid));
        }
        
        return new DERSet(v);
        
    }
    
    /**
     * Фабрика об'єкту.
     * 
     * @param o об'єкт-кандидат.
     * @return новий або оригінальний об'єкт.
     */
    public static PKIAttributes getInstance(Object o) {
        
        if ((o == null) || (o instanceof PKIAttributes)) {
            return (PKIAttributes)o;
        }

        if (o instanceof ASN1Set) {
            return new PKIAttributes((ASN1Set)o);
        }
        
        if (o instanceof InputStream) {
            
            try (ASN1InputStream ais = new ASN1InputStream((InputStream)o)) {
                
                DERObject der = ais.readObject();
                // readObject gives null when the stream holds no object, e.g. an empty byte array,
                // and this is reported as a format error rather than returned as null.
                if (der == null) {
                    throw new IllegalArgumentException("Помилка у форматі PKIAttributes.");
                } else if (der instanceof ASN1Set) {
                    return new PKIAttributes((ASN1Set)der);
                } else {
                    throw new IllegalArgumentException("Помилка у форматі PKIAttributes: " + der.getClass().getName());
                }
                
            } catch (IOException e) {
                // Unlike PKIAttribute's factory, the read failure is kept as the cause and its
                // message is appended.
                throw new IllegalArgumentException("Помилка у форматі PKIAttributes: " + e.getLocalizedMessage(), e);
            }
            
        }
        
        if (o instanceof byte[]) {
            // Bytes reuse the stream branch above through recursion.
            return getInstance(new ByteArrayInputStream((byte[])o));
        }
        
        throw new IllegalArgumentException(
                "Непідтримуваний об'єкт у фабриці: " + o.getClass().getName());
        
    }

}
