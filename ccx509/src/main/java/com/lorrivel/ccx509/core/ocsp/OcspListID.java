/*
 * Holds an ordered list of OcspResponsesID entries and converts it to and from ASN.1. A
 * constructor fills the list once, from existing entries, from BasicOcspResponse objects each
 * turned into an entry, or from a parsed sequence. The field is not reassigned afterwards. The
 * encoded form nests the entries one level deep: an outer SEQUENCE holds a single SEQUENCE of
 * entries. The sequence constructor expects exactly that shape.
 */
package com.lorrivel.ccx509.core.ocsp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;

/**
 * Клас {@code OcspListID} представляє список відгуків OCSP.
 *
 */

public class OcspListID extends ASN1Encodable {

    private final ArrayList<OcspResponsesID> ocspResponses;


    /** Створює новий екземпляр {@code OcspListID}.
     *
     * @param ocspResponses : список відгуків OCSP. 
     */
     public OcspListID(ArrayList<OcspResponsesID> ocspResponses) {
        // Copies the list, so later changes to the caller's list do not alter this object.
        this.ocspResponses = new ArrayList<>(ocspResponses);
    }

    /** Створює новий екземпляр {@code OcspListID}.
     *
     * @param ocspRespList : список відгуків OCSP. 
     */
    public OcspListID(Collection<BasicOcspResponse> ocspRespList){
        ocspResponses = new ArrayList<>();
        // Entries keep the collection's iteration order; an empty collection gives an empty list.
        for(BasicOcspResponse ocspResp: ocspRespList){
            OcspResponsesID ocspRespId = new OcspResponsesID(ocspResp);
            ocspResponses.add(ocspRespId);
        }
    }

    public OcspListID(BasicOcspResponse ocspResp){
        ocspResponses = new ArrayList<>();
        OcspResponsesID ocspRespId = new OcspResponsesID(ocspResp);
        ocspResponses.add(ocspRespId);
    }


    /** Створює новий екземпляр {@code OcspListID}.
     *
     * @param seq ASN.1 - представлення ідентифікатора. Не може бути {@code null}.
     *
     * @throws IllegalArgumentException Якщо дані ідентифікатора неправильні.
     */
    @SuppressWarnings("unchecked")
    public OcspListID(ASN1Sequence seq) {
        // The outer sequence must hold exactly one element, the inner sequence that toASN1Object
        // produces.
        if (seq.size() != 1) {
            throw new IllegalArgumentException("Неприпустима довжина послідовності у OcspListID: " + seq.size());
        }
        //noinspection ConstantConditions
        DEREncodable der = seq.getObjectAt(0);
        if (!(der instanceof ASN1Sequence)) {
            throw new IllegalArgumentException("Неприпустимий формат OcspListID: " + der.getClass().getName());
        }
        ASN1Sequence seqResp = (ASN1Sequence) der;
        Enumeration elements = seqResp.getObjects();
        ocspResponses = new ArrayList<>();
        // Elements are decoded in order. The first one that fails stops parsing with an
        // IllegalArgumentException. An empty inner sequence yields an empty list.
        while (elements.hasMoreElements()) {
            try {
                OcspResponsesID ocspRespID = OcspResponsesID.getInstance(elements.nextElement());
                ocspResponses.add(ocspRespID);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Неприпустимий формат елементу OcspListID: " + e.getLocalizedMessage(), e);
            }
        }
    }

    /** Повертає колекцію OCSP відповідей. */
    public Collection<? extends OcspResponsesID> getResponses() {
        // Returns the internal list itself, not a copy; the wildcard type only blocks adding
        // elements through it.
        return ocspResponses;
    }

    public static OcspListID getInstance(Object obj) {
        if (obj == null || obj instanceof OcspListID) {
            return (OcspListID) obj;
        }
        if (obj instanceof ASN1Sequence) {
            return new OcspListID((ASN1Sequence) obj);
        }
        // Unlike OcspIdentifier.getInstance, this method does not accept streams or byte arrays.
        throw new IllegalArgumentException("OcspListID: непідтримуваний об'єкт у фабриці: " + obj.getClass().getName());
    }

    @Override
    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (OcspResponsesID ocspRespID : ocspResponses) {
            v.add(ocspRespID);
        }
        // The entries are wrapped twice, so the result has the single-element outer shape that the
        // sequence constructor checks.
        DERSequence ocspResps = new DERSequence(v);
        return new DERSequence(ocspResps);
    }


}
