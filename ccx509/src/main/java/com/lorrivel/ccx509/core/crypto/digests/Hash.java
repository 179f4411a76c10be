/*
 * Digest contract used across the package: it adds hash and block lengths, a whole-array update, a
 * doFinal that returns the result as an array, and the algorithm identifier that describes the
 * instance.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.crypto.ExtendedDigest;

public interface Hash extends ExtendedDigest {
    int getHashLength();
    int getBlockLength();
    void reset();
    void update(byte[] data);
    void update(byte[] data, int offset, int length);
    byte[] doFinal();
    public AlgorithmIdentifier getAlgId();
}
