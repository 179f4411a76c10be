/*
 * Turns a PBKDF2 AlgorithmIdentifier into decoded parameters and then into a key generator
 * initialised for a password. getGenerator calls getParametersInstance to check and decode the
 * parameters. It then builds the HMAC named by their prf through HMacFactory and initialises a
 * PKCS #5 scheme 2 generator. Every decoding failure reaches the caller as
 * CCX509UnsupportedAlgorithmException.
 */
package com.lorrivel.ccx509.core.crypto.kdf;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.digests.HMacFactory;

import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.crypto.PBEParametersGenerator;
import ply.bouncycastle.crypto.macs.HMac;

public class PBKDF2Factory {
	
	protected static PBKDF2Factory factory;
	
	
	/**
	 * Creates the shared instance lazily. The lock is taken only while it is unset, and the second
	 * check stops two threads that both saw null from each creating one.
	 */
	public static PBKDF2Factory getInstance() {
		if (factory == null) {
			synchronized (PBKDF2Factory.class) {
				if (factory == null)
					factory = new PBKDF2Factory();
			}
		}
		
		return factory;
	}//getInstance()
	
	
	
	
	private PBKDF2Factory () {
	}//PBKDF2Factory()
	
	
	
	public PBKDF2Parameters getParametersInstance (AlgorithmIdentifier pbkdf2AlgId)
		throws CCX509UnsupportedAlgorithmException {
		if (!pbkdf2AlgId.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBKDF2))
			throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм формування " 
						  + "ключа на основі пароля: " 
						  + pbkdf2AlgId.getAlgorithm());
		try {
			DEREncodable algIdParams = pbkdf2AlgId.getParameters();
			// Rejects an absent or NULL parameter field up front: PBKDF2Parameters.getInstance
			// would return null for the first and throw for the second.
			if (algIdParams == null || algIdParams instanceof DERNull)
				throw new CCX509UnsupportedAlgorithmException("Неприпустимий формат параметрів " 
						+ "алгоритму формування ключа PBKDF2: відсутні параметри алгоритму.");
			try {
				PBKDF2Parameters params = PBKDF2Parameters.getInstance(algIdParams);
				return params;
			}
			catch (IllegalArgumentException e) {
				throw new CCX509UnsupportedAlgorithmException("Неприпустимий формат параметрів "
						+ "алгоритму формування ключа PBKDF2:" + e.getLocalizedMessage(), e);
			}
		}// try
		catch (IllegalArgumentException e) {
			throw new CCX509UnsupportedAlgorithmException("Неприпустимий формат параметрів "
					+ "алгоритму формування ключа PBKDF2: " 
					+ e.getLocalizedMessage(), e);
		}
	}// getParametersInstance()
	
	
	public PBEParametersGenerator getGenerator (AlgorithmIdentifier pbkdf2AlgId, 
												char[] password) 
		throws CCX509UnsupportedAlgorithmException {
		final PBKDF2Parameters params = this.getParametersInstance(pbkdf2AlgId);
		final HMac hMac = HMacFactory.getInstance().getHMac(params.getPrf());
		PKCS5S2ParametersGenerator keyGen = new PKCS5S2ParametersGenerator(hMac);
		// The password chars are encoded as UTF-8. The parameters' keyLength is not passed to
		// init, so the caller chooses the derived key size when requesting a key.
		byte[] passwordBytes = PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password); 
		keyGen.init(passwordBytes, params.getSalt(), params.getIterationCount());
		return keyGen;
	}//getGenerator()

}//class PBKDF2Factory
