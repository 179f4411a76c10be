/*
 * Wraps the dstu_dh_pb algorithm identifier and converts between its parameters and
 * DSTUDHDomainParams. It works like the DSTU 4145 identifier but always uses little-endian and its
 * own named-curve OIDs. getInstance either encodes domain parameters into a SEQUENCE and parses it
 * back, or accepts an AlgorithmIdentifier only if it has parameters. get_parameters decodes them
 * once into params and returns new objects built from that cache. The named-curve index of
 * DSTUDHDomainParams is a position in s_NamedCurves, in both directions.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.lorrivel.DSTU4145Core.DSTUInvalidDomainParamsException;
import com.lorrivel.DSTU4145Core.DSTUInvalidPolyException;
import com.lorrivel.DSTU4145Core.DSTUPoint;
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
 * Algorithm identifier of the Diffie-Hellman key agreement on DSTU 4145 curves (dstu_dh_pb). Its
 * parameters are built as those of DSTU 4145, little-endian, the named curves having the
 * identifiers dstu_dh_pb_nc_*:
 * <pre>
 * SEQUENCE {
 *     definition CHOICE { ecbinary ECBinary, namedCurve OBJECT IDENTIFIER },
 *     dke OCTET STRING OPTIONAL }
 * </pre>
 */
public class DSTUDHAlgorithmIdentifier extends AlgorithmIdentifier
{
	/** the named curves 0..9 */
	private static final DERObjectIdentifier[] s_NamedCurves = { DSTUObjectIdentifiers.dstu_dh_pb_nc_163,
			DSTUObjectIdentifiers.dstu_dh_pb_nc_167, DSTUObjectIdentifiers.dstu_dh_pb_nc_173,
			DSTUObjectIdentifiers.dstu_dh_pb_nc_179, DSTUObjectIdentifiers.dstu_dh_pb_nc_191,
			DSTUObjectIdentifiers.dstu_dh_pb_nc_233, DSTUObjectIdentifiers.dstu_dh_pb_nc_257,
			DSTUObjectIdentifiers.dstu_dh_pb_nc_307, DSTUObjectIdentifiers.dstu_dh_pb_nc_367,
			DSTUObjectIdentifiers.dstu_dh_pb_nc_431 };

	/** the parameters read or given, null until needed */
	protected DSTUDHDomainParams params;

	/**
	 * Private, so every instance comes through getInstance, which always supplies non-null
	 * parameters.
	 */
	private DSTUDHAlgorithmIdentifier(DEREncodable parameters)
	{
		super(DSTUObjectIdentifiers.dstu_dh_pb, parameters);
	}

	/**
	 * @param o a DSTUDHAlgorithmIdentifier, an AlgorithmIdentifier, its SEQUENCE, or
	 *        DSTUDHDomainParams (a named curve is written by its identifier; the S-box, when
	 *        there is one, as the DKE)
	 * @return the identifier, or null for null
	 * @throws IllegalArgumentException another algorithm, no parameters, or another object
	 */
	public static DSTUDHAlgorithmIdentifier getInstance(Object o)
	{
		if (o == null || o instanceof DSTUDHAlgorithmIdentifier)
			return (DSTUDHAlgorithmIdentifier) o;
		if (o instanceof DSTUDHDomainParams)
		{
			DSTUDHDomainParams p = (DSTUDHDomainParams) o;
			ASN1EncodableVector v = new ASN1EncodableVector();
			if (p.isNamedCurve())
			{
				// getNamedCurveIndex is used directly as an array index, so it must be within
				// 0..9; a named curve is written by its OID alone.
				v.add(s_NamedCurves[p.getNamedCurveIndex()]);
			}
			else
			{
				if (p.getBasePointEC() == null)
					throw new IllegalArgumentException("Параметри без базової точки.");
				// The five-argument DSTUECBinaryObject constructor writes b and bp little-endian.
				// The base point is rebuilt as a DSTUPoint from getEncodedBP(true).
				v.add(new DSTUECBinaryObject(p.getField(), p.getA(), p.getB(), p.getBasePointOrder(),
						new DSTUPoint(p.getEncodedBP(true))));
			}
			if (p.getSblock() != null)
				v.add(new DSTUSblockObject(p.getSblock()));
			DSTUDHAlgorithmIdentifier algId;
			try
			{
				// parsed back, so that the parameters are plain ASN.1 objects
				algId = new DSTUDHAlgorithmIdentifier(ASN1Object.fromByteArray(new DERSequence(v).getDEREncoded()));
			}
			catch (IOException e)
			{
				// The bytes being parsed were just encoded here, so an IOException is reported as
				// an internal state error rather than as bad input.
				throw new IllegalStateException(e);
			}
			// The cache is set from p through the DSTUDHDomainParams constructor, so
			// get_parameters does not decode the encoded form.
			algId.params = new DSTUDHDomainParams(p);
			return algId;
		}
		if (o instanceof AlgorithmIdentifier || o instanceof ASN1Sequence)
		{
			AlgorithmIdentifier algId = AlgorithmIdentifier.getInstance(o);
			if (!is_oid_supported(algId.getObjectId()))
				throw new IllegalArgumentException("Непідтримуваний алгоритм: " + algId.getObjectId().getId());
			DEREncodable parameters = algId.getParameters();
			// Unlike the DSTU 4145 identifier, parameters are required here: null and DERNull are
			// rejected. This is what lets get_named_curve_oid and get_parameters read them without
			// a null check.
			if (parameters == null || parameters instanceof DERNull)
				throw new IllegalArgumentException("Відсутні параметри алгоритму Діффі-Геллмана.");
			return new DSTUDHAlgorithmIdentifier(parameters);
		}
		throw new IllegalArgumentException("Непідтримуваний об'єкт: " + o.getClass().getName());
	}

	public static boolean is_oid_supported(DERObjectIdentifier oid)
	{
		return DSTUObjectIdentifiers.dstu_dh_pb.equals(oid);
	}

	/** @return the identifier of the named curve, or null for explicit parameters */
	public DERObjectIdentifier get_named_curve_oid()
	{
		DEREncodable definition = ASN1Sequence.getInstance(getParameters()).getObjectAt(0);
		return definition instanceof DERObjectIdentifier ? (DERObjectIdentifier) definition : null;
	}

	/**
	 * Explicit parameters are checked when DSTU4145ValidationParameters says so.
	 *
	 * @return a copy of the parameters, with the S-box of the DKE (null without one)
	 * @throws IllegalArgumentException the parameters are malformed or invalid
	 */
	public DSTUDHDomainParams get_parameters()
	{
		// Decoding happens only while params is null. A failure throws before params is assigned,
		// so a later call tries again.
		if (params == null)
		{
			ASN1Sequence seq = ASN1Sequence.getInstance(getParameters());
			G28147Sblock sblock = null;
			if (seq.size() > 1)
				sblock = new DSTUSblockObject(ASN1OctetString.getInstance(seq.getObjectAt(1))).getSblock();
			DEREncodable definition = seq.getObjectAt(0);
			if (definition instanceof DERObjectIdentifier)
			{
				// The position of the OID in s_NamedCurves is the index getNamedInstance takes;
				// for example, dstu_dh_pb_nc_257 at position 6 gives index 6.
				int index = -1;
				for (int i = 0; i < s_NamedCurves.length; i++)
					if (s_NamedCurves[i].equals(definition))
						index = i;
				if (index < 0)
					throw new IllegalArgumentException("Невідома іменована крива: " + ((DERObjectIdentifier) definition).getId());
				// The S-box from the DKE goes along with the index, and is null when there is no
				// DKE.
				params = DSTUDHDomainParams.getNamedInstance(index, sblock);
			}
			else
			{
				DSTUECBinaryObject ecbinary = new DSTUECBinaryObject(ASN1Sequence.getInstance(definition));
				try
				{
					// b and bp are always reversed, because these parameters are encoded only
					// little-endian and BigInteger(1, ...) reads a big-endian magnitude.
					params = new DSTUDHDomainParams(ecbinary.getField().getField(), ecbinary.getA().getValue(),
							new BigInteger(1, DSTUUtils.reverseArray(ecbinary.getB().getOctets())),
							ecbinary.getN().getValue(), DSTUUtils.reverseArray(ecbinary.getBP().getOctets()), sblock,
							DSTU4145ValidationParameters.getValidateAlgorithmParameters());
				}
				catch (DSTUInvalidDomainParamsException e)
				{
					throw new IllegalArgumentException("Неприпустимі параметри Діффі-Геллмана: " + e.getMessage(), e);
				}
				catch (DSTUInvalidPolyException e)
				{
					throw new IllegalArgumentException("Неприпустимі параметри Діффі-Геллмана: " + e.getMessage(), e);
				}
			}
		}
		// Each call returns a new DSTUDHDomainParams built from the cache, never the cached object
		// itself.
		return new DSTUDHDomainParams(params);
	}
}
