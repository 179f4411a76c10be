package com.lorrivel.ccx509;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Доступ до сховища ключового контейнера: файл, пам'ять, пасивний або активний носій.
 * <p>
 * Біт 0 прапорців ({@link #get_is_flags()}, {@link #get_os_flags()}) означає, що контейнер
 * зберігається на захищеному носії, який сам контролює доступ до нього (ПІН-кодом).
 */
public interface CCX509KeyContainerIO {
	/**
	 * Відкриває потік для читання вмісту контейнера.
	 */
	InputStream get_input_stream() throws IOException;

	/**
	 * Відкриває потік для запису нового вмісту контейнера; вміст зберігається при закритті потоку.
	 */
	OutputStream get_output_stream() throws IOException;

	/**
	 * Знищує вміст контейнера і видаляє його зі сховища.
	 */
	void invalidate_and_delete() throws IOException;

	/**
	 * Прапорці потоку читання.
	 */
	int get_is_flags();

	/**
	 * Прапорці потоку запису.
	 */
	int get_os_flags();
}
