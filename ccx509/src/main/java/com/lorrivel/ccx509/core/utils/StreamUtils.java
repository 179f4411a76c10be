/*
 * Static helpers that move 32-bit little-endian integers through byte streams. Reading goes
 * through readStreamFully, which loops until the whole buffer is filled, because a single
 * InputStream.read may return fewer bytes than asked.
 */
package com.lorrivel.ccx509.core.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Читання і запис полів двійкових структур у потоках. Цілі числа мають 32 біти і порядок байтів
 * little-endian, як у структурах запитів CMP (див. IITCMPCertRequest).
 */
public class StreamUtils {

	private StreamUtils() {
	}

	/**
	 * Читає 32-бітне ціле little-endian.
	 *
	 * @param is потік
	 * @return прочитане значення
	 * @throws EOFException потік закінчився раніше, ніж прочитано 4 байти
	 */
	public static int readInt32(InputStream is) throws IOException {
		byte[] bytes = new byte[4];
		readStreamFully(is, bytes);
		// Each byte is masked with 0xFF before shifting so that sign extension does not fill the
		// higher bits with ones; for example, bytes 01 00 00 80 give 0x80000001.
		return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8) | ((bytes[2] & 0xFF) << 16) | ((bytes[3] & 0xFF) << 24);
	}

	/**
	 * Записує 32-бітне ціле little-endian.
	 *
	 * @param os потік
	 * @param value значення
	 */
	public static void writeInt32(OutputStream os, int value) throws IOException {
		os.write(Utils.toBytes(value));
	}

	/**
	 * Заповнює масив повністю даними з потоку.
	 *
	 * @param is потік
	 * @param buffer масив, довжина якого задає кількість байтів для читання
	 * @throws EOFException потік закінчився раніше, ніж заповнено масив
	 */
	public static void readStreamFully(InputStream is, byte[] buffer) throws IOException {
		int offset = 0;
		while (offset < buffer.length) {
			int count = is.read(buffer, offset, buffer.length - offset);
			// A negative count marks the end of the stream, which is an error until the buffer is
			// full; an empty buffer returns at once without reading.
			if (count < 0) {
				throw new EOFException("Неочікуваний кінець потоку даних.");
			}
			offset += count;
		}
	}
}
