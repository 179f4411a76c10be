/*
 * Converts DSTU 4145 keys between their core, wrapper, spec and encoded forms. toDSTUPublicKey and
 * toDSTUPrivateKey reduce any accepted Key to the core DSTUPublicKey or DSTUPrivateKey.
 * engineGetKeySpec, engineTranslateKey and DSTU4145DHKeyAgreement all depend on those two helpers.
 * The engineGenerate methods build wrappers from specs or encodings. Parse failures are rethrown
 * as the checked JCE exceptions each method declares.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.pkcs.DSTU4145PrivateKeyInfo;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.dstu.DSTUECPublicKey;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * KeyFactory "DSTU4145" провайдера CipherJCE. Ключі створюються зі специфікацій
 * DSTU4145PublicKeySpec / DSTU4145PrivateKeySpec або з кодувань X.509 / PKCS#8 і повертаються як
 * DSTU4145PublicKey / DSTU4145PrivateKey.
 */
public class DSTU4145KeyFactory extends KeyFactorySpi {

    public DSTU4145KeyFactory() {
    }

    /**
     * Ключ ядра ДСТУ 4145 для відкритого ключа: DSTUPublicKey, DSTU4145PublicKey або ключ
     * з кодуванням X.509 алгоритму ДСТУ 4145.
     */
    static DSTUPublicKey toDSTUPublicKey(Key key) throws InvalidKeyException {
        // The checks run in order. A core key is returned as is and a wrapper is unwrapped through
        // its spec. After that, any PublicKey reporting the "X.509" format is parsed from its
        // encoding. A null key fails every instanceof test and reaches the final throw, whose
        // message then shows null.
        if (key instanceof DSTUPublicKey)
            return (DSTUPublicKey) key;
        if (key instanceof DSTU4145PublicKey)
            return ((DSTU4145PublicKey) key).getSpec().get_pubkey();
        if (key instanceof PublicKey && "X.509".equals(key.getFormat())) {
            try {
                // The encoding goes through ASN1Object, SubjectPublicKeyInfo and then
                // DSTUECPublicKey. Malformed DER or an unexpected structure at any stage becomes
                // InvalidKeyException.
                return new DSTUECPublicKey(SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(key.getEncoded())));
            } catch (IOException | IllegalArgumentException e) {
                throw new InvalidKeyException("Неприпустимий відкритий ключ ДСТУ 4145: " + e.getLocalizedMessage(), e);
            }
        }
        throw new InvalidKeyException("Непідтримуваний тип відкритого ключа: " + (key == null ? null : key.getClass().getName()));
    }

    /**
     * Ключ ядра ДСТУ 4145 для особистого ключа: DSTUPrivateKey, DSTU4145PrivateKey або ключ
     * з кодуванням PKCS#8 алгоритму ДСТУ 4145.
     */
    static DSTUPrivateKey toDSTUPrivateKey(Key key) throws InvalidKeyException {
        // This follows the same ladder as the public-key helper, with the "PKCS#8" format as the
        // last resort.
        if (key instanceof DSTUPrivateKey)
            return (DSTUPrivateKey) key;
        if (key instanceof DSTU4145PrivateKey)
            return ((DSTU4145PrivateKey) key).getSpec().get_prikey();
        if (key instanceof PrivateKey && "PKCS#8".equals(key.getFormat())) {
            try {
                // Only IllegalArgumentException is translated here. Any other exception from
                // parsing propagates unchanged.
                return DSTU4145PrivateKeyInfo.getInstance(key.getEncoded()).getPrivateKey();
            } catch (IllegalArgumentException e) {
                throw new InvalidKeyException("Неприпустимий особистий ключ ДСТУ 4145: " + e.getLocalizedMessage(), e);
            }
        }
        throw new InvalidKeyException("Непідтримуваний тип особистого ключа: " + (key == null ? null : key.getClass().getName()));
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        // The given spec is wrapped directly, so the key shares that spec object.
        if (keySpec instanceof DSTU4145PublicKeySpec)
            return new DSTU4145PublicKey((DSTU4145PublicKeySpec) keySpec);
        if (keySpec instanceof X509EncodedKeySpec) {
            try {
                SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(
                        ASN1Object.fromByteArray(((X509EncodedKeySpec) keySpec).getEncoded()));
                // An X.509 encoding is parsed the same way as in toDSTUPublicKey and then wrapped
                // in a new spec.
                return new DSTU4145PublicKey(new DSTU4145PublicKeySpec(new DSTUECPublicKey(spki)));
            } catch (IOException | IllegalArgumentException e) {
                throw new InvalidKeySpecException("Неприпустимий відкритий ключ ДСТУ 4145: " + e.getLocalizedMessage(), e);
            }
        }
        throw new InvalidKeySpecException("Непідтримувана специфікація ключа: " + (keySpec == null ? null : keySpec.getClass().getName()));
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec instanceof DSTU4145PrivateKeySpec)
            return new DSTU4145PrivateKey((DSTU4145PrivateKeySpec) keySpec);
        if (keySpec instanceof PKCS8EncodedKeySpec) {
            try {
                // The PKCS#8 bytes are decoded through DSTU4145PrivateKeyInfo and the core key is
                // wrapped in a new spec.
                DSTUPrivateKey key = DSTU4145PrivateKeyInfo.getInstance(((PKCS8EncodedKeySpec) keySpec).getEncoded()).getPrivateKey();
                return new DSTU4145PrivateKey(new DSTU4145PrivateKeySpec(key));
            } catch (IllegalArgumentException e) {
                throw new InvalidKeySpecException("Неприпустимий особистий ключ ДСТУ 4145: " + e.getLocalizedMessage(), e);
            }
        }
        throw new InvalidKeySpecException("Непідтримувана специфікація ключа: " + (keySpec == null ? null : keySpec.getClass().getName()));
    }

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        try {
            // The key is first normalised by the matching helper. A key that is neither public nor
            // private, or a requested class that no branch matches, falls through to the final
            // throw.
            if (key instanceof PublicKey) {
                DSTUPublicKey pubKey = toDSTUPublicKey(key);
                // Because isAssignableFrom is used, a request for the general KeySpec class gets
                // the DSTU-specific spec, since that test runs first.
                if (keySpec.isAssignableFrom(DSTU4145PublicKeySpec.class))
                    return keySpec.cast(new DSTU4145PublicKeySpec(pubKey));
                if (keySpec.isAssignableFrom(X509EncodedKeySpec.class))
                    return keySpec.cast(new X509EncodedKeySpec(JCEHelper.getSpkiFromPublicKey(pubKey).getDEREncoded()));
            } else if (key instanceof PrivateKey) {
                DSTUPrivateKey priKey = toDSTUPrivateKey(key);
                if (keySpec.isAssignableFrom(DSTU4145PrivateKeySpec.class))
                    return keySpec.cast(new DSTU4145PrivateKeySpec(priKey));
                if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class))
                    return keySpec.cast(new PKCS8EncodedKeySpec(JCEHelper.toPrivateKeyInfo(priKey).getDEREncoded()));
            }
        } catch (InvalidKeyException e) {
            // Conversion failures from the helpers surface as the InvalidKeySpecException that
            // this method declares.
            throw new InvalidKeySpecException(e.getLocalizedMessage(), e);
        }
        throw new InvalidKeySpecException("Непідтримувана специфікація ключа: " + keySpec.getName());
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        // Any DSTU4145Key is returned unchanged. Other public or private keys are converted
        // through the helpers and wrapped, so core keys and encoded keys become provider keys.
        if (key instanceof DSTU4145Key)
            return key;
        if (key instanceof PublicKey)
            return new DSTU4145PublicKey(new DSTU4145PublicKeySpec(toDSTUPublicKey(key)));
        if (key instanceof PrivateKey)
            return new DSTU4145PrivateKey(new DSTU4145PrivateKeySpec(toDSTUPrivateKey(key)));
        throw new InvalidKeyException("Непідтримуваний тип ключа: " + (key == null ? null : key.getClass().getName()));
    }
}
