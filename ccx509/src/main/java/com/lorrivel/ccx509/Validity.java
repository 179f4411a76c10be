package com.lorrivel.ccx509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;

/**
 * Контейнер, що містить строки дії, а саме: дату початку дії і дату
 * закінчення чинності сертифіката.
 *
 */
public class Validity extends ASN1Encodable {

    /**
     * Дата початку строку дії сертифіката.
     */
    private final DERGeneralizedTime notBefore;

    /**
     * Дата завершення строку дії сертифіката.
     */
    private final DERGeneralizedTime notAfter;

    /**
     * Dates parsed back from the stored encoded times, so the getters, equals and hashCode see the
     * value that toASN1Object writes, at GeneralizedTime precision.
     */
    private final Date cachedNotBefore;
    private final Date cachedNotAfter;

    /**
     * At least one bound must be given; a null bound leaves the period open on that side. A
     * ParseException from re-reading the encoded time is rethrown as IllegalArgumentException.
     */
    public Validity(Date notBefore, Date notAfter) {
        if (notBefore == null && notAfter == null) {
            throw new IllegalArgumentException("notBefore та notAfter вказані як null.");
        }

        try {
            if (notBefore != null) {
                this.notBefore = new DERGeneralizedTime(notBefore);
                this.cachedNotBefore = this.notBefore.getDate();
            } else {
                this.notBefore = null;
                this.cachedNotBefore = null;
            }

            if (notAfter != null) {
                this.notAfter = new DERGeneralizedTime(notAfter);
                this.cachedNotAfter = this.notAfter.getDate();
            } else {
                this.notAfter = null;
                this.cachedNotAfter = null;
            }

        } catch (ParseException e) {
            throw new IllegalArgumentException("Помилка у даті: " + e.getLocalizedMessage(), e);
        }

    }

    /**
     * Конструктор для створення об'єкту із ASN.1 послідовності.
     *
     * Для читання послідовностей із потоку рекомендується
     * використовувати статичний метод {@link #getInstance(java.lang.Object) }.
     *
     * @param seq
     */
    public Validity(ASN1Sequence seq) {
        // The SEQUENCE holds one or two context-tagged times, [0] for notBefore and [1] for
        // notAfter, in any order.
        if (seq.size() < 1 || seq.size() > 2) {
            throw new IllegalArgumentException("Помилка у форматі Validity: неприпустима довжина SEQUENCE: " + seq.size());
        }
        try {
            DERGeneralizedTime notBeforeVal = null;
            DERGeneralizedTime notAfterVal = null;

            Enumeration elements = seq.getObjects();
            while (elements.hasMoreElements()) {
                DEREncodable element = (DEREncodable) elements.nextElement();
                if (!(element instanceof DERTaggedObject)) {
                    throw new IllegalArgumentException("Помилка у форматі Validity: " + element.getClass().getName());
                }

                DERTaggedObject derTagged = (DERTaggedObject) element;
                int tagNo = derTagged.getTagNo();
                if (tagNo < 0 || tagNo > 1) {
                    throw new IllegalArgumentException("Помилка у форматі Validity: tagNo=" + tagNo);
                }

                // Tags are read as implicit, so the tagged content is taken as the GeneralizedTime
                // itself.
                DERGeneralizedTime time = DERGeneralizedTime.getInstance(derTagged, false);
                // If a tag repeats, the later element overwrites the earlier one.
                if (tagNo == 0) {
                    notBeforeVal = time;
                } else {
                    notAfterVal = time;
                }
            }
            if (notBeforeVal == null && notAfterVal == null) {
                throw new IllegalArgumentException("Помилка у форматі Validity: відсутні поля notBefore та notAfter.");
            }

            if (notBeforeVal != null) {
                this.notBefore = notBeforeVal;
                this.cachedNotBefore = this.notBefore.getDate();
            } else {
                this.notBefore = notBeforeVal;
                this.cachedNotBefore = null;
            }

            if (notAfterVal != null) {
                this.notAfter = notAfterVal;
                this.cachedNotAfter = this.notAfter.getDate();
            } else {
                this.notAfter = notAfterVal;
                this.cachedNotAfter = null;
            }

        } catch (IllegalArgumentException | ClassCastException | ParseException e) {
            // Cast and parse failures from malformed elements are rethrown as
            // IllegalArgumentException.
            throw new IllegalArgumentException("Помилка у форматі Validity: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Дата, з якої сертифікат вважається дійсним. Якщо дата початку дії не
     * вказана в сертифікаті, то повертається null.
     *
     * @return
     */
    public Date getNotBefore() {
        return cachedNotBefore;
    }

    /**
     * Дата, після якої строк дії сертифіката вважається завершеним. Якщо дані
     * сертифіката не мають терміну завершення дії, то повертається null.
     *
     * @return
     */
    public Date getNotAfter() {
        return cachedNotAfter;
    }

    /**
     * Перевіряє, чи є вказана дата чинною для контейнера дат дії. При цьому,
     * якщо в контейнері не вказане якісь з полів, то його трактовка є
     * необмеженість в або до якої дати.
     *
     * @param date перевіряємa дата.
     * @return true, якщо {@code date} вказує на дату, що чинна для строків дії
     * даного контейнера, або false в іншому випадку.
     */
    public boolean isValid(Date date) {
        // Both bounds are inclusive, so a date equal to notBefore or notAfter is valid. Every
        // instance has at least one bound, so a null date always throws NullPointerException.
        if (cachedNotBefore != null) {
            if (date.before(cachedNotBefore)) {
                return false;
            }
        }
        if (cachedNotAfter != null) {
            if (date.after(cachedNotAfter)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Перевіряє, чи є поточна дата чинною для контейнера дат дії. При цьому,
     * якщо в контейнері не вказане якісь з полів, то його трактовка є
     * необмеженість в або до якої дати.
     *
     * @return true поточна дата чинна для строку дії з цього контейнера, та
     * false в іншому випадку.
     */
    public boolean isValid() {
        // Checks against the current system time.
        return isValid(new Date());
    }

    /**
     * Створює нову послідовність для збереження.
     *
     * @return
     */
    @Override
    public DERObject toASN1Object() {
        // Absent bounds are left out, so the sequence has one or two elements, with [0] always
        // before [1].
        ASN1EncodableVector vector = new ASN1EncodableVector();

        if (this.notBefore != null) {
            vector.add(new DERTaggedObject(true, 0, notBefore));
        }

        if (this.notAfter != null) {
            vector.add(new DERTaggedObject(true, 1, notAfter));
        }

        return new DERSequence(vector);
    }

    @Override
    public String toString() {
        // Output depends on the default locale and time zone, so the same period can print
        // differently on different machines.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        if (notBefore != null) {
            builder.append(format.format(cachedNotBefore));
        } else {
            builder.append("n/a");
        }
        builder.append(", ");

        if (notAfter != null) {
            builder.append(format.format(cachedNotAfter));
        } else {
            builder.append("n/a");
        }
        builder.append("}");

        return builder.toString();
    }

    /**
     * Створюет об'єкт Validity із ASN.1 об'єкту, послідовності або параметрів из
     * потоку.
     *
     * @param obj
     * @return
     */
    public static Validity getInstance(Object obj) {
        // A null argument returns null rather than throwing; an existing Validity is returned as
        // is.
        if (obj == null || obj instanceof Validity) {
            return (Validity) obj;
        }

        if (obj instanceof ASN1Sequence) {
            ASN1Sequence asn1 = (ASN1Sequence) obj;
            return new Validity(asn1);
        }

        if (obj instanceof InputStream) {
            // Only the first ASN.1 object is read, and the stream is closed on return. The object
            // goes back through this method, so anything other than a SEQUENCE is rejected as
            // unsupported.
            try (ASN1InputStream ais = new ASN1InputStream((InputStream) obj)) {
                DERObject object = ais.readObject();
                // End of stream before any object counts as a format error.
                if (object == null) {
                    throw new IllegalArgumentException("Помилка у форматі Validity");
                }
                return Validity.getInstance(object);
            } catch (IOException ex) {
                throw new IllegalArgumentException("Помилка у форматі Validity: " + ex.getLocalizedMessage(), ex);
            }
        }

        if (obj instanceof byte[]) {
            return Validity.getInstance(new ByteArrayInputStream((byte[]) obj));
        }

        throw new IllegalArgumentException("Непідтримуваний об'єкт у фабриці: " + obj.getClass().getName());

    }

    /**
     * Перевіряє, чи рівні строки дії об'єкта із поданим.
     *
     * @param obj
     * @return
     */
    @Override
    public boolean equals(Object obj) {
        // Exact class comparison means a subclass instance never equals a plain Validity.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Validity thatValidity = (Validity) obj;

        // Bounds are compared by their parsed dates; a bound present on only one side makes the
        // objects unequal.
        if (notBefore != null) {
            if (thatValidity.notBefore != null) {
                if (!(cachedNotBefore.equals(thatValidity.cachedNotBefore))) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            if (thatValidity.notBefore != null) {
                return false;
            }
        }

        if (notAfter != null) {
            if (thatValidity.notAfter != null) {
                if (!(cachedNotAfter.equals(thatValidity.cachedNotAfter))) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            if (thatValidity.notAfter != null) {
                return false;
            }
        }

        return true;

    }

    @Override
    public int hashCode() {
        // Consistent with equals. With one bound set, the hash is that date's hash either way:
        // notBefore d gives d.hashCode(), notAfter d gives 0 * 31 + d.hashCode().
        int hash = 0;
        if (notBefore != null) {
            hash = cachedNotBefore.hashCode();
        }
        if (notAfter != null) {
            hash = (hash * 31) + cachedNotAfter.hashCode();
        }
        return hash;
    }
}
