/*
 * Replaces the GOST 34.311 path of DSTU4145SignatureSpi with a BouncyCastle DSTU 7564 digest.
 * Message bytes go to the digest. Sign or verify finish the digest, reverse it and hand it to the
 * engine's generateSignature or verifySignature. The three nested subclasses fix the digest length
 * so that each has a no-argument constructor. resetData clears both the engine and the digest,
 * keeping the two in step between messages.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.DSTU4145Core.DSTUSignature;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.core.crypto.digests.DSTU7564DigestLength;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.DSTU7564Digest;

/**
 * Підпис ДСТУ 4145 з окремим алгоритмом гешування (ДСТУ 7564 - Купина), формат підпису - як у
 * {@link DSTU4145SignatureSpi}. The digest value is passed to the sign engine in reversed byte
 * order, the order in which DSTUSignEngine receives the GOST 34.311 value (get_hash_be).
 */
public class DSTU4145WithDigestSignatureSpi extends DSTU4145SignatureSpi {

    /** "KUPYNA256withDSTU4145". */
    public static final class DSTU4145WithKupyna256 extends DSTU4145WithDigestSignatureSpi {
        public DSTU4145WithKupyna256() {
            super(new DSTU7564Digest(DSTU7564DigestLength.KUPYNA256.getDigestLength()));
        }
    }

    /** "KUPYNA384withDSTU4145". */
    public static final class DSTU4145WithKupyna384 extends DSTU4145WithDigestSignatureSpi {
        public DSTU4145WithKupyna384() {
            super(new DSTU7564Digest(DSTU7564DigestLength.KUPYNA384.getDigestLength()));
        }
    }

    /** "KUPYNA512withDSTU4145". */
    public static final class DSTU4145WithKupyna512 extends DSTU4145WithDigestSignatureSpi {
        public DSTU4145WithKupyna512() {
            super(new DSTU7564Digest(DSTU7564DigestLength.KUPYNA512.getDigestLength()));
        }
    }

    protected final Digest digest;

    public DSTU4145WithDigestSignatureSpi(Digest digest) {
        this.digest = digest;
    }

    @Override
    protected void updateData(byte[] b, int off, int len) {
        digest.update(b, off, len);
    }

    @Override
    protected byte[] signData() {
        DSTUSignature sig = engine.generateSignature(hashBE());
        return sig.getEncoded(engine.getMinSignSize());
    }

    @Override
    protected boolean verifyData(byte[] sig) {
        return engine.verifySignature(hashBE(), new DSTUSignature(sig));
    }

    @Override
    protected void resetData() {
        super.resetData();
        // The digest is reset after super.resetData, so a reset also drops bytes from an
        // unfinished message. The field is set here because init runs only after construction.
        digest.reset();
    }

    private byte[] hashBE() {
        // For Kupyna-256 the buffer is 32 bytes. doFinal also resets the BouncyCastle digest, and
        // the engine receives the reversed copy.
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return DSTUUtils.reverseArray(hash);
    }
}
