/*
 * Maps a PKCS#12 SafeBag type OID to one of six constants, rejecting OIDs outside the PKCS
 * bag-type arc and any last arc number other than 1 to 6.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public enum BagType {
    keyBag,
    pkcs8ShroudedKeyBag,
    certBag,
    crlBag,
    secretBag,
    safeContentsBag;
    
	public static BagType getInstance(DERObjectIdentifier bagId)
	{
		// A prefix test on the dotted string form runs before the last number is read.
		if (!bagId.getId().startsWith(PKCSObjectIdentifiers.bagtypes.getId()))
		{
			throw new IllegalArgumentException("OID не є ідентифікатором SafeBag: " + bagId.getId());
		}
		
		int type = PKCS12Utils.getOidLastNumber(bagId);
		
		switch (type)
		{
			case 1: return keyBag;
			case 2: return pkcs8ShroudedKeyBag;
			case 3: return certBag;
			case 4: return crlBag;
			case 5: return secretBag;
			case 6: return safeContentsBag;
			default: throw new IllegalArgumentException("Непідтримуваний тип SafeBag: " + bagId);
		}
		
	}
}
