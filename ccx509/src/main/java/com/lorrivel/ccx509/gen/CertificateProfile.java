package com.lorrivel.ccx509.gen;

import com.lorrivel.ccx509.KeyType;

import java.util.Collection;

/**
 * Профіль сертифікатів.
 */
public interface CertificateProfile {

	/**
	 * Повертає внутрішній ідентифікатор профілю сертифікатів.
	 *
	 * @return Ідентифікатор профілю сертифікатів.
	 */
	public abstract String getId();

	/**
	 * Повертає короткий опис профілю сертифікатів, який може бути відображений користувачеві.
	 *
	 * @return Опис профілю сертифікатів.
	 */
	public abstract String getDescription();

	/**
	 * Повертає прапорець, що визначає, чи дозволена генерація ключів парування цим профілем сертифікатів.
	 *
	 * @return true, якщо генерація ключів парування дозволена. В іншому випадку false.
	 */
	public abstract boolean isAgreementKeysGenerationSupported();

	/**
	 * Повертає прапорець, що визначає, чи дозволена генерація ключів підпису цим профілем сертифікатів.
	 *
	 * @return true, якщо генерація ключів підпису дозволена. В іншому випадку false.
	 */
	public abstract boolean isSignatureKeysGenerationSupported();

	/**
	 * Повертає дескриптор параметрів запиту на сертифікат.
	 *
	 * @return Дескриптор параметрів запиту.
	 */
	public abstract String getRequestParametersDescriptor();

	/**
	 * Повертає алгоритми вироблення ключів заданого призначення, які дозволяє профіль.
	 *
	 * @param keyType Призначення ключа.
	 * @return Алгоритми вироблення ключів (порожня колекція, якщо профіль не дозволяє генерацію).
	 */
	public abstract Collection<? extends KeyGenAlgorithm> getKeyGenAlgorithms(KeyType keyType);
}
