/*
 * Provides DSTU 4145 Diffie-Hellman key agreement through the JCE KeyAgreementSpi. engineInit
 * builds a DSTU4145DHProtocol from the private key. engineDoPhase computes the secret from the
 * peer's public key. engineGenerateSecret hands that secret out once and clears it. The required
 * order is init, then one doPhase with lastPhase true, then one generateSecret. A new secret needs
 * another doPhase.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.ccx509.core.crypto.agreement.DSTU4145DHProtocol;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * KeyAgreement "DSTU4145DH" провайдера CipherJCE: спільне значення Z = x(d·Q) за
 * {@link DSTU4145DHProtocol} (без кофактора), big-endian. Key derivation from Z (KDF with the
 * wrap OID and UKM) is left to the caller, as in agreement/DSTU4145BasicDHGost34311Kdf.
 */
public class DSTU4145DHKeyAgreement extends KeyAgreementSpi {

	protected DSTU4145DHProtocol protocol;
	/**
	 * secret carries the result from doPhase to generateSecret. Null means no phase has run yet or
	 * the result was already taken.
	 */
	protected byte[] secret;

	public DSTU4145DHKeyAgreement() {
	}

	@Override
	protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
		// Re-initialising drops any pending secret from an earlier phase.
		protocol = new DSTU4145DHProtocol(DSTU4145KeyFactory.toDSTUPrivateKey(key), false);
		secret = null;
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// Only null parameters are accepted, which keeps this equivalent to the two-argument init.
		if (params != null)
			throw new InvalidAlgorithmParameterException("Параметри узгодження ключа не підтримуються.");
		engineInit(key, random);
	}

	@Override
	protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException {
		if (protocol == null)
			throw new IllegalStateException("KeyAgreement не ініціалізовано.");
		// The agreement has exactly one phase, so an intermediate phase is refused.
		if (!lastPhase)
			throw new IllegalStateException("Узгодження ключа ДСТУ 4145 має одну фазу.");
		secret = protocol.generate_secret(DSTU4145KeyFactory.toDSTUPublicKey(key));
		// Null is returned because a single-phase agreement produces no intermediate key.
		return null;
	}

	@Override
	protected byte[] engineGenerateSecret() throws IllegalStateException {
		if (secret == null)
			throw new IllegalStateException("Фазу узгодження ключа не виконано.");
		// The field is cleared as the array is handed out, so a second call without a new doPhase
		// throws IllegalStateException.
		byte[] result = secret;
		secret = null;
		return result;
	}

	@Override
	protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException {
		if (secret == null)
			throw new IllegalStateException("Фазу узгодження ключа не виконано.");
		// The room check runs before engineGenerateSecret clears the field. After a
		// ShortBufferException the secret is therefore still available for a retry with a larger
		// buffer.
		if (sharedSecret.length - offset < secret.length)
			throw new ShortBufferException("Buffer too short to hold result");
		byte[] result = engineGenerateSecret();
		System.arraycopy(result, 0, sharedSecret, offset, result.length);
		return result.length;
	}

	@Override
	protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException {
		// The raw shared bytes become the key material under whatever algorithm name the caller
		// gives.
		return new SecretKeySpec(engineGenerateSecret(), algorithm);
	}
}
