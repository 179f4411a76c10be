/*
 * Thin JNA wrappers over Windows CryptoAPI functions in advapi32 and crypt32. Most methods make
 * one native call, throw MCAPIException when it reports failure, and return the same by-reference
 * holder they were given, now holding the handle. Variable-length outputs such as the hash value,
 * signature and decoded key info use one call that reports the size and a second that fills a
 * buffer of that size. Signatures leave this class in reversed byte order, and CryptoApi.verify
 * reverses them again before verification.
 */
package com.jalrero.cloud.barscryptor.client.crypto;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.jalrero.cloud.barscryptor.client.crypto.dll.Advapi32;
import com.jalrero.cloud.barscryptor.client.crypto.dll.Crypt32;
import com.jalrero.cloud.barscryptor.client.crypto.domain.Structures;
import com.jalrero.cloud.barscryptor.client.crypto.exception.MCAPIException;

import java.security.PublicKey;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Signature {

    /**
     * The exception names only the provider; the container name, type and flags are not reported.
     */
    public PointerByReference cryptAcquireContext(PointerByReference provider, String containerName, String providerName, int providerType, int cryptType) throws MCAPIException {

        if(!Advapi32.INST.CryptAcquireContextA( provider, containerName, providerName, providerType, cryptType)){
            throw new MCAPIException("Cannot find provider: "+providerName);
        }
        return  provider;
    }

    /**
     * Throws only when neither lookup succeeds; on success the holder passed in carries the key
     * handle.
     */
    public PointerByReference cryptGetUserKey(Pointer provider, PointerByReference key) throws MCAPIException {

        // try key type 2 first, then fall back to key type 1
        int keyType= 2;
        if(!Advapi32.INST.CryptGetUserKey(provider, keyType,key)) {

            keyType=1;
            if(!Advapi32.INST.CryptGetUserKey(provider, keyType,key)){

                throw new MCAPIException("CryptGetUserKey Error");
            }
        }
        return key;
    }

    /**
     * Generates a new key of algId with flags 0 into the given holder; its failure message is the
     * same text cryptGetUserKey uses.
     */
    public PointerByReference cryptGenKey(Pointer provider, int algId, PointerByReference key) throws MCAPIException {

        if(!Advapi32.INST.CryptGenKey(provider, algId,0,key)) {
            throw new MCAPIException("CryptGetUserKey Error");
        }
        return key;
    }

    /**
     * Creates an unkeyed hash object (key handle 0, flags 0), and its handle is returned in the
     * same holder.
     */
    public PointerByReference cryptCreateHash(Pointer provider, int algId, PointerByReference hash) throws MCAPIException {

        if(!Advapi32.INST.CryptCreateHash(provider, algId,0,0,hash)) {
            throw new MCAPIException("CryptCreateHash Error");
        }
        return hash;
    }
    public void cryptHashData(Pointer hash, Pointer data, int dataLength) throws MCAPIException {

        // Adds dataLength bytes starting at data to the hash object, with flags 0.
        if(!Advapi32.INST.CryptHashData(hash,data,dataLength,0)) {
            throw new MCAPIException("CryptHashData Error");
        }

    }
    /**
     * The hash value (HP_HASHVAL, 2), with the same two-call pattern as cryptSignHash.
     */
    public byte[] cryptGetHashValue(Pointer hash) throws MCAPIException {
        IntByReference dwHashLen = new IntByReference();
        // The first call, with a null buffer, only sets dwHashLen. The copy uses the length as it
        // stands after the second call.
        if (Advapi32.INST.CryptGetHashParam(hash, 2, null, dwHashLen, 0)) {
            Pointer hashPtr = new Memory(dwHashLen.getValue());
            if (Advapi32.INST.CryptGetHashParam(hash, 2, hashPtr, dwHashLen, 0)) {
                return hashPtr.getByteArray(0, dwHashLen.getValue());
            }
        }
        throw new MCAPIException("CryptGetHashParam Error");
    }

    /**
     * When either call fails, the Windows last-error code is formatted into the exception message.
     */
    public byte[] cryptSignHash(Pointer hash,int keySpec) throws MCAPIException {

        // first call only queries the signature length
        IntByReference dwSigLen=new IntByReference();
        if(Advapi32.INST.CryptSignHashA(hash,keySpec,null,0,null,dwSigLen)){

            int signLen = dwSigLen.getValue();
            Pointer signPtr=new Memory(signLen);
            // signLen stays at the value from the size query and is not reread, so all signLen
            // bytes are copied.
            if(Advapi32.INST.CryptSignHashA(hash,keySpec,null,0,signPtr,dwSigLen)){
                // the signature comes back in reversed byte order
                byte [] sign = new byte[signLen];
                for(int n=0;n<signLen;n++){
                    // Byte n takes position signLen-1-n: for a length of 4, buffer bytes b0 b1 b2
                    // b3 become b3 b2 b1 b0.
                    sign[n]=signPtr.getByte(signLen-1-n);
                }
                log.debug("OK Sign length: {}",signLen);
                return sign;
            }else{
                int err = Kernel32.INSTANCE.GetLastError();
                log.error("CryptSignHash Error {}",Integer.toHexString(Native.getLastError()));
                throw new MCAPIException("CryptSignHash Error -> "+ Kernel32Util.formatMessageFromLastErrorCode(err));
            }
        }else {
            int err = Kernel32.INSTANCE.GetLastError();
            log.error("CryptSignHash Error {}",Integer.toHexString(Native.getLastError()));
            throw new MCAPIException("CryptSignHash Error -> "+ Kernel32Util.formatMessageFromLastErrorCode(err));
        }
    }

    /**
     * Makes a single signing call into a fixed 2048-byte buffer. The returned array has the
     * length written back by the call, reversed from the buffer.
     */
    public byte[] cryptHash(Pointer hash,int keySpec) throws MCAPIException {


        IntByReference dwSigLen=new IntByReference();
        dwSigLen.setValue(2048);
        int signLen = dwSigLen.getValue();
        Pointer signPtr=new Memory(dwSigLen.getValue());
        // Unlike cryptSignHash there is no size query, so the call fails if the signature needs
        // more than 2048 bytes.
        if(Advapi32.INST.CryptSignHashA(hash,keySpec,null,0,signPtr,dwSigLen)){

            // The length written back decides how many bytes are reversed, e.g. 64 out of the 2048
            // allocated.
            signLen = dwSigLen.getValue();
            byte [] sign = new byte[signLen];
            for(int n=0;n<signLen;n++){
                sign[n]=signPtr.getByte(signLen-1-n);
            }
            log.debug("OK Sign length: {}",signLen);
            return sign;
        }else{
            log.error("CryptSignHash Error {}",Integer.toHexString(Native.getLastError()));
            int err = Kernel32.INSTANCE.GetLastError();
            throw new MCAPIException("CryptSignHash Error -> "+ Kernel32Util.formatMessageFromLastErrorCode(err));
        }
    }

    /**
     * Returns the native result directly: false covers both a wrong signature and a failed call,
     * and nothing is thrown.
     */
    public boolean cryptVerifySignature(Pointer hash, byte[] signature, int dataLength, Pointer publicKey) {

        return Advapi32.INST.CryptVerifySignatureA(hash, signature, dataLength, publicKey, null, 0);
    }

    public PointerByReference cryptAcquireCertificatePrivateKey(Structures.CERT_CONTEXT certContext, PointerByReference provRef , IntByReference keySpec) throws MCAPIException {
        // Flags are 0; on success provRef holds the provider handle for the certificate's key and
        // keySpec receives that key's spec.
        if ( !Crypt32.INST.CryptAcquireCertificatePrivateKey(certContext, 0, null ,provRef, keySpec, null) ){
            throw new MCAPIException("CryptAcquireCertificatePrivateKey");
        }
        return provRef;
    }

    public byte[] cryptDecodeObject(PublicKey publicKey) throws MCAPIException {
        // 1 = X509_ASN_ENCODING, 8 = X509_PUBLIC_KEY_INFO; first call only queries the size
        IntByReference keyInfoSize=new IntByReference();
        if(!Crypt32.INST.CryptDecodeObject(1,8, publicKey.getEncoded(),publicKey.getEncoded().length,0,null,keyInfoSize)){
            throw new MCAPIException("CryptDecodeObject");
        }

        // The second call fills a byte array of the reported size, which holds the decoded
        // structure as raw bytes for cryptImportPublicKeyInfo.
        byte[] keyInfo = new byte[keyInfoSize.getValue()];
        if(!Crypt32.INST.CryptDecodeObject(1,8, publicKey.getEncoded(),publicKey.getEncoded().length,0,keyInfo,keyInfoSize)){
            throw new MCAPIException("CryptDecodeObject");
        }
        return keyInfo;
    }

    public PointerByReference cryptImportPublicKeyInfo(PointerByReference prov, byte[] keyInfo,PointerByReference key) throws MCAPIException {
        // Encoding type 1 is passed again so the blob is read with the same X.509 ASN encoding it
        // was decoded with.
        if(!Crypt32.INST.CryptImportPublicKeyInfo(prov.getValue(), 1,keyInfo,key)){
            throw new MCAPIException("CryptImportPublicKeyInfo");
        }
        return key;
    }

    /**
     * Frees the certificate context before releasing the provider. Each step is skipped when its
     * argument is null, and a failure in the first stops the second.
     */
    public void releaseContext(Structures.CERT_CONTEXT cert, PointerByReference provRef) throws MCAPIException {
        if (cert != null && !Crypt32.INST.CertFreeCertificateContext(cert))
            throw new MCAPIException("CertFreeCertificateContext");

        if ( provRef != null && !Advapi32.INST.CryptReleaseContext( provRef.getValue(), 0 ) )
            throw new MCAPIException("CryptReleaseContext");
    }

    public void cryptDestroyKey(PointerByReference key) throws MCAPIException {
        // A holder whose handle was never filled is skipped rather than passed to the native
        // destroy call.
        if(key.getValue()!=null && !Advapi32.INST.CryptDestroyKey(key.getValue())){
            throw new MCAPIException("CryptDestroyKey");
        }
    }

    public void cryptDestroyHash(PointerByReference hash) throws MCAPIException {
        // As with keys, an unfilled hash holder is skipped without a native call.
        if(hash.getValue()!=null && !Advapi32.INST.CryptDestroyHash(hash.getValue())){
            throw new MCAPIException("CryptDestroyHash");
        }
    }
}
