/*
 * Checks data against an expected hash. The constructor picks the digest through DigestFactory
 * from the algorithm identifier, the update calls feed it data, and verify finishes the digest and
 * compares the result byte for byte with the stored value.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;

import java.util.Arrays;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.crypto.Digest;

public class DigestVerifierImpl implements HashVerifier {

    private Digest hasher;
    private byte[] orgHashValue;

    public DigestVerifierImpl(final AlgorithmIdentifier hashAlgId, final byte[] hashValue) throws CCX509UnsupportedAlgorithmException {
        if(hashAlgId == null) throw new NullPointerException();
        if(hashValue == null) throw new NullPointerException();
        // The caller's array is kept by reference, so changing it after construction changes the
        // expected value.
        this.orgHashValue = hashValue;
        this.hasher = DigestFactory.getInstance(hashAlgId);
    }

    @Override
    public void update(final byte[] data, final int offset, final int length) {
        hasher.update(data, offset, length);
    }

    @Override
    public void update(final byte[] data) {
        hasher.update(data, 0, data.length);
    }

    @Override
    public boolean verify() {
        final byte[] calculatedHashValue = new byte[hasher.getDigestSize()];
        hasher.doFinal(calculatedHashValue, 0);
        // Arrays.equals also returns false when lengths differ, for example a 32-byte expected
        // value against a 20-byte result.
        return Arrays.equals(orgHashValue, calculatedHashValue);
    }
}
