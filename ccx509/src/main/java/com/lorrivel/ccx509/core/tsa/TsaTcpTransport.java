package com.lorrivel.ccx509.core.tsa;

import com.lorrivel.ccx509.core.utils.SocketConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

/**
 * Клієнт для TSA-серверів, що працюють через TCP сокет.
 */
public class TsaTcpTransport implements TsaTransport {

	/** Порт TSA серверів за замовчуванням. */
	public static final int DEFAULT_TSA_PORT = 318;
	
	/**
	 * Timeout in milliseconds, used whenever a negative value is passed to the constructor.
	 */
	public static final int TSA_DEFAULT_TIMEOUT = 30000;
	
	private final int timeout;
	
	// Буфер для тимчасового збереження отриманих даних
	private byte[] recv_reply_buffer;

	/**
	 * Ініціалізує транспорт.
	 * 
	 * @param timeout Таймаут в мілісекундах (>= 1000), 0, або від'ємне значення (тоді використовується {@link #TSA_DEFAULT_TIMEOUT}).
	 * @throws IllegalArgumentException Некоректний таймаут.
	 */
	public TsaTcpTransport(int timeout) {
		super();
		// Values from 1 to 999 are rejected. 0 is kept as 0 and passed to the connection, and any
		// negative value becomes 30000.
		if (timeout < 1000) {
			if (timeout == 0) {
				this.timeout = 0;
			} else if (timeout < 0) {
				this.timeout = TSA_DEFAULT_TIMEOUT;
			} else {
				throw new IllegalArgumentException("Неприпустиме значення таймауту TSA: " + timeout);
			}
		} else {
			this.timeout = timeout;
		}
		// Each read takes at most 16384 bytes, and this size also caps the reply length accepted
		// after the header.
		this.recv_reply_buffer = new byte[16384];
	}

	@Override
	public byte[] transact(String tsaUrl, byte[] tsaRequestBytes) throws CCX509TSAException {
		try {
			/* Встановлюємо з'єднання з TSA-сервером */
			SocketConnection.AddressInfo addressInfo = new SocketConnection.AddressInfo(tsaUrl, DEFAULT_TSA_PORT);
			SocketConnection connection = new SocketConnection(addressInfo, this.timeout);
			try {
				byte[] response_bytes = transact_tsa_server(connection, tsaRequestBytes);
				return response_bytes;
			} finally {
				try {
					connection.close();
				} catch (Exception e) {
				}
			}
			
		} catch (MalformedURLException e) {
			throw new CCX509TSAException("Неприпустимий URL сервера TSA: " + tsaUrl, e);
		}
	}

	@Override
	public void close() {
	}


	/**
	 * Отримує відповідь TSA-сервера і повертає її байтовий масив.
	 *
	 * @param input Потік, з якого читається відповідь сервера.
	 * @return Байтовий масив відповіді.
	 * @throws IOException Помилка з'єднання з сервером.
	 * @throws CCX509TSAException Сервер повернув помилку, непідтримуваний тип відповіді або відповідь довшу за 16k.
	 */
	private byte[] recv_reply(InputStream input) throws IOException, CCX509TSAException {
		byte[] hdr = new byte[5];
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		// Кількість байтів, отриманих за останнє читання
		int recv_length;
		
		// Кількість байтів, що ще треба ввести в буфер заголовка. На самому початку це вся довжина заголовка.
		int hdr_remained = hdr.length; 
		
		// Кількість байтів даних, яку ще потрібно отримати. Визначається, коли вже введено весь заголовок (hdr_remained == 0).
		int data_remained = 0;
		
		while(true) {
			// One read may hold part of the header, the whole header plus data, or only data, so
			// header and body are assembled across reads.
			recv_length = input.read(recv_reply_buffer);
			if (recv_length == -1) {
				throw new IOException("З'єднання було закрито сервером позначок часу.");
			}
			
			// Позиція в буфері, з якої починаються дані відповіді
			int buf_ptr = 0;
			
			if (hdr_remained > 0) {
				/* Копіюємо отримані байти до буфера заголовка */
				int bytes_to_copy = recv_length > hdr_remained ? hdr_remained : recv_length;
				// Copying to offset hdr.length - hdr_remained keeps a header split across several
				// reads in its original byte order.
				System.arraycopy(recv_reply_buffer, 0, hdr, hdr.length - hdr_remained, bytes_to_copy);
				buf_ptr += bytes_to_copy;
				hdr_remained -= bytes_to_copy;
				recv_length -= bytes_to_copy;
				
				// The first four header bytes are a big-endian length that counts the type byte.
				// Bytes 0x00 0x00 0x01 0x00 give 256, leaving 255 data bytes.
				if (hdr_remained == 0) {
					/* Заголовок отримано повністю - розбираємо його */
					data_remained = hdr[0] << 24 | (hdr[1] << 16) & 0xFF0000 | (hdr[2] << 8) & 0xFF00 | hdr[3] & 0xFF;
					
					// Довжина включає байт типу повідомлення
					data_remained--;
					
					// The length is checked before the type, so an oversized reply is reported as
					// a length error even when its type is 6.
					if (data_remained > recv_reply_buffer.length) {
						throw new CCX509TSAException("Неприпустима довжина відповіді сервера позначок часу: " + data_remained);
					}
					
					if (hdr[4] == 6) {
						throw new CCX509TSAException("сервер позначок часу повернув помилку.");
					}
					
					if (hdr[4] != 5) {
						throw new CCX509TSAException("сервер позначок часу повернув непідтримуваний тип відповіді: " + hdr[4]);
					}
				}
			}
			/* Заголовок готовий - тепер читаємо дані відповіді */
			if (hdr_remained == 0 && recv_length > 0) {
				// Bytes beyond the announced length in the last read are dropped.
				int bytes_to_copy = recv_length > data_remained ? data_remained : recv_length;
				os.write(recv_reply_buffer, buf_ptr, bytes_to_copy);
				data_remained -= bytes_to_copy;
				if (data_remained == 0) {
					// Відповідь отримано повністю
					return os.toByteArray();
				}
			}
		}
	}

	/**
	 * Виконує TSA запит до сервера (до трьох спроб у разі помилки зв'язку).
	 * @param connection З'єднання з TSA-сервером.
	 * @param request_bytes Байтовий масив TSA-запиту.
	 * @return Масив байтів отримано з TSA-сервера у відповідь на переданий йому TSA-запит.
	 * @throws CCX509TSAException Помилка зв'язку із TSA-сервером або помилка протоколу.
	 */
	public byte[] transact_tsa_server(SocketConnection connection, byte[] request_bytes) throws CCX509TSAException {
		try {
			int retry_count=0;
			while (true) try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				
				// Заголовок
				byte[] header = new byte[4];
				
				// +1 для MessageType байту
				int messageSize = request_bytes.length + 1;
								
				// The length goes out big-endian and counts the type byte. A 100-byte request
				// gives 101, sent as 0x00 0x00 0x00 0x65.
				header[0] = (byte)(messageSize >>> 24); 
				header[1] = (byte)(messageSize >>> 16); 
				header[2] = (byte)(messageSize >>> 8);
				header[3] = (byte)(messageSize >>> 0);
				bos.write(header);
				
				// Тип повідомлення - 0
				bos.write(0);
				
				// Тіло запиту
				bos.write(request_bytes);
				
				// Пишемо все в сокет:
				connection.getOutputStream().write(bos.toByteArray());
				
				byte[] reply_bytes = this.recv_reply(connection.getInputStream());
				return reply_bytes;
				
			} catch (IOException e) {
				// There are three attempts in all. The first two IOExceptions close the connection
				// and resend on it, and the third is rethrown and wrapped below.
				retry_count++;
				if (retry_count < 3) {
					connection.close();
					continue;
				}
				throw e;
			}
			
		} catch (IOException e) {
			throw new CCX509TSAException("Помилка з'єднання з сервером позначок часу: " + e, e);
		}
	}
	
	private static final String[] supportedSchemes = { "tcp", "tsa" };

	@Override
	public String[] getSupportedSchemes() {
		return supportedSchemes;
	}

	@Override
	public boolean isSchemeSupported(String scheme) {
		String[] schemes = this.getSupportedSchemes();
		for (int i = 0; i < schemes.length; i++) {
			// Scheme matching ignores case, so "TCP" and "Tsa" are both accepted.
			if (schemes[i].equalsIgnoreCase(scheme)) {
				return true;
			}
		}
		return false;
	}

}
