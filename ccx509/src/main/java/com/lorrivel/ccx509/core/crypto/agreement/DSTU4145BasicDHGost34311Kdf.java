/*
 * Derives a 32-byte GOST 28147 key from a DSTU 4145 Diffie-Hellman exchange. The dh protocol set
 * by a subclass's init yields the shared value Z. Z is then fed into the KDF, which hashes with
 * GOST 34.311 under the peer key's S-block. init must run before generate_secret_key.
 */
package com.lorrivel.ccx509.core.crypto.agreement;

import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.ccx509.core.crypto.agreement.kdf.Dstu4145DhKdf;
import com.lorrivel.ccx509.core.crypto.digests.Gost34311Hash;
import com.ixrodor.security.G28147Key;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.crypto.agreement.kdf.DHKDFParameters;

/**
 * Базовый класс для реализаций согласования несекретного общего ключа по ДСТУ 4145 через ГОСТ 34.311
 *
 */
public abstract class DSTU4145BasicDHGost34311Kdf implements DSTUDHKeyAgreement {

    /**
     * Assigned only by subclass init; stays null until then, so generate_secret_key fails with
     * NullPointerException.
     */
    protected DSTU4145DHProtocol dh;

    @Override
    public SecretKey generate_secret_key(DSTUPublicKey pub_key, ASN1ObjectIdentifier wrap_oid, byte[] iv)
        throws InvalidKeyException, IllegalArgumentException
    {
        byte[] z = dh.generate_secret(pub_key);
        Dstu4145DhKdf kdf = new Dstu4145DhKdf(new Gost34311Hash(pub_key.getParams().getSblock()));
        // 256 bits matches the 32-byte output below; wrap_oid and iv enter the KDF's shared info,
        // so both parties must supply equal values.
        DHKDFParameters kdf_params = new DHKDFParameters(wrap_oid, 256, z, iv);

        kdf.init(kdf_params);

        byte[] key_bytes = new byte[32];
        kdf.generateBytes(key_bytes, 0, key_bytes.length);

        return new G28147Key(key_bytes);
    }
}
