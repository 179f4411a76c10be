/*
 * Declares a JNA binding to Windows CryptoAPI entry points, loaded once into the shared INST
 * instance. Handles are passed as Pointer, handles a function creates come back through
 * PointerByReference, and lengths that a function both reads and writes go through IntByReference.
 * CryptoAPI expects a provider context to be acquired first, then keys and hashes made from it,
 * and each key, hash and context to be destroyed or released after use.
 */
package com.jalrero.cloud.barscryptor.client.crypto.dll;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * The Windows CryptoAPI functions of advapi32.dll that Signature calls.
 */
public interface Advapi32 extends Library {
    /**
     * The library is loaded once, when the interface is first used; if it cannot be found, JNA
     * throws at that point and every later use fails the same way.
     */
    Advapi32 INST = Native.load("Advapi32", Advapi32.class);

    boolean CryptAcquireContextA(PointerByReference phProv, String szContainer, String szProvider, int dwProvType,
                                 int dwFlags);

    boolean CryptGetUserKey(Pointer hProv, int dwKeySpec, PointerByReference phUserKey);

    boolean CryptGenKey(Pointer hProv, int algId, int dwFlags, PointerByReference phKey);

    boolean CryptCreateHash(Pointer hProv, int algId, int hKey, int dwFlags, PointerByReference phHash);

    boolean CryptHashData(Pointer hHash, Pointer pbData, int dwDataLen, int dwFlags);

    /**
     * pdwDataLen is read and written: it holds the buffer size on entry and the written or
     * required size on return.
     */
    boolean CryptGetHashParam(Pointer hHash, int dwParam, Pointer pbData, IntByReference pdwDataLen, int dwFlags);

    /**
     * The A suffix picks the ANSI variant, so JNA converts the String arguments to narrow C
     * strings.
     */
    boolean CryptSignHashA(Pointer hHash, int dwKeySpec, String szDescription, int dwFlags, Pointer pbSignature,
                           IntByReference pdwSigLen);

    boolean CryptVerifySignatureA(Pointer hHash, byte[] pbSignature, int dwSigLen, Pointer hPubKey,
                                  String szDescription, int dwFlags);

    boolean CryptReleaseContext(Pointer hProv, int dwFlags);

    boolean CryptDestroyKey(Pointer hKey);

    boolean CryptDestroyHash(Pointer hHash);
}
