/*
 * Keeps a key container entirely in memory. The constructors load its bytes, and get_input_stream
 * returns a new reader over a copy of them on each call. get_output_stream starts a new empty
 * buffer that replaces the old content. Deleting does nothing, and both flag methods report 0.
 */
package com.lorrivel.ccx509.core.utils;

import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.CCX509RuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArrayContainerIO implements CCX509KeyContainerIO {

    protected ByteArrayOutputStream os;

    /**
     * Needs data loaded first: an instance from the no-argument constructor has no buffer until
     * get_output_stream is called.
     */
    public byte[] getBytes() {
        return this.os.toByteArray();
    }

    public ByteArrayContainerIO() {
        this.os = null;
    }

    /**
     * Reads the stream to its end but leaves closing it to the caller.
     */
    public ByteArrayContainerIO(InputStream container) throws IOException {
        this.os = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies the whole stream, reading until it reports end of data.
        int bytesRead;
        while ((bytesRead = container.read(buffer)) != -1) {
            os.write(buffer, 0, bytesRead);
        }
    }

    public ByteArrayContainerIO(byte[] image) {
        this.os = new ByteArrayOutputStream();

        try {
            os.write(image);
        } catch (IOException e) {
            throw new CCX509RuntimeException(e);
        }
    }

    @Override
    public InputStream get_input_stream() throws IOException {
        if (this.os != null) {
            return new ByteArrayInputStream(this.os.toByteArray());
        } else {
            throw new IOException("No data yet.");
        }
    }

    @Override
    public OutputStream get_output_stream() throws IOException {
        this.os = new ByteArrayOutputStream();
        return this.os;
    }

    @Override
    public void invalidate_and_delete() throws IOException {
    }

    @Override
    public int get_is_flags() {
        return 0;
    }

    @Override
    public int get_os_flags() {
        return 0;
    }

}
