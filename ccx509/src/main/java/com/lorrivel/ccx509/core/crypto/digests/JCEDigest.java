/*
 * Adapts a JCA MessageDigest to the Hash interface. The constructor maps the algorithm OID to a
 * JCA digest name and a DigestConfig, then obtains the MessageDigest. For GOST 34.311 it keeps the
 * parsed identifier and passes a non-default substitution box to the digest before any message
 * data. Lengths are derived from DigestConfig, while hashing calls go straight to the
 * MessageDigest.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.ixrodor.security.G28147Sblock;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.dstu.G34311AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Клас, що реалізовує інтерфейс Hash - фактично є обгорткою класу MessageDigest.
 */
public class JCEDigest implements Hash {
	public static JCEDigest getInstance(AlgorithmIdentifier algId) 
			throws CCX509UnsupportedAlgorithmException {
		return new JCEDigest(algId);
	}
	
	private final AlgorithmIdentifier digestAlgId;
	
	private final String digestName;
	private final DigestConfig digestConfig;
	
	private final MessageDigest md;
	
	/**
	 * Throws CCX509UnsupportedAlgorithmException when no JCA provider offers the named digest, or
	 * when GOST 34.311 parameters cannot be read as G34311AlgorithmIdentifier.
	 */
	public JCEDigest(AlgorithmIdentifier algId) throws CCX509UnsupportedAlgorithmException {
		digestName = JCEHelper.getDigestName(algId.getAlgorithm());		
		digestConfig = DigestConfig.getDigestConfig(digestName);
		
		try {
			md = MessageDigest.getInstance(digestName);
		} catch (NoSuchAlgorithmException e) {
			throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуваний алгоритм дайджеста %s: %s", digestName, e.getLocalizedMessage()), e);
		}
		
		//додаткова обробка параметрів ідентифікатора алгоритму ГОСТ 34.311 - нестандартний вузол заміни
		if (algId.getAlgorithm().equals(DSTUObjectIdentifiers.gost34311hash)) {
			try {
				G34311AlgorithmIdentifier gost34311AlgId = G34311AlgorithmIdentifier.getInstance(algId);
				// The GOST form is stored so getAlgId returns the identifier together with its
				// substitution box parameters.
				digestAlgId = gost34311AlgId;
				G28147Sblock sbox = gost34311AlgId.getSblock();
				if (!sbox.is_default()) {
					byte[] sboxBytes = sbox.GetSblock();
					md.update(sboxBytes, -1, sboxBytes.length);
				}
			} catch (IllegalArgumentException e) {
				throw new CCX509UnsupportedAlgorithmException("Неможливо перетворити параметри алгоритму ГОСТ 34.311 в потрібний тип: " + e.getLocalizedMessage(), e);
			}
		} else {		
			digestAlgId = algId;
		}
	}
	
	@Override
	public int getByteLength() {
		// Divides the configured block length by 8, so 256 gives 32, whereas getBlockLength
		// returns the configured value unchanged.
		return digestConfig.getBlockLength() / 8;
	}
	
	@Override
	public int getBlockLength() {
		return digestConfig.getBlockLength();
	}	
	
	@Override
	public int getDigestSize() {
		return digestConfig.getDigestValueLength() / 8;
	}

	@Override
	public int getHashLength() {
		return getDigestSize();
	}

	@Override
	public String getAlgorithmName() {
		return digestName;
	}
	
	@Override
	public void update(byte in) {
		md.update(in);
	}

	@Override
	public void update(byte[] data) {
		md.update(data);
	}

	@Override
	public void update(byte[] data, int offset, int length) {
		md.update(data, offset, length);
	}

	@Override
	public int doFinal(byte[] out, int outOff) {
		// Writes exactly getDigestSize bytes starting at outOff; a DigestException from
		// MessageDigest, such as when out is too short for that length, becomes
		// CCX509RuntimeException.
		int length = getDigestSize();
		
		try {
			//TODO: перевірити чи спеціально виконується md.reset(); всередині md.digest
			int outSize = md.digest(out, outOff, length);
			return outSize;
		} catch (DigestException e) {
			throw new CCX509RuntimeException("Помилка обчислення дайджеста: " + e.getLocalizedMessage(), e);
		}  
	}
	
	@Override
	public void reset() {
		md.reset();
	}
	
	@Override
	public byte[] doFinal() {
		// MessageDigest.digest returns a new array and resets the digest, so the next update
		// starts a new message.
		byte[] digestValue = md.digest();
		
		return digestValue;
	}
	
	@Override
	public AlgorithmIdentifier getAlgId() {
		return digestAlgId;
	}
}
