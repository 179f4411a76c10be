/*
 * Joins a signature prefix and suffix into one ASN.1 value, and splits such a value back into the
 * two parts. toASN1Object wraps each part's own encoding in an OCTET STRING inside a two-element
 * SEQUENCE, and get_signature returns the DER form of that. getInstance reverses the process, so
 * bytes from get_signature can be passed back to rebuild the pair.
 */
package com.lorrivel.ccx509;

import java.io.IOException;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;

/**
 * Цифровий підпис, що складається з префікса та суфікса.
 *
 */
public class CCX509SignaturePrefixSuffix extends ASN1Encodable
{
    protected CCX509SignaturePrefix prefix;
    protected CCX509SignatureSuffix suffix;

    public CCX509SignaturePrefix get_prefix(){
        return prefix;
    }

    public CCX509SignatureSuffix get_suffix(){
        return suffix;
    }

    /**
     * Ініціалізувати об'єкт.
     *
     * @param prefix префікс підпису
     * @param suffix суфікс підпису
     */
    public CCX509SignaturePrefixSuffix(CCX509SignaturePrefix prefix, CCX509SignatureSuffix suffix)
    {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     * The order is fixed: element 0 is the prefix and element 1 is the suffix, and getInstance
     * reads them by those positions.
     */
    @Override
    public DERObject toASN1Object(){
        //Используем для кодирования префикса и суфикса стандартный ASN.1
        byte[] prefix_bytes = prefix.getEncoded();
        byte[] suffix_bytes = suffix.getEncoded();

        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DEROctetString(prefix_bytes));
        v.add(new DEROctetString(suffix_bytes));

        DERSequence seq = new DERSequence(v);
        return seq;
    }

	/**
	 * Uses the inherited DER encoding, which is built from toASN1Object, so the output is the
	 * two-element SEQUENCE.
	 */
	public byte[] get_signature(){
        return getDEREncoded();
    }

    public static CCX509SignaturePrefixSuffix getInstance(byte[] signature) throws CCX509InvalidSignatureFormatException{
        try
        {
            // Throws ClassCastException, caught below, when the top-level object is not a
            // SEQUENCE.
            ASN1Sequence seq = (ASN1Sequence)ASN1Sequence.fromByteArray(signature);
            if (seq == null || seq.size() != 2) throw new CCX509InvalidSignatureFormatException("Неприпустимий формат образу цифрового підпису.");

            // An element that is not an OCTET STRING makes getInstance throw
            // IllegalArgumentException, which is turned into the format exception below.
            ASN1OctetString ostr_prefix = DEROctetString.getInstance(seq.getObjectAt(0));
            ASN1OctetString ostr_suffix = DEROctetString.getInstance(seq.getObjectAt(1));

            CCX509SignaturePrefix prefix = new CCX509SignaturePrefix(ostr_prefix.getOctets());
            // The suffix constructor parses these octets itself and throws the format exception
            // when the magic number or length is bad; that exception passes straight out of this
            // method.
            CCX509SignatureSuffix suffix = new CCX509SignatureSuffix(ostr_suffix.getOctets());

            return new CCX509SignaturePrefixSuffix(prefix, suffix);
        }
        catch (ClassCastException e)
        {
            throw new CCX509InvalidSignatureFormatException("Порушений формат образу цифрового підпису.", e);
        }
        catch (IllegalArgumentException e)
        {
            throw new CCX509InvalidSignatureFormatException("Порушений формат образу цифрового підпису.", e);
        }
        catch (IOException e)
        {
            throw new CCX509InvalidSignatureFormatException("Порушений формат образу цифрового підпису.", e);
        }
    }
}
