/*
 * Implements the JCE AlgorithmParametersSpi for a single DSTUSignParams. params is set either from
 * a DSTU4145AlgorithmParameterSpec or by decoding DER. It is read back as a new spec or
 * re-encoded. engineGetEncoded uses params without a null check, so one of the engineInit methods
 * must run first.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.DSTU4145Core.DSTUSignParams;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;

/**
 * AlgorithmParameters "DSTU4145" провайдера CipherJCE. The encoding is the DER parameters field of
 * a DSTU 4145 algorithm identifier; it is read in little-endian order, as the key media store it.
 */
public class DSTU4145AlgorithmParameters extends AlgorithmParametersSpi {

    /**
     * params stays null until some engineInit call succeeds.
     */
    protected DSTUSignParams params;

    public DSTU4145AlgorithmParameters() {
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (!(paramSpec instanceof DSTU4145AlgorithmParameterSpec))
            throw new InvalidParameterSpecException("Очікується DSTU4145AlgorithmParameterSpec.");
        params = ((DSTU4145AlgorithmParameterSpec) paramSpec).get_params();
    }

    @Override
    protected void engineInit(byte[] encoded) throws IOException {
        try {
            // Parse failures that surface as IllegalArgumentException are turned into the
            // IOException that AlgorithmParameters.init declares.
            params = DSTU4145AlgorithmIdentifier.getInstance(true, encoded).get_parameters();
        } catch (IllegalArgumentException e) {
            throw new IOException("Помилка у форматі параметрів ДСТУ 4145: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    protected void engineInit(byte[] encoded, String format) throws IOException {
        // The format name is ignored, so every format decodes as DER.
        engineInit(encoded);
    }

    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException {
        // Accepts DSTU4145AlgorithmParameterSpec itself or a supertype such as
        // AlgorithmParameterSpec. Any other requested class is refused.
        if (!paramSpec.isAssignableFrom(DSTU4145AlgorithmParameterSpec.class))
            throw new InvalidParameterSpecException("Непідтримувана специфікація параметрів: " + paramSpec.getName());
        return paramSpec.cast(new DSTU4145AlgorithmParameterSpec(params));
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        // The flag passed is the negation of is_big_endian(), so the encoding follows the byte
        // order that params carries.
        DSTU4145AlgorithmIdentifier algId = DSTU4145AlgorithmIdentifier.getInstance(params, !params.is_big_endian());
        return algId.getParameters().getDERObject().getDEREncoded();
    }

    @Override
    protected byte[] engineGetEncoded(String format) throws IOException {
        return engineGetEncoded();
    }

    @Override
    protected String engineToString() {
        // String.valueOf yields "null" before initialisation instead of throwing.
        return String.valueOf(params);
    }
}
