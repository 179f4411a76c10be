/*
 * Carries the outcome of a proxied OCSP exchange: either an error text or the DER bytes of an OCSP
 * response, and each constructor leaves the other field null. On the wire it is a DER SEQUENCE
 * whose first element decides the case: a string type means an error, and an OCTET STRING means a
 * response. toASN1Object writes that single element and the sequence constructor reads it back.
 * getInstance is the entry point for raw bytes or parsed sequences and turns parse and cast
 * failures into IllegalArgumentException, so callers check succeeded() before reading either
 * getter.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.core.utils.DERStringFactory;

import java.io.IOException;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;

public class OcspProxyResponse
    extends ASN1Encodable
{
    /**
     * Non-null marks a failure; succeeded() looks at this field alone, not at response_bytes.
     */
    private String  error_msg;
    /**
     * DER encoding of the OCSP response; set to null whenever error_msg is set.
     */
    private byte[]  response_bytes;

    public  String  get_error_msg()     { return error_msg; }
    public  byte[]  get_response_bytes(){ return response_bytes; }

    /**
     * True exactly when no error message is stored; toASN1Object uses this to pick which element
     * to write.
     */
    public  boolean succeeded()
    {
        if ( error_msg == null )    return true;

        return false;
    }

    public static OcspProxyResponse getInstance(
        Object obj)
    {
        try
        {
            if(obj == null)
            {
                return null;
            }

            if(obj instanceof OcspProxyResponse)
            {
                return (OcspProxyResponse)obj;
            }

            // An already parsed sequence goes straight to the decoding constructor, whose own
            // IllegalArgumentException passes through unchanged because only IOException and
            // ClassCastException are caught below.
            if ( obj instanceof ASN1Sequence )
            {
                return
                    new OcspProxyResponse(
                        (ASN1Sequence)obj);
            }

            if ( obj instanceof byte[] )
            {
                // Only the first ASN.1 object in the array is read and any trailing bytes are
                // ignored; an empty array makes readObject return null, which is rejected just
                // below.
                ASN1InputStream     ais =
                    new ASN1InputStream( (byte[])obj );

                DERObject       o = ais.readObject();

                if ( o == null )
                {
                    throw new IllegalArgumentException(
                        "OcspProxyResponse: неприпустимий формат відповіді "+
                        "проксі-сервера (значення об'єкту=null)");
                }

                // A top-level object that is not a sequence fails this cast and is reported as a
                // bad format by the ClassCastException handler.
                ASN1Sequence    seq =
                    (ASN1Sequence)o;

                return
                    new OcspProxyResponse(
                        seq );
            }

            throw new IllegalArgumentException(
                "OcspProxyResponse: непідтримуваний об'єкт у фабриці: " +
                obj.getClass().getName());
        }
        catch ( IOException e )
        {
            throw new IllegalArgumentException(
                "OcspProxyResponse: неприпустимий формат відповіді проксі-сервера");
        }
        catch ( ClassCastException  e )
        {
            throw new IllegalArgumentException(
                "OcspProxyResponse: неприпустимий формат відповіді проксі-сервера");
        }
    }

    public OcspProxyResponse(
        ASN1Sequence    seq )
    {
        // An empty sequence is rejected; only element 0 is examined, so extra elements are
        // accepted and ignored.
        if ( seq.size() < 1 )
        {
            throw new IllegalArgumentException(
                "OcspProxyResponse: відповід проксі містить неприпустиму "+
                "кількість елементів: " + seq.size());
        }

        //  якщо перший елемент сжерешти типу   DERString то ми отримали повідомлення
        //  про помилку, інакше - повідомлення із опрацьованим OCSP-запитом
        try
        {
            DEREncodable    obj =
                seq.getObjectAt(0);

            // Any element implementing DERString is taken as an error message; every other type
            // must be an OCTET STRING, or the cast below fails and is rewrapped as
            // IllegalArgumentException.
            if ( obj instanceof DERString )
            {
                DERString str = (DERString)obj;
                error_msg = str.getString();
                response_bytes = null;
            }
            else
            {
                DEROctetString ostr = (DEROctetString)obj;
                response_bytes = ostr.getOctets();
                error_msg = null;
            }
        }
        catch ( ClassCastException  e )
        {
            throw new IllegalArgumentException(
                "OcspProxyResponse: неприпустимий формат відповіді проксі сервера.");
        }
    }

    public OcspProxyResponse(
        String      error_msg )
    {
        this.error_msg = error_msg;
        this.response_bytes = null;

    }

    /**
     * Stores the DER encoding of the given response at construction time, so the response must be
     * non-null here.
     */
    public OcspProxyResponse(CCX509OCSPResponse resp)
    {
        this.error_msg = null;
        this.response_bytes = resp.getDEREncoded();
    }

    /**
     * Keeps the caller's array reference as is, so later changes to that array show in
     * get_response_bytes and in the encoding.
     */
    public OcspProxyResponse(byte[] ocsprespBytes)
    {
        this.error_msg = null;
        this.response_bytes = ocsprespBytes;
    }

    @Override
    public DERObject toASN1Object()
    {
        ASN1EncodableVector      v = new ASN1EncodableVector();

        //  якщо є повідомлення про помилку то і повертаємо його в першому елементі,
        //  інакше тут має бути опрацьований OCSP-запит
        if ( succeeded() )
        {
            v.add( new DEROctetString(response_bytes) );
        }
        else
        {
            // The error text is encoded by DERStringFactory; for a decode to restore error_msg,
            // the sequence constructor must see that result as a DERString.
            v.add( DERStringFactory.getInstance(error_msg) );
        }

        return new DERSequence(v);
    }
}
