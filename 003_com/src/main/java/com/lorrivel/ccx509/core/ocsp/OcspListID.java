/*
 * Holds an ordered list of OcspResponsesID entries and converts it to and from ASN.1. The encoded
 * form is an outer sequence that wraps exactly one inner sequence of entries. Entries can be
 * supplied ready-made, built one per BasicOcspResponse, or parsed from a sequence, and getInstance
 * chooses between returning an existing instance and parsing.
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

public class OcspListID extends ASN1Encodable {
	
	public OcspListID(ArrayList<OcspResponsesID> ocspResponses) {
		// Copies the caller's list, so later changes to that list do not reach this object.
		this.ocspResponses = new ArrayList<OcspResponsesID>(ocspResponses);
	}
	
	public OcspListID(Collection<BasicOcspResponse> ocspRespList) {
		final ArrayList<OcspResponsesID> ocspResponses = new ArrayList<OcspResponsesID>();
		for (BasicOcspResponse ocspResp : ocspRespList) {
			final OcspResponsesID ocspRespId = new OcspResponsesID(ocspResp);
			ocspResponses.add(ocspRespId);
		}
		this.ocspResponses = ocspResponses;
	}
	
	public OcspListID(BasicOcspResponse ocspResp) {
		final ArrayList<OcspResponsesID> ocspResponses = new ArrayList<OcspResponsesID>();
		final OcspResponsesID ocspRespId = new OcspResponsesID(ocspResp);
		ocspResponses.add(ocspRespId);
		this.ocspResponses = ocspResponses;
	}
	
	/**
	 * The outer sequence must hold exactly one element, the inner sequence, so an outer sequence
	 * of 0 or 2 elements is rejected before any entry is read.
	 */
	public OcspListID (ASN1Sequence seq) {
		if (seq.size() != 1) {
			throw new IllegalArgumentException("Неприпустима довжина послідовності у OcspListID: " + seq.size());
		}
		
		final DEREncodable der = seq.getObjectAt(0);
		if (! (der instanceof ASN1Sequence)) {
			throw new IllegalArgumentException("Неприпустимий формат OcspListID: " + der.getClass().getName());
		}
		
		final ASN1Sequence seqResp = (ASN1Sequence) der;
		final Enumeration en = seqResp.getObjects();
		
		ArrayList<OcspResponsesID> ocspResponses = new ArrayList<OcspResponsesID>();
		while (en.hasMoreElements()) {
			try {
				// A malformed entry stops the whole parse, and its message is carried into the new
				// exception together with the cause.
				final OcspResponsesID ocspRespID = OcspResponsesID.getInstance(en.nextElement());
				ocspResponses.add(ocspRespID);
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("Неприпустимий формат елементу OcspListID: " + e.getLocalizedMessage(), e);
			}
		}
		
		this.ocspResponses = ocspResponses;
	}
	
	/**
	 * Returns the internal list itself, so callers see its current contents rather than a
	 * snapshot.
	 */
	public Collection<? extends OcspResponsesID> getResponses() {
		return ocspResponses;
	}
	
	public static OcspListID getInstance(Object o) {
		// Null passes straight through as null instead of being rejected.
		if (null == o || o instanceof OcspListID) {
			return (OcspListID) o;
		}
		
		if (o instanceof ASN1Sequence) {
			return new OcspListID((ASN1Sequence) o);
		}
		
		throw new IllegalArgumentException("OcspListID: непідтримуваний об'єкт у фабриці: " + o.getClass().getName());
	}

	@Override
	public DERObject toASN1Object() {
		final ASN1EncodableVector v = new ASN1EncodableVector();
		for (OcspResponsesID ocspRespID : ocspResponses) {
			v.add(ocspRespID);
		}
		// The double wrapping mirrors the parsing constructor, so this output parses back through
		// getInstance; an empty list encodes as a sequence holding one empty sequence.
		return new DERSequence(new DERSequence(v));
	}
	
	private final ArrayList<OcspResponsesID> ocspResponses;
}
