/*
 * Reports a failure to build a certificate request, with a message and an optional cause.
 */
package com.lorrivel.ccx509;

public class CCX509CreateCertRequestException extends CCX509Exception {
	
	public CCX509CreateCertRequestException(String msg) {
		super(msg);
	}
	public CCX509CreateCertRequestException(String msg, Throwable e) {
		super(msg, e);
	}
}
