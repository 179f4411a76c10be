/*
 * Turns an algorithm identifier or bare OID into a digest object. A static table, filled once,
 * maps the GOST 34.311 hash OID, the two DSTU 4145 signature OIDs and the two single-pass DH KDF
 * scheme OIDs to one shared Gost34311Hash instantiator. Lookups by AlgorithmIdentifier fall back
 * to JCEDigest for OIDs not in the table. Lookups by bare OID throw instead. The public key is
 * passed through so the instantiator can take its S-box from it.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;

import java.security.PublicKey;
import java.text.MessageFormat;
import java.util.Hashtable;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.crypto.Digest;

public class DigestFactory {

    /**
     * Several keys point to the same instantiator object, which holds no fields, so sharing it
     * across OIDs carries no state between calls.
     */
    protected static Hashtable<ASN1ObjectIdentifier, HashInstantiator> oid_to_hash_map;

    static {
        oid_to_hash_map = new Hashtable<ASN1ObjectIdentifier, HashInstantiator>();

        HashInstantiator g34311hash_creator = new Gost34311Hash.Gost3411HashInstantiator();
        oid_to_hash_map.put(DSTUObjectIdentifiers.gost34311hash, g34311hash_creator);
        oid_to_hash_map.put(DSTUObjectIdentifiers.dstu4145_pb_dstu, g34311hash_creator);
        oid_to_hash_map.put(DSTUObjectIdentifiers.dstu4145_pb_le, g34311hash_creator);

        oid_to_hash_map.put(DSTUObjectIdentifiers.id_dhSinglePass_stdDH_gost34311kdf_scheme, g34311hash_creator);
        oid_to_hash_map.put(DSTUObjectIdentifiers.id_dhSinglePass_cofactorDH_gost34311kdf_scheme, g34311hash_creator);
    }

    public static Hash getInstance (final AlgorithmIdentifier algId, final PublicKey pub_key) throws CCX509UnsupportedAlgorithmException {
        HashInstantiator hash_creator = oid_to_hash_map.get(algId.getAlgorithm());
        if (hash_creator == null) {
            // Other digests (SHA, Kupyna) come from the JCE; an OID unknown there too is reported
            // as unsupported by JCEDigest.
            return JCEDigest.getInstance(algId);
        }
        return hash_creator.getInstance(algId, pub_key);
    }

    /**
     * Unlike the AlgorithmIdentifier overload, there is no JCE fallback here: an OID missing from
     * the table ends in CCX509UnsupportedAlgorithmException, and a null OID makes Hashtable.get
     * throw NullPointerException.
     */
    public static Digest getInstance (final ASN1ObjectIdentifier oid, final PublicKey pub_key) throws CCX509UnsupportedAlgorithmException {
        HashInstantiator hash_creator = oid_to_hash_map.get(oid);
        if (hash_creator == null) {
            throw new CCX509UnsupportedAlgorithmException(MessageFormat.format("Непідтримуваний алгоритм гешування: {0}", oid.getId()));
        }
        return hash_creator.getInstance(oid, pub_key);
    }

    /**
     * With no key, a GOST hash takes its S-box from the identifier's parameters or from the
     * default.
     */
    public static Hash getInstance (final AlgorithmIdentifier algId) throws CCX509UnsupportedAlgorithmException {
        return getInstance(algId, null);
    }

}
