/*
 * Derives a symmetric key from this party's private scalar and the other party's public point.
 * getSharedKey checks that both keys lie on the same curve and multiplies. It then turns the x
 * coordinate into fixed-length bytes and hashes them with the S-box of this side's parameters.
 */
package com.lorrivel.DSTU4145Core;

import com.lorrivel.DSTU4145Core.math.ec.ECPoint;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G3411Hash;

import java.security.InvalidKeyException;

/**
 * Diffie-Hellman key agreement on a DSTU 4145 curve. The shared point is K = d * Q of the other
 * party (the same for both: either side gets -dd'P); the shared GOST 28147-89 key is the
 * GOST 34.311 hash, with the S-box of the parameters, of x(K) as (m + 7) / 8 bytes, big-endian.
 */
public class DSTUDHProtocol
{
	protected DSTUDHPrivateKey m_priKey;

	public DSTUDHProtocol(DSTUDHPrivateKey priKey)
	{
		m_priKey = priKey;
	}

	/**
	 * @param pubKey the public key of the other party
	 * @return the shared key
	 * @throws IllegalArgumentException the key is on other parameters, or gives no shared point
	 */
	public G28147Key getSharedKey(DSTUDHPublicKey pubKey)
	{
		DSTUDHDomainParams params = m_priKey.getParams();
		// Only the curve is compared; a different S-box or byte order on the other side is not
		// refused, and the hash uses this side's S-box.
		if (!params.equalsCurve(pubKey.getParams()))
			throw new IllegalArgumentException("Ключі сторін мають різні параметри.");
		ECPoint k = pubKey.m_ptQ.multiply(m_priKey.getPrivateKey());
		// The point at infinity has no x coordinate to hash.
		if (k.isInfinity())
			throw new IllegalArgumentException("Невірне значення відкритого ключа.");
		// x is padded on the left to (m + 7) / 8 bytes, e.g. 21 bytes for m = 163, so both parties
		// hash input of the same length.
		byte[] z = new DSTUPoint(k.getX().toBigInteger(), null).getXAsBytes(params.getField().getM());
		G3411Hash hash = new G3411Hash(params.getSblock());
		hash.Update(z, 0, z.length);
		hash.Final();
		try
		{
			return new G28147Key(hash.GetHash());
		}
		catch (InvalidKeyException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
