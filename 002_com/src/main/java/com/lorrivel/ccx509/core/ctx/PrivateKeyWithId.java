/*
 * Pairs a private key with its key identifier, algorithm identifier and a local-key flag. The key
 * can come from a PrivateKeyInfo structure or from a JCA PrivateKey. The first constructor
 * converts the info into a JCA key through JCEHelper. The second converts an ordinary JCA key into
 * a PrivateKeyInfo, but for an AscmPrivateKey it leaves the info null and reads the algorithm and
 * local flag from that key. All fields are final and set once, and the getters return them
 * unchanged.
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

	protected final PrivateKeyInfo privateKeyInfo;
	
	protected final KeyIdentifier publicKeyId;
	
	protected final PrivateKey privateKey;
	
	protected final AlgorithmIdentifier algId;
	
	protected final boolean localKey;

	public PrivateKeyWithId(final PrivateKeyInfo privateKeyInfo, final KeyIdentifier keyId)
			throws IllegalArgumentException {
		this.privateKeyInfo = privateKeyInfo;
		// A null keyId falls back to the identifier already stored in the info, so the info's own
		// local key id becomes the public key id.
		if (keyId != null)
			this.publicKeyId = keyId;
		else
			this.publicKeyId = privateKeyInfo.getLocalKeyId();
		this.privateKey = JCEHelper.toPrivateKey(this.privateKeyInfo);
		this.algId = privateKeyInfo.getAlgId();
		this.localKey = false;
	}

	public PrivateKeyWithId(final PrivateKey privateKey, final KeyIdentifier keyId)
			throws IllegalArgumentException {
		// In this branch privateKeyInfo stays null, so getPrivateKeyInfo returns null for such
		// keys. This is the only path where localKey can be true.
		if (privateKey instanceof AscmPrivateKey) {
			final AscmPrivateKey ascmPrivateKey = (AscmPrivateKey) privateKey;
			this.privateKeyInfo = null;
			this.algId = ascmPrivateKey.getAlgId();
			this.localKey = ascmPrivateKey.isLocalKey();
		} else {
			final PrivateKeyInfo pkeyInfo = JCEHelper.toPrivateKeyInfo(privateKey);
			// Writing keyId into the converted info keeps it equal to publicKeyId. Unlike the
			// first constructor, keyId has no fallback here, so null is stored in both places.
			pkeyInfo.setLocalKeyId(keyId);
			this.privateKeyInfo = pkeyInfo;
			this.algId = this.privateKeyInfo.getAlgId();
			this.localKey = false;
		}
		this.privateKey = privateKey;
		this.publicKeyId = keyId;
	}

	/**
	 * @return the algId
	 */
	@Override
	public AlgorithmIdentifier getAlgId() {
		return algId;
	}

	/**
	 * @return the privateKey
	 */
	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/**
	 * @return the keyId
	 */
	@Override
	public KeyIdentifier getKeyId() {
		return publicKeyId;
	}

	/**
	 * @return the privateKeyInfo
	 */
	public PrivateKeyInfo getPrivateKeyInfo() {
		return privateKeyInfo;
	}

	/**
	 * @return the localKey
	 */
	@Override
	public boolean isLocal() {
		return localKey;
	}

}
