/*
 * Decodes and encodes OtherCertID, with IssuerSerialWithQuirks handling the issuerSerial field.
 * Both constructors give the parent OtherCertID only the hash part, so the parent never holds
 * issuerSerial itself. This class keeps that field and overrides getIssuerSerial and toASN1Object
 * to splice it back in after the parent's encoded hash.
 */
package com.lorrivel.ccx509.core.pkix.iitquirks;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.ess.OtherCertID;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * <p>Клас {@code OtherCertIdWithQuirks} розширює
 * {@link ply.bouncycastle.asn1.ess.OtherCertID} підтримкою викривленого
 * кодування поля <em>issuerSerial</em> (див. {@link IssuerSerialWithQuirks}).
 * Поле <em>otherCertHash</em> зберігається і кодується батьківським класом
 * без змін.</p>
 * <pre>
 * OtherCertID ::= SEQUENCE {
 *     otherCertHash  OtherHash,
 *     issuerSerial   IssuerSerial OPTIONAL }
 * </pre>
 */
public class OtherCertIdWithQuirks extends OtherCertID {

    /**
     * Null when the reference carries only the certificate hash.
     */
    private final IssuerSerialWithQuirks issuerSerial;

    /**
     * <p>Створюємо об'єкт класу <b>OtherCertIdWithQuirks</b> з переданих
     * параметрів.
     *
     * @param algId Алгоритм гешування сертифіката.
     * @param certHash Геш сертифіката.
     * @param issuerSerial Емітент і серійний номер сертифіката, з режимом
     *      кодування.
     */
    public OtherCertIdWithQuirks(AlgorithmIdentifier algId, byte[] certHash,
            IssuerSerialWithQuirks issuerSerial)
    {
        super(algId, certHash);
        this.issuerSerial = issuerSerial;
    }

    /**
     * @param otherCertHash SEQUENCE, що містить лише поле otherCertHash.
     * @param issuerSerial Емітент і серійний номер сертифіката або null.
     */
    private OtherCertIdWithQuirks(ASN1Sequence otherCertHash,
            IssuerSerialWithQuirks issuerSerial)
    {
        super(otherCertHash);
        this.issuerSerial = issuerSerial;
    }

    /**
     * <p>Створюємо об'єкт на основі {@code obj}. Поле <em>issuerSerial</em>
     * розбирається через {@link IssuerSerialWithQuirks#getInstance(Object)},
     * тож його режим кодування визначається за самими даними.
     *
     * @param obj Об'єкт.
     * @return Відповідний об'єкт.
     */
    public static OtherCertIdWithQuirks getInstance(Object obj) {
        // null is returned as null, and an existing instance is returned unchanged.
        if ((obj == null) || (obj instanceof OtherCertIdWithQuirks)) {
            return (OtherCertIdWithQuirks)obj;
        } else if (obj instanceof ASN1Sequence) {
            ASN1Sequence seq = (ASN1Sequence)obj;
            // One element means the hash only; two mean that issuerSerial follows. Any other
            // length is rejected.
            if (seq.size() < 1 || seq.size() > 2) {
                throw new IllegalArgumentException("OtherCertIdWithQuirks: "
                        + "неприпустима довжина SEQUENCE: " + seq.size());
            }
            IssuerSerialWithQuirks issuerSerial = null;
            if (seq.size() == 2) {
                issuerSerial = IssuerSerialWithQuirks.getInstance(
                        seq.getObjectAt(1));
            }
            // Element 0 is wrapped in its own DERSequence, so the parent constructor sees a
            // hash-only OtherCertID and never parses issuerSerial with its own rules.
            return new OtherCertIdWithQuirks(
                    new DERSequence(seq.getObjectAt(0)), issuerSerial);
        }
        // obj is non-null here, because a null obj has already been returned above.
        throw new IllegalArgumentException("OtherCertIdWithQuirks: "
                + "непідтримуваний об'єкт у фабриці: " +
                obj.getClass().getName());
    }

    /**
     * <p>Емітент і серійний номер сертифіката.
     *
     * @return Поле <em>issuerSerial</em> або {@code null}, якщо посилання
     *      містить лише геш сертифіката.
     */
    @Override
    public IssuerSerialWithQuirks getIssuerSerial() {
        return issuerSerial;
    }

    @Override
    public DERObject toASN1Object() {
        // The parent holds only otherCertHash, so its sequence has that single element.
        ASN1Sequence hashOnly = (ASN1Sequence)super.toASN1Object();
        ASN1EncodableVector vector = new ASN1EncodableVector();
        // Only element 0 of the parent's sequence is kept. issuerSerial is then appended from this
        // class, so the field's encoding mode comes from IssuerSerialWithQuirks.
        vector.add(hashOnly.getObjectAt(0));
        // A null issuerSerial yields a one-element sequence, omitting the OPTIONAL field.
        if (issuerSerial != null) {
            vector.add(issuerSerial);
        }
        return new DERSequence(vector);
    }
}
