/*
 * Base exception for cipher failures; CCX509CipherDataIntegrityException extends it for damaged
 * ciphertext.
 */
package com.lorrivel.ccx509;

public class CCX509CipherException extends CCX509Exception {
	public CCX509CipherException(String message) {
		super(message);
	}

	public CCX509CipherException(String message, Throwable e) {
		super(message, e);
	}
}
