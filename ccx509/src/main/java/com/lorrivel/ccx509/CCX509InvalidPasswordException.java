package com.lorrivel.ccx509;

/**
 * Общий тип исключения, который возникает в конфигурационном потоке, для всех ошибок, связанных с 
 * неверным вводом пользовательского пароля.
 */
public class CCX509InvalidPasswordException extends CCX509ConfigException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructors with error_code pass it on to the superclass. The others pass none.
	 */
	public CCX509InvalidPasswordException(String message) {
		super(message);
	}

	public CCX509InvalidPasswordException(int error_code, String message) {
		super(error_code, message);
	}

	public CCX509InvalidPasswordException(String message, Throwable cause) {
		super(message, cause);
	}

	public CCX509InvalidPasswordException(int error_code, String message, Throwable cause) {
		super(error_code, message, cause);
	}

}
