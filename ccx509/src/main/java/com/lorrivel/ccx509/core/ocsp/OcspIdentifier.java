/*
 * Holds an OCSP responder identifier with the time the response was produced, and converts it to
 * and from a two-element ASN.1 SEQUENCE. getInstance accepts an instance, a sequence, an
 * ASN1InputStream, any InputStream or a byte array, and sends each decoded form to the sequence
 * constructor. toASN1Object writes elements in the order that constructor reads them, so an
 * encoded value parses back into an equal object.
 */
package com.lorrivel.ccx509.core.ocsp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;

/**
 * Клас {@code OcspIdentifier} представляє ідентифікатор OCSP-респондера
 * разом із часом формування відповіді:
 *
 * <pre>
 *      OcspIdentifier ::= SEQUENCE {
 *          responderID OcspResponderID,
 *          producedAt GeneralizedTime
 *      }
 * </pre>
 */
public class OcspIdentifier extends ASN1Encodable {

    /**
     * Set once in a constructor and never null afterwards, so equals, hashCode and toASN1Object
     * use it without checks.
     */
    private final OcspResponderID responderId;
    private final Date producedAt;

    /** Створює новий екземпляр {@code OcspIdentifier}.
     *
     * @param responderId OCSP-респондер.
     * @param producedAt Дата/час формування OCSP-відповіді.
     */
    public OcspIdentifier(OcspResponderID responderId, Date producedAt) {
        // Nulls are rejected here so that hashCode, equals and toASN1Object, which use both fields
        // directly, cannot fail later.
        if (responderId == null) {
            throw new NullPointerException("OcspIdentifier: responderId не може бути null.");
        }
        if (producedAt == null) {
            throw new NullPointerException("OcspIdentifier: producedAt не може бути null.");
        }
        this.responderId = responderId;
        this.producedAt = producedAt;
    }

    /** Створює новий екземпляр {@code OcspIdentifier}.
     *
     * @param seq ASN.1 - представлення ідентифікатора. Не може бути {@code null}.
     *
     * @throws IllegalArgumentException Якщо дані ідентифікатора неправильні.
     */
    public OcspIdentifier(ASN1Sequence seq) {
        // Exactly two elements are required; a sequence with three elements, for example, fails
        // here with size 3 in the message before any element is decoded.
        if (seq.size() != 2) {
            throw new IllegalArgumentException("OcspIdentifier: неприпустима довжина послідовності: " + seq.size());
        }
        try {
            //noinspection ConstantConditions
            responderId = OcspResponderID.getInstance(seq.getObjectAt(0));
            // getDate throws ParseException for an unparsable time. That exception and any
            // IllegalArgumentException from either decoder are rewrapped, so callers only catch
            // IllegalArgumentException.
            producedAt = DERGeneralizedTime.getInstance(seq.getObjectAt(1)).getDate();
        } catch (IllegalArgumentException | ParseException e) {
            throw new IllegalArgumentException("OcspIdentifier: помилка у форматі: " + e.getLocalizedMessage(), e);
        }
    }

    /** Повертає екземпляр {@code OcspIdentifier}, отриманий із зазначеного об'єкта. */
    public static OcspIdentifier getInstance(Object obj) {
        // Null passes through as null rather than raising an error.
        if (obj == null || obj instanceof OcspIdentifier) {
            return (OcspIdentifier) obj;
        }
        if (obj instanceof ASN1Sequence) {
            return new OcspIdentifier((ASN1Sequence) obj);
        }
        // This branch must come before the general InputStream branch, because an ASN1InputStream
        // is also an InputStream and would otherwise be wrapped again and closed. Only the first
        // object is read.
        if (obj instanceof ASN1InputStream) {
            // Потік належить викликачеві, тому тут не закривається.
            try {
                ASN1InputStream ais = (ASN1InputStream) obj;
                DERObject der = ais.readObject();
                if (der instanceof ASN1Sequence) {
                    return new OcspIdentifier((ASN1Sequence) der);
                } else {
                    throw new IllegalArgumentException("Помилка у форматі OcspIdentifier: " +
                            "непідтримуваний об'єкт у послідовності: " + der.getClass().getName());
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("Помилка у форматі OcspIdentifier: " + e.getLocalizedMessage(), e);
            }
        }
        if (obj instanceof InputStream) {
            // Try-with-resources closes the wrapping ASN1InputStream after the first object is
            // read, so anything after that object is not decoded.
            try (ASN1InputStream ais = new ASN1InputStream((InputStream) obj)) {
                DERObject der = ais.readObject();
                if (der instanceof ASN1Sequence) {
                    return new OcspIdentifier((ASN1Sequence) der);
                } else {
                    throw new IllegalArgumentException("Помилка у форматі OcspIdentifier: " +
                            "непідтримуваний об'єкт у послідовності: " + der.getClass().getName());
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("Помилка у форматі OcspIdentifier: " + e.getLocalizedMessage(), e);
            }
        }
        if (obj instanceof byte[]) {
            // A byte array is wrapped in a stream and decoded through the InputStream branch
            // above.
            return getInstance(new ByteArrayInputStream((byte[]) obj));
        }
        throw new IllegalArgumentException("OcspIdentifier: непідтримуваний об'єкт у фабриці: " + obj.getClass().getName());
    }

    /** Повертає дані про OCSP-респондера. Не може бути {@code null}. */
    public OcspResponderID getResponderId() {
        return responderId;
    }

    /** Повертає дату/час формування OCSP-відповіді. Не може бути {@code null}. */
    public Date getProducedAt() {
        return producedAt;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal objects get equal hash
        // codes.
        return 31 * responderId.hashCode() + producedAt.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing exact classes means an instance of a subclass is never equal to a plain
        // OcspIdentifier.
        if (obj == null || obj.getClass() != getClass()) return false;
        OcspIdentifier other = (OcspIdentifier) obj;
        if (!this.responderId.equals(other.responderId)) {
            return false;
        }
        return this.producedAt.equals(other.producedAt);
    }

    @Override
    public DERObject toASN1Object() {
        // The order mirrors the sequence constructor: responder at index 0, time at index 1.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(responderId);
        v.add(new DERGeneralizedTime(producedAt));
        return new DERSequence(v);
    }
}
