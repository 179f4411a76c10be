/*
 * Builds a key-agreement public key from a SubjectPublicKeyInfo. The public-key bits are parsed as
 * an OCTET STRING, and the parameters come from the algorithm identifier. Both go to the
 * superclass's set_key together with the global validation switch. Decoding failures and key
 * failures both reach the caller as IllegalArgumentException.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUDHPublicKey;

import java.io.IOException;
import java.security.InvalidKeyException;

import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Public key of the Diffie-Hellman key agreement read from a SubjectPublicKeyInfo: the
 * dstu_dh_pb identifier with the parameters, and a BIT STRING holding the DER OCTET STRING of the
 * compressed point, little-endian.
 */
public class DSTUECDHPublicKey extends DSTUDHPublicKey
{
	private static final long serialVersionUID = 8113570920148734029L;

	/**
	 * The point is checked when DSTU4145ValidationParameters says so.
	 *
	 * @throws IllegalArgumentException not a key of the agreement, or an invalid one
	 */
	public DSTUECDHPublicKey(SubjectPublicKeyInfo spki)
	{
		try
		{
			// The octets go to set_key without any byte reversal, unlike DSTUECPublicKey, so
			// set_key receives the encoding exactly as it was stored.
			byte[] point = ASN1OctetString.getInstance(spki.getPublicKey()).getOctets();
			set_key(DSTUDHAlgorithmIdentifier.getInstance(spki.getAlgorithmId()).get_parameters(), point,
					DSTU4145ValidationParameters.getValidatePublicKey());
		}
		catch (IOException e)
		{
			// IOException comes from decoding the public-key bits or the OCTET STRING inside them.
			throw new IllegalArgumentException("Неприпустимий формат відкритого ключа.", e);
		}
		catch (InvalidKeyException e)
		{
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
