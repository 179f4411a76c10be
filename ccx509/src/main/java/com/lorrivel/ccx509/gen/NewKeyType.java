package com.lorrivel.ccx509.gen;

/**
 * Ключі, які треба виробити.
 */
public enum NewKeyType {
	/** Тільки ключ цифрового підпису. */
	SIGNATURE,
	/** Тільки ключ зв'язку. */
	AGREEMENT,
	/** Ключ цифрового підпису і ключ зв'язку. */
	SIGNATURE_AND_AGREEMENT
}
