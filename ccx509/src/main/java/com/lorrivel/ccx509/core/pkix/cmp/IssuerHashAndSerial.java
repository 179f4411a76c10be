/*
 * Pairs the issuer-name hash and the serial number that name a certificate in a CMP request. The
 * hash array is stored and returned without copying, so callers share it.
 */
package com.lorrivel.ccx509.core.pkix.cmp;

import java.math.BigInteger;

/**
 * Ідентифікатор сертифіката в запиті CMP: геш відмітного імені емітента сертифіката і серійний
 * номер сертифіката.
 */
public class IssuerHashAndSerial {

	private final byte[] issuerHash;
	private final BigInteger serial;

	/**
	 * @param issuerHash Геш від DER-кодування відмітного імені емітента.
	 * @param serial Серійний номер сертифіката.
	 */
	public IssuerHashAndSerial(byte[] issuerHash, BigInteger serial) {
		this.issuerHash = issuerHash;
		this.serial = serial;
	}

	public byte[] getIssuerHash() {
		return issuerHash;
	}

	public BigInteger getSerial() {
		return serial;
	}
}
