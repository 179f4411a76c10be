/*
 * Forwards OCSP requests to a configured server over a plain TCP socket and wraps the reply, or
 * any failure, in a DER-encoded OcspProxyResponse. The constructor parses the host, port and read
 * timeout from Properties once. process_request then unwraps the proxy request and opens a fresh
 * socket for each call. It sends a 4-byte little-endian length followed by the request bytes, then
 * reads back a reply framed the same way. No connection outlives a call, so an instance keeps only
 * configuration.
 */
package com.lorrivel.ccx509.core.proxy;

import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPException;
import com.lorrivel.ccx509.core.ocsp.OcspProxyRequest;
import com.lorrivel.ccx509.core.ocsp.OcspProxyResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * Обработчик запросов валидации по OCSP.
 */
public class CCX509OcspProxyRequestHandler
{
    private String server_address;
    private int server_port;
    private int ocsp_timeout;
    

    /**
     * @param cfg параметры конфигурации клиента проверки подлинности сертификатов.
     * @throws CCX509ConfigException 
     */
    public CCX509OcspProxyRequestHandler(java.util.Properties cfg) throws CCX509ConfigException
    {
        String ocspAddress = cfg.getProperty("OCSP");
        if (ocspAddress == null || ocspAddress.length() == 0)
            throw new CCX509ConfigException("У конфігурації відсутня адреса серверу OCSP");
        
        // The address is split at the first colon: OCSP=ocsp.local:2560 gives host ocsp.local and
        // port 2560. A value without a colon is rejected.
        int colonIndex = ocspAddress.indexOf(':');
        if (colonIndex < 0)
        {
            throw new CCX509ConfigException("У адресі сервера OCSP відсутній номер порта.");
        }
        else
        {
            server_address = ocspAddress.substring(0, colonIndex);
            String port = ocspAddress.substring(colonIndex + 1);
            try {
                server_port = Integer.parseInt(port);
            }
            catch (NumberFormatException e) {
                throw new CCX509ConfigException("Неприпустимий формат номера порта сервера OCSP: '" + port + "'");
            }
        }
        
        String ocsp_timeout_str = cfg.getProperty("OcspReadTimeout");
        // A missing or blank timeout defaults to 30000 ms.
        if (ocsp_timeout_str == null || ocsp_timeout_str.trim().length() == 0)
        {
            ocsp_timeout = 30 * 1000;
        }
        else
        {
            try {
	            int timeout = Integer.parseInt(ocsp_timeout_str);
	            // Negative values fall back to 30000 ms, values below 1000 are taken as seconds,
	            // and larger ones as milliseconds. So 30 becomes 30000, 1500 stays 1500, and 0
	            // stays 0, which setSoTimeout treats as no timeout.
	            if (timeout < 0)
	                timeout = 30 * 1000;
	            else if (timeout < 1000)
	            	timeout = timeout * 1000;
	            ocsp_timeout = timeout;
            }
            catch (NumberFormatException e)
            {
                throw new CCX509ConfigException("Неприпустимий формат значення таймауту OCSP: " + e);
            }
        }
    }

    /**
     * @param proxy_request_bytes байты запроса.
     * @return DER-кодированный ответ в виде массива байт.
     */
    public byte[] process_request(byte[] proxy_request_bytes)
    {
        byte[] request_bytes;
        
        // Request format errors are answered before any connection is opened.
        try {
            OcspProxyRequest proxy_request = OcspProxyRequest.getInstance(proxy_request_bytes);
            request_bytes = proxy_request.get_request_bytes();
        }
        catch (IllegalArgumentException e)
        {
            OcspProxyResponse response = new OcspProxyResponse("Помилка у форматі запросу до OCSP проксі: " + e.getMessage());
            return response.getDEREncoded();
        }
        
        Socket sock = null;
        try
        {
            sock = new Socket(server_address, server_port);
            byte[] response_bytes = null;
            
            try
            {
                // The timeout bounds each blocking read below, not the connect.
                sock.setSoTimeout(ocsp_timeout);
                
                OutputStream os = sock.getOutputStream();
                
                int message_size = request_bytes.length;
                byte[] header = new byte[4];
                // The length is sent little-endian in four bytes: a 300-byte request sends 0x2C
                // 0x01 0x00 0x00.
                header[0] = (byte) (message_size & 0xFF);
                header[1] = (byte) ((message_size >>> 8) & 0xFF);
                header[2] = (byte) ((message_size >>> 16) & 0xFF);
                header[3] = (byte) ((message_size >>> 24) & 0xFF);
                os.write(header);
                
                os.write(request_bytes);
                
                // читаем ответ
                InputStream is = sock.getInputStream();
                
                // читаем заголовок
                int read_partial = is.read(header);
                // The reply header must arrive in a single read; a short first read is reported as
                // an error, not retried.
                if (header.length != read_partial)
                    throw new CCX509OCSPException("Помилка отримання заголовка відповіді сервера OCSP.");
                
                // Decodes the reply length in the same little-endian order used for the request
                // header.
                int response_length = 
                         (header[0] & 0xFF) |
                         ((header[1] & 0xFF) << 8) |
                         ((header[2] & 0xFF) << 16) |
                         ((header[3] & 0xFF) << 24);
                
                // Replies longer than 65536 bytes are refused before the buffer is allocated.
                if (response_length > 65536)
                    throw new CCX509OCSPException("Довжина відповіді сервера OCSP (" + response_length +
                            ") перевищує ліміт у " + 65536 + " байт.");
                
                response_bytes = new byte[response_length];
                // ответ может прийти несколькими частями
                read_partial = 0;
                // Reads loop because the reply may arrive in several pieces. A negative n means
                // the server closed the stream early, which the length check after the loop turns
                // into an error.
                while (read_partial < response_length) {
                    int n = is.read(response_bytes, read_partial, response_length - read_partial);
                    if (n < 0)
                        break;
                    read_partial += n;
                }
                if (read_partial != response_length)
                    throw new CCX509OCSPException("Неприпустима довжина відповіді сервера OCSP: " + read_partial + " замість " + response_length);
                
                // закрываем потоки
                is.close();
                os.close();
            }
            finally
            {
                // The socket is closed here even if reading fails, and set to null so the outer
                // finally does not close it again.
                try {
                    sock.close();
                    sock = null;
                } catch (IOException e) {
                }
            }
            // The server's raw bytes are wrapped without being parsed here.
            OcspProxyResponse response = new OcspProxyResponse(response_bytes);
            return response.getDEREncoded();
        }
        catch (UnknownHostException e)
        {
            // Unknown host, I/O and OCSP framing errors all become an error response with the same
            // prefix, so every path shown returns encoded bytes.
            OcspProxyResponse response = new OcspProxyResponse("Помилка підключення до сервера OCSP: " + e.getMessage());
            return response.getDEREncoded();
        }
        catch (IOException e)
        {
            OcspProxyResponse response = new OcspProxyResponse("Помилка підключення до сервера OCSP: " + e.getMessage());
            return response.getDEREncoded();
        }
        catch (CCX509Exception e)
        {
            OcspProxyResponse response = new OcspProxyResponse("Помилка підключення до сервера OCSP: " + e.getMessage());
            return response.getDEREncoded();
        }
        finally {
            if (sock != null && !sock.isClosed())
            {
                try {
                    sock.close();
                    sock = null;
                } catch (IOException e) {
                }
            }
        }
    }

	/**
	 * There is nothing to release, since each request opens and closes its own socket.
	 */
	public void close() {
	}
}
