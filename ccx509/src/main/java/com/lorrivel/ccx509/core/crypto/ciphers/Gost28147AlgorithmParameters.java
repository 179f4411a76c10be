package com.lorrivel.ccx509.core.crypto.ciphers;

import com.ixrodor.security.G28147Sblock;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;

/**
 * Параметры шифрования ДСТУ ГОСТ 28147-89 согласно ДКЕ.
 *
 */
public class Gost28147AlgorithmParameters extends ASN1Encodable {

    protected Gost28147AlgorithmParameterSpec spec;

    /**
     * Создает параметры на основании объекта.
     * @param objectOrNull исходный объект или null
     * @return параметры шифрования, либо null, если objectOrNull == null
     * @throws IllegalArgumentException  если объект не null и не может быть преобразован в параметры шифрования.
     */
    public static Gost28147AlgorithmParameters getInstance(Object objectOrNull) throws IllegalArgumentException
    {
        
        // A null input returns null through the cast and is not an error.
        if (objectOrNull == null || objectOrNull instanceof Gost28147AlgorithmParameters)
            return (Gost28147AlgorithmParameters)objectOrNull;

        if (objectOrNull instanceof ASN1Sequence)
            return new Gost28147AlgorithmParameters((ASN1Sequence)objectOrNull);

        if (objectOrNull instanceof byte[])
        {
            ByteArrayInputStream is = new ByteArrayInputStream((byte[])objectOrNull);
            // Bytes are read as one DER object through the stream branch.
            return getInstance(is);
        }

        if (objectOrNull instanceof Gost28147AlgorithmParameterSpec)
            return new Gost28147AlgorithmParameters((Gost28147AlgorithmParameterSpec)objectOrNull);

        if (objectOrNull instanceof InputStream)
        {
            try {
                ASN1InputStream dis = new ASN1InputStream((InputStream)objectOrNull);

                DERObject o = dis.readObject();
                // Only the first object is read, and any trailing bytes are ignored. Closing the
                // ASN1InputStream also closes the caller's stream.
                dis.close();

                // An empty stream gives null. This exception is thrown inside the try, so it is
                // caught and wrapped once more below.
                if (o == null)
                    throw new IllegalArgumentException("Неприпустимий формат параметрів шифрування.");

                // A non-sequence object fails in ASN1Sequence.getInstance and surfaces as
                // IllegalArgumentException.
                return new Gost28147AlgorithmParameters(ASN1Sequence.getInstance(o));

            } catch (ClassCastException ex) {
                // Every parse failure is reported as IllegalArgumentException, with the cause
                // kept.
                throw new IllegalArgumentException("Неприпустимий формат параметрів шифрування: " + ex, ex);
            } catch (IOException ex) {
                throw new IllegalArgumentException("Неприпустимий формат параметрів шифрування: " + ex, ex);
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("Неприпустимий формат параметрів шифрування: " + ex, ex);
            }
        }

        throw new IllegalArgumentException("Непідтримуваний об'єкт у фабриці: " + objectOrNull.getClass().getName());
    }

    /**
     * Создает параметры шифрования ГОСТ 28147-89 согласно заданной спецификации.
     * @param spec спецификация параметров
     */
    public Gost28147AlgorithmParameters(Gost28147AlgorithmParameterSpec spec) {
        this.spec = spec;
    }

    /**
     * Создает параметры шифрования ГОСТ 28147-89 согласно прочитанным данным параметров.
     * @param seq  последовательность параметров ASN1 (IV, ДКЕ)
     * @throws IllegalArgumentException  если параметры в seq имеют недопустимый формат.
     */
    public Gost28147AlgorithmParameters(ASN1Sequence seq) throws IllegalArgumentException
    {
        // Exactly two elements are required, the IV first and then the s-box, and their order
        // matters.
        if (seq.size() != 2)
            throw new IllegalArgumentException("Неприпустимий формат параметрів ГОСТ 28147-89: довжина SEQUENCE=" + seq.size());

        byte[] iv = null;
        byte[] sbox_bytes = null;
        DEREncodable obj = seq.getObjectAt(0);

        // NULL here means the default IV. An OCTET STRING must be 8 bytes, which the spec
        // constructor enforces.
        if (obj instanceof DERNull)
            iv = null;
        else if (obj instanceof ASN1OctetString)
            iv = ((ASN1OctetString)obj).getOctets();
        else
            throw new IllegalArgumentException("Неприпустимий формат параметрів ГОСТ 28147-89: неприпустимий тип даних IV: " + obj.getClass().getName());

        obj = seq.getObjectAt(1);

        // NULL selects the default s-box, and the octets go straight to G28147Sblock.
        if (obj instanceof DERNull)
            sbox_bytes = null;
        else if (obj instanceof ASN1OctetString)
            sbox_bytes = ((ASN1OctetString)obj).getOctets();
        else
            throw new IllegalArgumentException("Неприпустимий формат параметрів ГОСТ 28147-89: невірний тип даних ДКЕ: " + obj.getClass().getName());

        this.spec = new Gost28147AlgorithmParameterSpec(sbox_bytes, iv);
    }

    /**
     * Формирует данные параметров шифрования согласно ДКЕ.
     * @return последовательность параметров
     */
    @Override
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();

        //вектор параметров согласно ДКЕ в виде
        // SEQUENCE{
        //          IV  OCTET STRING,
        //          DKE OCTET STRING }

        byte[] iv = spec.get_IV();

        // Both fields are always written as OCTET STRING, never NULL. A missing IV becomes eight
        // zero bytes, so reading the result back yields an 8-byte zero IV rather than null.
        if (iv == null)
            v.add(new DEROctetString(new byte[8]));
        else
            v.add(new DEROctetString(iv));

        // The default s-box is written out explicitly, and both tables pass through
        // G28147Sblock.compress.
        if (spec.is_default_sbox())
            v.add(new DEROctetString(G28147Sblock.compress(G28147Sblock.get_default_sbox())));
        else
            v.add(new DEROctetString(G28147Sblock.compress(spec.get_sbox_bytes())));

        return new DERSequence(v);
    }

    /**
     * Возвращает спецификацию параметров шифрования ГОСТ 28147-89.
     * @return спецификация
     */
    public Gost28147AlgorithmParameterSpec get_spec() {
        return spec;
    }
}
