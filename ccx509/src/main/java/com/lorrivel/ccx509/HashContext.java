/*
 * Wraps a G3411Hash engine and picks its S-box from one of three sources: a default, bytes from
 * the caller, or the public-key parameters of a certificate. Callers feed data through the update
 * overloads and finish with produce_hash, which calls Final and returns the engine's get_hash_be
 * result. reset and reset(iv) both call Begin on the same engine to start a new computation.
 */
package com.lorrivel.ccx509;

import com.lorrivel.DSTU4145Core.DSTUDHPublicKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.security.G3411Hash;

import java.security.InvalidKeyException;
import java.security.cert.CertificateParsingException;

import ply.bouncycastle.asn1.dstu.DSTUCertificate;

public class HashContext {

    protected G3411Hash hash_engine;

    public HashContext() {
        hash_engine = new G3411Hash(new G28147Sblock());
    }

    public HashContext(byte[] sbox_bytes) throws InvalidKeyException {
        G28147Sblock sbox = new G28147Sblock(sbox_bytes);
        hash_engine = new G3411Hash(sbox);
    }

    /**
     * for_encryption chooses the encryption public key, rather than the signature key, as the
     * source of the S-box. If the certificate lacks the chosen kind of key, a
     * CertificateParsingException is thrown. The cast requires cert_info to be a
     * CCX509Certificate; any other implementation fails with ClassCastException.
     */
    public HashContext(CCX509CertificateInfo cert_info, boolean for_encryption) throws CertificateParsingException
    {
        CCX509Certificate cert = (CCX509Certificate) cert_info;
        DSTUCertificate       dstu_cert = cert.getCertificate();
        G28147Sblock          sbox = null;
        
        if (for_encryption) {
            DSTUDHPublicKey    pub_key = dstu_cert.getEncryptionPublicKey();
            if (pub_key == null)
                throw new CertificateParsingException("У сертифікаті відсутній відкритий ключ шифрування.");

            sbox = pub_key.getParams().getSblock();
        }
        else {
            DSTUPublicKey      pub_key = dstu_cert.getDSTUPublicKey();
            if (pub_key == null)
                throw new CertificateParsingException("У сертифікаті відсутній відкритий ключ цифрового підпису.");
            
            sbox = pub_key.getParams().getSblock();
        }

        // If the key parameters carry no S-box, the code falls back to the default G28147Sblock,
        // the same one the no-argument constructor builds.
        if (sbox == null)
            sbox = new G28147Sblock();

        hash_engine = new G3411Hash(sbox);
    }

    public void reset()
    {
        hash_engine.Begin();
    }

    public void reset(byte[] iv)
    {
        hash_engine.Begin();
        hash_engine.SetHash(iv);
    }

    public void update(byte data)
    {
        hash_engine.Update(data);
    }

    public void update(byte[] data) {
        // data must not be null; the whole array from offset 0 is hashed.
        hash_engine.Update(data, 0, data.length);
    }

    public void update(byte[] data, int offset, int size)
    {
        hash_engine.Update(data, offset, size);
    }

    public byte[] produce_hash() {
        hash_engine.Final();
        return hash_engine.get_hash_be();
    }
}
