/*
 * Exception for failures to get a timestamp from a TSA. Both constructors pass straight to
 * CCX509TimeStampException, and one of them also keeps the underlying cause.
 */
package com.lorrivel.ccx509.core.tsa;

import com.lorrivel.ccx509.CCX509TimeStampException;

/**
 * Помилка отримання позначки часу від сервера TSA (адреса, з'єднання, формат або статус
 * відповіді, проксі).
 */
public class CCX509TSAException extends CCX509TimeStampException {
	private static final long serialVersionUID = 1L;

	public CCX509TSAException(String message) {
		super(message);
	}

	public CCX509TSAException(String message, Throwable cause) {
		super(message, cause);
	}
}
