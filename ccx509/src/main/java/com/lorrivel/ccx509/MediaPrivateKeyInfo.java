/*
 * Describes a private key kept on a key medium through its algorithm identifier and key
 * identifier. Only isLocal has a default body, so implementations must supply the other two.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.KeyIdentifier;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Дані про особистий ключ, що зберігається на носії.
 */
public interface MediaPrivateKeyInfo {
	/**
	 * Ідентифікатор алгоритму ключа.
	 */
	AlgorithmIdentifier getAlgId();

	/**
	 * Ідентифікатор ключа.
	 */
	KeyIdentifier getKeyId();

	/**
	 * Повертає {@code true}, якщо ключ вироблено апаратно на самому носії. Реалізації, які
	 * не знають цього, повертають {@code false}.
	 */
	default boolean isLocal() {
		return false;
	}
}
