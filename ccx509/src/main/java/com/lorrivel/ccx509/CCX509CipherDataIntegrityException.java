package com.lorrivel.ccx509;

/**
 * Возбуждается в случае когда найдены искажения у зашифрованного текста.
 */

public class CCX509CipherDataIntegrityException extends CCX509CipherException {
	/**
	 * Extends the cipher exception, so handlers of CCX509CipherException also catch integrity
	 * failures.
	 */
	public CCX509CipherDataIntegrityException(String msg) {
		super(msg);		
	}
	
	public CCX509CipherDataIntegrityException(String msg, Throwable e) {
		super(msg, e);		
	}
}
