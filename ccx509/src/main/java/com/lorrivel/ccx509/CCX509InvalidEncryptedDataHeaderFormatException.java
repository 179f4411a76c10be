/*
 * Checked format error carrying only a message and error code 0, thrown when parsing an encrypted
 * data suffix fails.
 */
package com.lorrivel.ccx509;

public class CCX509InvalidEncryptedDataHeaderFormatException extends CCX509Exception {
	
	public CCX509InvalidEncryptedDataHeaderFormatException(String message) {
		super(message);
	}

}
