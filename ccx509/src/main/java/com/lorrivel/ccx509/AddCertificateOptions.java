/*
 * Single-constant enum; SAVE_TO_KEYSTORE is its only option.
 */
package com.lorrivel.ccx509;

public enum AddCertificateOptions {
	SAVE_TO_KEYSTORE
};
