package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Objects represent public key found in ASCM.
 * 
 */
public class AscmPublicKeyInfo extends AscmKeyInfo {

	/**
	 * Public key info
	 */
	protected final SubjectPublicKeyInfo pubKeyInfo;

	/**
	 * Конструктор
	 * 
	 * @param cryptoConfig обєкт конфігурації
	 * @param ascmPubKeyInfo екземпляр класу AscmPublicKeyInfo
	 */
	public AscmPublicKeyInfo(CryptoConfig cryptoConfig, AscmPublicKeyInfo ascmPubKeyInfo) {
		// This copies label, hardware id, handle and algorithm id from the source. keyId is not
		// copied: it is recomputed from the public key with the configured default digest.
		super(ascmPubKeyInfo.getLabel(), ascmPubKeyInfo.getHwKeyId(), ascmPubKeyInfo.getHandle(), ascmPubKeyInfo.getAlgId());
		pubKeyInfo = ascmPubKeyInfo.getPublicKeyInfo();
		keyId = KeyIdentifier.getInstance(cryptoConfig, pubKeyInfo);
	}

	/**
	 * Конструктор
	 * 
	 * @param cryptoConfig обєкт конфігурації
	 * @param ascmPubKeyInfo екземпляр класу AscmPublicKeyInfo
	 * @param keyIdAlgId ідентифікатор алгоритму отримання ідентифікатора ключа keyId
	 */
	public AscmPublicKeyInfo(CryptoConfig cryptoConfig, AscmPublicKeyInfo ascmPubKeyInfo, AlgorithmIdentifier keyIdAlgId) {
		super(ascmPubKeyInfo.getLabel(), ascmPubKeyInfo.getHwKeyId(), ascmPubKeyInfo.getHandle(), ascmPubKeyInfo.getAlgId());
		pubKeyInfo = ascmPubKeyInfo.getPublicKeyInfo();
		// A null keyIdAlgId falls back to the configured default digest, the same result as the
		// two-argument constructor.
		if (null == keyIdAlgId) {
			keyId = KeyIdentifier.getInstance(cryptoConfig, pubKeyInfo);
		} else {
			keyId = KeyIdentifier.getInstance(pubKeyInfo, keyIdAlgId);
		}
	}

	/**
	 * Конструктор
	 * 
	 * @param cryptoConfig обєкт конфігурації
	 * @param label
	 * @param hwKeyId
	 * @param handle
	 * @param pubKeyInfo
	 */
	public AscmPublicKeyInfo(CryptoConfig cryptoConfig, String label, KeyIdentifier hwKeyId, long handle, SubjectPublicKeyInfo pubKeyInfo) {
		// The algorithm id comes from the SubjectPublicKeyInfo itself, so pubKeyInfo must not be
		// null.
		super(label, hwKeyId, handle, pubKeyInfo.getAlgorithmId());
		// getInstance throws IllegalArgumentException for an unsupported key or digest algorithm,
		// and then construction fails.
		keyId = KeyIdentifier.getInstance(cryptoConfig, pubKeyInfo);
		this.pubKeyInfo = pubKeyInfo;
	}

	/**
	 * Конструктор
	 * 
	 * @param cryptoConfig обєкт конфігурації
	 * @param label
	 * @param hwKeyId
	 * @param handle
	 * @param pubKeyInfo
	 * @param keyIdAlgId ідентифікатор алгоритму отримання ідентифікатора ключа keyId 
	 */
	public AscmPublicKeyInfo(CryptoConfig cryptoConfig, String label, KeyIdentifier hwKeyId, long handle,
			SubjectPublicKeyInfo pubKeyInfo, AlgorithmIdentifier keyIdAlgId) {
		super(label, hwKeyId, handle, pubKeyInfo.getAlgorithmId());
		if (null == keyIdAlgId) {
			keyId = KeyIdentifier.getInstance(cryptoConfig, pubKeyInfo);
		} else {
			keyId = KeyIdentifier.getInstance(pubKeyInfo, keyIdAlgId);
		}
		this.pubKeyInfo = pubKeyInfo;
	}

	/**
	 * Get public key info.
	 * 
	 * @return public key info
	 */
	public SubjectPublicKeyInfo getPublicKeyInfo() {
		return pubKeyInfo;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Only public data is printed: the algorithm OID, both ids and the raw public key bits in
		// hex.
		sb.append(pubKeyInfo.getAlgorithmId().getAlgorithm().getId());		
		sb.append(" hwKeyId="); sb.append(getHwKeyId());
		sb.append(" keyId="); sb.append(getKeyId());
		sb.append(" keyBytes="); sb.append(DSTUUtils.toHex(pubKeyInfo.getPublicKeyData().getBytes()));
		return sb.toString();
	}
}
