/*
 * Wraps a DSTU 4145 algorithm identifier and converts between its ASN.1 parameters and
 * DSTUSignParams. Building goes from DSTUSignParams to an encoded DSTU4145Params SEQUENCE, which
 * is parsed back into the identifier. Reading goes the other way: get_parameters decodes the
 * SEQUENCE once, caches the result in params and hands out new objects built from it. The OID also
 * fixes the byte order: dstu4145_pb_le means little-endian b and bp, and the cached params get the
 * matching big-endian flag.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUField;
import com.lorrivel.DSTU4145Core.DSTUInvalidDomainParamsException;
import com.lorrivel.DSTU4145Core.DSTUInvalidPolyException;
import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.ixrodor.security.G28147Sblock;

import java.io.IOException;
import java.math.BigInteger;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Algorithm identifier of DSTU 4145-2002 (dstu4145_pb_le or dstu4145_pb_dstu) with its
 * parameters:
 * <pre>
 * DSTU4145Params ::= SEQUENCE {
 *     definition CHOICE { ecbinary ECBinary, namedCurve OBJECT IDENTIFIER },
 *     dke OCTET STRING OPTIONAL }
 * </pre>
 * The parameters may be absent, as in signature algorithm identifiers.
 */
public class DSTU4145AlgorithmIdentifier extends AlgorithmIdentifier
{
	/** the parameters read or given, null until needed */
	protected DSTUSignParams params;

	/**
	 * Creates an identifier without parameters, as in signature algorithm identifiers;
	 * get_parameters then returns null.
	 */
	public DSTU4145AlgorithmIdentifier(DERObjectIdentifier oid)
	{
		super(oid);
	}

	public DSTU4145AlgorithmIdentifier(DERObjectIdentifier oid, DEREncodable parameters)
	{
		super(oid, parameters);
	}

	/**
	 * @param o a DSTU4145AlgorithmIdentifier, an AlgorithmIdentifier, its SEQUENCE, or
	 *        DSTUSignParams (encoded in their byte order)
	 * @return the identifier, or null for null
	 * @throws IllegalArgumentException another algorithm, or another object
	 */
	public static DSTU4145AlgorithmIdentifier getInstance(Object o)
	{
		// An existing DSTU4145AlgorithmIdentifier is returned as the same object.
		if (o == null || o instanceof DSTU4145AlgorithmIdentifier)
			return (DSTU4145AlgorithmIdentifier) o;
		if (o instanceof DSTUSignParams)
			return getInstance((DSTUSignParams) o, !((DSTUSignParams) o).is_big_endian());
		if (o instanceof AlgorithmIdentifier || o instanceof ASN1Sequence)
		{
			// Other inputs are normalized through AlgorithmIdentifier.getInstance and then
			// rejected unless the OID is one of the two DSTU 4145 OIDs. The parameters are kept as
			// read and are not decoded until get_parameters runs.
			AlgorithmIdentifier algId = AlgorithmIdentifier.getInstance(o);
			if (!is_oid_supported(algId.getObjectId()))
				throw new IllegalArgumentException("Непідтримуваний алгоритм: " + algId.getObjectId().getId());
			// Missing parameters use the one-argument constructor. A DERNull is kept as it is, and
			// get_params_sequence later treats it as no parameters.
			if (algId.getParameters() == null)
				return new DSTU4145AlgorithmIdentifier(algId.getObjectId());
			return new DSTU4145AlgorithmIdentifier(algId.getObjectId(), algId.getParameters());
		}
		throw new IllegalArgumentException("Непідтримуваний об'єкт: " + o.getClass().getName());
	}

	/**
	 * @param params the parameters: a named curve is written by its identifier; the S-box, when
	 *        there is one, as the DKE
	 * @param le little-endian (dstu4145_pb_le), otherwise big-endian (dstu4145_pb_dstu)
	 */
	public static DSTU4145AlgorithmIdentifier getInstance(DSTUSignParams params, boolean le)
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		if (params.isNamedCurve())
		{
			// A named curve is written by its OID alone, so the curve coefficients are not
			// encoded.
			v.add(DSTU4145NamedCurves.getOID(params.getNamedCurveIndex()));
		}
		else
		{
			// Explicit parameters need a base point, because DSTUECBinaryObject writes its
			// compressed form.
			if (params.getBasePointEC() == null)
				throw new IllegalArgumentException("Параметри без базової точки.");
			v.add(new DSTUECBinaryObject(params.getField(), params.getA(), params.getB(),
					params.getBasePointOrder(), params.getBasePoint(true), le));
		}
		if (params.getSblock() != null)
			v.add(new DSTUSblockObject(params.getSblock()));
		// parsed back, so that the parameters are plain ASN.1 objects
		DSTU4145AlgorithmIdentifier algId = getInstance(le, new DERSequence(v).getDEREncoded());
		// The cache is built with the DSTUSignParams constructor from the given params, and its
		// big-endian flag is set to the opposite of le. get_parameters then returns it without
		// decoding the encoded form.
		algId.params = new DSTUSignParams(params);
		algId.params.set_big_endian(!le);
		return algId;
	}

	/**
	 * @param le the identifier is dstu4145_pb_le, otherwise dstu4145_pb_dstu
	 * @param derParams the DER encoding of the parameters
	 */
	public static DSTU4145AlgorithmIdentifier getInstance(boolean le, byte[] derParams)
	{
		// An IOException from malformed DER in fromByteArray becomes an IllegalArgumentException.
		try
		{
			return new DSTU4145AlgorithmIdentifier(
					le ? DSTUObjectIdentifiers.dstu4145_pb_le : DSTUObjectIdentifiers.dstu4145_pb_dstu,
					ASN1Object.fromByteArray(derParams));
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Неприпустимий формат параметрів ДСТУ 4145.", e);
		}
	}

	public static boolean is_oid_supported(DERObjectIdentifier oid)
	{
		return DSTUObjectIdentifiers.dstu4145_pb_le.equals(oid) || DSTUObjectIdentifiers.dstu4145_pb_dstu.equals(oid);
	}

	public boolean is_little_endian()
	{
		// The byte order is decided only by the OID; any OID other than dstu4145_pb_le counts as
		// big-endian.
		return DSTUObjectIdentifiers.dstu4145_pb_le.equals(getObjectId());
	}

	/** @return the parameters SEQUENCE, or null when there are none */
	private ASN1Sequence get_params_sequence()
	{
		DEREncodable p = getParameters();
		// Absent parameters and DERNull are both treated as none.
		if (p == null || p instanceof DERNull)
			return null;
		return ASN1Sequence.getInstance(p);
	}

	/** @return true when the parameters carry an S-box (DKE) */
	public boolean is_sbox_forced()
	{
		ASN1Sequence seq = get_params_sequence();
		// A second element can only be the optional DKE, so more than one element means an S-box
		// is present.
		return seq != null && seq.size() > 1;
	}

	/** @return the identifier of the named curve, or null for explicit or absent parameters */
	public DERObjectIdentifier get_name_curve_oid()
	{
		ASN1Sequence seq = get_params_sequence();
		if (seq != null && seq.getObjectAt(0) instanceof DERObjectIdentifier)
			return (DERObjectIdentifier) seq.getObjectAt(0);
		return null;
	}

	/**
	 * Explicit parameters are checked when DSTU4145ValidationParameters says so.
	 *
	 * @return a copy of the parameters, in the byte order of the identifier, with the S-box of
	 *         the DKE (null without one); null when the identifier has no parameters
	 * @throws IllegalArgumentException the parameters are malformed or invalid
	 */
	public DSTUSignParams get_parameters()
	{
		// Decoding happens only while params is null. A failure throws before params is assigned,
		// so a later call tries again.
		if (params == null)
		{
			ASN1Sequence seq = get_params_sequence();
			if (seq == null)
				return null;
			G28147Sblock sblock = null;
			if (seq.size() > 1)
				sblock = new DSTUSblockObject(ASN1OctetString.getInstance(seq.getObjectAt(1))).getSblock();
			DEREncodable definition = seq.getObjectAt(0);
			DSTUSignParams p;
			if (definition instanceof DERObjectIdentifier)
			{
				p = DSTU4145NamedCurves.getByOID((DERObjectIdentifier) definition);
				if (p == null)
					throw new IllegalArgumentException("Невідома іменована крива: " + ((DERObjectIdentifier) definition).getId());
				p.setSblock(sblock);
			}
			else
			{
				p = read_ecbinary(new DSTUECBinaryObject(ASN1Sequence.getInstance(definition)), sblock, is_little_endian());
			}
			// Set after both branches, so named and explicit curves carry the byte order of the
			// OID.
			p.set_big_endian(!is_little_endian());
			params = p;
		}
		// Callers get a new DSTUSignParams built from the cache, never the cached object itself.
		return new DSTUSignParams(params);
	}

	private static DSTUSignParams read_ecbinary(DSTUECBinaryObject ecbinary, G28147Sblock sblock, boolean le)
	{
		byte[] b = ecbinary.getB().getOctets();
		byte[] bp = ecbinary.getBP().getOctets();
		// For the little-endian OID, b and bp are reversed because BigInteger(1, b) reads a
		// big-endian magnitude. For example, b encoded as 01 02 becomes 02 01, which is the value
		// 0x0201 = 513.
		if (le)
		{
			b = DSTUUtils.reverseArray(b);
			bp = DSTUUtils.reverseArray(bp);
		}
		try
		{
			// getField may already throw DSTUInvalidPolyException when
			// DSTU4145BinaryField.verify_parameters is set. Both core exceptions are rethrown as
			// IllegalArgumentException.
			DSTUField f = ecbinary.getField().getField();
			return new DSTUSignParams(f, ecbinary.getA().getValue(), new BigInteger(1, b), ecbinary.getN().getValue(),
					new DSTUPoint(bp), sblock, 0, DSTU4145ValidationParameters.getValidateAlgorithmParameters());
		}
		catch (DSTUInvalidDomainParamsException e)
		{
			throw new IllegalArgumentException("Неприпустимі параметри ДСТУ 4145: " + e.getMessage(), e);
		}
		catch (DSTUInvalidPolyException e)
		{
			throw new IllegalArgumentException("Неприпустимі параметри ДСТУ 4145: " + e.getMessage(), e);
		}
	}
}
