/*
 * JNA bindings to crypt32.dll for freeing a certificate context, taking a certificate's private
 * key provider, decoding ASN.1 structures and importing a public key. Each function returns the
 * Windows BOOL as a boolean.
 */
package com.jalrero.cloud.barscryptor.client.crypto.dll;

import com.jalrero.cloud.barscryptor.client.crypto.domain.Structures;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * The Windows CryptoAPI functions of crypt32.dll that Signature calls.
 */
public interface Crypt32 extends Library {
    Crypt32 INST = Native.load("Crypt32", Crypt32.class);

    boolean CertFreeCertificateContext(Structures.CERT_CONTEXT pCertContext);

    /**
     * When pfCallerFreeProv comes back true, the caller owns the returned provider and must
     * release it with CryptReleaseContext.
     */
    boolean CryptAcquireCertificatePrivateKey(Structures.CERT_CONTEXT pCert, int dwFlags, Pointer pvParameters,
                                              PointerByReference phCryptProv, IntByReference pdwKeySpec,
                                              IntByReference pfCallerFreeProv);

    /**
     * lpszStructType is an int, so only numeric structure-type ids can be passed. A null
     * pvStructInfo asks for the size needed in pcbStructInfo.
     */
    boolean CryptDecodeObject(int dwCertEncodingType, int lpszStructType, byte[] pbEncoded, int cbEncoded,
                              int dwFlags, byte[] pvStructInfo, IntByReference pcbStructInfo);

    /**
     * pInfo carries the decoded CERT_PUBLIC_KEY_INFO bytes, as filled in by CryptDecodeObject.
     */
    boolean CryptImportPublicKeyInfo(Pointer hCryptProv, int dwCertEncodingType, byte[] pInfo,
                                     PointerByReference phKey);
}
