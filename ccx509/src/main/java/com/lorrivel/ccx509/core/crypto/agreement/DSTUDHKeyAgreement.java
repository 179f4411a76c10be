/*
 * Contract for DSTU 4145 key agreement: call init with one's own private key, then
 * generate_secret_key with the peer's public key.
 */
package com.lorrivel.ccx509.core.crypto.agreement;

import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface DSTUDHKeyAgreement {

    void init(DSTUPrivateKey pri_key) throws InvalidKeyException;

    SecretKey generate_secret_key(DSTUPublicKey pub_key, ASN1ObjectIdentifier wrap_oid, byte[] iv)
        throws InvalidKeyException, IllegalArgumentException;
}
