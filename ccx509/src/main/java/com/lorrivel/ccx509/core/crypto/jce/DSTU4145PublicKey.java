/*
 * Wraps a DSTU 4145 core public key, held in a DSTU4145PublicKeySpec, as a JCA PublicKey. The
 * algorithm name follows the byte order of the key parameters. getEncoded builds a new
 * SubjectPublicKeyInfo DER encoding through JCEHelper on every call. Equality comes from the core
 * key.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.core.crypto.JCEHelper;

import java.security.PublicKey;

/**
 * Відкритий ключ ДСТУ 4145 провайдера CipherJCE. Кодування - SubjectPublicKeyInfo (X.509).
 */
public class DSTU4145PublicKey implements DSTU4145Key, PublicKey {

    private static final long serialVersionUID = 1L;

    protected final DSTU4145PublicKeySpec spec;

    public DSTU4145PublicKey(DSTU4145PublicKeySpec spec) {
        this.spec = spec;
    }

    public DSTU4145PublicKeySpec getSpec() {
        return spec;
    }

    /**
     * @return параметри ключа (крива, базова точка, блок підстановок).
     */
    public DSTUSignParams getParams() {
        return spec.get_pubkey().getParams();
    }

    /**
     * @return "DSTU4145BE" для параметрів з порядком байтів big-endian, інакше "DSTU4145".
     */
    @Override
    public String getAlgorithm() {
        return getParams().is_big_endian() ? AlgNames.KEYALGNAME_DSTU4145BE : AlgNames.KEYALGNAME_DSTU4145;
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        return JCEHelper.getSpkiFromPublicKey(spec.get_pubkey()).getDEREncoded();
    }

    @Override
    public boolean equals(Object other) {
        // Two wrappers are equal when their core keys are equal, whatever spec objects hold them.
        // hashCode uses the same core key, so equal keys hash alike in maps and sets.
        return other instanceof DSTU4145PublicKey
                && spec.get_pubkey().equals(((DSTU4145PublicKey) other).spec.get_pubkey());
    }

    @Override
    public int hashCode() {
        return spec.get_pubkey().hashCode();
    }
}
