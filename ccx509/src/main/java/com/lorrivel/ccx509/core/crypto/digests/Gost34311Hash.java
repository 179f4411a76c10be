/*
 * Wraps G3411Hash as a Hash and decides which GOST 28147 S-box it runs with. The static factory
 * reads the S-box from the algorithm parameters, and how it does so depends on the OID: KDF scheme
 * parameters, hash parameters, or DSTU 4145 parameters when the S-box is forced. Otherwise the
 * S-box comes from a DSTU public key or the default. Each instance also carries a
 * G34311AlgorithmIdentifier, returned by getAlgId. Gost3411HashInstantiator adapts the static
 * factories to DigestFactory's table. Both doFinal forms reset the hasher, so an instance can hash
 * message after message.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmIdentifier;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.security.G3411Hash;

import java.security.PublicKey;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.dstu.DSTUSblockObject;
import ply.bouncycastle.asn1.dstu.G34311AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class Gost34311Hash implements Hash {

    public static final int BLOCK_LENGTH = 32;

    public static final int HASH_LENGTH = 32;

    /**
     * One shared default S-box object, handed out for every fallback case rather than built anew.
     */
    public static final G28147Sblock defaultSbox = new G28147Sblock();

    protected G3411Hash hasher;

    /**
     * Holds no fields, so one object can serve several OIDs in DigestFactory's table.
     */
    public static class Gost3411HashInstantiator implements HashInstantiator {
        @Override
        public Hash getInstance(AlgorithmIdentifier algId, PublicKey pub_key) {
            return Gost34311Hash.getInstance(algId, pub_key);
        }
        @Override
        public Hash getInstance(ASN1ObjectIdentifier oid, PublicKey pub_key) {
            return Gost34311Hash.getInstance(oid, pub_key);
        }
        @Override
        public Hash getInstance(AlgorithmIdentifier algId) {
            return Gost34311Hash.getInstance(algId, null);
        }
    }

    public String getAlgorithmName() {
        return "GOST34311";
    }

    public int getDigestSize() {
        return HASH_LENGTH;
    }

    /**
     * Never returns null. A null key gives a new default S-box, a DSTU key gives its S-box or
     * defaultSbox, and any other key type gives defaultSbox, logging the key class only while
     * debugging.
     */
    protected static G28147Sblock get_sbox_from_pub_key (final PublicKey pub_key) {
        final G28147Sblock sbox;
        if (pub_key == null) {
            sbox = new G28147Sblock();
        } else if (pub_key instanceof DSTUPublicKey) {
            sbox = ((DSTUPublicKey) pub_key).getParams().getSblock();
            if  (sbox == null) return defaultSbox;
        } else if (DebugHelper.debugging()) {
            DebugHelper.println("Gost34311Hash: unknown public key type: " + pub_key.getClass().getName());
            return defaultSbox;
        } else {
            return defaultSbox;
        }
        return sbox;
    }

    public static Gost34311Hash getInstance(final AlgorithmIdentifier algId, final PublicKey pub_key) {
        G28147Sblock sbox = null;

        final ASN1ObjectIdentifier oid = algId.getAlgorithm();
        G34311AlgorithmIdentifier hashAlgId = null;
        // For the KDF schemes the parameters are parsed as a GOST 28147 identifier, and the S-box
        // is taken only when its parameters are defined; otherwise sbox stays null for the
        // key-based fallback.
        if (oid.equals(DSTUObjectIdentifiers.id_dhSinglePass_stdDH_gost34311kdf_scheme)
                || oid.equals(DSTUObjectIdentifiers.id_dhSinglePass_cofactorDH_gost34311kdf_scheme)) {
            final Gost28147AlgorithmIdentifier gost28147_algId = Gost28147AlgorithmIdentifier.getInstance(algId.getParameters());
            if (gost28147_algId != null && gost28147_algId.parameters_defined()) {
                sbox = gost28147_algId.get_spec().get_sbox();
            }
        } else if (oid.equals(DSTUObjectIdentifiers.gost34311hash)) {
            final G34311AlgorithmIdentifier g34311_algId = G34311AlgorithmIdentifier.getInstance(algId);
            if (g34311_algId.sbox_defined()) sbox = g34311_algId.getSblock();
            hashAlgId = g34311_algId;
        } else if (oid.equals(DSTUObjectIdentifiers.dstu4145_pb_dstu) || oid.equals(DSTUObjectIdentifiers.dstu4145_pb_le)) {
            final DSTU4145AlgorithmIdentifier alg_id = DSTU4145AlgorithmIdentifier.getInstance(algId);
            if(alg_id.is_sbox_forced()) {
                sbox = alg_id.get_parameters().getSblock();
            }
        }

        // The key's S-box, or the default, applies only when the identifier gave none.
        if (sbox == null) sbox = get_sbox_from_pub_key(pub_key);

        // For OIDs other than the hash OID, a new hash identifier is built that records the chosen
        // S-box.
        if (hashAlgId == null) {
            if (sbox == null) hashAlgId = new G34311AlgorithmIdentifier();
            else hashAlgId = new G34311AlgorithmIdentifier(new DSTUSblockObject(sbox));
        }

        // The hasher uses sbox; getAlgId reports hashAlgId.
        final Gost34311Hash hash = new Gost34311Hash(hashAlgId);
        // This replaces the hasher the constructor built from hashAlgId. Example: the hash OID
        // with no S-box in its parameters plus a DSTU key gives an identifier without an S-box,
        // but a hasher that uses the key's S-box.
        if (sbox != null) hash.hasher = new G3411Hash(sbox);
        return hash;
    }

    public static Gost34311Hash getInstance(final ASN1ObjectIdentifier oid, final PublicKey pub_key) {
        // Wraps the bare OID in an identifier without parameters and applies the same selection.
        final AlgorithmIdentifier algId = new AlgorithmIdentifier(oid);
        return getInstance(algId, pub_key);
    }

    public Gost34311Hash() {
        hasher = new G3411Hash();
        algId = new G34311AlgorithmIdentifier();
    }

    /**
     * A null S-box gives the default hasher and an identifier that records no S-box.
     */
    public Gost34311Hash(final G28147Sblock sbox) {
        if(sbox == null) {
            hasher = new G3411Hash();
            algId = new G34311AlgorithmIdentifier();
        } else {
            this.hasher = new G3411Hash(sbox);
            algId = new G34311AlgorithmIdentifier(new DSTUSblockObject(sbox));
        }
    }

    /**
     * The hasher follows the identifier's S-box when one is defined, else the default.
     */
    public Gost34311Hash(final G34311AlgorithmIdentifier algId) {
        this.algId = algId;
        if (algId.sbox_defined()) {
            final G28147Sblock sbox = algId.getSblock();
            this.hasher = new G3411Hash(sbox);
        } else {
            this.hasher = new G3411Hash();
        }
    }

    public void reset() {
        // Restarts the hasher; both doFinal forms call this so the object is ready for the next
        // message.
        hasher.Begin();
    }

    public void update(byte in) {
        hasher.Update(in);
    }

    public void update(final byte[] data) {
        hasher.Update(data, 0, data.length);
    }

    public void update(byte[] data, int offset, int length) {
        hasher.Update(data, offset, length);
    }

    /**
     * Writes hash.length bytes from out_offset; out must have that much room or arraycopy throws.
     * Returns the count written.
     */
    public int doFinal(byte[] out, int out_offset) {
        hasher.Final();
        byte[] hash = hasher.GetHash();
        System.arraycopy(hash, 0, out, out_offset, hash.length);
        reset();
        return hash.length;
    }

    public byte[] doFinal() {
        hasher.Final();
        byte[] hash = hasher.GetHash();
        reset();
        return hash;
    }

    /**
     * Bouncy Castle's HMac uses this value as the block size, here 32 bytes.
     */
    public int getByteLength() {
        return BLOCK_LENGTH;
    }

    public int getHashLength() {
        return HASH_LENGTH;
    }

    public int getBlockLength() {
        return BLOCK_LENGTH;
    }

    public AlgorithmIdentifier getAlgId() {
        return algId;
    }

    /**
     * Reads the identifier, not the hasher, so it falls back to the shared default when the
     * identifier records no S-box.
     */
    public G28147Sblock getSbox() {
        if(algId.sbox_defined()) return algId.getSblock();
        else return defaultSbox;
    }

    private final G34311AlgorithmIdentifier algId;
}
