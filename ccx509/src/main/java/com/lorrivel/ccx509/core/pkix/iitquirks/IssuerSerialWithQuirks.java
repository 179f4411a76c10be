package com.lorrivel.ccx509.core.pkix.iitquirks;

import com.lorrivel.ccx509.core.utils.X509NameUtils;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.GeneralNames;
import ply.bouncycastle.asn1.x509.IssuerSerial;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * <p>Клас {@code IssuerSerialWithQuirks} розширює
 * {@link ply.bouncycastle.asn1.x509.IssuerSerial} підтримкою викривленого
 * кодування, у якому поле <em>issuer</em> закодоване як Name замість
 * GeneralNames. Клас наслідуваний, тож може використовуватись усюди, де
 * очікується {@link ply.bouncycastle.asn1.x509.IssuerSerial}.</p>
 */
public class IssuerSerialWithQuirks extends IssuerSerial {

    /**
     * Decides the encoding in toASN1Object: true writes the issuer as a bare Name, taken from the
     * first directoryName; false keeps the parent's GeneralNames encoding.
     */
    private boolean quirks;

    /**
     * <p>Створюємо об'єкт класу <b>IssuerSerialWithQuirks</b> на основі параметра
     * <em>issuerSerial</em>, явно вказавши чи треба дотримуватись викривлень
     * специфікацій у процесі виконання операції {@link #toASN1Object()}.
     *
     * @param quirks Режим обробки поля <em>issuerSerial</em> сертифікатів.
     * @param issuerSerial Поле сертифіката.
     */
    public IssuerSerialWithQuirks(boolean quirks, IssuerSerial issuerSerial) {
        super(issuerSerial.getIssuer(), issuerSerial.getSerial());
        this.quirks = quirks;
    }

    /**
     * <p>Створюємо об'єкт класу <b>IssuerSerialWithQuirks</b> з переданих
     * параметрів.
     *
     * @param quirks Режим обробки поля <em>issuerSerial</em> сертифікатів.
     * @param issuer Поле <em>issuer</em>.
     * @param serial Серійний номер сертифіката.
     */
    public IssuerSerialWithQuirks(boolean quirks, GeneralNames issuer,
            DERInteger serial)
    {
        super(issuer, serial);
        this.quirks = quirks;
    }

    /**
     * <p>Створюємо об'єкт класу <b>IssuerSerialWithQuirks</b> з переданих
     * параметрів.
     *
     * @param quirks Режим обробки поля <em>issuerSerial</em> сертифікатів.
     * @param issuer Ім'я.
     * @param serial Серійний номер сертифіката.
     */
    public IssuerSerialWithQuirks(boolean quirks, X509Name issuer,
            DERInteger serial)
    {
        super(new GeneralNames(new GeneralName(issuer)), serial);
        this.quirks = quirks;
    }

    /**
     * <p>Створюємо об'єкт класу <b>IssuerSerialWithQuirks</b> з переданих
     * параметрів.
     *
     * @param quirks Режим обробки поля <em>issuerSerial</em> сертифікатів.
     * @param issuer Ім'я.
     * @param serial Серійний номер сертифіката.
     */
    public IssuerSerialWithQuirks(boolean quirks, X500Name issuer,
            DERInteger serial)
    {
        super(new GeneralNames(new GeneralName(issuer)), serial);
        this.quirks = quirks;
    }

    /**
     * <p>Створюємо об'єкт класу <b>IssuerSerialWithQuirks</b> з переданих
     * параметрів.
     *
     * @param quirks Режим обробки поля <em>issuerSerial</em> сертифікатів.
     * @param issuer Ім'я.
     * @param serial Серійний номер сертифіката.
     */
    public IssuerSerialWithQuirks(boolean quirks, X500Principal issuer,
            DERInteger serial)
    {
        super(new GeneralNames(new GeneralName(X509NameUtils.toX500Name(issuer))),
                serial);
        this.quirks = quirks;
    }

    /**
     * <p>Створюємо об'єкт на основі {@code obj}. Для {@code ASN1Sequence}
     * викривлення визначається за тим, чи вдається розібрати перший елемент
     * як GeneralNames; якщо ні, він розбирається як Name і вмикається
     * викривлений режим.
     *
     * @param obj Об'єкт.
     * @return Відповідний об'єкт.
     */
    public static IssuerSerialWithQuirks getInstance(Object obj) {
        // A null argument returns null. An existing instance is returned as is, so it keeps its
        // own mode.
        if ((obj == null) || (obj instanceof IssuerSerialWithQuirks)) {
            return (IssuerSerialWithQuirks)obj;
        } else if (obj instanceof ASN1Sequence) {
            boolean quirks;
            GeneralNames issuer;
            DERInteger serial;
            ASN1Sequence seq = (ASN1Sequence)obj;
            // Only issuer and serial are accepted here. Any other element count, including a third
            // issuerUID element, throws.
            if (seq.size() != 2) {
                throw new IllegalArgumentException("IssuerSerialWithQuirks: "
                        + "неприпустима довжина SEQUENCE: " + seq.size());
            }
            // GeneralNames is tried first. Any exception from it falls back to parsing the element
            // as a Name, and if that also fails, its exception propagates. The detected mode is
            // stored, so toASN1Object re-encodes the issuer in the same form it was read in.
            try {
                issuer = GeneralNames.getInstance(seq.getObjectAt(0));
                quirks = false;
            } catch (Exception ex) {
                X500Name name = X500Name.getInstance(seq.getObjectAt(0));
                issuer = new GeneralNames(new GeneralName(name));
                quirks = true;
            }
            // The serial is parsed only after the issuer form has been settled.
            serial = DERInteger.getInstance(seq.getObjectAt(1));
            return new IssuerSerialWithQuirks(quirks, issuer, serial);
        }
        throw new IllegalArgumentException("IssuerSerialWithQuirks: "
                + "непідтримуваний об'єкт у фабриці: " +
                obj.getClass().getName());
    }

    @Override
    public DERObject toASN1Object() {
        if (!quirks) {
            return super.toASN1Object();
        }
        ASN1EncodableVector vector = new ASN1EncodableVector();
        GeneralName dirName = null;
        // Only the first directoryName is encoded. Any other GeneralName entries are left out of
        // the quirk form.
        for (GeneralName name: super.getIssuer().getNames()) {
            if (name.getTagNo() == GeneralName.directoryName) {
                dirName = name;
                break;
            }
        }
        // Reached when quirks is true but the issuer holds no directoryName, for example a
        // GeneralNames built with only a URI.
        if (dirName != null) {
            vector.add(dirName.getName());
        } else {
            throw new IllegalStateException("У GeneralNames "
                    + "відсутнє directoryName.");
        }
        vector.add(getSerial());
        // When present, issuerUID follows the serial as the third element of the sequence.
        if (getIssuerUID() != null) {
            vector.add(getIssuerUID());
        }
        return new DERSequence(vector);
    }

    /**
     * <p>Чи мають цей об'єкт викривлення?
     *
     * @return {@code true}, якщо має конкретно вказаний у конструкторі
     *      об'єкту викривлений режим.
     */
    public boolean hasQuirks() { return quirks; }
}
