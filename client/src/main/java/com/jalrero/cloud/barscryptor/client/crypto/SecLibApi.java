/*
 * Holds one credential for a native signing library and uses it to sign buffers. init creates the
 * credential once from a user id, key directories and password. sign passes the data, plus an
 * output buffer sized by the library, to the offline signing call. release deletes the credential
 * so init can run again. The create, sign and delete calls each return an error pointer, null on
 * success, and checkError turns that pointer into a SecLibException.
 */
package com.jalrero.cloud.barscryptor.client.crypto;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import com.jalrero.cloud.barscryptor.client.crypto.dll.SecLib02;
import com.jalrero.cloud.barscryptor.client.crypto.domain.Structures;
import com.jalrero.cloud.barscryptor.client.crypto.exception.SecLibError;
import com.jalrero.cloud.barscryptor.client.crypto.exception.SecLibException;
import com.jalrero.cloud.barscryptor.client.domain.CurrentUser;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class SecLibApi {
    /**
     * Code page used to decode the library's error text.
     */
    public static final String CP_1251 = "Cp1251";
    private PointerByReference credential;
    private boolean initialized;

    /**
     * Reads the code and reason text and releases the native error before deciding anything. Only
     * a code of zero or above throws; a negative code returns normally. The thrown exception
     * carries the mapped error kind and the decoded text.
     */
    private static void checkError(Pointer error) throws SecLibException {
        int errorCode = SecLib02.INST.GetAppErrCode(error);
        Pointer err = SecLib02.INST.GetAppErrReason(error);
        String errText = "";
        if (err != null) errText = err.getString(0, CP_1251);
        SecLib02.INST.ReleaseErr(error);
        if (errorCode >= 0) {
            // drop the stored password so it is asked for again
            CurrentUser.INSTANCE.get().setPassword(null);
            log.error("Error working with SecLib02: {} - {}", SecLibError.getSecLibError(errorCode), errText);
            throw new SecLibException(SecLibError.getSecLibError(errorCode), errText);
        }
    }

    public void init(String userId, String privateKeyDir, String publicKeyDir, String password) throws SecLibException {

        // Repeated calls do nothing until release clears the flag.
        if (initialized) return;

        credential = new PointerByReference();
        Pointer error = SecLib02.INST.CreateCredentialA(credential.getPointer(),
                userId, privateKeyDir, publicKeyDir, password,
                null, null, 0, 0);

        // Set before checkError runs, so a failed creation leaves the flag false and a later init
        // tries again.
        initialized = error == null;

        if (initialized) log.info("SecLib02 context initialized");

        checkError(error);
    }

    public byte[] sign(byte[] dataToSign) throws SecLibException {
        Structures.BINARY_DATA msgBuf = new Structures.BINARY_DATA.ByReference();
        msgBuf.dwLength = dataToSign.length;
        msgBuf.pbBuffer = new Memory(msgBuf.dwLength);
        msgBuf.pbBuffer.write(0, dataToSign, 0, dataToSign.length);
        Structures.BINARY_DATA signBuf = new Structures.BINARY_DATA.ByReference();
        // The output buffer length comes from the library's size query for kind 5. The returned
        // array is cut to dwLength as it stands after the signing call.
        signBuf.dwLength = SecLib02.INST.GetDataSize(5);
        signBuf.pbBuffer = new Memory(signBuf.dwLength);

        Pointer error = SecLib02.INST.OfflineSignBufferA(credential.getValue(), msgBuf, signBuf);

        if (error == null) log.info("SecLib02 document signed");

        checkError(error);

        return signBuf.pbBuffer.getByteArray(0, signBuf.dwLength);
    }

    public void release() throws SecLibException {
        // Nothing to delete before a successful init or after an earlier release.
        if (credential == null || !initialized) return;
        Pointer error = SecLib02.INST.DeleteCredential(credential);
        // Cleared before the error check, so even a failed delete lets the next init create a new
        // credential.
        initialized = false;
        checkError(error);
    }
}
