/*
 * Wraps a non-null DSTUSignParams so it can pass through JCE parameter APIs.
 * DSTU4145KeyPairGenerator and DSTU4145AlgorithmParameters take it back out with get_params.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.DSTU4145Core.DSTUSignParams;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Параметри ДСТУ 4145 (крива, базова точка, блок підстановок) для генератора ключів і
 * AlgorithmParameters провайдера CipherJCE.
 */
public class DSTU4145AlgorithmParameterSpec implements AlgorithmParameterSpec {

    protected final DSTUSignParams params;

    public DSTU4145AlgorithmParameterSpec(DSTUSignParams params) {
        // Null is rejected at construction, so get_params never returns null.
        if (params == null)
            throw new NullPointerException("params cannot be null.");
        this.params = params;
    }

    public DSTUSignParams get_params() {
        return params;
    }
}
