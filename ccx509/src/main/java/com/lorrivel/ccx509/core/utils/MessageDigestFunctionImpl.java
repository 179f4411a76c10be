/*
 * Computes a digest over one stream through MessageDigestGenerator, for the algorithm whose
 * identifier bytes are passed to digest. The stream is fixed at construction and must not be null.
 */
package com.lorrivel.ccx509.core.utils;

import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.MessageDigestGenerator;

import java.io.IOException;
import java.io.InputStream;

public class MessageDigestFunctionImpl implements MessageDigestFunction {

    private InputStream dataStream;

    public MessageDigestFunctionImpl(InputStream is) {
        if (is == null) {
            throw new NullPointerException("is");
        }

        this.dataStream = is;
    }

    @Override
    public final byte[] digest(byte[] algIdBytes) throws IOException {
        try {
            return MessageDigestGenerator.createDigest(algIdBytes, this.dataStream);
        } catch (CCX509Exception e) {
            // Library errors become IOException, with the original exception kept as the cause.
            throw new IOException(e.getLocalizedMessage(), e);
        }
    }
}
