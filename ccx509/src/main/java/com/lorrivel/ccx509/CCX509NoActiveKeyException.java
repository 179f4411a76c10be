/*
 * Built from a message and an optional cause, both handed unchanged to CCX509Exception.
 */
package com.lorrivel.ccx509;

/**
 * Відсутній діючий (або вказаний) особистий ключ, потрібний для операції.
 */
public class CCX509NoActiveKeyException extends CCX509Exception {
	private static final long serialVersionUID = 1L;

	public CCX509NoActiveKeyException(String message) {
		super(message);
	}

	public CCX509NoActiveKeyException(String message, Throwable cause) {
		super(message, cause);
	}
}
