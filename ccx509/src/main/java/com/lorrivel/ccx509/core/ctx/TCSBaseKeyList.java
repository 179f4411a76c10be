/*
 * A Vector of key container objects of a single list kind. It is read from and written to a stream
 * as a flag byte, a 16-bit element count and then the elements. The low four bits of the flag byte
 * pick the kind, and so how each element is parsed: private key lists hold TCPrivateKey entries,
 * request and certificate lists hold DataBuffer encodings, and the Sblock list holds TCSblock
 * entries. Every byte read or written also passes through the shared CryptoState in stream order.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.DSTU4145Core.DSTUUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements storage for lists of
 * different key container objects.
 */
public class TCSBaseKeyList extends Vector
{

    public static final int bpkfEncrypted = 128;

    public static final int ucNewPrivateKeyList = 0x01;
    public static final int ucActPrivateKeyList = 0x02;
    public static final int ucRequestList = 0x03;
    public static final int ucCertificateList = 0x04;
    public static final int ucSblockList = 0x05;
    public static final int ucG28147KeyList = 0x06;
    public static final int ucPrevPrivateKeyList = 0x07;
    /**
     * Low nibble of the flag byte, holding the list type. Upper bits are kept in flags and written
     * back unchanged.
     */
    public static final int ucListTypeMask = 0x0F;

    // Списки (0x01), (0x02), (0x06), (0x07)
    // содержат ключи в структуре !TDLPrivateKey

    // Списки !CertificateList(0x04) и !RequestList(0x03)
    // представляют собой последовательность кодировок

    // Cписок !SblockList(0x05) содержит структуры !SblockStructure

    private int flags;

    /**
     * The whole int is stored as flags, so a type with upper bits set keeps them; write emits only
     * the low eight bits.
     */
    public TCSBaseKeyList(
        int type)
    {
        flags = type;
    }


    public int getFlags()
    { return flags; }


    /**
     * state must not be null. expected_type is compared with the low nibble only, so a flag byte
     * of 0x12 matches expected type 0x02.
     */
    public TCSBaseKeyList(
        InputStream is,
        CryptoState state,
        int         expected_type
        )
        throws IOException
    {
        // Read flags
        flags = CtxUtils.readByte(is);
        state.update(flags);
        if ((flags & ucListTypeMask) != expected_type)
            { throw new IOException(
                "Неприпустимий тип списку у контейнері. Запитуваний тип "
                    + expected_type + ", знайдений: " + (flags & ucListTypeMask)
                    + ", flags=0x" + DSTUUtils.toHex((int)flags) + "."); }

        // Read the number objects
        byte[] b = new byte[2];
        // The count is two bytes, low byte first: bytes 0x05 0x01 give 0x0105 = 261 elements. A
        // read that returns other than two bytes throws, and a count of zero leaves the list
        // empty.
        if (b.length != is.read(b))
          { throw new IOException(
            "Помилка завантаження ключового контейнера."); }
        state.update(b);
        int count = ((b[1] << 8) & 0xFF00) | ((b[0]) & 0xFF);

        for (int i = 0; i != count; i++)
        {
            //Read objects
            switch (flags & ucListTypeMask)
            {
                case ucNewPrivateKeyList:
                case ucActPrivateKeyList:
                case ucG28147KeyList:
                case ucPrevPrivateKeyList:
                    //ПриватКлючи
                    TCPrivateKey priKey = TCPrivateKey.getInstance(is, state);
                    add(priKey);
                    break;

                case ucRequestList:
                case ucCertificateList:
                    //Сырые данные общим числом count
                    DataBuffer buff = DataBuffer.readLarge(is, state);
                    add(buff);
                    break;

                case ucSblockList:
                    // Sblock entries in a list are always read with encrypted data, matching write
                    // below.
                    TCSblock Sblock = new TCSblock(is, state, true); //!!!crypt true!!!
                    add(Sblock);
                    break;

                default:
                    throw new IOException(
                        "Помилка у ключовому контейнері. Невідомий тип об'єкту "
                            + (flags & ucListTypeMask));
            }
        }
    }


    /**
     * Writes back the stored flags and writes elementCount in the same low-byte-first layout, so
     * only the low 16 bits of a larger size survive. Each element must be of the class its list
     * type expects, or the cast throws ClassCastException.
     */
    public void write(
        OutputStream os,
        CryptoState  state
        ) throws IOException
    {
        os.write(flags);

        state.update(flags);

        byte[] b = new byte[2];
        b[0] = (byte) (elementCount & 0xFF);
        b[1] = (byte)((elementCount >>> 8) & 0xFF);
        os.write(b);
        state.update(b);

        Enumeration e = elements();

        while (e.hasMoreElements())
        {
            //Write objects
            switch (flags & ucListTypeMask)
            {
                case ucNewPrivateKeyList:
                case ucActPrivateKeyList:
                case ucG28147KeyList:
                case ucPrevPrivateKeyList:
                    //ПриватКлючи
                    TCPrivateKey priKey = (TCPrivateKey)e.nextElement();
                    priKey.write(os, state);
                    break;

                case ucRequestList:
                case ucCertificateList:
                    //Сырые данные общим числом count
                    DataBuffer buff = (DataBuffer)e.nextElement();
                    buff.writeLarge(os, state);
                    break;

                case ucSblockList:
                    TCSblock Sblock = (TCSblock)e.nextElement();
                    Sblock.write(os, state, true);
                    break;

                default:
                    throw new IOException(
                        "Помилка у ключовому контейнері. Невідомий тип об'єкту "
                            + (flags & ucListTypeMask));
            }
        }
    }
}
