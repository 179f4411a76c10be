/*
 * Wraps an identifier in a DataBuffer and moves it to and from a container stream as a small
 * buffer that also passes through a CryptoState. It can be built from raw bytes, from a
 * KeyIdentifier's bytes, by reading a stream, or by createId, which stores the result of
 * CtxUtils.dataSelfImit over the given data.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.core.certs.KeyIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TCIdentifier
{
    protected DataBuffer id;

    // ctor.
    public TCIdentifier(InputStream is,
                        CryptoState state)
           throws IOException
    {
        // Reads one small buffer, the same form that write produces.
        id = DataBuffer.readSmall(is, state);
    }

    /**********************************************************************
     * <p>Створює ідентифікатор із даних.</p>
     *
     * @param data дані, над якими необхідно побудувати ідентифікатор.
     * @return ідентифікатор.
     **********************************************************************/
    static TCIdentifier createId(byte[] data)
    {
        return new TCIdentifier(CtxUtils.dataSelfImit(data));
    }

    // ctor.
    public TCIdentifier(byte[] id)
    {
        this.id = new DataBuffer(id);
    }

    // ctor.
    public TCIdentifier(KeyIdentifier id)
    {
        this.id = new DataBuffer(id.getBytes());
    }

    public byte[] getBytes()
    {
        return this.id.getData();
    }

    /**
     * Static form of the stream constructor; it reads the identifier and feeds its bytes through
     * state in the same way.
     */
    public static final TCIdentifier read(InputStream is, CryptoState state)
        throws IOException
    {
        return new TCIdentifier(is, state);
    }

    public void write(OutputStream os, CryptoState state)
        throws IOException
    {
        id.writeSmall(os, state);
    }
}
