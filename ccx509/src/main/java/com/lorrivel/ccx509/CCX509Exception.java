package com.lorrivel.ccx509;

/**
 * Базовый класс для проверяемых исключений пакета com.lorrivel.ccx509.
 */
public class CCX509Exception extends Exception {
	/**
	 * Stays 0 for constructors that take no code, including the message-and-cause constructor,
	 * which leaves the field default.
	 */
	protected int error_code;
	public final static int ERROR_CONTAINER_FILE_NOT_FOUND = 2;
	public final static int ERROR_CONTAINER_IO = 3;
	public final static int ERROR_CONTAINER_BAD_PASSWORD = 4;
	public final static int ERROR_CONTAINER_BAD_INTEGRITY = 5;
	public final static int ERROR_NO_SECRET_KEY = 20;
	public final static int ERROR_BAD_PIN = 6;
	
	/**
	 * Конструктор создает исключение с указанным сообщением.
	 * 
	 * @param message
	 */
	public CCX509Exception(String message) {
		super(message);
		this.error_code = 0;
	}

	/**
	 * Конструктор создает исключение с указанным исключением в качестве причины.
	 * Содержимое сообщения равно (cause==null ? null :
     * cause.toString()) (включает класс и сообщение причины,
     * обернутые исключением).
	 * 
	 * @param cause
	 */
	public CCX509Exception(Throwable cause) {
		super(cause);
		this.error_code = 0;
	}
	
	/**
	 * Конструктор создает исключение с указанным сообщением и кодом ошибки.
	 * 
	 * @param error_code - код ошибки.
	 * @param message - сообщение.
	 */
	public CCX509Exception(int error_code, String message) {
		super(message);
		this.error_code = error_code;
	}
	
	/**
	 * Конструктор создает исключение с указанным сообщением и причиной.
	 * 
	 * @param message
	 * @param cause
	 */
	public CCX509Exception(String message, Throwable cause) {
		// error_code is not set here, so get_error_code() returns the field default 0.
		super(message, cause);
	}
	
	/**
	 * Конструктор создает исключение с указанным кодом ошибки, сообщением
	 * и причиной.
	 * 
	 * @param error_code - код ошибки.
	 * @param message - сообщение.
	 * @param cause - причина
	 */
	public CCX509Exception(int error_code, String message, Throwable cause) {
		super(message, cause);
		this.error_code = error_code;
	}
	
	/**
	 * Возвращает сообщение об исключении.
	 */
    @Override
	public String getMessage() {
    	return super.getMessage();
    }
    
    /**
     * Возвращает код ошибки
     * @return - код ошибки
     */
    public int get_error_code() {
    	return error_code;
    }
}
