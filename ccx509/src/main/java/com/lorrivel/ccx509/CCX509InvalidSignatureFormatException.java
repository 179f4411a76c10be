package com.lorrivel.ccx509;

/**
 * Thrown by CCX509SignaturePrefix when the "CSGP" marker is missing, the key id length is out of
 * range, or the byte array cannot be read.
 */
public class CCX509InvalidSignatureFormatException extends CCX509InvalidFormatException {
	private static final long serialVersionUID = 1L;

	/**
	 * Конструктор создает исключение с указанным сообщением.
	 * 
	 * @param message
	 */
	public CCX509InvalidSignatureFormatException(String message) {
		super(message);
	}

	/**
	 * Конструктор создает исключение с указанным сообщением и причиной.
	 * 
	 * @param message - сообщение
	 * @param e - причина
	 */
	public CCX509InvalidSignatureFormatException(String message, Throwable e) {
		super(message, e);
	}
}
