/*
 * Wraps a JCA Signature engine to produce or check signatures in software. The constructor fixes
 * the mode by the key it receives: a private key sets the engine up for signing, anything else for
 * verifying, and reset repeats that setup. Callers feed data through the update methods and then
 * call sign or verify. After either call the JCA engine returns to its freshly initialized state,
 * so one provider can process several messages in turn.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

public class SoftSignatureProvider implements SignatureProvider {

	/**
	 * Set once in the constructor, either from the argument or, when the argument is null, derived
	 * from the key.
	 */
	protected final ASN1ObjectIdentifier sigAlgOid;
	protected Signature engine;
	protected PrivateKey private_key;
	protected PublicKey public_key;
	protected KeyIdentifier key_id;

	// Создание обьекта на запись подписи
	public SoftSignatureProvider(CryptoConfig cryptoConfig, ASN1ObjectIdentifier sigAlgOid, PrivateKey private_key, KeyIdentifier key_id) throws CCX509UnsupportedAlgorithmException {
		this.private_key = private_key;
		this.key_id = key_id;
		try {
			if(null == sigAlgOid) {			
				sigAlgOid = cryptoConfig.getSigAlgOidFromKey(private_key, true);	
			}
			this.sigAlgOid = sigAlgOid;						
			String sigAlgName = JCEHelper.sigAlgOidToName(sigAlgOid);
			// The requested algorithm and the one the key implies are each reduced to their
			// signature part and compared ignoring case; a mismatch is rejected with
			// CCX509UnsupportedAlgorithmException before any engine is created.
			String keyAgOid = cryptoConfig.getSigAlgNameFromKey(private_key);
			// проверяем совпадает ли алгоритм ключа с поступившим алгоритмом 
			String l1 = JCEHelper.parseSigAlgName(sigAlgName).getSigPartAlgName();
			String l2 = JCEHelper.parseSigAlgName(keyAgOid).getSigPartAlgName();
			if(!l1.equalsIgnoreCase(l2)) {
				throw new CCX509UnsupportedAlgorithmException(
							String.format("Затребуваний алгоритм ЦП '%s' не сумісний з алгоритмом особистого ключа '%s'.", l1, l2)				
						);				
			}
			// The engine is looked up by the OID string, so an installed provider must map that
			// OID; otherwise NoSuchAlgorithmException is rethrown as
			// CCX509UnsupportedAlgorithmException.
			this.engine = Signature.getInstance(sigAlgOid.getId());
		}
		catch (NoSuchAlgorithmException e) {
			throw new CCX509UnsupportedAlgorithmException(e);
		}		
		// Puts the engine into sign mode, because private_key is set.
		reset();
	}
			
	// Создание обьекта на чтение подписи
	public SoftSignatureProvider(CryptoConfig cryptoConfig, ASN1ObjectIdentifier sigAlgOid, PublicKey public_key, KeyIdentifier key_id) throws CCX509UnsupportedAlgorithmException {
		// Leaves private_key null, which makes reset, sign and verify treat this instance as a
		// verifier.
		this.public_key = public_key;
		this.key_id = key_id;
		try {
			if(null == sigAlgOid) {			
				sigAlgOid = cryptoConfig.getSigAlgOidFromKey(public_key, true);	
			}
			this.sigAlgOid = sigAlgOid;				
			this.engine = Signature.getInstance(sigAlgOid.getId());			
		}
		catch (NoSuchAlgorithmException e) {
			throw new CCX509UnsupportedAlgorithmException(e);
		}
		reset();		
	}
	
	// Создание обьекта на чтение подписи
	public SoftSignatureProvider(CryptoConfig cryptoConfig, ASN1ObjectIdentifier sigAlgOid, CCX509Certificate cert) throws CCX509UnsupportedAlgorithmException {
		this(cryptoConfig, sigAlgOid, cert.getPublicKey(), cert.getSubjectKeyId());
	}
	
	@Override
	public ASN1ObjectIdentifier getSigAlgorithmOid() {
		return sigAlgOid;
	}

	/**
	 * An unusable key surfaces as IllegalStateException, because neither reset nor the
	 * constructors declare InvalidKeyException.
	 */
	private void initSign() {		
		try {
			engine.initSign(private_key);
		} catch (InvalidKeyException e) {
			DebugHelper.println("SofSignatureProvider: exception");
			DebugHelper.println(e);
			throw new IllegalStateException(e);
		}
	}

	private void initVerify() {
		try {
			engine.initVerify(public_key);
		} catch (InvalidKeyException e) {
			DebugHelper.println("SofSignatureProvider: exception");
			DebugHelper.println(e);
			throw new IllegalStateException(e);
		}		
	}
	
	@Override
	public KeyIdentifier getKeyId() {
		return key_id;	
	}

	/**
	 * The engine throws SignatureException only when it is not initialized, and the constructors
	 * always initialize it through reset, so the exception is rethrown unchecked.
	 */
	@Override
	public void update(byte[] data, int offset, int size) {
		try {
			engine.update(data, offset, size);
		} catch (SignatureException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void update(byte[] data) {
		try {
			engine.update(data, 0, data.length);
		} catch (SignatureException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void update(byte data) {
		try {
			engine.update(data);
		} catch (SignatureException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Feeds the DER encoding of the object, so the bytes signed or verified are its canonical
	 * encoding.
	 */
	@Override
	public void update(ASN1Encodable obj) {
		byte[] data = obj.getDEREncoded();
		update(data);
	}

	@Override
	public byte[] sign() throws CCX509SignatureException {
		// A verify-mode instance has no private key, so it is rejected with IllegalStateException
		// before the engine is used.
		if(null == private_key) {
			throw new IllegalStateException("SoftSignatureProvider: " + 
						"Контекст ЕЦП не був ініціализован для вироблення підпису.");
		}
		try {
			byte[] signature = engine.sign();
			return signature;
		} catch (SignatureException e) {	
			throw new CCX509SignatureException(e);
		}
	}

	@Override
	public boolean verify(byte[] signature) throws CCX509SignatureException {
		final String methodName = "SoftSignatureProvider.verify: ";
		if(null == public_key) {
			throw new IllegalStateException(methodName + 
						"Контекст ЕЦП не був ініціализован для перевірки підпису.");
		}	
		try {
			// A well-formed signature that does not match returns false; only one the engine
			// cannot parse throws, wrapped as CCX509SignatureException.
			boolean sigValid = engine.verify(signature);
			return sigValid;
		} catch (SignatureException e) {
			DebugHelper.println(methodName + "помилка при перевірці підпису: " + e.getLocalizedMessage());
			DebugHelper.println(e);
			throw new CCX509SignatureException(
					"Помилка у форматі первіряємого цифрового підпису: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Re-initializing discards any data already passed to update, and an instance holding a
	 * private key always returns to sign mode, never to verify mode.
	 */
	@Override
	public void reset() {
		if(null != private_key) {
			initSign();
		} else {
			initVerify();
		}
	}
}
