/*
 * Maps a prf AlgorithmIdentifier to the Mac used as the PBKDF2 pseudorandom function, through a
 * lazily created shared instance. Only the GOST 34.311 HMAC identifier is accepted. A null
 * identifier also yields an HMAC, built on the digest that DigestFactory returns for that same
 * identifier.
 */
package com.lorrivel.ccx509.core.crypto.kdf;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Gost34311Hash;

import java.text.MessageFormat;

import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.crypto.Digest;
import ply.bouncycastle.crypto.Mac;
import ply.bouncycastle.crypto.macs.HMac;

public class PrfFactory {
	
	
	protected static PrfFactory factory;
	
	private PrfFactory () {}
	
	public static PrfFactory getInstance () {
		if (factory == null) {
			synchronized (PrfFactory.class) {
				if (factory == null)
					factory = new PrfFactory();
			}// synchronized
		}//if
		return factory;
	}//getInstance()
	
	
	
	public Mac getPrf (AlgorithmIdentifier algId) 
		throws CCX509UnsupportedAlgorithmException {
		if (algId == null)
			return new HMac(
						DigestFactory.getInstance(
							new AlgorithmIdentifier(DSTUObjectIdentifiers.id_hmacGost34311, null)));
		
		if (algId.getAlgorithm().equals(DSTUObjectIdentifiers.id_hmacGost34311)) {
			Digest digest = new Gost34311Hash();
			return new HMac(digest);
		}// if
		
		// Any other identifier, such as an HMAC-SHA prf, ends here with an unsupported-algorithm
		// exception naming its OID.
		throw new CCX509UnsupportedAlgorithmException(
				MessageFormat.format("Непідтримуваний алгоритм PRF: {0}.", 
									 algId.getAlgorithm().toString()));
	}// getPrf()
	

}//class PrfFactory
