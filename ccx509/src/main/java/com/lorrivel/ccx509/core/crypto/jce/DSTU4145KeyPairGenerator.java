/*
 * Generates DSTU 4145 key pairs. initialize either maps a field degree to the index of a named
 * curve or takes the parameters from a spec. generateKeyPair falls back to degree 257 when neither
 * was called, and to a new DSTUSecureRandom when no random was supplied. It then hands the
 * parameters to DSTUKeyPairGenerator.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.DSTU4145Core.DSTUKeyPairGenerator;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * KeyPairGenerator "DSTU4145" провайдера CipherJCE. Параметри задаються специфікацією
 * DSTU4145AlgorithmParameterSpec або довжиною ключа - степенем поля однієї з іменованих кривих
 * (за умовчанням 257). The pair holds the DSTU 4145 core keys (DSTUPublicKey, DSTUPrivateKey).
 */
public class DSTU4145KeyPairGenerator extends KeyPairGeneratorSpi {

    /** Степені полів іменованих кривих 0..9. */
    private static final int[] NAMED_CURVE_SIZES = { 163, 167, 173, 179, 191, 233, 257, 307, 367, 431 };

    /**
     * 257 sits at index 6 of NAMED_CURVE_SIZES, so the default curve is getNamedInstance(6).
     */
    private static final int DEFAULT_KEY_SIZE = 257;

    protected DSTUSignParams params;
    protected SecureRandom random;

    public DSTU4145KeyPairGenerator() {
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
        // The array position becomes the named-curve index, so 431 selects 9. A degree that is not
        // listed, such as 256, throws InvalidParameterException.
        for (int i = 0; i < NAMED_CURVE_SIZES.length; i++) {
            if (NAMED_CURVE_SIZES[i] == keysize) {
                this.params = DSTUSignParams.getNamedInstance(i);
                // random is kept as given and may be null, in which case generateKeyPair supplies
                // one.
                this.random = random;
                return;
            }
        }
        throw new InvalidParameterException("Непідтримувана довжина ключа ДСТУ 4145: " + keysize);
    }

    @Override
    public void initialize(AlgorithmParameterSpec paramSpec, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (!(paramSpec instanceof DSTU4145AlgorithmParameterSpec))
            throw new InvalidAlgorithmParameterException("Очікується DSTU4145AlgorithmParameterSpec.");
        this.params = ((DSTU4145AlgorithmParameterSpec) paramSpec).get_params();
        this.random = random;
    }

    @Override
    public KeyPair generateKeyPair() {
        if (params == null)
            initialize(DEFAULT_KEY_SIZE, random);
        // Without a caller-supplied source, each call creates its own DSTUSecureRandom.
        SecureRandom rnd = random != null ? random : new DSTUSecureRandom();
        return new DSTUKeyPairGenerator(rnd).generate(params);
    }
}
