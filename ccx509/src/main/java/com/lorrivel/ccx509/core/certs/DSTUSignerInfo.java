/*
 * Reads a signer-info ASN.1 sequence in fixed order: version, signer identifier, a skipped digest
 * algorithm, signature algorithm and signature value. getInstance returns null or an existing
 * instance unchanged and parses a sequence; anything else is rejected.
 */
package com.lorrivel.ccx509.core.certs;

import java.util.Enumeration;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class DSTUSignerInfo extends ASN1Encodable {

	private DERInteger version;
	private SignerIdentifier sid;
	private AlgorithmIdentifier sigAlgorithm;
	private ASN1OctetString signature;

	public static DSTUSignerInfo getInstance(Object o) throws IllegalArgumentException {
		if (o == null || o instanceof DSTUSignerInfo) {
			return (DSTUSignerInfo) o;
		}

		if (o instanceof ASN1Sequence) {
			return new DSTUSignerInfo((ASN1Sequence) o);
		}

		throw new IllegalArgumentException("unknown object in factory: " + o.getClass().getName());
	}

	public DSTUSignerInfo(ASN1Sequence seq) {
		Enumeration e = seq.getObjects();

		// A first element that is not a DERInteger fails here with a ClassCastException.
		version = (DERInteger) e.nextElement();
		sid = SignerIdentifier.getInstance(e.nextElement());
		// digest algorithm is skipped
		e.nextElement();
		// Element order matters: after the skipped digest algorithm, the fourth element must be
		// the signature algorithm and the fifth the signature octets.
		sigAlgorithm = AlgorithmIdentifier.getInstance(e.nextElement());
		signature = DEROctetString.getInstance(e.nextElement());
	}

	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();

		DERSequence seq = new DERSequence(v);

		return seq;
	}
}
