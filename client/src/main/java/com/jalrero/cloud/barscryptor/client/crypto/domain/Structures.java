/*
 * JNA mappings of CERT_CONTEXT and of SecLib02's BINARY_DATA. Field order follows the native
 * layout through @FieldOrder.
 */
package com.jalrero.cloud.barscryptor.client.crypto.domain;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * Native structures of Windows CryptoAPI and of the SecLib02 library.
 */
public class Structures {

    /**
     * CERT_CONTEXT of wincrypt.h.
     */
    @Structure.FieldOrder({"dwCertEncodingType", "pbCertEncoded", "cbCertEncoded", "pCertInfo", "hCertStore"})
    public static class CERT_CONTEXT extends Structure {
        // Together with cbCertEncoded, points at the DER bytes of the certificate in native
        // memory.
        public int dwCertEncodingType;
        public Pointer pbCertEncoded;
        public int cbCertEncoded;
        public Pointer pCertInfo;
        public Pointer hCertStore;

        public CERT_CONTEXT() {
        }

        // Maps this structure onto existing native memory, and read() copies the fields at once,
        // so they are valid right after construction.
        public CERT_CONTEXT(Pointer pointer) {
            super(pointer);
            read();
        }
    }

    /**
     * A buffer handed to SecLib02: its length and its memory.
     */
    @Structure.FieldOrder({"dwLength", "pbBuffer"})
    public static class BINARY_DATA extends Structure {
        // Count of bytes at pbBuffer.
        public int dwLength;
        public Pointer pbBuffer;

        // Used where the native side expects a pointer to a BINARY_DATA rather than the structure
        // by value.
        public static class ByReference extends BINARY_DATA implements Structure.ByReference {
        }
    }
}
