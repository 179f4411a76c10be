package ua.lorrivel.scm.cont;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Читання полів записів cPKI. Багатобайтові поля записані молодшим байтом першим (little-endian),
 * як у структурах носія; так, сигнатура 0x63504B49 ('cPKI') лежить у даних як байти 49 4B 50 63.
 */
public class IOHelper
{
    private IOHelper()
    {
    }

    public static int read_int(InputStream is) throws IOException
    {
        int b0 = read_unsigned_byte(is);
        int b1 = read_unsigned_byte(is);
        int b2 = read_unsigned_byte(is);
        int b3 = read_unsigned_byte(is);
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    /**
     * Кінець потоку дає EOFException.
     */
    static int read_unsigned_byte(InputStream is) throws IOException
    {
        int b = is.read();
        if(b < 0)
            throw new EOFException("Несподіваний кінець даних ключового контейнера.");
        return b;
    }
}
