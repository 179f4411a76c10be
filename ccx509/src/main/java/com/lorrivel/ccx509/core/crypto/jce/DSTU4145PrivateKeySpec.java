/*
 * Holds a DSTU 4145 core private key, never null, as a JCA KeySpec that DSTU4145PrivateKey wraps.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.DSTU4145Core.DSTUPrivateKey;

import java.security.spec.KeySpec;

/**
 * Специфікація особистого ключа ДСТУ 4145: ключ ядра ДСТУ 4145 з його параметрами.
 */
public class DSTU4145PrivateKeySpec implements KeySpec {

    protected final DSTUPrivateKey prikey;

    public DSTU4145PrivateKeySpec(DSTUPrivateKey prikey) {
        // Rejecting null here means every caller of get_prikey can use the result without a check.
        if (prikey == null)
            throw new NullPointerException("prikey cannot be null.");
        this.prikey = prikey;
    }

    public DSTUPrivateKey get_prikey() {
        return prikey;
    }
}
