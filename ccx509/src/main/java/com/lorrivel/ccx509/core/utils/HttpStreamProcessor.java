package com.lorrivel.ccx509.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Обробник одного HTTP-обміну для {@link HttpStream#transact(HttpStreamProcessor)}: налаштовує
 * з'єднання, надсилає запит, перевіряє тип і розбирає відповідь.
 */
public interface HttpStreamProcessor {

	/**
	 * Налаштовує щойно відкрите з'єднання до надсилання запиту.
	 */
	void setupConnection(HttpURLConnection connection) throws IOException;

	/**
	 * Надсилає запит (метод, заголовки, тіло).
	 */
	void sendRequest(HttpURLConnection connection) throws IOException;

	/**
	 * Перевіряє тип вмісту відповіді.
	 *
	 * @param contentType значення заголовка Content-Type без параметрів, або {@code null}
	 * @param fileExtension розширення файлу з URL, або {@code null}
	 * @throws IOException тип відповіді не підтримується
	 */
	void validateResponseContentType(String contentType, String fileExtension) throws IOException;

	/**
	 * Розбирає відповідь.
	 *
	 * @param connection з'єднання
	 * @param is потік тіла відповіді
	 * @return результат обміну, який повертає {@link HttpStream#transact(HttpStreamProcessor)}
	 */
	Object processResponse(HttpURLConnection connection, InputStream is) throws IOException;
}
