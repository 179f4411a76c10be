/*
 * Exchanges one timestamp request with a server over a TCP socket using a 4-byte big-endian length
 * prefix that covers a 1-byte type plus the payload. transact turns the URL into an address with
 * port 318 as its default, opens a SocketConnection, runs transact_tsa_server and then closes the
 * connection. transact_tsa_server writes the framed request and reads the reply through
 * recv_reply, retrying I/O failures. recv_reply assembles the header and payload from reads into a
 * 16384-byte buffer reused by every call on the instance.
 */
package com.lorrivel.ccx509.core.tsa;

import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.SocketConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class TsaTcpTransport implements TsaTransport {

    /**
     * Default TSA timeout is 30 seconds (in milliseconds)
     */
    public static final int TSA_DEFAULT_TIMEOUT = 30 * 1000;

    public static final int DEFAULT_TSA_PORT = 318;

    private final int timeout;

    /**
     * This buffer is shared by all recv_reply calls on this instance. Its size equals the largest
     * payload length recv_reply accepts.
     */
    private byte[] recv_reply_buffer;

    /**
     * @param timeout in milliseconds
     */
    public TsaTcpTransport(int timeout) {
        // A negative timeout becomes the 30000 ms default, 0 stays 0, 1 to 999 throws, and 1000 or
        // more is kept. So -1 gives 30000 and 500 throws.
        if (timeout < 1000) {
            if (timeout == 0) {
                this.timeout = 0;
            }
            else if (timeout < 0) {
                this.timeout = TsaTcpTransport.TSA_DEFAULT_TIMEOUT;
            }
            else {
                throw new IllegalArgumentException("Неприпустиме значення таймауту TSA: " + timeout);
            }
        }
        else {
            this.timeout = timeout;
        }
        recv_reply_buffer = new byte[16384];
    }

    @Override
    public byte[] transact(
        String tsaUrl,
        byte[] tsaRequestBytes
    ) throws CCX509TSAException
    {
        try {
            // AddressInfo gets 318 as the port for a URL that names none; a malformed URL is
            // reported as CCX509TSAException below.
            SocketConnection.AddressInfo addressInfo = new SocketConnection.AddressInfo(tsaUrl, DEFAULT_TSA_PORT);
            SocketConnection connection = new SocketConnection(addressInfo, timeout);
            try {
                byte[] response_bytes = transact_tsa_server(connection, tsaRequestBytes);
                return response_bytes;
            }
            finally {
                try {
                    connection.close();
                }
                catch (Exception closeError) {
                    // the reply, or the original error, takes precedence
                }
            }
        }
        catch (MalformedURLException e) {
            throw new CCX509TSAException ("Неприпустимий URL сервера TSA: " + tsaUrl, e);
        }
    }

    /**
     * Nothing to release, because each transact opens and closes its own connection.
     */
    @Override
    public void close() {

    }

    /**
     * Прочитати пакет відповіді сервера позначок часу.
     * @return
     * @throws CCX509TSAException
     */
    private byte[] recv_reply(
        InputStream is
    ) throws IOException, CCX509TSAException
    {
        // The header is 4 length bytes plus 1 type byte. hdr_remained counts the header bytes
        // still missing, so a header split across reads is reassembled.
        byte[] hdr = new byte[5];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int hdr_remained = hdr.length;
        int data_remained = 0;
        // read first packet of reply
        while (true) {
            // read reply bytes
            int recv_length = is.read(recv_reply_buffer);
            // A -1 means the server closed the stream before the reply was complete; the
            // IOException lets transact_tsa_server retry.
            if (recv_length == -1) {
                throw new IOException ("З'єднання було закрито сервером позначок часу.");
            }
            // process header bytes
            int buf_ptr = 0;
            if (hdr_remained > 0) {
                int bytes_to_copy = (recv_length > hdr_remained)? hdr_remained : recv_length;
                System.arraycopy(recv_reply_buffer, 0, hdr, hdr.length - hdr_remained, bytes_to_copy);
                buf_ptr += bytes_to_copy;
                hdr_remained -= bytes_to_copy;
                recv_length -= bytes_to_copy;
                // Once the header is complete, the big-endian length minus the type byte gives the
                // payload size: header 00 00 04 01 05 means length 1025 and 1024 payload bytes.
                // Payloads over 16384 are refused, type 6 is an error reply, and any type other
                // than 5 is refused.
                if (hdr_remained == 0) {
                    // decide what to do with the payload
                    data_remained =
                        ((hdr[0] << 24) |
                        ((hdr[1] << 16) & 0xFF0000) |
                        ((hdr[2] << 8) & 0xFF00) |
                        (hdr[3] & 0xFF)
                        ) - 1;
                    if (data_remained > 16384) {
                        throw new CCX509TSAException ("Неприпустима довжина відповіді сервера позначок часу: " + data_remained);
                    }
                    if (hdr[4] == 6) {
                        throw new CCX509TSAException ("сервер позначок часу повернув помилку.");
                    }
                    else if (hdr[4] != 5) {
                        throw new CCX509TSAException ("сервер позначок часу повернув непідтримуваний тип відповіді: " + hdr[4]);
                    }
                }
            }
            // фаза читання вмісту
            if (hdr_remained == 0 && recv_length > 0) {
                // Copies at most the bytes still owed, from buf_ptr onward, so bytes after the
                // payload in the same read are dropped. Reading continues until data_remained is
                // 0.
                int bytes_to_copy = (recv_length > data_remained)? data_remained : recv_length;
                os.write(recv_reply_buffer, buf_ptr, bytes_to_copy);
                data_remained -= bytes_to_copy;
                if (data_remained == 0) {
                    // кінець реплея
                    return os.toByteArray();
                }
            }
        }
    }

    /**
     * Send the request to the TSA server and read its reply, with up to 3 attempts.
     * @throws CCX509TSAException
     */
    public byte [] transact_tsa_server (
        SocketConnection connection,
        byte [] request_bytes
    )
        throws CCX509TSAException
    {
        try {
            int retry_count = 0;
            while (true) {
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte [] b = new byte[4];
                    int messageSize;
                    /* перші 4 байти - довжина повідомлення: розмір запиту + 1 байт типу повідомлення */
                    messageSize = request_bytes.length + 1;
                    // Big-endian split of messageSize; a 200-byte request is sent as 00 00 00 C9,
                    // then type byte 0, then the 200 bytes.
                    b[0] = (byte)(messageSize >>> 24);
                    b[1] = (byte)(messageSize >>> 16);
                    b[2] = (byte)(messageSize >>> 8);
                    b[3] = (byte)(messageSize >>> 0);
                    bos.write(b);
                    bos.write(0);
                    bos.write(request_bytes);
                    connection.getOutputStream().write(bos.toByteArray());
                    long startTime = 0;
                    if (DebugHelper.debugging()) {
                        startTime = System.currentTimeMillis();
                        DebugHelper.println("Requesting TSA %s:", connection.get_address().toString());
                    }
                    byte [] reply_bytes = recv_reply(connection.getInputStream());
                    if (DebugHelper.debugging()) {
                        long spentTime= System.currentTimeMillis() - startTime;
                        DebugHelper.println(String.format("Got a response from TSA in %d ms.", spentTime));
                    }
                    return reply_bytes;
                }
                catch (IOException e) {
                    // Up to three attempts in all: after the first and second I/O failure the
                    // connection is closed and the frame is written again, and the third failure
                    // is rethrown. A CCX509TSAException from recv_reply, such as a bad length or
                    // an error reply, is never retried.
                    if (++retry_count < 3) {
                        connection.close();
                    }
                    else {
                        throw e;
                    }
                }
            }
        }
        catch (IOException e) {
            // The message names the server's address, or "n/a" when the connection has none, and
            // keeps the last I/O error as its cause.
            SocketConnection.AddressInfo addressInfo = connection.get_address();
            String serverAddress;
            if (null != addressInfo) {
                serverAddress = addressInfo.get_address();
            }
            else {
                serverAddress = "n/a";
            }
            throw new CCX509TSAException(
                String.format("Помилка з'єднання з сервером позначок часу %s: %s",
                    serverAddress,
                    e.getLocalizedMessage()
                ),
                e
            );
        }
    }

    private static final String [] supportedSchemes = {"tcp", "tsa"};

    @Override
    public String[] getSupportedSchemes() {
        return supportedSchemes;
    }

    @Override
    public boolean isSchemeSupported(String scheme) {
        // Compares without regard to case. A null scheme matches nothing, so it returns false.
        String[] schemes = getSupportedSchemes();
        for (int i = 0; i < schemes.length; i++) {
            if (schemes[i].equalsIgnoreCase(scheme)) {
                return true;
            }
        }
        return false;
    }


}
