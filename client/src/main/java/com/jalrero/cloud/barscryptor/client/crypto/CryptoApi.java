/*
 * Wraps a native cryptographic service provider so byte arrays can be signed, hashed and verified
 * with a certificate's private key. The constructor opens a named key container, creating it when
 * possible, and then binds the certificate's private key to it. It stores the provider handle and
 * key spec, which sign, hash and signHash reuse later. sign and hash each create a new hash object
 * with algorithm id 32849, copy the input into native memory and feed it in; sign then signs the
 * hash, while hash returns the digest. verify opens its own provider context, imports the given
 * public key and checks the signature over the data.
 */
package com.jalrero.cloud.barscryptor.client.crypto;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.jalrero.cloud.barscryptor.client.crypto.domain.Structures;
import com.jalrero.cloud.barscryptor.client.crypto.exception.MCAPIException;

import java.security.PublicKey;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ArrayUtils;

@Slf4j
public class CryptoApi {

    private Structures.CERT_CONTEXT cert;
    /**
     * After construction this holds the reference filled by the private-key acquisition, and sign,
     * hash and verify read its handle with getValue.
     */
    private PointerByReference provRef = null;
    /**
     * Filled when the certificate's private key is acquired, then passed to the signing calls to
     * choose which key signs.
     */
    private IntByReference dwKeySpec;
    private Signature signature;

    /**
     * Throws a RuntimeException for a null certificate, and MCAPIException if the container can't
     * be opened or the private key can't be bound.
     */
    public CryptoApi(Structures.CERT_CONTEXT cert) throws MCAPIException {
        this.cert = cert;
        setProvider(cert);
    }

    /**
     * Order matters: a provider context must exist before the certificate's private key is
     * acquired into it. The fallback call starts from a fresh PointerByReference rather than the
     * one from the failed attempt.
     */
    private void setProvider(Structures.CERT_CONTEXT cert) throws MCAPIException {
        if (cert == null) {
            throw new RuntimeException("Not set certificate");
        }
        dwKeySpec= new IntByReference();
        provRef= new PointerByReference();
        signature=new Signature();

        // provider type 81, flags 0x8 (CRYPT_NEWKEYSET)
        try {
            provRef =signature.cryptAcquireContext(provRef,"Vega container","Vega DSTU Cryptographic Provider",81,8);
        } catch (MCAPIException e) {
            // the container already exists, so it is opened instead
            provRef =signature.cryptAcquireContext(new PointerByReference(),"Vega container","Vega DSTU Cryptographic Provider",81,0);
        }

        // provRef is replaced by the reference filled here, and dwKeySpec receives the key spec
        // used later by sign and signHash.
        provRef = signature.cryptAcquireCertificatePrivateKey(cert,
                provRef,
                dwKeySpec);
    }
    public byte[] sign(byte[] dataToSign) throws MCAPIException {

        PointerByReference keyRef=new PointerByReference();
        // Throws MCAPIException before any hashing if the container has neither of the key types
        // that cryptGetUserKey tries.
        keyRef = signature.cryptGetUserKey(provRef.getValue(),keyRef);

        PointerByReference hHash=new PointerByReference();

        // 32849 is the provider's hash algorithm id
        hHash = signature.cryptCreateHash(provRef.getValue(), 32849, hHash);
        // JNA rejects a Memory size of zero, so an empty input fails here rather than producing a
        // signature.
        Pointer ptr = new Memory(dataToSign.length);
        ptr.write(0, dataToSign, 0, dataToSign.length);

        PointerByReference aMessage=new PointerByReference(ptr);
        IntByReference pMessageLen= new IntByReference(dataToSign.length);
        signature.cryptHashData(hHash.getValue(), aMessage.getValue(), pMessageLen.getValue());

        // cryptSignHash hands back its bytes already reversed, e.g. provider output 01 02 03
        // arrives here as 03 02 01.
        byte [] sign = signature.cryptSignHash(hHash.getValue(), dwKeySpec.getValue());

        return sign;
    }
    /**
     * Follows the same steps as sign up to hashing, and also throws if no user key is found. It
     * returns the raw digest read from the hash object instead of a signature.
     */
    public byte[] hash(byte[] dataToSign) throws MCAPIException {
        PointerByReference keyRef=new PointerByReference();
        keyRef=signature.cryptGetUserKey(provRef.getValue(),keyRef);

        PointerByReference hHash=new PointerByReference();
        hHash = signature.cryptCreateHash(provRef.getValue(), 32849, hHash);

        Pointer ptr = new Memory(dataToSign.length);
        ptr.write(0, dataToSign, 0, dataToSign.length);

        PointerByReference aMessage=new PointerByReference(ptr);
        IntByReference pMessageLen= new IntByReference(dataToSign.length);
        signature.cryptHashData(hHash.getValue(), aMessage.getValue(), pMessageLen.getValue());

        return signature.cryptGetHashValue(hHash.getValue());
    }

    /**
     * Copies the string into native memory as a NUL-terminated string, with one byte added for the
     * terminator. It passes that pointer and the stored key spec to cryptHash and returns its
     * reversed result.
     */
    public byte[] signHash(String dataToSign) throws MCAPIException {
        Pointer hash = new Memory(dataToSign.length()+1);
        hash.setString(0,dataToSign);
        return signature.cryptHash(hash,dwKeySpec.getValue());
    }

    /**
     * A signature that doesn't match gives false rather than an exception. Failures in hashing,
     * key decoding or key import throw MCAPIException.
     */
    public boolean verify(byte[] sigBytes, PublicKey publicKey, byte[] dataToSign) throws MCAPIException {
        PointerByReference hash =new PointerByReference();
        PointerByReference publicKeyPointer=new PointerByReference();
        PointerByReference verifyProvRef = provRef;

        try{
            // 0xf0000000 is CRYPT_VERIFYCONTEXT
            verifyProvRef =signature.cryptAcquireContext(new PointerByReference(),"Vega container","Vega DSTU Cryptographic Provider",81,0xf0000000);
        }catch (MCAPIException e){
            // When acquiring the context fails, the error is only logged and verification goes on
            // with the signing provider stored at construction.
            log.error(e.getMessage());
        }
        hash = signature.cryptCreateHash(verifyProvRef.getValue(), 32849, hash);

        Pointer ptr = new Memory(dataToSign.length);
        ptr.write(0, dataToSign, 0, dataToSign.length);

        PointerByReference aMessage=new PointerByReference(ptr);
        IntByReference pMessageLen= new IntByReference(dataToSign.length);
        signature.cryptHashData(hash.getValue(), aMessage.getValue(), pMessageLen.getValue());

        // Decodes the DER-encoded public key into a public key info blob, which is then imported
        // into the verify context as a key handle.
        byte[] keyInfo = signature.cryptDecodeObject(publicKey);
        publicKeyPointer = signature.cryptImportPublicKeyInfo(verifyProvRef,keyInfo,publicKeyPointer);

        // sign reverses the provider's byte order, so the signature goes back in the provider's order.
        byte[] providerSigBytes = sigBytes.clone();
        // Example: signature bytes 0A 0B 0C from sign are checked as 0C 0B 0A; reversing a clone
        // leaves the caller's array as it was.
        ArrayUtils.reverse(providerSigBytes);
        boolean result = signature.cryptVerifySignature(hash.getValue(),providerSigBytes,providerSigBytes.length,publicKeyPointer.getValue());

        return result;
    }
}
