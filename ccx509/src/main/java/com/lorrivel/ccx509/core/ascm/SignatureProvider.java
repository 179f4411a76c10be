/*
 * Declares a signing and verifying engine tied to one key. Callers feed data through the update
 * overloads, then call generate_signature or verify_signature, and call reset to start over.
 * getAlgorithmOID reports the algorithm identifier, and get_key_id reports the key.
 */
package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface SignatureProvider
{
	/**
	 * Возвращает идентификатор ключа,
	 * используемого в этом провайдере подписи.
	 * 
	 * @return  идентификатор ключа.
	 */
	KeyIdentifier get_key_id();
	
	void update(byte[] input, int inputOffset, int inputLen);
	
	void update(byte b);
	
	void update(byte[] input);
	
	byte[] generate_signature()
		throws CCX509Exception;
	
	byte[] generate_signature(byte[] sign_param)
		throws CCX509Exception;	
	
	boolean verify_signature(byte[] data) 
		throws CCX509Exception;
	
	/**
	 * The two-argument form takes the signature and the data separately, while the one-argument
	 * form receives only a byte array.
	 */
	boolean verify_signature(byte[] signature, byte[] data) 
		throws CCX509Exception;		
	
	void reset();
	ASN1ObjectIdentifier getAlgorithmOID();
	
}
