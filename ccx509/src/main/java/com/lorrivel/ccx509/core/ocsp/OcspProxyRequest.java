/*
 * Wraps a DER-encoded OCSP request and an optional responder address into one ASN.1 SEQUENCE, and
 * parses such a SEQUENCE back. Encoding writes the server string first, and only when it is set,
 * followed by an OCTET STRING holding the request bytes. The SEQUENCE constructor reads the same
 * layout back, taking a leading string element as the server. getInstance accepts an existing
 * instance, a SEQUENCE or raw bytes, and decodes raw bytes as a single ASN.1 object that must be a
 * SEQUENCE.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.core.utils.DERStringFactory;

import java.io.IOException;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;

public class OcspProxyRequest extends ASN1Encodable {

	protected byte []request_bytes;
	protected String server;

	public byte[] get_request_bytes() {
		return request_bytes;
	}

	public String get_server() {
		return server;
	}

	/**
	 * Null input returns null. Bytes that cannot be read, bytes that are not a SEQUENCE, or any
	 * other object type throw IllegalArgumentException.
	 */
	public static OcspProxyRequest getInstance(Object o)
	{
		if(o == null) {
			return null;
		}
		
		if(o instanceof OcspProxyRequest) {
			return (OcspProxyRequest)o;
		}

		if(o instanceof ASN1Sequence) {
			return new OcspProxyRequest((ASN1Sequence)o);
		}

		if (o instanceof byte[]) {
			try {
				ASN1InputStream ais = new ASN1InputStream((byte[])o);
				DERObject obj = ais.readObject();
				ais.close();
				if (obj == null)
					throw new IllegalArgumentException("Неприпустимий формат запиту до OCSP.");
				if (obj instanceof ASN1Sequence)
					return new OcspProxyRequest((ASN1Sequence)obj);
				throw new IllegalArgumentException("OcspProxyRequest: неприпустимий об'єкт у запиті: " + obj.getClass().getName());
			} catch (IOException e) {
				throw new IllegalArgumentException("OcspProxyRequest: неприпустимий формат запиту.");
			}
		}

		throw new IllegalArgumentException("OcspProxyRequest: неверный объект в фабрике: " + o.getClass().getName());
	}

	public OcspProxyRequest(ASN1Sequence seq) {
		if (seq.size() < 1)
			throw new IllegalArgumentException("OcspProxyRequest: неприпустимий формат запиту, розмір SEQUENCE=" + seq.size());
		// The index moves past the first element only when that element is a string. A one-element
		// SEQUENCE holding just the octet string therefore leaves server null.
		int index = 0;
		DEREncodable o = seq.getObjectAt(index);
		if (o instanceof DERString)
		{
			DERString str = (DERString)o;
			this.server = str.getString();
			index++;
		}
		// A SEQUENCE that holds only a server string and no request payload is rejected here.
		if (index >= seq.size())
			throw new IllegalArgumentException("OcspProxyRequest: неприпустимий формат запиту, розмір SEQUENCE=" + seq.size());

		o = seq.getObjectAt(index);
		if (o instanceof ASN1OctetString) {
			ASN1OctetString ostr = (ASN1OctetString)o;
			this.request_bytes = ostr.getOctets();
		} else {
			throw new IllegalArgumentException("OcspProxyRequest: неприпустимий об'єкт у запиті:" + o.getClass().getName());
		}
	}

	public OcspProxyRequest(String server, byte[] request_bytes)
	{
		this.server = server;
		this.request_bytes = request_bytes;
	}

	public OcspProxyRequest(byte[] request_bytes)
	{
		this.server = null;
		this.request_bytes = request_bytes;
	}

	@Override
	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();

		// Leaving out a null server keeps the output readable by the SEQUENCE constructor, which
		// treats the string as optional.
		if (server != null)
			v.add(DERStringFactory.getInstance(server));

		v.add(new DEROctetString(request_bytes));

		return new DERSequence(v);
	}

}
