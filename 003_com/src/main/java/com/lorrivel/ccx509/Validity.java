/*
 * Represents a validity period with an optional start and an optional end, at least one of which
 * is set, and converts it to and from an ASN.1 SEQUENCE of context-tagged GeneralizedTime values.
 * getInstance accepts an instance, a sequence, a stream or a byte array, and routes each into the
 * sequence constructor. Each bound is kept both as the DER time used for encoding and as a Date
 * read back from it, which the getters, isValid, equals and hashCode use.
 */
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

public class Validity
extends ASN1Encodable {
	private final DERGeneralizedTime notBefore;
	private final DERGeneralizedTime notAfter;
	private final Date cachedNotBefore;
	private final Date cachedNotAfter;

	/**
	 * The stored Dates are read back from the new DER times, so the getters return the encoded
	 * value rather than the caller's objects; two nulls are rejected, as in the sequence
	 * constructor.
	 */
	public Validity(Date notBefore, Date notAfter){
		if ((null == notBefore) && (null == notAfter))
			throw new IllegalArgumentException("notBefore та notAfter вказані як null.");

		try {
			if (null != notBefore) {
				this.notBefore = new DERGeneralizedTime(notBefore);
				this.cachedNotBefore = this.notBefore.getDate();
			} else {
				this.notBefore = null;
				this.cachedNotBefore = null;
			}

			if (null != notAfter) {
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
	 * Accepts one or two elements, each tagged [0] for notBefore or [1] for notAfter, in any
	 * order. A repeated tag overwrites the earlier value, so two [0] elements yield notBefore from
	 * the second and no notAfter.
	 */
	@SuppressWarnings("unchecked")
	public Validity(ASN1Sequence seq) {
		if ((seq.size() < 1) || (seq.size() > 2))
			throw new IllegalArgumentException("Помилка у форматі Validity: неприпустима довжина SEQUENCE: " + seq.size());

		// Every failure in this block, including the format errors thrown inside it, is rethrown
		// as one IllegalArgumentException, so those messages carry the format prefix twice.
		try{
			DERGeneralizedTime notBefore = null;
			DERGeneralizedTime notAfter = null;

			Enumeration<DEREncodable> en = seq.getObjects();
			while (en.hasMoreElements()) {
				DEREncodable der = en.nextElement();
				if (!(der instanceof DERTaggedObject)) {
					throw new IllegalArgumentException("Помилка у форматі Validity: " + der.getClass().getName());
				}
				DERTaggedObject derTagged = (DERTaggedObject)der;
				int tagNo = derTagged.getTagNo();
				if ((tagNo < 0) || (tagNo > 1)) {
					throw new IllegalArgumentException("Помилка у форматі Validity: tagNo=" + tagNo);
				}
				// The false argument reads the tagged content as implicitly tagged.
				DERGeneralizedTime time = DERGeneralizedTime.getInstance(derTagged, false);
				if (0 == tagNo){
					notBefore = time;
				} else {
					notAfter = time;
				}
			}

			if ((null == notBefore) && (null == notAfter))
				throw new IllegalArgumentException("Помилка у форматі Validity: відсутні поля notBefore та notAfter.");

			this.notBefore = notBefore;
			this.notAfter = notAfter;

			if (null != this.notBefore) {
				this.cachedNotBefore = this.notBefore.getDate();
			} else {
				this.cachedNotBefore = null;
			}

			if (null != this.notAfter) {
				this.cachedNotAfter = this.notAfter.getDate();
			} else {
				this.cachedNotAfter = null;
			}
		} catch (IllegalArgumentException | ClassCastException | ParseException e) {
			throw new IllegalArgumentException("Помилка у форматі Validity: " + e.getLocalizedMessage(), e);
		}
	}

	public Date getNotBefore(){
		return cachedNotBefore;
	}

	public Date getNotAfter(){
		return cachedNotAfter;
	}

	/**
	 * Bounds are inclusive because before and after are strict, so a moment equal to notAfter
	 * still returns true; a missing bound leaves that side open.
	 */
	public boolean isValid(Date when){
		if ((null != cachedNotBefore) && when.before(cachedNotBefore)) {
			return false;
		}
		if ((null != cachedNotAfter) && when.after(cachedNotAfter)) {
			return false;
		}
		return true;
	}

	public boolean isValid(){
		return isValid(new Date());
	}

	/**
	 * Emits context tag 0 for notBefore and 1 for notAfter, skipping absent bounds, so the
	 * sequence holds one or two elements.
	 */
	@Override
	public DERObject toASN1Object() {
		ASN1EncodableVector av = new ASN1EncodableVector();
		if (null != notBefore)
			av.add(new DERTaggedObject(true, 0, notBefore));
		if (null != notAfter)
			av.add(new DERTaggedObject(true, 1, notAfter));
		return new DERSequence(av);
	}

	/**
	 * DateFormat instances are not thread-safe, so this shared formatter is only used inside the
	 * synchronized block in toString.
	 */
	private static final DateFormat dfShortLong = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		synchronized (dfShortLong) {
			sb.append("{");
			if (null != notBefore) {
				sb.append(dfShortLong.format(cachedNotBefore));
			} else {
				sb.append("n/a");
			}
			sb.append(", ");
			if (null != notAfter) {
				sb.append(dfShortLong.format(cachedNotAfter));
			} else {
				sb.append("n/a");
			}
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Returns a Validity unchanged and null as null; a stream has one ASN.1 object read and passed
	 * back through this method, and a byte array is first wrapped in a stream.
	 */
	public static Validity getInstance(Object o) {
		if ((null != o) && !(o instanceof Validity)) {
			if (o instanceof ASN1Sequence) {
				ASN1Sequence seq = (ASN1Sequence)o;
				return new Validity(seq);
			}
			if (o instanceof InputStream) {
				try {
					// Closing the ASN1InputStream also closes the caller's stream, and bytes after
					// the first object are not read.
					try(ASN1InputStream ais = new ASN1InputStream((InputStream)o)) {
						DERObject der = ais.readObject();
						// readObject returns null when the input holds no object.
						if (null == der) {
							throw new IllegalArgumentException("Помилка у форматі Validity");
						}
						return getInstance(der);
					}
				} catch (IOException e) {
					throw new IllegalArgumentException("Помилка у форматі Validity: " + e.getLocalizedMessage(), e);
				}
			}
			if (o instanceof byte[]) {
				return getInstance(new ByteArrayInputStream((byte[])o));
			}
			throw new IllegalArgumentException("Непідтримуваний об'єкт у фабриці: " + o.getClass().getName());
		}
		return (Validity)o;
	}

	/**
	 * Only the cached Dates are compared: equal means the same bounds are present with the same
	 * times, and the exact class must match.
	 */
	@Override
	public boolean equals(Object o){
		if ((null == o) || (o.getClass() != getClass())) {
			return false;
		}
		Validity right = (Validity)o;
		if (notBefore != null) {
			if (right.notBefore == null) {
				return false;
			}
			if (!cachedNotBefore.equals(right.cachedNotBefore))
				return false;
		} else if (right.notBefore != null) {
			return false;
		}
		if (notAfter != null) {
			if (right.notAfter == null) {
				return false;
			}
			if (!cachedNotAfter.equals(right.cachedNotAfter))
				return false;
		} else if (right.notAfter != null) {
			return false;
		}
		return true;
	}

	/**
	 * Combines the present Dates as equals checks them: notBefore alone gives its hash h, and both
	 * bounds give h * 31 plus the notAfter hash.
	 */
	@Override
	public int hashCode(){
		int hash = 0;
		if (null != notBefore)
			hash = cachedNotBefore.hashCode();
		if (null != notAfter) {
			hash = hash * 31 + cachedNotAfter.hashCode();
		}
		return hash;
	}
}
