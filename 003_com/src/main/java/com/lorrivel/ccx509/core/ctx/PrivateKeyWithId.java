/*
 * Pairs a private key with the identifier of its public key and with its algorithm identifier. It
 * keeps both the JCE key and, where possible, its PrivateKeyInfo encoding, and each constructor
 * fills in the missing form by converting through JCEHelper.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.MediaPrivateKeyInfo;
import com.lorrivel.ccx509.core.ascm.AscmPrivateKey;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.pkcs.PrivateKeyInfo;

import java.security.PrivateKey;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class PrivateKeyWithId implements MediaPrivateKeyInfo {
	
	protected final KeyIdentifier publicKeyId; 
	protected final PrivateKeyInfo privateKeyInfo;
	protected final PrivateKey privateKey;
	protected final AlgorithmIdentifier algId;

	/**
	 * A null keyId falls back to the local key identifier stored in privateKeyInfo.
	 */
	public PrivateKeyWithId(PrivateKeyInfo privateKeyInfo, KeyIdentifier keyId) throws IllegalArgumentException {
		this.privateKeyInfo = privateKeyInfo;
		this.publicKeyId = (null != keyId) ? keyId : privateKeyInfo.getLocalKeyId(); 			
		this.privateKey = JCEHelper.toPrivateKey(privateKeyInfo);
		this.algId = privateKeyInfo.getAlgId();		
	}
	
	public PrivateKeyWithId(PrivateKey privateKey, KeyIdentifier keyId) throws IllegalArgumentException {
		// An AscmPrivateKey gets no PrivateKeyInfo, so getPrivateKeyInfo returns null for it, and
		// its algorithm comes from the key itself.
		if(privateKey instanceof AscmPrivateKey) {
			AscmPrivateKey pk = (AscmPrivateKey)privateKey;
			this.privateKeyInfo = null;
			this.algId = pk.getAlgId();	
		}
		else {
			PrivateKeyInfo pkeyInfo = JCEHelper.toPrivateKeyInfo(privateKey);			
			// Writes keyId into the converted info as its local key identifier; unlike the other
			// constructor, a null keyId is kept as null.
			pkeyInfo.setLocalKeyId(keyId);
			this.privateKeyInfo = pkeyInfo;
			this.algId = this.privateKeyInfo.getAlgId();	
		}				
		this.privateKey = privateKey;
		this.publicKeyId = keyId; 
	}
	
	@Override
	public AlgorithmIdentifier getAlgId() {
		return algId;
	}
	
	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	@Override
	public KeyIdentifier getKeyId() {
		return publicKeyId;
	}
	
	public PrivateKeyInfo getPrivateKeyInfo() {
		return privateKeyInfo;
	}
}
