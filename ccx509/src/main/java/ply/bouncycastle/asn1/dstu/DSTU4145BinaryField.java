/*
 * Holds the GF(2^m) field of DSTU 4145 parameters as m and its middle exponents, and converts
 * between DSTUField and the BinaryField ASN.1 form. Exponents read from ASN.1 are sorted in
 * ascending order. getField passes them to DSTUField highest first, and toASN1Object writes them
 * in stored order.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUField;
import com.lorrivel.DSTU4145Core.DSTUInvalidPolyException;

import java.util.Arrays;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;

/**
 * The field GF(2^m) of DSTU 4145 parameters:
 * <pre>
 * BinaryField ::= SEQUENCE {
 *     m INTEGER,
 *     CHOICE { trinomial INTEGER, pentanomial Pentanomial } }
 * Pentanomial ::= SEQUENCE { k INTEGER, j INTEGER, l INTEGER } -- k &lt; j &lt; l
 * </pre>
 */
public class DSTU4145BinaryField extends ASN1Encodable
{
	/** Check that the basis polynomials read are irreducible. */
	public static boolean verify_parameters = true;

	protected int m;
	/** the middle exponents, lowest first: {k} or {k, j, l} */
	protected int[] k;

	public DSTU4145BinaryField(DSTUField f)
	{
		m = f.getM();
		// A trinomial keeps only K3 as its single middle exponent; a pentanomial stores K1, K2 and
		// K3 in that order.
		if (f.is_trinomial())
			k = new int[] { f.getK3() };
		else
			k = new int[] { f.getK1(), f.getK2(), f.getK3() };
	}

	/** The exponents of a pentanomial are taken in either order. */
	public DSTU4145BinaryField(ASN1Sequence seq)
	{
		m = DERInteger.getInstance(seq.getObjectAt(0)).getValue().intValue();
		DEREncodable poly = seq.getObjectAt(1);
		if (poly instanceof DERInteger)
		{
			k = new int[] { ((DERInteger) poly).getValue().intValue() };
		}
		else
		{
			ASN1Sequence kjl = ASN1Sequence.getInstance(poly);
			k = new int[3];
			for (int i = 0; i < 3; i++)
				k[i] = DERInteger.getInstance(kjl.getObjectAt(i)).getValue().intValue();
			// Sorting lets a pentanomial read in any order be handed to DSTUField highest first.
			// For example, (5, 1, 3) becomes {1, 3, 5}, and getField passes 5, 3, 1.
			Arrays.sort(k);
		}
	}

	/**
	 * @return the field, its polynomial checked when {@link #verify_parameters} is set
	 * @throws DSTUInvalidPolyException the polynomial is not allowed
	 */
	public DSTUField getField() throws DSTUInvalidPolyException
	{
		// A trinomial is passed with zeros for the two unused exponents. verify_parameters is
		// static, so its value at the time of this call applies to every instance.
		if (k.length == 1)
			return new DSTUField(m, k[0], 0, 0, verify_parameters);
		return new DSTUField(m, k[2], k[1], k[0], verify_parameters);
	}

	@Override
	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(m));
		if (k.length == 1)
		{
			v.add(new DERInteger(k[0]));
		}
		else
		{
			ASN1EncodableVector kjl = new ASN1EncodableVector();
			for (int e : k)
				kjl.add(new DERInteger(e));
			v.add(new DERSequence(kjl));
		}
		return new DERSequence(v);
	}
}
