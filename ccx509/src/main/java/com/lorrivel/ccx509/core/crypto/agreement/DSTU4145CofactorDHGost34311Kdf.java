package com.lorrivel.ccx509.core.crypto.agreement;

import com.lorrivel.DSTU4145Core.DSTUPrivateKey;

import java.security.InvalidKeyException;

/**
 * Согласование несекретного общего ключа по ДСТУ 4145 через ГОСТ 34.311 с использованием кофактора кривой.
 *
 */
public class DSTU4145CofactorDHGost34311Kdf extends DSTU4145BasicDHGost34311Kdf {

    @Override
    public void init(DSTUPrivateKey pri_key) throws InvalidKeyException {
        // Cofactor variant: the private scalar is multiplied by the curve cofactor before the
        // point product.
        dh = new DSTU4145DHProtocol(pri_key, true);
    }
}
