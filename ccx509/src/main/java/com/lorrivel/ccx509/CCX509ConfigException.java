/*
 * Forwards a message, an optional integer error code and an optional cause to CCX509Exception; the
 * four constructors cover every combination of code and cause, and a message is always required.
 */
package com.lorrivel.ccx509;

/**
 * Помилка конфігурації: відсутній або неприпустимий параметр, помилка завантаження ключового
 * контейнера або ініціалізації носія. Коди помилок - ті ж, що у {@link CCX509Exception}.
 */
public class CCX509ConfigException extends CCX509Exception {
	private static final long serialVersionUID = 1L;

	public CCX509ConfigException(String message) {
		super(message);
	}

	public CCX509ConfigException(int error_code, String message) {
		super(error_code, message);
	}

	public CCX509ConfigException(String message, Throwable cause) {
		super(message, cause);
	}

	public CCX509ConfigException(int error_code, String message, Throwable cause) {
		super(error_code, message, cause);
	}
}
