/*
 * Parses a chained cPKI key container: a series of 19-byte headers, each checked by magic, version
 * and CRC32, pointing at its key data and at the next header. read_all collects every key, or one
 * type, from a stream. read_key(InputStream) returns the first key of an exact type.
 * read_key(ScmSession) either parses the whole container read from the session or, for
 * MEDIA_AUTHOR_LEGACY, fetches headers and the matched key data piece by piece.
 */
package ua.lorrivel.scm.cont;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmMediaType;
import ua.lorrivel.scm.ScmSession;

public class ScmCPKIKeyReader
{
    final protected static int HEADER_MAGIC = 0x63504B49; // ASCII "cPKI"

    /**
     * A requested_type of 0 matches every key; any other value keeps only keys whose header type
     * equals it. The result is an empty array when nothing matches.
     */
    public static ScmCPKIKey[] read_all(InputStream iis, int requested_type) throws IOException
    {
        BufferedInputStream is = new BufferedInputStream(iis);
        // mark() is only ever called again right after reset(), so the mark stays at the stream
        // start. Every header offset therefore counts from the container's first byte; for
        // example, next_header_offset 64 puts the next header at byte 64.
        is.mark(Integer.MAX_VALUE);
        Vector<ScmCPKIKey> key_list = new Vector<ScmCPKIKey>();
        Crc32Engine crc32 = new Crc32Engine(0);

        while(true)
        {
            // Reset per header so the checksum covers only this header's 15 bytes from magic
            // through key_real_size; the stored CRC is read through IOHelper and stays out of it.
            crc32.reset(0);

            int org_crc32 = IOHelper.read_int(is);
            int magic = crc32.read_int(is);
            if(magic != HEADER_MAGIC)
                throw new IOException("Неизвестный формат ключевого контейнера.");

            // Only version byte 100 is accepted. The error message splits the byte as major.minor,
            // so 101 would show as 1.1.
            byte version = crc32.read_byte(is);
            if(version != 100)
                throw new IOException("Неподдерживаемая версия формата ключевого контейнера: " + (version / 100) + "." + (version % 100));

            // Читаем данные заголовка
            short next_header_offset = crc32.read_short(is);
            short key_type = crc32.read_short(is);
            short key_data_offset = crc32.read_short(is);
            short key_size = crc32.read_short(is);
            short key_real_size = crc32.read_short(is);

            // Проверка целостности данных заголовка
            if(crc32.get_crc32() != org_crc32)
                throw new IOException("Несовпадение CRC32 заголовка ключевой записи");

            // do/while(false) is a block that break can leave, so a type mismatch skips straight
            // to the next-header step.
            do
            {
                // Если не указан желаемый тип ключа, или его тип совпадает с запрашиваемым, то читаем ключ
                if(requested_type != 0 && requested_type != key_type)
                    break;

                // Rewinds to the container start before skipping key_data_offset. Re-marking at
                // the same point keeps later resets returning there.
                is.reset();
                is.mark(Integer.MAX_VALUE);

                // Читаем секцию с данными ключа
                is.skip(key_data_offset);
                byte[] key_data = crc32.read(is, key_size);;

                ScmCPKIKey key = new ScmCPKIKey(key_type, key_data, key_real_size);
                key_list.add(key);

            }while(false);

            // Если нет дополнительного заголовка, то выходим из цикла
            if(next_header_offset <= 0)
                break;

            // Переходим к следующему заголовку
            is.reset();
            is.mark(Integer.MAX_VALUE);
            is.skip(next_header_offset);
        }

        ScmCPKIKey[] key_array = new ScmCPKIKey[key_list.size()];
        return key_list.toArray(key_array);
    }

    /**
     * Unlike read_all, 0 is not a wildcard here. Only a key whose header type equals
     * requested_type is returned, the first one found, and null means the chain ended with no
     * match.
     */
    public static ScmCPKIKey read_key(InputStream iis, int requested_type) throws IOException
    {
        BufferedInputStream is = new BufferedInputStream(iis);
        is.mark(Integer.MAX_VALUE);
        Crc32Engine crc32 = new Crc32Engine(0);

        while(true)
        {
            crc32.reset(0);

            int org_crc32 = IOHelper.read_int(is);
            int magic = crc32.read_int(is);
            if(magic != HEADER_MAGIC)
                throw new IOException("Неизвестный формат ключевого контейнера.");

            byte version = crc32.read_byte(is);
            if(version != 100)
                throw new IOException("Неподдерживаемая версия формата ключевого контейнера: " + (version / 100) + "." + (version % 100));

            // Читаем данные заголовка
            short next_header_offset = crc32.read_short(is);
            short key_type = crc32.read_short(is);
            short key_data_offset = crc32.read_short(is);
            short key_size = crc32.read_short(is);
            short key_real_size = crc32.read_short(is);

            // Проверка целостности данных заголовка
            if(crc32.get_crc32() != org_crc32)
                throw new IOException("Несовпадение CRC32 заголовка ключевой записи");

            do
            {
                // Если тип ключа совпадает с запрашиваемым, то читаем ключ
                if(requested_type != key_type)
                    break;

                is.reset();
                is.mark(Integer.MAX_VALUE);

                // Читаем секцию с данными ключа
                is.skip(key_data_offset);
                byte[] key_data = crc32.read(is, key_size);;

                ScmCPKIKey key = new ScmCPKIKey(key_type, key_data, key_real_size);
                return key;

            }while(false);

            // Если нет дополнительного заголовка, то выходим из цикла
            if(next_header_offset <= 0)
                break;

            // Переходим к следующему заголовку
            is.reset();
            is.mark(Integer.MAX_VALUE);
            is.skip(next_header_offset);
        }

        return null;
    }

    public static ScmCPKIKey read_key(ScmSession session, int requested_type) throws IOException, ScmException
    {
        // Any medium other than MEDIA_AUTHOR_LEGACY is read whole as the container named by "ctx"
        // and "CPKI", then parsed by the stream read_key.
        if(session.get_media_type() != ScmMediaType.MEDIA_AUTHOR_LEGACY)
        {
            byte[] data = session.read_container("ctx", "CPKI");
            ByteArrayInputStream is = new ByteArrayInputStream(data);
            return read_key(is, requested_type);
        }

        // For MEDIA_AUTHOR_LEGACY the walk starts at offset 0 and passes header offsets straight
        // to read_container_part, so only headers and the matched key's bytes are fetched.
        int next_header_offset = 0;
        Crc32Engine crc32 = new Crc32Engine(0);
        do
        {
            // 19 bytes is one full header: 4 of stored CRC, 4 of magic, 1 of version and five
            // 2-byte shorts.
            byte[] header_bytes = session.read_container_part(next_header_offset, 19);
            ByteArrayInputStream is = new ByteArrayInputStream(header_bytes);

            crc32.reset(0);

            int org_crc32 = IOHelper.read_int(is);
            int magic = crc32.read_int(is);
            if(magic != HEADER_MAGIC)
                throw new IOException("Неизвестный формат ключевого контейнера.");

            byte version = crc32.read_byte(is);
            if(version != 100)
                throw new IOException("Неподдерживаемая версия формата ключевого контейнера: " + (version / 100) + "." + (version % 100));

            // Читаем данные заголовка
            next_header_offset = crc32.read_short(is);
            short key_type = crc32.read_short(is);
            short key_data_offset = crc32.read_short(is);
            short key_size = crc32.read_short(is);
            short key_real_size = crc32.read_short(is);

            // Проверка целостности данных заголовка
            if(crc32.get_crc32() != org_crc32)
                throw new IOException("Несовпадение CRC32 заголовка ключевой записи.");

            if(requested_type == key_type)
            {
                byte[] key_data = session.read_container_part(key_data_offset, key_size);
                ScmCPKIKey key = new ScmCPKIKey(key_type, key_data, key_real_size);
                return key;
            }

        }while(next_header_offset != 0);

        // Reached when the header whose next offset is 0 was not of the requested type.
        return null;
    }
}
