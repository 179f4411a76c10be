/*
 * Holds a secret bag: an object identifier naming the secret's type plus a value of any type
 * wrapped in an explicit [0] context tag. getInstance checks a two-element ASN.1 sequence and
 * extracts both parts. toASN1Object rebuilds the same sequence in DER. Together they keep one
 * layout, so a bag written by this class passes the checks when it is read back.
 */
package com.lorrivel.ccx509.core.ascm;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;

/**
 * Произвольный секретный объект.
 * <pre>
 * SecretBag ::= SEQUENCE {
 *  secretTypeId OBJECT IDENTIFIER,
 *  secretValue [0] EXPLICIT ANY}
 * </pre>
 */
public class SecretBag extends ASN1Encodable {

    /**
     * Идентификатор типа содержимого.
     */
    protected ASN1ObjectIdentifier secretTypeId;

    /**
     * Собственно, секрет.
     */
    protected ASN1Encodable secretValue;

    /**
     * Возвращает идентификатор типа содержимого секрета.
     */
    public ASN1ObjectIdentifier get_type_id() {
        return secretTypeId;
    }

    /**
     * Возвращает секретное значение.
     */
    public ASN1Encodable get_value() {
        return secretValue;
    }

    /**
     * Фабрика объектов.
     */
    public static SecretBag getInstance(Object o) {
        // Instances are returned unchanged; no copy is made.
        if (o instanceof SecretBag) {
            return (SecretBag)o;
        }
        if (o instanceof ASN1Sequence) {
            // The element count is checked first, so a sequence with one or three elements fails
            // before any element is inspected.
            ASN1Sequence seq = (ASN1Sequence)o;
            // количество элементов
            if (seq.size() != 2)
                throw new IllegalArgumentException(
                        "SecretBag содержит недопустимое число элементов: " +
                        seq.size());
            // идентификатор типа
            DEREncodable obj = seq.getObjectAt(0);
            // The first element must already be parsed as an ASN1ObjectIdentifier; any other type
            // is rejected by its class name.
            if (!(obj instanceof ASN1ObjectIdentifier))
                throw new IllegalArgumentException(
                        "Недопустимый формат SecretBag: secretTypeId=" +
                        obj.getClass().getName());
            ASN1ObjectIdentifier secretTypeId =
                    (ASN1ObjectIdentifier)obj;
            // секретное содержимое
            obj = seq.getObjectAt(1);
            // Only DERTaggedObject is accepted. A tagged object of another class fails here even
            // if it carries tag [0].
            if (!(obj instanceof DERTaggedObject))
                throw new IllegalArgumentException(
                        "Недопустимый формат SecretBag: secretType=" +
                        obj.getClass().getName());
            DERTaggedObject tagged = (DERTaggedObject)obj;
            // Both the explicit form and tag number 0 are required. For example, an implicit [0]
            // is rejected with the message "explicit=false, tag=0".
            if (!tagged.isExplicit() || (tagged.getTagNo() != 0))
                throw new IllegalArgumentException(
                        "Недопустимый формат SecretBag: " +
                        "explicit=" + tagged.isExplicit() +
                        ", tag=" + tagged.getTagNo());
            // The inner object's type is not checked, which matches ANY in the definition above.
            ASN1Encodable secretValue = tagged.getObject();
            // создать объект
            return new SecretBag(secretTypeId, secretValue);
        }
        throw new IllegalArgumentException(
                "Неподдерживаемый объект в фабрике: " +
                o.getClass().getName());
    }

    /**
     * Конструктор.
     */
    public SecretBag(ASN1ObjectIdentifier secretTypeId, ASN1Encodable secretValue) {
        this.secretTypeId = secretTypeId;
        this.secretValue = secretValue;
    }

    @Override
    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(secretTypeId);
        // The true argument makes the tag explicit, so the value keeps its own tag inside [0], the
        // form getInstance requires on input.
        v.add(new DERTaggedObject(
                true, 0, secretValue));
        return new DERSequence(v);
    }

}
