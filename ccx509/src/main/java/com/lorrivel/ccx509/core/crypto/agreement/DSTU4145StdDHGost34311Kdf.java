package com.lorrivel.ccx509.core.crypto.agreement;

import com.lorrivel.DSTU4145Core.DSTUPrivateKey;

import java.security.InvalidKeyException;

/**
 * Согласование несекретного общего ключа по ДСТУ 4145 через ГОСТ 34.311. Вычисление общего вектора производится по алгоритму Диффи-Хеллмана.
 *
 */
public class DSTU4145StdDHGost34311Kdf extends DSTU4145BasicDHGost34311Kdf {

    @Override
    public void init(DSTUPrivateKey pri_key) throws InvalidKeyException {
        // Standard variant: the private key is used as is, without the cofactor.
        dh = new DSTU4145DHProtocol(pri_key, false);
    }
}
