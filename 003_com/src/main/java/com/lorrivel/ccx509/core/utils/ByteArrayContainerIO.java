/*
 * Holds a key container image in memory. The data comes from a byte array, from an input stream
 * read to its end, or from bytes written to the stream that get_output_stream hands out;
 * get_input_stream and getBytes read it back as copies. invalidate_and_delete does nothing and
 * both flag getters return 0.
 */
package com.lorrivel.ccx509.core.utils;

import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.CCX509RuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArrayContainerIO implements CCX509KeyContainerIO
{

    public byte[] getBytes()
    {
        return this.os.toByteArray();
    }

    /**
     * With this constructor os stays null, so get_input_stream throws an IOException until
     * get_output_stream has been called.
     */
    public ByteArrayContainerIO()
    {
        this.os = null;
    }

    public ByteArrayContainerIO(InputStream container) throws IOException
    {
        this.os = new ByteArrayOutputStream();
        {
            byte[] buffer = new byte[4096];
            int bytesRead;
            // Copies in 4096-byte chunks until read returns -1; the source stream is not closed
            // here.
            while ((bytesRead = container.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
        }
    }

    public ByteArrayContainerIO(byte[] image)
    {
        this.os = new ByteArrayOutputStream();
        try {
            os.write(image);
        } catch (IOException ex) {
            throw new CCX509RuntimeException(ex);
        }
    }

    @Override
    public InputStream get_input_stream() throws IOException
    {
        if (null != this.os) {

            return new ByteArrayInputStream(this.os.toByteArray());
        }

        throw new IOException("No data yet.");
    }

    @Override
    public OutputStream get_output_stream() throws IOException
    {
        // Each call drops the earlier content and starts an empty buffer, so readers see only what
        // was written after the latest call.
        this.os = new ByteArrayOutputStream();
        return this.os;
    }

    @Override
    public void invalidate_and_delete() throws IOException
    {
    }

    @Override
    public int get_is_flags()
    {
        return 0;
    }

    @Override
    public int get_os_flags()
    {
        return 0;
    }

    protected ByteArrayOutputStream os;

}
