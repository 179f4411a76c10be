/*
 * Models a revocation-reference sequence that holds up to three optional, explicitly tagged parts,
 * and converts it to and from DER. Two constructors fill in only the OCSP identifiers, one of them
 * by wrapping a BasicOcspResponse in an OcspListID. The sequence constructor parses tags 0 to 2
 * for decoding, and getInstance routes raw objects to it. toASN1Object writes back whichever parts
 * are present.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.OcspListID;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;

/**
 * Implementation of CrlOcspRef
 * 
 * CrlOcspRef ::= SEQUENCE {
 * 		crlIds [0] CRLListID OPTIONAL,
 * 		ocspIds [1] OcspListID OPTIONAL,
 * 		otherRev [2] OtherRevRefs OPTIONAL
 * }
 * 
 */
public class CrlOcspRef extends ASN1Encodable {
	
	private final OcspListID ocspIds;
	
	/**
	 * crlIds and otherRev are kept as raw ASN.1 objects without further parsing. Only the sequence
	 * constructor can set them, so objects built from OCSP data leave them null and they are
	 * skipped when encoding.
	 */
	private final ASN1Encodable crlIds;  // CRLListID
	private final ASN1Encodable otherRev; // OtherRevRefs
	
	public CrlOcspRef(OcspListID ocspIds) {
		this.ocspIds = ocspIds;
		crlIds = null;
		otherRev = null;
	}
	
	public CrlOcspRef(BasicOcspResponse ocspResp) {
		this.ocspIds = new OcspListID(ocspResp);
		crlIds = null;
		otherRev = null;
	}
	
	public CrlOcspRef(ASN1Sequence seq) {
		ASN1Encodable crlIds = null;  // CRLListID
		OcspListID ocspIds = null;
		ASN1Encodable otherRev = null; // OtherRevRefs
		
		// An empty sequence or one with more than three elements is rejected. Each tag may appear
		// only once, so a fourth element could never be valid.
		if (seq.size() == 0 || seq.size() > 3) 
			throw new IllegalArgumentException(String.format("CrlOcspRef: неприпустима довжина послідовності: %d", seq.size()));

		for (int i=0; i<seq.size(); i++) {
			Object o = seq.getObjectAt(i);
			
			if (!(o instanceof DERTaggedObject))
				throw new IllegalArgumentException(String.format("CrlOcspRef: неприпустимий тип об'єкта з індексом %d: %s", i, o.getClass().getName()));
				
			DERTaggedObject tagged = (DERTaggedObject) o;
			int no = tagged.getTagNo();
			
			// Element order is not checked, so [1] followed by [0] is accepted. A repeated tag or
			// a tag above 2 is rejected.
			switch (no) {
			
				case 0: // crlIds
					if (crlIds != null) 
						throw new IllegalArgumentException(String.format("CrlOcspRef: неприпустимий формат - декілька об'єктів з тегом %d.", no));
					crlIds = tagged.getObject();
					break;
					
				case 1: // OcspIds
					if (ocspIds != null) 
						throw new IllegalArgumentException(String.format("CrlOcspRef: неприпустимий формат - декілька об'єктів з тегом %d.", no));
					try {
						// Format errors from OcspListID are rethrown with this type's prefix, and
						// the original exception is kept as the cause.
						ocspIds = OcspListID.getInstance(tagged.getObject());
					} catch(IllegalArgumentException e) {
						throw new IllegalArgumentException("CrlOcspRef: помилка у форматі: "+e.getLocalizedMessage(), e);
						
					}
					break;
					
				case 2: // otherRev
					if (otherRev != null) 
						throw new IllegalArgumentException(String.format("CrlOcspRef: неприпустимий формат - декілька об'єктів з тегом %d.", no));
					otherRev = tagged.getObject();
					break;
					
				default:
					throw new IllegalArgumentException(String.format("CrlOcspRef: неприпустимий номер тега об'єкта з індексом %d: %d", i, no));
			}
		}
		
		// Locals gather the parsed parts because the final fields may be assigned only once, after
		// the loop.
		this.crlIds = crlIds;
		this.ocspIds = ocspIds;
		this.otherRev = otherRev;
	}
	
	public static CrlOcspRef getInstance(Object o) {
		
		// Null is returned as null, and an existing instance is returned unchanged.
		if (o == null || o instanceof CrlOcspRef ) {
			return (CrlOcspRef)o;
		}
		
		if (o instanceof ASN1Sequence) {
			return new CrlOcspRef((ASN1Sequence)o);
		}

		throw new IllegalArgumentException("CrlOcspRef: непідтримуваний об'єкт у фабриці: "+o.getClass().getName());
	}

	public OcspListID getOcspIds() {
		return ocspIds;
	}

	@Override
	public DERObject toASN1Object() {
		 // Parts are always emitted in tag order 0, 1, 2, whatever order they were parsed in. If
		 // all three are null, the result is an empty sequence, which the sequence constructor
		 // would reject on decoding.
		 ASN1EncodableVector v = new ASN1EncodableVector();
		
		if (crlIds != null)
			v.add(new DERTaggedObject(true, 0, crlIds));

		if (ocspIds != null)
			v.add(new DERTaggedObject(true, 1, ocspIds));

		if (otherRev != null)
			v.add(new DERTaggedObject(true, 2, otherRev));

		return new DERSequence(v);
	}
}
