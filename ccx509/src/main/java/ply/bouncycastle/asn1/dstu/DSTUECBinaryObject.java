/*
 * Models the explicit curve definition of DSTU 4145 parameters and converts it to and from ASN.1.
 * Building from curve values compresses the base point if needed, writes b and bp at the byte
 * length for field degree m, and stores them in the chosen byte order. Parsing from a SEQUENCE
 * keeps the raw fields and leaves byte order and decoding to the caller, through the getters.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUField;
import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.DSTU4145Core.math.ec.ECPoint;

import java.math.BigInteger;
import java.util.Enumeration;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;

/**
 * A curve of DSTU 4145 given by its parameters:
 * <pre>
 * ECBinary ::= SEQUENCE {
 *     version [0] EXPLICIT INTEGER DEFAULT 0,
 *     f  BinaryField,
 *     a  INTEGER (0..1),
 *     b  OCTET STRING,
 *     n  INTEGER,
 *     bp OCTET STRING } -- the compressed base point
 * </pre>
 * b and bp take (m + 7) / 8 bytes, little-endian in the encoding of the standard (dstu4145_pb_le),
 * big-endian in the DSTU one (dstu4145_pb_dstu).
 */
public class DSTUECBinaryObject extends ASN1Encodable
{
	/**
	 * Defaults to 0, so toASN1Object leaves the version out unless a nonzero one was read.
	 */
	protected DERInteger version = new DERInteger(0);
	protected DSTU4145BinaryField f;
	protected DERInteger a;
	protected ASN1OctetString b;
	protected DERInteger n;
	protected ASN1OctetString bp;

	/**
	 * Little-endian b and bp.
	 *
	 * @param ptBase the base point: both coordinates, or compressed
	 */
	public DSTUECBinaryObject(DSTUField field, BigInteger A, BigInteger B, BigInteger N, DSTUPoint ptBase)
	{
		this(field, A, B, N, ptBase, true);
	}

	/**
	 * @param ptBase the base point: both coordinates, or compressed
	 * @param bLittleEndian write b and bp little-endian, otherwise big-endian
	 */
	public DSTUECBinaryObject(DSTUField field, BigInteger A, BigInteger B, BigInteger N, DSTUPoint ptBase,
			boolean bLittleEndian)
	{
		BigInteger xc = ptBase.getX();
		// A base point with both coordinates is compressed through ECPoint, so bp always holds the
		// compressed form.
		if (!ptBase.isCompressed())
			xc = new ECPoint(field, A, B, ptBase.getX(), ptBase.getY()).compress();
		// b and the compressed x are both written through DSTUPoint.getXAsBytes with degree m, so
		// they have the same field-sized length; both are reversed in place when bLittleEndian is
		// set.
		byte[] byB = new DSTUPoint(B, null).getXAsBytes(field.getM());
		byte[] byBP = new DSTUPoint(xc, null).getXAsBytes(field.getM());
		if (bLittleEndian)
		{
			DSTUUtils.reverse_bytes(byB);
			DSTUUtils.reverse_bytes(byBP);
		}
		f = new DSTU4145BinaryField(field);
		a = new DERInteger(A);
		b = new DEROctetString(byB);
		n = new DERInteger(N);
		bp = new DEROctetString(byBP);
	}

	public DSTUECBinaryObject(ASN1Sequence seq)
	{
		Enumeration e = seq.getObjects();
		Object o = e.nextElement();
		// The version is optional and explicitly tagged [0]. When the first element is not tagged,
		// it is taken as the field.
		if (o instanceof ASN1TaggedObject)
		{
			version = DERInteger.getInstance((ASN1TaggedObject) o, true);
			o = e.nextElement();
		}
		f = new DSTU4145BinaryField(ASN1Sequence.getInstance(o));
		a = DERInteger.getInstance(e.nextElement());
		b = ASN1OctetString.getInstance(e.nextElement());
		n = DERInteger.getInstance(e.nextElement());
		// Elements after bp are not read.
		bp = ASN1OctetString.getInstance(e.nextElement());
	}

	public DSTU4145BinaryField getField()
	{
		return f;
	}

	public DERInteger getA()
	{
		return a;
	}

	public ASN1OctetString getB()
	{
		return b;
	}

	public DERInteger getN()
	{
		return n;
	}

	public ASN1OctetString getBP()
	{
		return bp;
	}

	@Override
	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		// DER leaves out a field equal to its DEFAULT, so version 0 is not written.
		if (version.getValue().signum() != 0)
			v.add(new DERTaggedObject(true, 0, version));
		v.add(f);
		v.add(a);
		v.add(b);
		v.add(n);
		v.add(bp);
		return new DERSequence(v);
	}
}
