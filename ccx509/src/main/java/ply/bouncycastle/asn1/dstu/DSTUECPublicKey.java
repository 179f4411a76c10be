/*
 * Converts a DSTU 4145 public key to and from its SubjectPublicKeyInfo form. The constructor reads
 * the parameters from the algorithm identifier and refuses a key without them. It then unwraps the
 * point from the OCTET STRING, reverses it under the little-endian identifier, hands it to set_key
 * and keeps the source structure. getInstance builds that structure from a bare DSTUPublicKey and
 * then runs the same constructor, so such a key is parsed back and validated like any other.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.DSTU4145Core.DSTUUtils;

import java.io.IOException;
import java.security.InvalidKeyException;

import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * DSTU 4145 public key read from, or written to, a SubjectPublicKeyInfo: the algorithm
 * identifier with the parameters, and a BIT STRING holding the DER OCTET STRING of the
 * compressed point, little-endian under dstu4145_pb_le, big-endian under dstu4145_pb_dstu.
 */
public class DSTUECPublicKey extends DSTUPublicKey
{
	private static final long serialVersionUID = -2503870163916283519L;

	/**
	 * Holds the structure passed to the constructor, including one that getInstance built; it is
	 * assigned only after set_key has accepted the point.
	 */
	protected SubjectPublicKeyInfo subject_pki;

	/**
	 * The point is checked when DSTU4145ValidationParameters says so.
	 *
	 * @throws IllegalArgumentException not a DSTU 4145 key, or an invalid one
	 */
	public DSTUECPublicKey(SubjectPublicKeyInfo spki)
	{
		DSTU4145AlgorithmIdentifier algId = DSTU4145AlgorithmIdentifier.getInstance(spki.getAlgorithmId());
		DSTUSignParams params = algId.get_parameters();
		// Missing parameters are refused before the point is decoded, because set_key is given the
		// parameters together with the point.
		if (params == null)
			throw new IllegalArgumentException("Відсутні параметри відкритого ключа ДСТУ 4145.");
		try
		{
			byte[] point = ASN1OctetString.getInstance(spki.getPublicKey()).getOctets();
			// After this step DSTUPoint always receives big-endian bytes: stored little-endian
			// bytes 01 02 03 become 03 02 01, while dstu4145_pb_dstu bytes pass unchanged.
			if (algId.is_little_endian())
				point = DSTUUtils.reverseArray(point);
			set_key(params, new DSTUPoint(point), DSTU4145ValidationParameters.getValidatePublicKey());
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Неприпустимий формат відкритого ключа ДСТУ 4145.", e);
		}
		catch (InvalidKeyException e)
		{
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		subject_pki = spki;
	}

	/**
	 * @param o a SubjectPublicKeyInfo, or a DSTUPublicKey (written in the byte order of its
	 *        parameters)
	 */
	public static DSTUECPublicKey getInstance(Object o)
	{
		if (o instanceof DSTUECPublicKey)
			return (DSTUECPublicKey) o;
		if (o instanceof SubjectPublicKeyInfo)
			return new DSTUECPublicKey((SubjectPublicKeyInfo) o);
		if (o instanceof DSTUPublicKey)
		{
			DSTUPublicKey key = (DSTUPublicKey) o;
			// le is derived from the parameters and picks both the byte reversal and the
			// identifier variant, so the written structure reads back in the same order.
			boolean le = !key.getParams().is_big_endian();
			byte[] point = key.getEncoded();
			// This mirrors the constructor, whose reversal restores the bytes that getEncoded
			// gave.
			if (le)
				DSTUUtils.reverse_bytes(point);
			return new DSTUECPublicKey(new SubjectPublicKeyInfo(DSTU4145AlgorithmIdentifier.getInstance(key.getParams(), le),
					new DEROctetString(point).getDEREncoded()));
		}
		// null fails every instanceof test and is reported in the message as null instead of
		// causing a NullPointerException.
		throw new IllegalArgumentException("Непідтримуваний об'єкт: " + (o == null ? null : o.getClass().getName()));
	}

	public SubjectPublicKeyInfo get_subject_pki()
	{
		return subject_pki;
	}
}
