package com.lorrivel.ccx509;

/**
 * Time stamp format error. Both constructors take a message, and the second also keeps the cause.
 */
public class CCX509InvalidTimeStampFormatException extends CCX509TimeStampException {
	
	/**
	 * Конструктор создает исключение с указанным сообщением.
	 * 
	 * @param message
	 */
	public CCX509InvalidTimeStampFormatException(String message) {
		super(message);
	}

	/**
	 * Конструктор создает исключение с указанным сообщением и причиной.
	 * 
	 * @param message - сообщение
	 * @param e - причина
	 */
	public CCX509InvalidTimeStampFormatException(String message, Throwable e) {
		super(message, e);
	}
}
