/*
 * Reads little-endian fields from a stream while keeping a running CRC32 over every byte read.
 * read_short and read_int are built from read_byte, and read takes a whole block before updating
 * the checksum. The only state is the crc32 field, set by the constructor or by reset and advanced
 * one byte at a time through the shared calccrc32 function. The read_* calls must therefore follow
 * the order of the bytes in the data.
 */
package ua.lorrivel.scm.cont;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * CRC32 над даними, що читаються з потоку: кожен метод read_* читає поле (як IOHelper, молодший
 * байт першим) і додає прочитані байти до контрольної суми.
 * <p>
 * Алгоритм і таблиця ті самі, що в com.lorrivel.ccx509.core.ctx.Crc32Engine, і значення
 * зберігається в тому ж вигляді; з початковим значенням 0 результат збігається зі стандартним
 * CRC-32 (java.util.zip.CRC32).
 */
public class Crc32Engine
{
    private int crc32;

    public Crc32Engine(int initial_value)
    {
        reset(initial_value);
    }

    public void reset(int initial_value)
    {
        crc32 = initial_value;
    }

    public int get_crc32()
    {
        return crc32;
    }

    public byte read_byte(InputStream is) throws IOException
    {
        int b = IOHelper.read_unsigned_byte(is);
        update(b);
        return (byte) b;
    }

    public short read_short(InputStream is) throws IOException
    {
        // Example: bytes 34 12 give b0 = 0x34 and b1 = 0x12, so the result is 0x1234.
        int b0 = read_byte(is) & 0xff;
        int b1 = read_byte(is) & 0xff;
        return (short) (b0 | (b1 << 8));
    }

    public int read_int(InputStream is) throws IOException
    {
        int b0 = read_byte(is) & 0xff;
        int b1 = read_byte(is) & 0xff;
        int b2 = read_byte(is) & 0xff;
        int b3 = read_byte(is) & 0xff;
        // Example: bytes 49 4B 50 63 give 0x63504B49. Because b3 << 24 can set the sign bit,
        // values above 0x7FFFFFFF come back negative.
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    /**
     * Читає рівно size байтів; кінець потоку раніше дає EOFException.
     */
    public byte[] read(InputStream is, int size) throws IOException
    {
        byte[] data = new byte[size];
        int off = 0;
        while(off < size)
        {
            // InputStream.read may return fewer bytes than asked, so the loop repeats until size
            // bytes are in. A size of zero skips the loop and returns an empty array with crc32
            // unchanged.
            int n = is.read(data, off, size - off);
            if(n < 0)
                throw new EOFException("Несподіваний кінець даних ключового контейнера.");
            off += n;
        }
        // The checksum is updated only after the whole block has arrived, so a stream that ends
        // early throws before crc32 changes.
        for(byte b : data)
            update(b);
        return data;
    }

    private void update(int b)
    {
        crc32 = com.lorrivel.ccx509.core.ctx.Crc32Engine.calccrc32(crc32, b);
    }
}
