/*
 * Wraps a DSTU 4145 core private key, held in a DSTU4145PrivateKeySpec, as a JCA PrivateKey. The
 * algorithm name follows the byte order of the key parameters. getEncoded builds a new PKCS#8 DER
 * encoding through JCEHelper on every call.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.ccx509.core.crypto.JCEHelper;

import java.security.PrivateKey;

/**
 * Особистий ключ ДСТУ 4145 провайдера CipherJCE. Кодування - PrivateKeyInfo (PKCS#8).
 */
public class DSTU4145PrivateKey implements DSTU4145Key, PrivateKey {

    private static final long serialVersionUID = 1L;

    /**
     * getSpec hands out this same spec object; the key keeps no other state.
     */
    protected final DSTU4145PrivateKeySpec spec;

    public DSTU4145PrivateKey(DSTU4145PrivateKeySpec spec) {
        this.spec = spec;
    }

    public DSTU4145PrivateKeySpec getSpec() {
        return spec;
    }

    /**
     * @return "DSTU4145BE" для параметрів з порядком байтів big-endian, інакше "DSTU4145".
     */
    @Override
    public String getAlgorithm() {
        return spec.get_prikey().getParams().is_big_endian() ? AlgNames.KEYALGNAME_DSTU4145BE : AlgNames.KEYALGNAME_DSTU4145;
    }

    @Override
    public String getFormat() {
        return "PKCS#8";
    }

    @Override
    public byte[] getEncoded() {
        return JCEHelper.toPrivateKeyInfo(spec.get_prikey()).getDEREncoded();
    }
}
