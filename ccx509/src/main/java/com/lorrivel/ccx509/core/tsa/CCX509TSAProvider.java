/*
 * Sends encoded time-stamp requests either straight to a time-stamp server over a socket on port
 * 318 or through a proxy interface, depending on which constructor was used. transact encodes a
 * request object, passes the bytes to transact_tsa_server, parses the reply, and rejects a
 * rejection status. In direct mode transact_tsa_server frames the request with a length and type
 * header, writes it to the shared connection, and reads the framed reply through recv_reply, which
 * reuses one receive buffer. In proxy mode it wraps the request in a proxy envelope and unwraps
 * the proxy's reply. Call close only after the last transaction.
 */
package com.lorrivel.ccx509.core.tsa;

import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509TimeStampRequest;
import com.lorrivel.ccx509.CCX509TimeStampResponse;
import com.lorrivel.ccx509.core.proxy.CCX509ProxyRequest;
import com.lorrivel.ccx509.core.utils.SocketConnection;
import com.lorrivel.ccx509.proxy.CCX509ProxySpi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CCX509TSAProvider {

    /**
     * Null in direct mode; a non-null value selects the proxy path in transact_tsa_server.
     */
    private CCX509ProxySpi proxy;
    /**
     * Null in proxy mode; in direct mode every call writes to and reads from this one connection.
     */
    SocketConnection connection;
    /**
     * Receive buffer reused across reads and allocated only in direct mode. Its 16384-byte size
     * matches the largest body recv_reply accepts.
     */
    byte[] recv_reply_buffer;

    public static final int DEFAULT_TSA_PORT = 318;


    public CCX509TSAProvider(String tsaServer) throws IllegalArgumentException {
        if (tsaServer == null || tsaServer.length() == 0) {
            throw new IllegalArgumentException("Не задано адресу сервера позначок часу.");
        }
        connection = new SocketConnection(tsaServer, DEFAULT_TSA_PORT, true, -1);
        recv_reply_buffer = new byte[16384];
    }

    public CCX509TSAProvider(CCX509ProxySpi proxy) throws IllegalArgumentException {
        this.proxy = proxy;
        if (proxy == null) {
            throw new IllegalArgumentException("Не задан інтерфейс до проксі сервера TSA");
        }
        connection = null;
    }

    public CCX509TimeStampResponse transact (CCX509TimeStampRequest tsr)
            throws CCX509TimeStampException, CCX509TSAException {
        byte[] request_bytes = tsr.getEncoded();
        byte[] response_bytes = transact_tsa_server(request_bytes);
        CCX509TimeStampResponse response = CCX509TimeStampResponse.getInstance(response_bytes);
        // Status 2 is the time-stamp protocol's rejection status. Every other status, including
        // granted-with-modifications, is passed through to the caller.
        if (response.getStatus() == 2) {
            throw new CCX509TSAException(
                "Сервер позначок часу повернув статус " + response.getStatus() +
                ", код помилки " + response.getFailureInfo());
        }
        return response;
    }

    /**
     * Reads one framed reply from a series of chunked reads. The first 5 bytes fill hdr (4-byte
     * length plus type) even when they arrive split across reads; body bytes are then appended to
     * os until the announced length is reached. For example, if the first read returns 3 bytes and
     * the second 200, the header takes 3 and then 2 bytes, and the remaining 198 go to the body.
     */
    protected byte[] recv_reply(InputStream is) throws IOException, CCX509TSAException {
        byte[] hdr = new byte[5];
        int hdr_remained;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int recv_length;
        int buf_ptr;
        int data_remained = 0;
        hdr_remained = hdr.length;
        while (true) {
            recv_length = is.read(recv_reply_buffer);
            // End of stream before a full reply means the server dropped the connection. Raising
            // IOException lets transact_tsa_server retry.
            if (recv_length == -1) {
                // Необхідно підключитись знову
                throw new IOException("З'єднання було закрито сервером позначок часу.");
            }
            buf_ptr = 0;
            if (hdr_remained > 0) {
                int bytes_to_copy = recv_length > hdr_remained ? hdr_remained : recv_length;
                // скопіювати в заголовок
                System.arraycopy(recv_reply_buffer, 0, hdr, hdr.length - hdr_remained, bytes_to_copy);
                buf_ptr += bytes_to_copy;
                hdr_remained -= bytes_to_copy;
                recv_length -= bytes_to_copy;
                if (hdr_remained == 0) {
                    // обробимо заголовок
                    data_remained = ((hdr[0]) << 24) |
                            ((hdr[1] << 16) & 0xff000) |
                            ((hdr[2] & 0xff) <<  8) |
                            ((hdr[3] & 0xff));
                    // The length counts the type byte, so one is removed to get the body size.
                    data_remained--;
                    if (data_remained > 16384) {
                        throw new CCX509TSAException("Неприпустима довжина відповіді сервера позначок часу: " + data_remained);
                    }
                    // The type is checked only once the whole header has arrived.
                    if (hdr[4] == CCX509TSAMessage.TYPE_ERRORMSGREP) {
                        throw new CCX509TSAException("сервер позначок часу повернув помилку.");
                    }
                    else if (hdr[4] != CCX509TSAMessage.TYPE_FINALMSGREP) {
                        throw new CCX509TSAException("сервер позначок часу повернув непідтримуваний тип відповіді: " + hdr[4]);
                    }
                }
            }
            // Body bytes start at buf_ptr, which skips any header bytes taken from the same read.
            if (hdr_remained == 0 && recv_length > 0) {
                // прочитати у буфер
                int bytes_to_copy = recv_length > data_remained ? data_remained : recv_length;
                os.write(recv_reply_buffer, buf_ptr, bytes_to_copy);
                data_remained -= bytes_to_copy;
                // Returns as soon as the body is complete; otherwise the loop reads again.
                if (data_remained == 0) return os.toByteArray();
                // необхідно ще читати
            }
        }
    }

    /**
     * Returns the raw time-stamp response bytes without parsing them; transact and the proxy
     * handler each decide how to interpret them.
     */
    public byte[] transact_tsa_server(byte[] request_bytes) throws CCX509TimeStampException, CCX509TSAException {
        try {
            if (proxy == null) {
                int retry_count = 0;
                while (true) {
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] b = new byte[4];
                        // Same framing as CCX509TSAMessage: the length counts the type byte.
                        int messageSize = request_bytes.length + 1;
                        b[0] = (byte) (messageSize >>> 24);
                        b[1] = (byte) (messageSize >>> 16);
                        b[2] = (byte) (messageSize >>>  8);
                        b[3] = (byte) (messageSize >>>  0);
                        bos.write(b);
                        bos.write(CCX509TSAMessage.TYPE_MSG);
                        bos.write(request_bytes);
                        // The whole frame is built in memory first so that it goes out in a single
                        // write.
                        connection.getOutputStream().write(bos.toByteArray());
                        byte[] reply_bytes = recv_reply(connection.getInputStream());
                        return reply_bytes;
                    }
                    catch (IOException e) {
                        // Three attempts in all. After the first and second IOException the
                        // connection is closed and the frame is rebuilt and resent; the third
                        // failure propagates and is wrapped below.
                        if (++retry_count < 3) {
                            connection.close();
                            continue;
                        }
                        throw e;
                    }
                }
            }
            else {
                try {
                    TsaProxyRequest request = new TsaProxyRequest(request_bytes);
                    CCX509ProxyRequest proxy_request = new CCX509ProxyRequest(request);
                    byte[] proxy_request_bytes = proxy_request.getDEREncoded();
                    byte[] proxy_response_bytes = proxy.dispatch_request(proxy_request_bytes);
                    TsaProxyResponse proxy_response = TsaProxyResponse.getInstance(proxy_response_bytes);
                    // A failure reported by the proxy becomes an exception carrying the proxy's
                    // own message.
                    if (!proxy_response.succeeded()) {
                        throw new CCX509TSAException(proxy_response.get_error_message());
                    }
                    byte[] response_bytes = proxy_response.get_response_bytes();
                    return response_bytes;
                }
                catch (IllegalArgumentException e) {
                    // Malformed proxy envelopes surface as IllegalArgumentException and are
                    // reported as time-stamp errors.
                    throw new CCX509TSAException("Помилка отримання позначки часу: " + e.getMessage(), e);
                }
            }
        }
        catch (IOException e) {
            throw new CCX509TSAException("Помилка з'єднання з сервером позначок часу: " + e, e);
        }
    }

    public void close () {
        if (connection != null) connection.close();
        // Setting connection to null makes repeated close calls do nothing.
        connection = null;
    }
}
