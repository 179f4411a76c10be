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

/**
 * Об'єкт взаємодії з сервером позначок часу. 
 * Об'єкт цього клаcу можна використати для одержання 
 * позначки часу від сервера позначок часу.
 */
public class CCX509TSAProvider {
    private CCX509ProxySpi proxy;
    SocketConnection connection;
    byte[] recv_reply_buffer;

    /**
     * TCP порт сервера позначок часу, на який відправляються запити.
     */
    public static final int DEFAULT_TSA_PORT = 318;

    /**
     * Конструктор об'єкта, що використовує з'єднання напряму. 
     * @param tsaServer адреса або ім'я сервера позначок часу;
     * @throws IllegalArgumentException помилка параметрів.
     */
    public CCX509TSAProvider(String tsaServer) throws IllegalArgumentException {
        // Null and empty server names are both rejected before any connection object is created.
        if(null == tsaServer || tsaServer.length() == 0) // 1. Некорректные параметры...
            throw new IllegalArgumentException("Не задано адресу сервера позначок часу.");

        connection = new SocketConnection(tsaServer, DEFAULT_TSA_PORT, true, -1);
        recv_reply_buffer = new byte[16*1024];
    }

    /**
     * Конструктор об'єкта, що використовує з'єднання через проксі. 
     * @param proxy об’єкт проксі
     * @throws IllegalArgumentException помилка параметрів.
     */
    public CCX509TSAProvider(CCX509ProxySpi proxy) throws IllegalArgumentException {
        this.proxy = proxy;
        if (null == proxy) {
            throw new IllegalArgumentException("Не задан інтерфейс до проксі сервера TSA");
        }
        connection = null;
    }

    /**
     * Надсилання запиту на отримання позначки часу 
     * і повернення одержаної відповіді від сервера позначок часу.
     * @param tsr запит на позначку часу;
     * @return відповідь від сервера позначок часу;
     * @throws CCX509TimeStampException запит на позначку часу некоректний чи зіпсований;
     * @throws CCX509TSAException помилка на стороні взаємодії з сервером позначок часу;
     */
    public CCX509TimeStampResponse transact(CCX509TimeStampRequest tsr) throws CCX509TimeStampException, CCX509TSAException {
        byte[] request_bytes = tsr.getEncoded();

        byte[] response_bytes = transact_tsa_server(request_bytes);
        
        CCX509TimeStampResponse response = CCX509TimeStampResponse.getInstance(response_bytes);

        // Only status 2 is turned into an exception here. Any other status is returned for the
        // caller to check.
        if (response.getStatus() == 2) {
            throw new CCX509TSAException(
                    "Сервер позначок часу повернув статус " + response.getStatus() + ", код помилки " + response.getFailureInfo());
        }

        return response;
    }

    /**
     * Прочитать ответ от сервера штампов времени
     * @param is входной поток, из которого читаются данные.
     * @return ответ от сервера
     * @throws IOException ошибка ввода-вывода
     * @throws CCX509TSAException ошибка протокола взаимодействия
     */
    protected byte[] recv_reply(InputStream is) throws IOException, CCX509TSAException {
        byte [] hdr = new byte[5];

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // Прочитать заголовок и записать содержательную часть (ответ)
        // во временный буфер (до поступления последней порции данных)
        int hdr_remained = hdr.length;
        int data_remained = 0;

        while (true) {
            // The read buffer is allocated only by the direct-connection constructor, and this
            // method is reached only on that path.
            int recv_length = is.read(recv_reply_buffer);
            if(recv_length == -1)
                throw new IOException("З'єднання було закрито сервером позначок часу.");

            int buf_ptr = 0;
            // Прочитать заголовок
            if (hdr_remained > 0) {
                int bytes_to_copy = ((recv_length > hdr_remained) ? hdr_remained : recv_length);
                System.arraycopy(recv_reply_buffer,  0,  hdr,  hdr.length - hdr_remained,  bytes_to_copy);
                buf_ptr += bytes_to_copy;
                hdr_remained -= bytes_to_copy;
                recv_length -= bytes_to_copy;
                if (hdr_remained == 0) {
                    // The header is a 4-byte big-endian length followed by one type byte, and the
                    // length counts that type byte. So 00 00 01 01 gives 257, leaving 256 bytes of
                    // response data.
                    data_remained = (hdr[0] << 24) | ((hdr[1] << 16) & 0xff0000) |
                            ((hdr[2] << 8) & 0xff00) | ((hdr[3]) & 0xff);
                    // із зазданого розміру вираховуємо байт типу ответу
                    data_remained--;

                    // This caps the assembled response at 16384 bytes, however many reads it
                    // arrives in.
                    if (data_remained > 16*1024) {
                        throw new CCX509TSAException("Неприпустима довжина відповіді сервера позначок часу: " + data_remained);
                    }

                    // обработать заголовок
                    if (hdr[4] == 6)
                        throw new CCX509TSAException("сервер позначок часу повернув помилку.");
                    else
                    if (hdr[4] != 5)
                        throw new CCX509TSAException("сервер позначок часу повернув непідтримуваний тип відповіді: " + hdr[4]);
                }
            }

            // The header may span several reads. Response data starts at buf_ptr, just after the
            // header bytes taken from this chunk.
            if (hdr_remained == 0) {
                // Записать данные в буфер
                if (recv_length > 0) {
                    // The copy stops at the declared length, so any bytes past the end of the
                    // frame in the same read are dropped.
                    int bytes_to_copy = ((recv_length > data_remained) ? data_remained : recv_length);
                    os.write(recv_reply_buffer, buf_ptr, bytes_to_copy);
                    data_remained -= bytes_to_copy;

                    if (data_remained == 0) {
                        // Буфер прочитан
                        return os.toByteArray();
                    }
                }
            }
        }
    }

    /**
     * Надсилання запиту на отримання позначки часу 
     * і повернення одержаної відповіді від сервера позначок часу.
     * @param request_bytes запит на позначку часу в бінарній закодованій формі;
     * @return одержана відповідь від сервера позначок часу.
     * @throws CCX509TSAException помилка на стороні взаємодії з сервером позначок часу;
     * @throws CCX509TimeStampException запит на позначку часу некоректний чи зіпсований;
     */
    public byte[] transact_tsa_server(byte[] request_bytes) throws CCX509TimeStampException, CCX509TSAException {
        try {
            if (null == proxy) {
                // взаємодія напряму
                for (int retry_count = 0;;) {
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] b = new byte[4];
                        // Требуется добавить байт типа сообщения, поэтому размер буфера + 1
                        int messageSize = request_bytes.length + 1;
                        // The frame is a big-endian length, a type byte of 0, then the request. A
                        // 100-byte request gives messageSize 101, written as 00 00 00 65.
                        b[0] = (byte) (messageSize >>> 24);
                        b[1] = (byte) (messageSize >>> 16);
                        b[2] = (byte) (messageSize >>> 8);
                        b[3] = (byte) (messageSize >>> 0);
                        bos.write(b);
                        bos.write(0);       // Требуется добавить байт типа сообщения
                        bos.write(request_bytes);

                        // The whole frame goes out in one write, so the length prefix and body are
                        // never sent separately.
                        connection.getOutputStream().write(bos.toByteArray());

                        byte[] reply_bytes = recv_reply(connection.getInputStream());
                        return reply_bytes;
                    }
                    catch (IOException e) {
                        // At most three attempts are made. After the first two IOExceptions the
                        // connection is closed and the frame is resent. The third is rethrown and
                        // wrapped as CCX509TSAException below.
                        if (++retry_count < 3)
                            connection.close();
                        else
                            throw e;
                    }
                }
            } else {
                // взаємодія через проксі
                try {
                    TsaProxyRequest request = new TsaProxyRequest(request_bytes);
                    CCX509ProxyRequest proxy_request = new CCX509ProxyRequest(request);

                    byte[] proxy_request_bytes = proxy_request.getDEREncoded();
                    byte[] proxy_response_bytes = proxy.dispatch_request(proxy_request_bytes);
                    TsaProxyResponse proxy_response = TsaProxyResponse.getInstance(proxy_response_bytes);

                    if (!proxy_response.succeeded())
                        throw new CCX509TSAException(proxy_response.get_error_message());

                    byte[] response_bytes = proxy_response.get_response_bytes();
                    return response_bytes;
                } catch (IllegalArgumentException e) {
                    // IllegalArgumentException raised while building or parsing the proxy messages
                    // is reported as a TSA error, keeping the declared exception types.
                    throw new CCX509TSAException("Помилка отримання позначки часу: " + e.getMessage(), e);
                }
            }
        } catch (IOException e) {
            // IOExceptions from both paths, including the last retry, end up here.
            throw new CCX509TSAException("Помилка з'єднання з сервером позначок часу: " + e, e);
        }
    }

    /**
     * Закриття об'єкту.
     */
    public void close() {
        if (connection != null)
            connection.close();
        // Clearing the field makes a second close() a no-op.
        connection = null;
    }
}
