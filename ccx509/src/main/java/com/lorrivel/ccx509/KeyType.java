package com.lorrivel.ccx509;

/**
 * Призначення ключа.
 */
public enum KeyType {
	/** Ключ цифрового підпису. */
	SIGNATURE,
	/** Ключ зв'язку (узгодження ключів для шифрування). */
	KEY_AGREEMENT
}
