package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.core.proxy.CCX509ProxyRequest;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.SocketConnection;
import com.lorrivel.ccx509.core.utils.SocketConnectionManager;
import com.lorrivel.ccx509.proxy.CCX509ProxySpi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.MessageFormat;

/**
 * Клас, який надає можливість працювати з сервером OCSP по протоколу, 
 * близькому до TCP/IP.
 */
public class CCX509TcpOcspProvider implements OcspTransport {

	private final CCX509ProxySpi proxy;
	protected final SocketConnectionManager connection_mgr;
	
	/** Буфер призначений для зчитування відповіді сервера */
	byte[] recv_reply_buffer;
	
	/** Адреса сервера OCSP */
	protected final String default_ocsp_url;
	
	/** Ліміт на розмір відповіді сервера OCSP (64 КБ) */
	public static final int OCSP_RESPONSE_LENGTH_LIMIT = 0x10000;

	/** Час очікування відповіді від серверу OCSP за замовчанням, мілісекунд. 
	 * Встановлено у 30 секунд */
	public static final int OCSP_DEFAULT_TIMEOUT = 30000;
	
	/**
	 * Конструктор провайдера TCP/OCSP, діючий через тунель проксі.
	 * @param default_ocsp_url URL серверу OCSP по замовчанням, або null.
	 * @param proxy Об'єкт проксі, через який будуть відправлятись запити до серверу OCSP.
	 */
	public CCX509TcpOcspProvider(String default_ocsp_url, CCX509ProxySpi proxy)
	{
		// In tunnel mode the socket manager and receive buffer stay null, so only do_proxy_request
		// may run on this instance.
		this.proxy = proxy;
		
		if((default_ocsp_url == null) || (default_ocsp_url.length() <= 0)) {
			this.default_ocsp_url = null;
		} else {
			String temp = default_ocsp_url.trim().toLowerCase();
			if(temp.indexOf("://") < 0) {
				this.default_ocsp_url = "tcp://" + temp;
			} else {
				this.default_ocsp_url = temp;
			}
		}
		
		// Об'єкти для роботи напряму через сокети не потрібні при роботі через тунель
		connection_mgr = null;
		recv_reply_buffer = null;
	}
	
	/**
	 * Конструктор провайдера TCP/OCSP, що працює через безпосереднє з'єднання по сокетам.
	 * @param default_ocsp_address Адреса сервера OCSP по замовчанню у форматі TCP:// або 
	 * простому форматі хост[:порт], або null.
	 */
	public CCX509TcpOcspProvider(String default_ocsp_address, int timeout) throws CCX509ConfigException {
		
		this.proxy = null;
		
		// A negative timeout means the 30 s default. Values 1..999 are taken as seconds, so 5
		// becomes 5000 ms. 0 stays 0 and 1000 and above are kept as milliseconds.
		if(timeout < 0) {
			timeout = OCSP_DEFAULT_TIMEOUT;
		} else if(timeout < 1000) {
			// Якщо вказаний таймаут менше 1 сек, вважаємо,
			// що він вказаний у секундах
			timeout = timeout * 1000;
		}
		connection_mgr = new SocketConnectionManager(timeout);
		
		if((default_ocsp_address == null) || (default_ocsp_address.length() <= 0)) {
			this.default_ocsp_url = null;
		} else {
			String temp = default_ocsp_address.trim().toLowerCase();
			if(temp.indexOf("://") < 0) {
				this.default_ocsp_url = "tcp://" + temp;
			} else {
				this.default_ocsp_url = temp;
			}
			
			// Валідуємо адресу сервера OCSP
			try {
				// Registering the default address here makes a malformed address fail at
				// construction as a config error, not on the first request.
				connection_mgr.add(this.default_ocsp_url);
			} catch (CCX509RuntimeException e) {
				throw new CCX509ConfigException(
						MessageFormat.format(
								"Неприпустима адреса сервера OCSP за промовчанням ''{0}'': {1}",
								this.default_ocsp_url, e.getMessage()),
								e);
			} catch (MalformedURLException e) {
				throw new CCX509ConfigException(
						MessageFormat.format(
								"Неприпустима адреса сервера OCSP за промовчанням ''{0}'': {1}",
								this.default_ocsp_url, e.getMessage()),
								e);
			}
		}
		
		// Будуємо об'єкти, які потрібні для роботи безпосередньо через сокети
		this.recv_reply_buffer = new byte[16384];
	}

	/**
     * Читає з вхідного потоку is відповідь, якій передує 4-байтовий заголовок
     * з її довжиною (little-endian), і повертає отримані дані у вигляді масиву.
     */
    protected byte[] recv_reply(InputStream is) throws IOException
    {
        // Replies arrive as a 4-byte little-endian length followed by that many bytes. The header
        // itself may be split across several reads, so it is filled piece by piece. Example: a
        // 300-byte reply is preceded by 2C 01 00 00.
        byte[] hdr = new byte[4];
        byte[] buffer = new byte[this.recv_reply_buffer.length];
        int hdr_remains = hdr.length;
        int reply_remains = 0;
        byte[] reply = null;

        // Each pass reads whatever the socket has, first finishing the header and then filling the
        // body from the rest of the same read.
        while(true) {
        	int buffer_index = 0;
            int recv_length = is.read(buffer);
            // End of stream before the full reply has arrived is an error, never a partial result.
            if(recv_length == -1) {
                throw new IOException("З'єднання було завершено сервером OCSP.");
            }

            if(hdr_remains > 0) {
                int bytes_to_copy = (recv_length > hdr_remains) ? hdr_remains : recv_length;
                System.arraycopy(buffer, buffer_index,
                        hdr, hdr.length - hdr_remains, bytes_to_copy);
                hdr_remains -= bytes_to_copy;
                buffer_index += bytes_to_copy;
                recv_length -= bytes_to_copy;
                if(hdr_remains == 0) {
                    // Визначаємо, скільки байтів у відповіді
                    reply_remains =
                        (hdr[0] & 0xFF) |
                        ((hdr[1] & 0xFF) << 8) |
                        ((hdr[2] & 0xFF) << 16) |
                        ((hdr[3] & 0xFF) << 24);
                    // Checked before the array is allocated, so a declared length above 64 KB
                    // never triggers a large allocation.
                    if(reply_remains > OCSP_RESPONSE_LENGTH_LIMIT) {
                        throw new IOException(
                        		MessageFormat.format(
                        				"Розмір відповіді сервера OCSP ({0,number}) перевищує ліміт у {1,number} байт.",
                        				reply_remains,
                        				OCSP_RESPONSE_LENGTH_LIMIT));
                    }
                    reply = new byte[reply_remains];
                }
            }

            if(recv_length > 0) {
                // Copies at most the bytes the body still needs.
                int bytes_to_copy = (recv_length > reply_remains) ? reply_remains : recv_length;
                System.arraycopy(buffer, buffer_index,
                        reply, reply.length - reply_remains, bytes_to_copy);
                reply_remains -= bytes_to_copy;
                if(reply_remains == 0) {
                    break;
                }
            }
        }

        return reply;
    }
    
	/**
	 * Виконує пряму передачу запиту на сервер OCSP і повертає його відповідь.
	 * @param request_bytes - Закодований запит OCSP
	 * @return  Масив байтів з відповіддю сервера OCSP.
	 * @throws CCX509OCSPException 
	 */
	protected byte[] do_direct_request(String ocsp_url, byte[] request_bytes) throws CCX509OCSPException {
		
        // Побудова OCSP-пакета даних для сервера OCSP
        DebugHelper.println("CCX509TcpOCSPProvider: ");
        // Frames the request the way recv_reply expects replies: a 4-byte little-endian length,
        // then the DER bytes.
        int message_size = request_bytes.length;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(4 + request_bytes.length);
        bos.write((byte)(message_size & 0xFF));
        bos.write((byte)((message_size >>> 8) & 0xFF));
        bos.write((byte)((message_size >>> 16) & 0xFF));
        bos.write((byte)((message_size >>> 24) & 0xFF));
        
        try {
			bos.write(request_bytes);
		} catch (IOException e) {
			throw new CCX509OCSPException("Помилка створення запиту до сервера OCSP.", e);
		}
        byte[] ts_query_bytes = bos.toByteArray();
        
        // Отримаємо готовий socket connection
		SocketConnection connection;
		try {
			connection = connection_mgr.get_connection(ocsp_url);
		} catch (MalformedURLException e) {
			throw new CCX509OCSPException(
					MessageFormat.format(
							"Неприпустима адреса сервера OCSP ''{0}''.", ocsp_url), e);
		}
		
		// Тепер запустимо транзакцію
		int retry_count = connection.get_max_retry_count();
        // The connection comes from a shared manager. Locking it keeps one request and its reply
        // from interleaving with another thread's on the same socket.
        synchronized(connection) {
    	loop:
        	while(true) {
    	        try {
	                DebugHelper.println(new StringBuilder("OCSP: Sending request (").append(ts_query_bytes.length).append(" bytes)...").toString());
	
	                connection.getOutputStream().write(ts_query_bytes);
	                DebugHelper.println("done.");
	
	                DebugHelper.print("OCSP: Reading response...");
	                byte[] response_bytes =
	                    this.recv_reply(connection.getInputStream());
	                
	                DebugHelper.println(new StringBuilder(" got ").append(response_bytes.length).append(" bytes.").toString());
	                return response_bytes;
    	        }
    	        catch(IOException e) {
	                DebugHelper.println("OCSP: got an exception during transaction");
	                DebugHelper.println(e);
	
	                // The connection is closed after any I/O failure before the next attempt. If
	                // the retry count is 1 or less, the first failure is thrown immediately, so
	                // there is always at least one attempt.
	                retry_count -= 1;
	                connection.close();

	                if(retry_count <= 0) {
	                    throw new CCX509OCSPException(
	                    		MessageFormat.format(
	                    				"Помилка з''єднання з сервером OCSP ''{0}'': {1}",
	                    				ocsp_url, e.getMessage()),
	                    				e);
	                }

	                DebugHelper.println(new StringBuilder("OCSP: ").append(retry_count).append(" connection attempts remaining.").toString());
	                
	                // Переходимо на наступне коло
	                continue loop;
    	        }
        	}
        } // synchronized(connection)
	}
	
	/**
	 * Виконує передачу запиту на сервер OCSP, що розташований по той бік стороннього
	 * проксі-з'єднання.
	 * @param ocsp_url URL OCSP сервера, який поставник має викликати.
	 * @param request_bytes - Закодований запит OCSP
	 * @return  Масив байтів з відповіддю сервера OCSP.
	 */
	protected byte[] do_proxy_request(String ocsp_url, byte[] request_bytes)
			throws CCX509OCSPException {
		
		// The URL and request are wrapped in a proxy request and sent DER-encoded. The URL may be
		// null here, because the default address is not applied in tunnel mode.
		OcspProxyRequest ocsp_proxy_request = new OcspProxyRequest(ocsp_url, request_bytes);
		CCX509ProxyRequest proxy_request = new CCX509ProxyRequest(ocsp_proxy_request);
		byte[] proxy_request_bytes = proxy_request.getDEREncoded();
		try {
			DebugHelper.println("OCSP: dispatching request through the tunnel...");
			byte[] proxy_response_bytes = proxy.dispatch_request(proxy_request_bytes);
			DebugHelper.println("done.");
			// A null from the proxy is reported as an invalid response format, not as a connection
			// error.
			if(proxy_response_bytes == null) {
				throw new CCX509OCSPException("Проксі повернув відповідь сервера OCSP у неприпустимому форматі.");
			}
			OcspProxyResponse proxy_response =
				OcspProxyResponse.getInstance(proxy_response_bytes);
			// A proxy-level failure carries only the proxy's error text and no cause.
			if(!proxy_response.succeeded()) {
				throw new CCX509OCSPException(
						MessageFormat.format(
							"Помилка отримання відповіді від сервера OCSP: {0}",
							proxy_response.get_error_msg()));
			}
			byte[] response_bytes = proxy_response.get_response_bytes();
			return response_bytes;
		} catch (IOException e) {
			throw new CCX509OCSPException(
					MessageFormat.format("Помилка з''єднання з сервером OCSP {0}: {1}",
							ocsp_url,
							e.getMessage()),
							e);
		}
	}

	/**
	 * Виконує кодування OCSP-запиту, і його передачу на сервер OCSP по сокетам, або
	 * через проксі-посередника. Повертає відповідь сервера OCSP, прочитану з сокету,
	 * або отриману через проксі.
     * @param ocsp_url URL OCSP сервера, який поставник має викликати, або null.
	 * @param request - Об'єкт запиту до серверу OCSP
	 * @return  Об'єкт відповіді сервера OCSP
	 * @throws CCX509OCSPException 
	 */
	@Override
	public CCX509OCSPResponse transact(String ocsp_url, CCX509OCSPRequest request) throws CCX509OCSPException {
		
        byte[] request_bytes = null;
		try {
			request_bytes = request.getEncoded();
		} catch (IOException e) {
			throw new CCX509OCSPException(
					"Помилка кодування запиту до серверу OCSP.", e);
		}

        byte[] response_bytes;
		// The default address is used only for direct sockets. In tunnel mode the caller's URL,
		// possibly null, goes to the proxy unchanged.
		if(this.proxy == null) {
			// З'єднатись безпосередньо
			if(ocsp_url == null) {
				ocsp_url = this.default_ocsp_url;
			}
			if(ocsp_url == null) {
				throw new CCX509OCSPException("Відсутня адреса сервера OCSP.");
			}
			response_bytes = do_direct_request(ocsp_url, request_bytes);
		} else {
			// З'єднатись через тунель
			response_bytes = do_proxy_request(ocsp_url, request_bytes);
		}

		CCX509OCSPResponse resp = CCX509OCSPResponse.getInstance(response_bytes);

		return resp;
	}

	/**
	 * Виконує закриття транспортного каналу OCSP
	 */
	@Override
	public void close() {
	}
}
