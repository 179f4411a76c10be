/*
 * Exposes BouncyCastle's DSTU7564Digest as a JCA MessageDigest, with one subclass for each KUPYNA
 * length constant. Each instance owns one digest created by the constructor. Update calls pass
 * straight through, and engineDigest finishes the digest into a new array. getInstance picks the
 * subclass from a DSTU7564DigestLength value instead of a class name.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.ccx509.core.crypto.digests.DSTU7564DigestLength;

import java.security.MessageDigestSpi;

import org.bouncycastle.crypto.digests.DSTU7564Digest;

/**
 * MessageDigest ДСТУ 7564:2014 (Купина) провайдера CipherJCE над DSTU7564Digest бібліотеки
 * BouncyCastle (bcprov-jdk18on). The JCA instantiates a registered class by its no-argument
 * constructor, so each length has its own subclass.
 */
public abstract class DSTU7564DigestSpi extends MessageDigestSpi {

    public static final class Kupyna256 extends DSTU7564DigestSpi {
        public Kupyna256() {
            super(DSTU7564DigestLength.KUPYNA256);
        }
    }

    public static final class Kupyna384 extends DSTU7564DigestSpi {
        public Kupyna384() {
            super(DSTU7564DigestLength.KUPYNA384);
        }
    }

    public static final class Kupyna512 extends DSTU7564DigestSpi {
        public Kupyna512() {
            super(DSTU7564DigestLength.KUPYNA512);
        }
    }

    /**
     * @return новий екземпляр класу, що відповідає довжині length.
     */
    public static DSTU7564DigestSpi getInstance(DSTU7564DigestLength length) {
        // Each constant maps to its own subclass, and every call returns a new, unshared instance.
        switch (length) {
        case KUPYNA256:
            return new Kupyna256();
        case KUPYNA384:
            return new Kupyna384();
        case KUPYNA512:
            return new Kupyna512();
        default:
            throw new IllegalArgumentException("Непідтримувана довжина геш-значення: " + length);
        }
    }

    protected final DSTU7564Digest digest;

    protected DSTU7564DigestSpi(DSTU7564DigestLength length) {
        // length.getDigestLength() sets the size given to DSTU7564Digest; engineGetDigestLength
        // then reports getDigestSize in bytes.
        digest = new DSTU7564Digest(length.getDigestLength());
    }

    @Override
    protected int engineGetDigestLength() {
        return digest.getDigestSize();
    }

    @Override
    protected void engineUpdate(byte input) {
        digest.update(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        digest.update(input, offset, len);
    }

    @Override
    protected byte[] engineDigest() {
        byte[] out = new byte[digest.getDigestSize()];
        // BouncyCastle's doFinal also resets the digest, so the next update starts a new message
        // without an explicit reset.
        digest.doFinal(out, 0);
        return out;
    }

    @Override
    protected void engineReset() {
        digest.reset();
    }
}
