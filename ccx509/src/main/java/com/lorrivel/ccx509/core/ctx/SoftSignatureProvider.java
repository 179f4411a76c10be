/*
 * Signs and verifies DSTU 4145 signatures in software through a DSTUSignEngine seeded by
 * DSTUSecureRandom. Each constructor stores either a private key or a public key, plus the key
 * identifier, and then calls reset. Reset puts the engine into signing mode when a private key is
 * held and into verifying mode otherwise. Data can be streamed in with the update methods and then
 * signed or verified, or a ready hash can be passed directly. Signatures leave and enter this
 * class in the reverse byte order of the engine's own encoding: generation reverses the engine
 * output, and verification reverses the input before handing it to the engine.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignEngine;
import com.lorrivel.DSTU4145Core.DSTUSignature;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;

import java.security.InvalidKeyException;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUCertificate;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;

/**************************************************************************
 * <p>Програмна реалізація постачальника підписів ЕЦП.</p>
 **************************************************************************/
public class SoftSignatureProvider implements SignatureProvider
{
    /**
     * Shared by every operation; its mode is fixed by the last reset call.
     */
    protected DSTUSignEngine engine;
    /**
     * Set only by the private-key constructor; when it is non-null the provider can sign, and
     * reset never sets up verification.
     */
    protected DSTUPrivateKey private_key;
    /**
     * Set by the public-key and certificate constructors; reset uses it only when private_key is
     * null.
     */
    protected DSTUPublicKey public_key;
    protected KeyIdentifier key_id;

    /**********************************************************************
     * <p>ctor.</p>
     *
     * @param private_key закритий ключ.
     * @param key_id ідентифікатор ключа.
     **********************************************************************/
    public SoftSignatureProvider(DSTUPrivateKey private_key, KeyIdentifier key_id)
    {
        this.private_key = private_key;
        this.key_id = key_id;
        // Each provider gets its own engine and random source; reset runs before any update so the
        // engine is initialised with the key.
        this.engine = new DSTUSignEngine(new DSTUSecureRandom());
        reset();
    }

    /**********************************************************************
     * <p>ctor.</p>
     *
     * @param public_key відкритий ключ.
     * @param key_id ідентифікатор ключа.
     **********************************************************************/
    public SoftSignatureProvider(DSTUPublicKey public_key, KeyIdentifier key_id)
    {
        this.public_key = public_key;
        this.key_id = key_id;
        this.engine = new DSTUSignEngine(new DSTUSecureRandom());
        reset();
    }

    /**********************************************************************
     * <p>ctor.</p>
     *
     * @param cert сертифікат ключа перевірки підпису.
     **********************************************************************/
    public SoftSignatureProvider(DSTUCertificate cert)
    {
        this.public_key = cert.getDSTUPublicKey();
        // The identifier is built from the bytes of the certificate's subject key identifier.
        this.key_id = new KeyIdentifier(cert.getSubjectKeyID());
        engine = new DSTUSignEngine(new DSTUSecureRandom());
        reset();
    }

    /**********************************************************************
     * <p>ctor.</p>
     *
     * @param cert сертифікат ключа перевірки підпису.
     **********************************************************************/
    public SoftSignatureProvider(CCX509Certificate cert)
    {
        this.public_key = cert.getCertificate().getDSTUPublicKey();
        this.key_id = cert.getSubjectKeyId();
        engine = new DSTUSignEngine(new DSTUSecureRandom());
        reset();
    }

    @Override
    public KeyIdentifier get_key_id()
    {
        return key_id;
    }

    @Override
    public void update(byte[] data, int offset, int size)
    {
        engine.update(data, offset, size);
    }

    @Override
    public void update(byte[] data)
    {
        // Feeds the whole array; a null array throws NullPointerException from data.length.
        engine.update(data, 0, data.length);
    }

    @Override
    public void update(byte data)
    {
        engine.update(data);
    }

    @Override
    public byte[] generate_signature() throws CCX509Exception
    {
        // Signing needs the private key; a provider built from a public key or a certificate
        // throws IllegalStateException here.
        if (private_key == null)
            throw new IllegalStateException("SoftSignatureProvider: Контекст ЕЦП не був ініціализован для вироблення підпису.");

        // Signs the data accumulated through the update methods.
        byte[] signature = engine.sign();
        
        // Reverses the byte order of the engine's encoding; verify_signature(byte[]) undoes this
        // before calling the engine, so the two stay symmetric.
        signature = DSTUUtils.reverseArray(signature);
        
        return signature;
    }
    
    @Override
    public byte[] generate_signature(byte[] hash_be) throws CCX509Exception
    {
        if (private_key == null)
            throw new IllegalStateException("SoftSignatureProvider: Контекст ЕЦП не був ініціализован для вироблення підпису.");
        
        // Обчислюємо підпис.
        DSTUSignature signature = engine.generateSignature(hash_be);
        
        // Копіюємо дані до масиву.
        byte[] sig_bytes = signature.getEncoded(0);
        
        // Переставляємо елементи масиву, щоб підпис записався у відповідному
        // форматі порядку байтів.
        sig_bytes = DSTUUtils.reverseArray(sig_bytes);
        
        return sig_bytes;
    }

    @Override
    public boolean verify_signature(byte[] signature) throws CCX509Exception
    {
        if (public_key == null)
            throw new IllegalStateException("SoftSignatureProvider: Контекст ЕЦП не був ініціализован для перевірки підпису.");
        
        // Undoes the reversal applied on generation, so a signature produced by
        // generate_signature() is checked in the engine's own byte order.
        byte[] sig_bytes = DSTUUtils.reverseArray(signature);
        
        // Перевіряємо підпис.
        boolean signature_valid = engine.verify(sig_bytes);
        
        return signature_valid;
    }
    
    @Override
    public boolean verify_signature(byte[] signature, byte[] hash) throws CCX509Exception
    {
        if (public_key == null)
            throw new IllegalStateException("SoftSignatureProvider: Контекст ЕЦП не був ініціализован для перевірки підпису.");

        // Applies the same reversal before the bytes are parsed into a DSTUSignature; the hash
        // goes to the engine unchanged.
        byte[] sig_bytes = DSTUUtils.reverseArray(signature);

        // Створюємо об'єкт підпису.
        DSTUSignature sign = new DSTUSignature(sig_bytes);

        // Перевіряємо підпис.
        boolean signature_valid = engine.verifySignature(hash, sign);
        
        return signature_valid;
    }

    @Override
    public void reset()
    {
        try
        {
            // A private key takes precedence: if one is present the engine is set for signing,
            // otherwise for verification with public_key.
            if (private_key != null)
                engine.init(true, private_key);
            else
                engine.init(false, public_key);
        }
        catch (InvalidKeyException e)
        {
            // InvalidKeyException is wrapped in the unchecked CCX509RuntimeException, so the
            // constructors, which call reset, also throw it when the key is rejected.
            throw new CCX509RuntimeException("Неочікувана помилка.", e);
        }
    }
    
    /**********************************************************************
     * <p>Повертає OID алгоритму підпису.</p>
     * 
     * @return OID алгоритму підпису.
     **********************************************************************/
    @Override
    public ASN1ObjectIdentifier getAlgorithmOID()
    {
        // A fixed OID, the same for every instance whatever key or parameters it holds.
        return DSTUObjectIdentifiers.dstu4145_pb_le;
    }
}
