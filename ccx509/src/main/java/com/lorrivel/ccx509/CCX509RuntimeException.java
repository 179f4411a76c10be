package com.lorrivel.ccx509;

/**
 * Класс является базовым классом для исключений времени исполнения
 * (сигнализирует о неверно сформированной логике работы).
 */
public class CCX509RuntimeException extends RuntimeException {

	/**
	 * Конструктор создает исключение.
	 */
	public CCX509RuntimeException() {
		super();
	}


	/**
	 * Конструктор создает исключение с указанным
	 * сообщением.
	 * 
	 * @param message - сообщение.
	 */
	public CCX509RuntimeException(String message) {
		// Unchecked, so methods such as getEncoded can report failures of in-memory encoding
		// without declaring them.
		super(message);
	}

	/**
	 * Конструктор создает исключение с указанной причиной.
	 * 
	 * @param cause - причина.
	 */
	public CCX509RuntimeException(Throwable cause) {
		super(cause);
	}

	/**
	 * Конструктор создает исключение с указанным сообщением
	 * и ссылкой на причину.
	 * 
	 * @param message - сообщение.
	 * @param cause - причина.
	 */
	public CCX509RuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

}
