/*
 * Factory contract that DigestFactory stores per OID: it builds a Hash from a full identifier or a
 * bare OID, with an optional public key that may supply parameters such as an S-box.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import java.security.PublicKey;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public interface HashInstantiator {
    public Hash getInstance(AlgorithmIdentifier algId, PublicKey pub_key);
    public Hash getInstance(ASN1ObjectIdentifier oid, PublicKey pub_key);
    public Hash getInstance(AlgorithmIdentifier algId);
}
