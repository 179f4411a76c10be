/*
 * Identifies a certificate either by issuer plus serial number or by subject key identifier.
 * getType tells callers which form applies, and the issuer and serial getters belong to the first
 * form.
 */
package com.lorrivel.ccx509;

import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

/**
 * Ідентифікатор сертифіката: видавець і серійний номер або ідентифікатор ключа суб'єкта.
 */
public interface CertificateIdentifierInfo {
	/**
	 * Форма ідентифікатора.
	 */
	enum CertificateIdentifierType {
		ISSUER_AND_SERIAL_NUMBER,
		SUBJECT_KEY_IDENTIFIER
	}

	/**
	 * Повертає форму ідентифікатора.
	 */
	CertificateIdentifierType getType();

	/**
	 * Повертає ім'я видавця сертифіката.
	 */
	X500Principal getIssuer();

	/**
	 * Повертає серійний номер сертифіката.
	 */
	BigInteger getSerialNumber();
}
