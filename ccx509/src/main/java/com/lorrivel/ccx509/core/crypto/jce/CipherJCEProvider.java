/*
 * Builds a JCA provider named CipherJCE by filling its property table with entries that map
 * algorithm names and OIDs to SPI class names. The entries cover digests, SecureRandom, MAC,
 * parameters, key specs, key factories, signatures, key pair generation, key agreement, the
 * GOST28147 cipher and the X.509 certificate factory. Alias entries point OIDs and alternate
 * spellings at a canonical name, so lookups by either form reach the same class. The constructor
 * fills the table and records the first object built in the static instance field. getInstance
 * reuses that object, and init installs it through Security.addProvider.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.crypto.digests.DSTU7564DigestLength;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;

public final class CipherJCEProvider extends Provider {

    private static final long serialVersionUID = 0L;

    /**
     * This name is passed to the Provider constructor, so it is the name that Security.getProvider
     * and getInstance(alg, "CipherJCE") match on.
     */
    public static final String provider_name = "CipherJCE";
    public static final String version = "1.0";
    /**
     * The Provider constructor used here takes the version as a double, so this value is the one
     * reported as the provider's version.
     */
    public static final double versionOldStyle = 1.0;
    public static final String info_string = "Cipher JCE Provider implements: "
            + "DSTU 4145-2002 EC PB signature, GOST 28147-89; GOST 34.311-95, "
            + "DSTU 7564 hash, "
            + "DSTU 4145-2002 SecureRandom.";

    public static final String getProviderName() {
        return provider_name;
    }

    /**
     * The constructor sets this field only while it is null, so it holds the first
     * CipherJCEProvider ever constructed.
     */
    public static CipherJCEProvider instance;

    public CipherJCEProvider() {
        super(provider_name, versionOldStyle, info_string);
        // The puts run inside doPrivileged because, under a security manager, Provider.put checks
        // the putProviderProperty permission against the calling code.
        AccessController.doPrivileged(new PrivilegedAction<CipherJCEProvider>() {

            public CipherJCEProvider run() {
                // message digest
                put("MessageDigest.GOST34311", Gost34311MessageDigest.class.getName());
                put("Alg.Alias.MessageDigest." + DSTUObjectIdentifiers.gost34311hash.getId(), "GOST34311");
                // Both the bare OID and the "OID."-prefixed form are registered, so lookups
                // written either way resolve to GOST34311.
                put("Alg.Alias.MessageDigest.OID." + DSTUObjectIdentifiers.gost34311hash.getId(), "GOST34311");

                // One name and two OID aliases are registered for each DSTU7564DigestLength
                // constant. The SPI instance is created only to read its concrete class name, so
                // each length can map to its own class.
                for (DSTU7564DigestLength digestLength : DSTU7564DigestLength.values()) {
                    DSTU7564DigestSpi digest = DSTU7564DigestSpi.getInstance(digestLength);
                    put("MessageDigest." + digestLength.getAlgName() , digest.getClass().getName());
                    put("Alg.Alias.MessageDigest." + digestLength.getOid().getId(), digestLength.getAlgName());
                    put("Alg.Alias.MessageDigest.OID." + digestLength.getOid().getId(), digestLength.getAlgName());
                }

                put("SecureRandom.DSTU4145", DSTU4145RandomSpi.class.getName());

                // Common params
                put("AlgorithmParameterSpec.GOST28147", Gost28147AlgorithmParameterSpec.class.getName());
                put("AlgorithmParameters.GOST28147", Gost28147AlgorithmParameters.class.getName());
                put("Mac.GOST28147", Gost28147Mac.class.getName());

                //Digital signature common params
                put("AlgorithmParameterSpec.DSTU4145", DSTU4145AlgorithmParameterSpec.class.getName());
                put("AlgorithmParameters.DSTU4145", DSTU4145AlgorithmParameters.class.getName());
                put("AlgorithmParameters.DSTU4145BE", DSTU4145AlgorithmParameters.class.getName());

                //Different keys
                put("KeySpec.DSTU4145PublicKeySpec", DSTU4145PublicKeySpec.class.getName());
                put("Alg.Alias.KeySpec." + DSTUObjectIdentifiers.dstu4145_pb_le.getId(), "DSTU4145PublicKeySpec");

                put("KeySpec.DSTU4145PrivateKeySpec", DSTU4145PrivateKeySpec.class.getName());
                put("Alg.Alias.KeySpec." + DSTUObjectIdentifiers.dstu4145_pb_le.getId(), "DSTU4145PrivateKeySpec");

                //Asymmetric algorithms
                put("KeyFactory.DSTU4145", DSTU4145KeyFactory.class.getName());
                put("KeyFactory.DSTU4145BE", DSTU4145KeyFactory.class.getName());
                put("Alg.Alias.KeyFactory." + DSTUObjectIdentifiers.dstu4145_pb_le.getId(), "DSTU4145");
                put("Alg.Alias.KeyFactory.OID." + DSTUObjectIdentifiers.dstu4145_pb_dstu.getId(), "DSTU4145");
                put("Alg.Alias.KeyFactory." + DSTUObjectIdentifiers.dstu4145_pb_dstu.getId(), "DSTU4145");

                //Digital signature
                put("Signature.GOST34311withDSTU4145", DSTU4145SignatureSpi.class.getName());
                put("Alg.Alias.Signature.DSTU4145", "GOST34311withDSTU4145");
                // The 1.x certificate code (CCX509Certificate.verify) asks for this spelling.
                put("Alg.Alias.Signature.DSTU4145withGOST34311", "GOST34311withDSTU4145");
                // This attribute lists the accepted key classes separated by "|". JCA reads it to
                // choose a provider when a signature is initialised with a given key.
                put("Signature.GOST34311withDSTU4145 SupportedKeyClasses",
                        DSTU4145PrivateKey.class.getName() + "|" + DSTUPrivateKey.class.getName() +
                        "|" + DSTU4145PublicKey.class.getName() + "|" + DSTUPublicKey.class.getName());
                put("Alg.Alias.Signature." + DSTUObjectIdentifiers.dstu4145_pb_le.getId(), "GOST34311withDSTU4145");
                put("Alg.Alias.Signature." + "GOST34311withDSTU4145", "GOST34311withDSTU4145");

                // The composite "oid with oid" alias is registered in both orders, so either
                // ordering of key and hash OIDs finds the signature.
                put("Alg.Alias.Signature." + DSTUObjectIdentifiers.dstu4145_pb_le.getId() + "with" + DSTUObjectIdentifiers.gost34311hash.getId(), "GOST34311withDSTU4145");
                put("Alg.Alias.Signature." + DSTUObjectIdentifiers.gost34311hash.getId() + "with" + DSTUObjectIdentifiers.dstu4145_pb_le.getId(), "GOST34311withDSTU4145");

                String sigAlgName;
                ASN1ObjectIdentifier sigAlgOid;
                // Each sigAlgToOid call can throw CCX509UnsupportedAlgorithmException. Such a
                // failure is turned into a runtime exception, so the constructor fails instead of
                // building a provider that lacks these aliases.
                try {
                    // Kupyna-256
                    sigAlgName = AlgNames.DSTU4145_WITH_KUPYNA256;
                    put("Signature." + sigAlgName, DSTU4145WithDigestSignatureSpi.DSTU4145WithKupyna256.class.getName());
                    put("Signature." + sigAlgName + " SupportedKeyClasses",
                            DSTU4145PrivateKey.class.getName() + "|" + DSTUPrivateKey.class.getName() +
                                    "|" + DSTU4145PublicKey.class.getName() + "|" + DSTUPublicKey.class.getName());
                    // The OID alias comes from JCEHelper's name-to-OID mapping rather than a
                    // literal, so it stays consistent with the OID that other code derives from
                    // the same name.
                    sigAlgOid = JCEHelper.sigAlgToOid(sigAlgName);
                    put("Alg.Alias.Signature." + sigAlgOid.getId(), sigAlgName);
                    // Kupyna-256

                    sigAlgName = AlgNames.DSTU4145_WITH_KUPYNA384;
                    put("Signature." + sigAlgName, DSTU4145WithDigestSignatureSpi.DSTU4145WithKupyna384.class.getName());
                    put("Signature." + sigAlgName + " SupportedKeyClasses",
                            DSTU4145PrivateKey.class.getName() + "|" + DSTUPrivateKey.class.getName() +
                                    "|" + DSTU4145PublicKey.class.getName() + "|" + DSTUPublicKey.class.getName());
                    sigAlgOid = JCEHelper.sigAlgToOid(sigAlgName);
                    put("Alg.Alias.Signature." + sigAlgOid.getId(), sigAlgName);
                    // Kupyna-384

                    sigAlgName = AlgNames.DSTU4145_WITH_KUPYNA512;
                    // This block follows the same pattern as the Kupyna-256 and Kupyna-384 blocks:
                    // a class entry, the accepted key classes, and an OID alias derived from the
                    // name.
                    put("Signature." + sigAlgName, DSTU4145WithDigestSignatureSpi.DSTU4145WithKupyna512.class.getName());
                    put("Signature." + sigAlgName + " SupportedKeyClasses",
                            DSTU4145PrivateKey.class.getName() + "|" + DSTUPrivateKey.class.getName() +
                                    "|" + DSTU4145PublicKey.class.getName() + "|" + DSTUPublicKey.class.getName());
                    sigAlgOid = JCEHelper.sigAlgToOid(sigAlgName);
                    put("Alg.Alias.Signature." + sigAlgOid.getId(), sigAlgName);
                    // Kupyna-512
                } catch (CCX509UnsupportedAlgorithmException e) {
                    // Setup error
                    throw new CCX509RuntimeException("Помилка ініціалізації криптопровайдера: " + e.getLocalizedMessage(), e);
                }

                // The DSTU4145 and DSTU4145BE names and both OIDs all resolve to the same
                // generator class.
                put("KeyPairGenerator.DSTU4145", DSTU4145KeyPairGenerator.class.getName());
                put("KeyPairGenerator.DSTU4145BE", DSTU4145KeyPairGenerator.class.getName());
                put("Alg.Alias.KeyPairGenerator." + DSTUObjectIdentifiers.dstu4145_pb_le.getId(), "DSTU4145");
                put("Alg.Alias.KeyPairGenerator." + DSTUObjectIdentifiers.dstu4145_pb_dstu.getId(), "DSTU4145");
                put("KeyPairGenerator.DSTU4145 KeySize", "257");

                //DH
                put("KeyAgreement.DSTU4145DH", DSTU4145DHKeyAgreement.class.getName());
                // Both the DSTU4145 key classes and the DSTU key classes are listed, so a key
                // agreement initialised with keys of either family selects this provider.
                put("KeyAgreement.DSTU4145DH SupportedKeyClasses", DSTU4145PrivateKey.class.getName() +
                        "|" + DSTU4145PublicKey.class.getName() + "|" + DSTUPrivateKey.class.getName() +
                        "|" + DSTUPublicKey.class.getName());
                put("Alg.Alias.KeyAgreement." + DSTUObjectIdentifiers.dstu4145_pb_dstu.getId(), "DSTU4145DH");
                put("Alg.Alias.KeyAgreement." + DSTUObjectIdentifiers.dstu4145_pb_le.getId(), "DSTU4145DH");

                //Symmetric algorithms
                put("KeyGenerator.GOST28147", Gost28147KeyGenerator.class.getName());
                put("SecretKeyFactory.GOST28147", Gost28147SecretKeyFactory.class.getName());
                put("Cipher.GOST28147", Gost28147Cipher.class.getName());
                // These attributes let JCA check a transformation string such as
                // "GOST28147/CFB/NOPADDING" against this provider before instantiating the cipher.
                put("Cipher.GOST28147 SupportedModes", "ECB|SM|STREAM|CNTR|CFB|GOSTWRAP");
                put("Cipher.GOST28147 SupportedPaddings", "NOPADDING|PKCS5PADDING|ISO10126PADDING||");
                put("Cipher.GOST28147 SupportedKeyFormats", "RAW");
                put("AlgorithmParameterSpec.GOST28147", Gost28147AlgorithmParameterSpec.class.getName());
                put("AlgorithmParameters.GOST28147", Gost28147AlgorithmParameters.class.getName());

                // Requests for "X.509", or for "X509" through the alias, are served by
                // CipherJCECertificateFactorySpi.
                put("CertificateFactory.X.509", CipherJCECertificateFactorySpi.class.getName());
                put("Alg.Alias.CertificateFactory.X509", "X.509");
                // The privileged action's return value is not used; the action runs only for its
                // puts.
                return null;
            }
        });
        // A later construction leaves the stored instance unchanged, so getInstance keeps
        // returning the first object.
        if (instance == null) {
            instance = this;
        }

    }

    public static final CipherJCEProvider getInstance() {
        // On the first call, the new provider's constructor stores itself in instance, and later
        // calls return that same object.
        if (instance == null) {
            return new CipherJCEProvider();
        }
        return instance;
    }

    /**
     * Security.addProvider appends at the lowest priority and returns -1 without change if a
     * provider with the same name is already installed, so repeated init calls add it only once.
     */
    public static final void init() {
        AccessController.doPrivileged(new PrivilegedAction<Object>() {

            @Override
            public Object run() {
                // Getting the instance inside the privileged block also runs any first-time
                // construction and its puts with the provider's own permissions.
                Provider provider = CipherJCEProvider.getInstance();
                Security.addProvider(provider);
                return null;
            }

        });
    }

}
