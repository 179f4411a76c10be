/*
 * Static helpers for reading container fields. read_int hands the work to StreamUtils.readInt32,
 * and read_unsigned_byte turns end of stream into EOFException, so callers never receive -1 as a
 * data byte.
 */
package ua.lorrivel.scm.cont;

import com.lorrivel.ccx509.core.utils.StreamUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Читання полів записів cPKI. Багатобайтові поля записані молодшим байтом першим (little-endian),
 * як у структурах носія; так, сигнатура 0x63504B49 ('cPKI') лежить у даних як байти 49 4B 50 63.
 */
public class IOHelper
{
    /**
     * The private constructor means the class is only a holder of static methods and is never
     * instantiated.
     */
    private IOHelper()
    {
    }

    public static int read_int(InputStream is) throws IOException
    {
        return StreamUtils.readInt32(is);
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
