/*
 * Base of the key-container errors, extended by CCX509InvalidKeyContainerException and
 * CCX509ActiveMediaAccessException. Its constructors take a message or a cause, with an optional
 * integer error code, and forward them unchanged to CCX509Exception.
 */
package com.lorrivel.ccx509;

/**
 * Помилка роботи з ключовим контейнером або носієм ключової інформації: читання, запис,
 * зміна пароля, видалення. Не є {@link java.io.IOException}, тому методи, що працюють з
 * контейнером, оголошують обидва типи окремо.
 */
public class CCX509KeyContainerException extends CCX509Exception {
	private static final long serialVersionUID = 1L;

	public CCX509KeyContainerException(String message) {
		super(message);
	}

	public CCX509KeyContainerException(Throwable cause) {
		super(cause);
	}

	public CCX509KeyContainerException(int error_code, String message) {
		super(error_code, message);
	}

	public CCX509KeyContainerException(String message, Throwable cause) {
		super(message, cause);
	}

	public CCX509KeyContainerException(int error_code, String message, Throwable cause) {
		super(error_code, message, cause);
	}
}
