/*
 * Holds a DSTU 4145 core public key, never null, as a JCA KeySpec that DSTU4145PublicKey wraps;
 * the key parameters travel inside the key.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.DSTU4145Core.DSTUPublicKey;

import java.security.spec.KeySpec;

/**
 * Специфікація відкритого ключа ДСТУ 4145: ключ ядра ДСТУ 4145 з його параметрами.
 */
public class DSTU4145PublicKeySpec implements KeySpec {

    protected final DSTUPublicKey pubkey;

    public DSTU4145PublicKeySpec(DSTUPublicKey pubkey) {
        if (pubkey == null)
            throw new NullPointerException("pubkey cannot be null.");
        this.pubkey = pubkey;
    }

    public DSTUPublicKey get_pubkey() {
        return pubkey;
    }
}
