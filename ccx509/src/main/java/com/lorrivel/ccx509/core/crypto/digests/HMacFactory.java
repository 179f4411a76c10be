/*
 * Gives HMAC objects from one lazily created instance. A null identifier yields an HMAC over
 * whatever DigestFactory resolves for the GOST HMAC OID. That OID has no table entry, so the
 * lookup goes to JCEDigest. The GOST HMAC OID itself yields an HMAC over a Gost34311Hash with the
 * default S-box, and any other OID throws.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;

import java.text.MessageFormat;

import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.crypto.Digest;
import ply.bouncycastle.crypto.macs.HMac;

public class HMacFactory {
	private static HMacFactory factory;
	
	private HMacFactory() {}
	
	/**
	 * Creates the single instance on the first call and returns the same one afterwards.
	 */
	public static HMacFactory getInstance() {
		if( factory == null ) {
			synchronized(HMacFactory.class) {
				if( factory == null ) {
					factory = new HMacFactory();
				}
			}
		}
		return factory;
	}
	
	public HMac getHMac( AlgorithmIdentifier algId ) throws CCX509UnsupportedAlgorithmException {
		if( algId == null ) {
			return new HMac(
				DigestFactory.getInstance(
					new AlgorithmIdentifier( DSTUObjectIdentifiers.id_hmacGost34311, null )));
		}
		else if( algId.getAlgorithm().equals( DSTUObjectIdentifiers.id_hmacGost34311 ) ) {
			// Any parameters in algId are not read; this hash always runs with the default S-box.
			Digest digest = new Gost34311Hash();
			return new HMac( digest );
		}
		else {
			throw new CCX509UnsupportedAlgorithmException(
					MessageFormat.format("Непідтримуваний алгоритм HMac: {0}.", algId.getAlgorithm().toString() ));
		}
	}
}
