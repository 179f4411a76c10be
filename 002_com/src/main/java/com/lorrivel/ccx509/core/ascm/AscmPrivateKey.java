package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.JCEHelper;

import java.security.PrivateKey;

import javax.security.auth.DestroyFailedException;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Private key as returned by ASCM.
 * 
 */
public class AscmPrivateKey extends AscmKeyInfo implements PrivateKey {

	// Параметр derive вказує, чи дозволено виконувати цій ключовій парі обчислення загальної таємниці
	private final boolean deriveEnabled;
	// Параметр alwaysAuthentificate вказує, кожне використання цієї ключової пари має обов’язково контрольоване користувачем.
	private final boolean alwaysAuthentificate;

	// Параметр localKey вказує на те, що ключ встановлено визначеною апаратно. 
	private final boolean localKey;
	
	private static final long serialVersionUID = -9169367472247673214L;

	/**
	 * Конструктор. Усі параметри обовязкові для вказання
	 * 
	 * @param label текстова мітка особистого ключа
	 * @param key_id апаратний ідентифікаційний номер особистого ключа 
	 * @param handle дескриптор особистого ключа
	 * @param keyAlgId ідентифікатор алгоритму отримання ключа
	 * @param deriveEnabled параметр вказує, чи дозволено виконувати цій ключовій парі обчислення сеансового ключа
	 * @param alwaysAuthentificate параметр вказує, ключова пара обов’язково має контрольоване користувачем використання
	 * @param localKey параметр вказує, що ключ встановлено визначеною апаратно
	 */
	public AscmPrivateKey(String label, KeyIdentifier key_id, long handle, AlgorithmIdentifier keyAlgId, 
			boolean deriveEnabled, boolean alwaysAuthentificate, boolean localKey) {
		// The key material is reached only through the handle passed here. No key bytes are kept
		// in this class's own fields.
		super(label, key_id, handle, keyAlgId);
		this.deriveEnabled = deriveEnabled;
		this.alwaysAuthentificate = alwaysAuthentificate;
		this.localKey = localKey;
	}

	/**
	 * Метод повертає параметр local_key
	 * 
	 * @return local_key
	 */
	final public boolean isLocalKey() {
		return localKey;
	}

	/**
	 * Метод повертає існуючих, текстовий опис алгоритму ключа
	 * 
	 * @return текстовий опис алгоритму ключа
	 */
	@Override
	public String getAlgorithm() {
		try {
			// This maps the key's algorithm OID to a JCE name. PrivateKey.getAlgorithm cannot
			// declare checked exceptions, so an unsupported OID becomes an unchecked
			// IllegalStateException.
			return JCEHelper.keyAlgOidToKeyAlgName(getAlgId().getAlgorithm());
		} catch (CCX509UnsupportedAlgorithmException e) {
			throw new IllegalStateException("Непідтримуваний алгоритм особистого ключа: " + getAlgId().getAlgorithm());
		}
	}

	/**
	 * Метод завжди повертає null
	 * 
	 */
	@Override
	public byte[] getEncoded() {
		// Under the java.security.Key contract, null means the key does not support encoding.
		// Callers must expect null and not an array.
		return null;
	}

	/**
	 * Метод завжди повертає null
	 */
	@Override
	public String getFormat() {
		// This returns null to match getEncoded: with no encoding there is no format to name.
		return null;
	}
	
	/**
	 * Метод знищує ключ, обнуляючи його дескриптор
	 */
	@Override
	public void destroy() throws DestroyFailedException {
		// Destruction is recorded only by setting the handle to 0. isDestroyed relies on that
		// value.
		handle = 0L;
	}
	
	/**
	 * Метод перевіряє, чи ключ було знищено.
	 * 
	 * @return true якщо ключ було знищено
	 */
	@Override
	public boolean isDestroyed() {
		// A handle of 0 means destroyed. A key constructed with handle 0 therefore reports itself
		// destroyed from the start.
		if (handle == 0L) {
			return true;
		} else {
			return false;
		}	
	}

	/**
	 * Метод returns a <code>boolean</code> indication of whether this
	 * private key can be used to derive a shared secret from this key
	 * and another key. <p/>
	 * 
	 * @return <code>true</code> if this key can be used to derive a 
	 * shared secret; <code>false</code> if this key cannot be used
	 * to derive a shared secret.
	 */
	public boolean canDerive() {
		return deriveEnabled;
	}

	/**
	 * Метод returns a <code>boolean</code> indication of whether this
	 * private key must always be authenticated before use.
	 * 
	 * @return <code>true</code> if this key must always be authenticated;
	 * <code>false</code> if this key not need to be always authenticated.
	 */
	final public boolean mustAlwaysAuthentificate() {
		return alwaysAuthentificate;
	}

	/**
	 * Метод returns a <code>String</code> presentation of this private key
	 * 
	 * @return private key <code>String</code> presentation
	 */
	@Override
	public String toString() {	
		String algName;
		try {
			// getAlgorithm throws on an unsupported OID. Catching it here keeps toString from
			// failing, so the key can still be logged.
			algName = getAlgorithm();
		} catch (Exception e) {
			algName = "n/a";
		}
		String keyIdStr;
		// If keyId equals hwKeyId, it is printed once. Otherwise both are printed, and either may
		// be null, which String.format prints as "null".
		if (null != getKeyId() && getKeyId().equals(getHwKeyId())) {
			keyIdStr = String.format("keyId=%s", getKeyId().toString());
		} else {
			keyIdStr = String.format("hwKeyId=%s keyId=%s", getHwKeyId(), getKeyId());
		}
		return String.format("label='%s' algId=%s(%s) %s derive=%s localKey=%s",
				getLabel(), getAlgId().getAlgorithm(), algName,
				keyIdStr, canDerive(), isLocalKey());
	}
}
