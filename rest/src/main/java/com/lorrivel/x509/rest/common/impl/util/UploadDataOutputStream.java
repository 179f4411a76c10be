package com.lorrivel.x509.rest.common.impl.util;

import java.io.ByteArrayOutputStream;

/**
 * Uploaded bytes, readable in place: the first getValidByteNumber() bytes of getByteBuffer().
 */
public class UploadDataOutputStream extends ByteArrayOutputStream {

    /**
     * aExpectedSize is the request's content length; an unknown length (-1) starts small.
     */
    public UploadDataOutputStream(int aExpectedSize) {
        super(aExpectedSize > 0 ? aExpectedSize : 1024);
    }

    public synchronized byte[] getByteBuffer() {
        return buf;
    }

    public synchronized int getValidByteNumber() {
        return count;
    }
}
