/*
 * Adapts DSTUSignEngine to the JCA Signature SPI. An init method gets the core key through
 * DSTU4145KeyFactory and builds a fresh engine. It stores that engine with the key, the signing
 * flag and the key parameters. Update calls feed updateData, and sign or verify end in signData or
 * verifyData. Byte order and the DER OCTET STRING wrapper are handled here, while subclasses can
 * replace the three data hooks and resetData to hash another way. resetData runs at the end of
 * init and in the finally blocks of sign and verify, so the next message starts over.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.DSTU4145Core.DSTUKey;
import com.lorrivel.DSTU4145Core.DSTUSignEngine;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;

import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.DEROctetString;

/**
 * Signature "GOST34311withDSTU4145" провайдера CipherJCE над DSTUSignEngine.
 * <p>
 * Підпис - DER OCTET STRING зі значенням s||r; для параметрів ключа з порядком little-endian
 * (звичайний випадок) байти значення обернено, для big-endian - ні. The GOST 34.311 hash takes the
 * S-box of the key parameters, as DSTUSignEngine does.
 */
public class DSTU4145SignatureSpi extends SignatureSpi {

    /**
     * Null until the first init; checkInit relies on that to reject update, sign and verify on an
     * object that has not been initialised.
     */
    protected DSTUSignEngine engine;
    protected DSTUKey key;
    protected boolean signing;
    /**
     * Taken from the key at init; its byte-order flag decides whether signature bytes are
     * reversed.
     */
    protected DSTUSignParams params;

    public DSTU4145SignatureSpi() {
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        engineInitSign(privateKey, null);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
        // Without a caller's SecureRandom, a new DSTUSecureRandom supplies the engine's
        // randomness.
        init(true, DSTU4145KeyFactory.toDSTUPrivateKey(privateKey), random != null ? random : new DSTUSecureRandom());
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        init(false, DSTU4145KeyFactory.toDSTUPublicKey(publicKey), null);
    }

    private void init(boolean signing, DSTUKey key, SecureRandom random) throws InvalidKeyException {
        // The engine is created and initialised before any field changes. A key the engine rejects
        // with InvalidKeyException therefore leaves the previous key and engine in place.
        DSTUSignEngine engine = new DSTUSignEngine(random);
        engine.init(signing, key);
        this.engine = engine;
        this.key = key;
        this.signing = signing;
        this.params = key.getParams();
        // Running resetData here also gives subclasses their reset, such as clearing a separate
        // digest left over from an earlier message.
        resetData();
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        checkInit();
        updateData(new byte[] { b }, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        checkInit();
        updateData(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        checkInit();
        byte[] sig;
        try {
            sig = signData();
        } catch (RuntimeException e) {
            throw new SignatureException("Помилка вироблення підпису ДСТУ 4145: " + e.getLocalizedMessage(), e);
        } finally {
            // The reset runs even when signing throws, so a failed call does not leave half a
            // message in the hash.
            resetData();
        }
        // For little-endian parameters the engine output b1..bn is stored as bn..b1 before
        // wrapping; big-endian parameters keep the engine order.
        if (!params.is_big_endian())
            sig = DSTUUtils.reverseArray(sig);
        return new DEROctetString(sig).getDEREncoded();
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        checkInit();
        byte[] sig;
        try {
            // A malformed encoding raises IOException, which resets the data and is reported as
            // SignatureException.
            ASN1Object obj = ASN1Object.fromByteArray(sigBytes);
            if (!(obj instanceof ASN1OctetString))
                throw new SignatureException("Неприпустимий формат підпису ДСТУ 4145.");
            sig = ((ASN1OctetString) obj).getOctets();
        } catch (IOException e) {
            resetData();
            throw new SignatureException("Неприпустимий формат підпису ДСТУ 4145: " + e.getLocalizedMessage(), e);
        }
        // This reversal mirrors engineSign, so verifyData receives s||r in big-endian order.
        if (!params.is_big_endian())
            sig = DSTUUtils.reverseArray(sig);
        try {
            return verifyData(sig);
        } catch (RuntimeException e) {
            // A RuntimeException from the engine is reported as a failed check rather than as an
            // error.
            return false;
        } finally {
            resetData();
        }
    }

    /**
     * Дані для підпису; тут - в геш ГОСТ 34.311 рушія підпису.
     */
    protected void updateData(byte[] b, int off, int len) {
        engine.update(b, off, len);
    }

    /**
     * @return підпис s||r у порядку big-endian.
     */
    protected byte[] signData() {
        return engine.sign();
    }

    /**
     * @param sig підпис s||r у порядку big-endian.
     */
    protected boolean verifyData(byte[] sig) {
        return engine.verify(sig);
    }

    /**
     * Готує обчислення до нового повідомлення. DSTUSignEngine starts its hash over only in init,
     * so the engine is set up again with the same key.
     */
    protected void resetData() {
        try {
            engine.init(signing, key);
        } catch (InvalidKeyException e) {
            // The same key was accepted when the signature was initialised.
            throw new IllegalStateException(e);
        }
    }

    private void checkInit() throws SignatureException {
        if (engine == null)
            throw new SignatureException("Signature не ініціалізовано.");
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        throw new InvalidParameterException("Параметри не підтримуються: " + param);
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new InvalidParameterException("Параметри не підтримуються: " + param);
    }
}
