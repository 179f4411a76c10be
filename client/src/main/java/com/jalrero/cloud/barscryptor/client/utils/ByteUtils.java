/*
 * Compresses and decompresses byte arrays in zlib format with java.util.zip. The output of
 * compress is the input of decompress.
 */
package com.jalrero.cloud.barscryptor.client.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib compression of the data exchanged with the dispatcher. Null stays null.
 */
public class ByteUtils {

    public static byte[] compress(byte[] data) throws IOException {
        if (data == null) {
            return null;
        }
        // Default compression level, zlib wrapper included.
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // Sized to the input, since compressed data is usually no larger.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(data.length)) {
            byte[] buffer = new byte[8192];
            // deflate may need several passes of 8192 bytes. finished() turns true only after all
            // input and the trailer have been written.
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            deflater.end();
            return out.toByteArray();
        }
    }

    public static byte[] decompress(byte[] data) throws IOException, DataFormatException {
        if (data == null) {
            return null;
        }
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(data.length)) {
            byte[] buffer = new byte[8192];
            // The output may take several 8192-byte passes.
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // A truncated or dictionary-bound stream leaves inflate returning 0 while not
                // finished. Without this check the loop would spin forever.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("Incomplete zlib data");
                }
                out.write(buffer, 0, count);
            }
            inflater.end();
            return out.toByteArray();
        }
    }
}
