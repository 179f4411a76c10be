/*
 * Subtype of CCX509KeyContainerException whose five constructors match the parent's one for one.
 * Any parent constructor form, with or without an error code and cause, can therefore be raised as
 * this narrower type.
 */
package com.lorrivel.ccx509;

/**
 * Ключовий контейнер або носій має неприпустимий чи непідтримуваний формат, пошкоджений,
 * або не підтримує запитану операцію.
 */
public class CCX509InvalidKeyContainerException extends CCX509KeyContainerException {
	private static final long serialVersionUID = 1L;

	public CCX509InvalidKeyContainerException(String message) {
		super(message);
	}

	public CCX509InvalidKeyContainerException(Throwable cause) {
		super(cause);
	}

	public CCX509InvalidKeyContainerException(int error_code, String message) {
		super(error_code, message);
	}

	public CCX509InvalidKeyContainerException(String message, Throwable cause) {
		super(message, cause);
	}

	public CCX509InvalidKeyContainerException(int error_code, String message, Throwable cause) {
		super(error_code, message, cause);
	}
}
