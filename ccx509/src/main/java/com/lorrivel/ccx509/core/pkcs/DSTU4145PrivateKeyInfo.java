package com.lorrivel.ccx509.core.pkcs;

import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.util.Collection;

import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.pkcs.Attribute;

/**
 * Обгорнтка контейнер-обгортка над <seealso cref="PrivateKeyInfo"/> з об'єктами, які специфічні для алгоритму ДСТУ4145.
 * 
 */
public class DSTU4145PrivateKeyInfo extends PrivateKeyInfo {

	protected DSTU4145AlgorithmIdentifier algId;
	protected DSTUPrivateKey privateKey;

	/**
	 * Both conversions are the same byte reversal, so each one undoes the other.
	 */
	private static byte[] convertPrivateKeyBytesToInternalForm(byte[] privateKeyBytes) {
		return DSTUUtils.reverseArray(privateKeyBytes);
	}

	private static byte[] convertPrivateKeyBytesToExternalForm(byte[] privateKeyBytes) {
		return DSTUUtils.reverseArray(privateKeyBytes);
	}

	public DSTU4145PrivateKeyInfo(DSTU4145AlgorithmIdentifier algId, DSTUPrivateKey privateKey,
			Collection<? extends Attribute> attributes) {
		// The superclass stores the key bytes in reversed (external) order.
		super(algId, convertPrivateKeyBytesToExternalForm(privateKey.getEncoded()), attributes);
		// The identifier is re-read from the superclass, so this field and getAlgId() describe the
		// same value.
		this.algId = DSTU4145AlgorithmIdentifier.getInstance(this.getAlgId());
		this.privateKey = privateKey;
	}

	public DSTU4145PrivateKeyInfo(PrivateKeyInfo privateKeyInfo) {
		super(DSTU4145AlgorithmIdentifier.getInstance(privateKeyInfo.getAlgId()), privateKeyInfo.getKeyBytes(),
				privateKeyInfo.getAttributes());
		this.algId = DSTU4145AlgorithmIdentifier.getInstance(this.getAlgId());
		byte[] keyBytes = convertPrivateKeyBytesToInternalForm(privateKeyInfo.getKeyBytes());
		// Signum 1 keeps d non-negative even when the top bit is set. For example, stored bytes
		// {0x01, 0x02} are reversed to {0x02, 0x01}, giving d = 0x0201 = 513.
		BigInteger d = new BigInteger(1, keyBytes);
		try {
			// The checked InvalidKeyException is rethrown as an unchecked
			// IllegalArgumentException, with the cause kept.
			this.privateKey = new DSTUPrivateKey(this.algId.get_parameters(), d);
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException("Помилка у форматі особистого ключа.", e);
		}
	}

	/**
	 * Повертає об'єкт onE AID алгоритму DSTU4145.
	 * 
	 * 
	 * @return об'єкт onE AID алгоритму ДСТУ4145 :)).
	 */
	public DSTU4145AlgorithmIdentifier getDSTU4145AlgId() {
		return this.algId;
	}

	/**
	 * Повертає об'єкт з особистим ключем.
	 * 
	 * 
	 * @return об'єкт з особистим ключем.
	 */
	public DSTUPrivateKey getPrivateKey() {
		return this.privateKey;
	}

	/**
	 * Повертає об'єкт DSTU4145PrivateKeyInfo. Метод getInstance спочатку будує об'єкт {@link PrivateKeyInfo} через
	 * {@link PrivateKeyInfo#getInstance(java.lang.Object)}, а потім обгортає його через конструктор
	 * DSTU4145PrivateKeyInfo(PrivateKeyInfo obj).
	 * 
	 * @param obj
	 *            об'єкт, на основі якого необхідно побудувати відповідний об'єкт DSTU4145PrivateKeyInfo.
	 * @return об'єкт класу DSTU4145PrivateKeyInfo
	 */
	public static DSTU4145PrivateKeyInfo getInstance(Object obj){
		// Any exception from the generic parse or the DSTU conversion propagates to the caller.
		PrivateKeyInfo priKeyInfo = PrivateKeyInfo.getInstance(obj);
		DSTU4145PrivateKeyInfo voko = new DSTU4145PrivateKeyInfo(priKeyInfo);
		return voko;
		
	}
}
