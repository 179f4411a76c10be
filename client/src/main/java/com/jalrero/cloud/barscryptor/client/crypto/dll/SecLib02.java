/*
 * JNA binding to the SecLib02 signing library: create a credential, sign a buffer offline, read
 * and free error handles, and delete the credential. The process must be 32-bit to load it.
 */
package com.jalrero.cloud.barscryptor.client.crypto.dll;

import com.jalrero.cloud.barscryptor.client.crypto.domain.Structures;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * The NBU signing library SecLib02 (a 32-bit Windows DLL). Each call that can fail returns an
 * error handle: null on success, else read with GetAppErrCode / GetAppErrReason and freed with
 * ReleaseErr.
 */
public interface SecLib02 extends Library {
    /**
     * Loading fails when the JVM architecture does not match the DLL's.
     */
    SecLib02 INST = Native.load("SecLib02", SecLib02.class);

    Pointer CreateCredentialA(Pointer credential, String userId, String privateKeyStore, String publicKeyDir,
                              String password, Pointer reserved1, Pointer reserved2, int reserved3, int reserved4);

    /**
     * out is filled by the library. The memory it then points to is not owned by the Java side.
     */
    Pointer OfflineSignBufferA(Pointer credential, Structures.BINARY_DATA in, Structures.BINARY_DATA out);

    /**
     * Returns a size for a library data type code, used to size native buffers.
     */
    int GetDataSize(int dataType);

    int GetAppErrCode(Pointer error);

    /**
     * The reason is read from the error handle, so it must be read before ReleaseErr frees that
     * handle.
     */
    Pointer GetAppErrReason(Pointer error);

    void ReleaseErr(Pointer error);

    /**
     * Takes the credential by reference, so the library can clear the caller's handle.
     */
    Pointer DeleteCredential(PointerByReference credential);
}
