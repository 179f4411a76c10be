/*
 * Performs one request/reply exchange with a time-stamp server over a pair of streams. Each
 * message is framed as a 4-byte big-endian length that counts the type byte, then a one-byte type,
 * then the body. Both constructors run the whole exchange through init, so a constructed object
 * already holds the reply body and its type code. getResponse parses that body on demand, and the
 * raw bytes and the type stay available through the getters.
 */
package com.lorrivel.ccx509.core.tsa;

import com.lorrivel.ccx509.CCX509InvalidTimeStampFormatException;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509TimeStampRequest;
import com.lorrivel.ccx509.CCX509TimeStampResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CCX509TSAMessage {

    public static final int TYPE_MSG = 0;
    public static final int TYPE_POLLREP = 1;
    public static final int TYPE_POLLREQ = 2;
    public static final int TYPE_NEGPOLLREP = 3;
    public static final int TYPE_PARTIALMSGREP = 4;
    public static final int TYPE_FINALMSGREP = 5;
    public static final int TYPE_ERRORMSGREP = 6;

    /**
     * Upper bound in bytes on an accepted reply body; init also rejects bodies shorter than 100
     * bytes.
     */
    public static final int MAXIMUM_REPLY_SIZE = 8192;

    private int messageSize;
    private int flags;
    private byte[] response_bytes;


    public CCX509TSAMessage (OutputStream os, InputStream is, CCX509TimeStampRequest tsr)
        throws CCX509TimeStampException, CCX509TSAException {
        init(os, is, tsr.getEncoded());
    }

    public CCX509TSAMessage (OutputStream os, InputStream is, byte[] request)
        throws CCX509TimeStampException, CCX509TSAException {
        init(os, is, request);
    }

    public void init (OutputStream os, InputStream is, byte[] request)
        throws CCX509TimeStampException, CCX509TSAException {
        try {
            byte[] b = new byte[4];
            // The length includes the type byte. A 300-byte request gives 301, written as 00 00 01
            // 2D, followed by TYPE_MSG and the 300 request bytes.
            messageSize= request.length + 1;
            b[0] = (byte) (messageSize >>> 24);
            b[1] = (byte) (messageSize >>> 16);
            b[2] = (byte) (messageSize >>>  8);
            b[3] = (byte) (messageSize >>>  0);
            os.write(b);
            os.write(TYPE_MSG);
            os.write(request);
            if (is.readNBytes(b, 0, b.length) != 4) {
                throw new CCX509TSAException("Неприпустимий формат відповіді сервера позначок часу.");
            }
            messageSize = ((b[0]) << 24) |
                    ((b[1] << 16) & 0xff000) |
                    ((b[2] & 0xff) <<  8) |
                    ((b[3] & 0xff));
            // Removing the type byte leaves the body length that is read further down.
            messageSize--;
            // flags keeps the reply type so getResultCode can report it later.
            flags = is.read();
            if (messageSize > MAXIMUM_REPLY_SIZE || messageSize < 100) {
                throw new CCX509TSAException("Неприпустима довжина відповіді сервера позначок часу: " + messageSize);
            }
            // View the result code.
            switch (flags) {
                // Only a final reply carries a time-stamp response. An error reply or any other
                // type ends the exchange with an exception, and the body is left unread.
                case TYPE_FINALMSGREP :
                    break;
                case TYPE_ERRORMSGREP:
                    throw new CCX509TSAException("сервер позначок часу повернув помилку.");
                default:
                    throw new CCX509TSAException("сервер позначок часу повернув непідтримуваний тип відповіді: " + flags);
            }
            // View the result bytes.
            response_bytes = new byte[messageSize];
            int bytesRead = is.readNBytes(response_bytes, 0, response_bytes.length);
            // A stream that ends early yields a short count, which is treated as a malformed
            // reply.
            if (bytesRead != response_bytes.length) {
                throw new CCX509TSAException("Неприпустимий формат відповіді сервера позначок часу.");
            }
        }
        catch (IOException e) {
            // Stream failures are wrapped so that callers handle a single exception type.
            throw new CCX509TSAException("Помилка у роботі з сервером позначок часу: " + e, e);
        }
    }

    public CCX509TimeStampResponse getResponse () throws CCX509InvalidTimeStampFormatException {
        if (response_bytes != null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(response_bytes);
            CCX509TimeStampResponse response = new CCX509TimeStampResponse(bis);
            return response;
        }
        return null;
    }

    public byte[] get_response_bytes () {
        return response_bytes;
    }

    public int getResultCode () {
        return flags;
    }
}
