package com.lorrivel.ccx509.gen;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Алгоритм вироблення ключа разом з його параметрами.
 */
public interface KeyGenAlgorithm {

	/**
	 * Повертає ідентифікатор алгоритму ключа з параметрами.
	 *
	 * @return Ідентифікатор алгоритму.
	 */
	public abstract AlgorithmIdentifier getAlgId();

	/**
	 * Повертає OID алгоритму ключа.
	 *
	 * @return OID алгоритму.
	 */
	public abstract ASN1ObjectIdentifier getAlgorithmOid();

	/**
	 * Повертає довжину ключа в бітах.
	 *
	 * @return Довжина ключа.
	 */
	public abstract int getKeyLength();
}
