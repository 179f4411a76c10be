/*
 * Carries a timestamp request and an optional TSA server URL to a TSA proxy, as the DER SEQUENCE {
 * OCTET STRING request, optional SEQUENCE { string server } }. TsaProvider builds one from the URL
 * and request bytes when the proxy is enabled. The sequence constructor decodes this layout, and
 * toASN1Object writes the same layout, so an encoded object decodes back to the same bytes and
 * server.
 */
package com.lorrivel.ccx509.core.tsa;

import com.lorrivel.ccx509.core.utils.DERStringFactory;

import java.io.IOException;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;

public class TsaProxyRequest extends ASN1Encodable {
    protected String server;
    protected byte[] request_bytes;

    public String get_server() {
        return server;
    }
    public byte[] get_request_bytes() {
        return request_bytes;
    }

    /**
     * An existing instance comes back as is, and null gives null. A sequence or DER bytes are
     * parsed through the sequence constructor, and any other type throws IllegalArgumentException.
     */
    public static TsaProxyRequest getInstance(Object o) {
        if (o == null)
            return null;
        if (o instanceof TsaProxyRequest)
            return (TsaProxyRequest)o;
        if (o instanceof ASN1Sequence) {
            ASN1Sequence seq = (ASN1Sequence)o;
            return new TsaProxyRequest(seq);
        }
        if (o instanceof byte[]) {
            try {
                ASN1InputStream ais = new ASN1InputStream((byte[])o);
                // If the top-level object is not a sequence, the cast fails and is rethrown as
                // IllegalArgumentException. At end of input readObject yields null, which is the
                // case the check below handles.
                ASN1Sequence seq = (ASN1Sequence)ais.readObject();
                ais.close();
                if (seq == null)
                    throw new IllegalArgumentException("Неприпустимий формат запиту дл TSA-проксі.");
                return new TsaProxyRequest(seq);
            } catch (ClassCastException e) {
                throw new IllegalArgumentException("Неприпустимий формат запиту дл TSA-проксі.");
            } catch (IOException e) {
                throw new IllegalArgumentException("Неприпустимий формат запиту дл TSA-проксі.");
            }
        }
        throw new IllegalArgumentException("TsaProxyRequest: Непідтримуваний об'єкт у фабриці: " + o.getClass().getName());
    }

    /**
     * A blank server such as "  " becomes null, so the encoding leaves out the parameter sequence.
     */
    public TsaProxyRequest(String server, byte[] request_bytes) {
        if (server != null) {
            this.server = server.trim();
            if (this.server.isEmpty())
                this.server = null;
        }
        this.request_bytes = request_bytes;
    }

    public TsaProxyRequest(byte[] request_bytes) {
        this.server = null;
        this.request_bytes = request_bytes;
    }

    public TsaProxyRequest(ASN1Sequence seq)
            throws IllegalArgumentException {
        try{
            // Accepts one or two elements: the request octets, then an optional parameter sequence
            // whose first element is the server string.
            if (seq.size() < 1 || seq.size() > 2)
                throw new IllegalArgumentException("Неприпустима кількість об'єктів у запиті до проксі TSA: " +seq.size());
            DEROctetString ostr = (DEROctetString)seq.getObjectAt(0);
            this.request_bytes = ostr.getOctets();
            if (seq.size() > 1) {
                ASN1Sequence seq_params = (ASN1Sequence)seq.getObjectAt(1);
                DERString str_server = (DERString)seq_params.getObjectAt(0);
                this.server = str_server.getString();
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Неприпустимий формат запиту до TSA-проксі.");
        }
    }

    @Override
    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DEROctetString(request_bytes));
        // With no server the sequence has a single element, which is the one-element case the
        // decoder accepts.
        if (this.server != null) {
            ASN1EncodableVector v_params = new ASN1EncodableVector();
            v_params.add(DERStringFactory.getInstance(server));
            v.add(new DERSequence(v_params));
        }
        return new DERSequence(v);
    }
}
