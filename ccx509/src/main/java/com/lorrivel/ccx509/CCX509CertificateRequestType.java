/*
 * Names the two certification request formats; toString renders them as PKCS#10 and PKCS#7.
 */
package com.lorrivel.ccx509;

public enum CCX509CertificateRequestType {
	PKCS10,
	PKCS7;
	
	@Override
    public String toString() {
		switch (this) {
		case PKCS10:
			return "PKCS#10";
		case PKCS7:
			return "PKCS#7";
		default:
			throw new IllegalArgumentException();
		}
    }
}
