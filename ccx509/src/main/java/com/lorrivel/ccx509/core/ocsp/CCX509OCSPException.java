/*
 * Reports OCSP protocol errors from this package as a CCX509Exception, with a reason message and
 * optionally the underlying cause.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.CCX509Exception;

/**
 * Сигналізує про помилки протоколу OCSP.
 */
@SuppressWarnings("serial")
public class CCX509OCSPException extends CCX509Exception
{
	public CCX509OCSPException(String reason) {
		super(reason);
	}

	public CCX509OCSPException(String reason, Throwable obj) {
		super(reason, obj);
	}
}
