package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509KeyGenerationException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyMediaManagement;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.ICertStore;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;

import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.util.Collection;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface KeyMediaProvider
    extends ICertStore, KeyMediaManagement
{
    /** marks this container as a dummy container */
    int DUMMY_CONTAINER = 2;

    /** open this container in read-only mode */
    int READ_ONLY = 1;

    /** keep this container active */
    int ACTIVE_MEDIA = 4;
    
    /** features that are available for this key media */
    @Override
    Set<? extends KeyMediaProviderFeature> getFeatures();
    
    /** get metadata about this key media instance */
    KeyMediaProviderInfo get_info();
    
    /** init the signature for the given keyId */
    SignatureProvider initSign(ASN1ObjectIdentifier sigAlg, KeyIdentifier keyId)
        throws CCX509UnsupportedAlgorithmException, CCX509NoActiveKeyException;
    
    /** init the signature for the activeKeyId */
    SignatureProvider initSignActiveKey(ASN1ObjectIdentifier keyAlg)
        throws CCX509UnsupportedAlgorithmException, CCX509NoActiveKeyException;
    
    /** init the signature for the next key */
    SignatureProvider initSignNextKey(ASN1ObjectIdentifier keyAlg)
        throws CCX509UnsupportedAlgorithmException, CCX509NoActiveKeyException;

    
    /** init a signature verification with the given public key and its keyId */
    SignatureProvider initVerify(ASN1ObjectIdentifier keyAlg, PublicKey verificationKey, KeyIdentifier verificationKeyId)
        throws CCX509Exception;

    /** init a signature verification */
    SignatureProvider initVerify(ASN1ObjectIdentifier keyAlg, CCX509Certificate signerCert)
        throws CCX509Exception;

    /**
     * Change the current password to a new password.
     * @param currentPassword the current password the key media is protected with
     * @param newPassword the new password
     * @throws CCX509Exception if the password could not be changed
     */
    void changePassword(String currentPassword, String newPassword) throws CCX509Exception;

    
    /** generate a new asymmetric key pair with the given key generation parameters */
    PublicKeyWithKeyId generateAsymKey(AsymKeyGenerationParameters params)
        throws CCX509UnsupportedAlgorithmException, CCX509InvalidFormatException, CCX509KeyGenerationException;

    CCX509Certificate getCertificate(KeyIdentifier keyId);

    Collection<CCX509Certificate> getCertificateList();

    boolean addCertificate(CCX509Certificate cert, boolean requireMatchingKey) throws CCX509KeyContainerException;

    void removeCertificate(KeyIdentifier keyId) throws CCX509KeyContainerException;

    @Override
    void removePrivateKey(KeyIdentifier keyId) throws CCX509KeyContainerException;
    
    /**
     * Looks up a single request by KeyType, while getCertificationRequests returns all of them.
     */
    CertificateRequestContainer getCertificationRequest(KeyType keyType);

    @Override
    Collection<CertificateRequestContainer> getCertificationRequests();

    @Override
    void removeCertificationRequest(KeyIdentifier keyId, boolean onlySentRequests) throws CCX509KeyContainerException;

    void addCertificationRequest(CertificateRequestContainer crc) throws CCX509Exception;
    
    /** make a change suitable for a new key certificate active -> either replace the active Id or add it to the pending list
     * @returns false if the key could not be activated because no matching key was available */ 
    boolean activateKey(CCX509Certificate cert) throws CCX509Exception;

    
    /**
     * The active key is tracked per KeyType, so each key type can have its own active key at the
     * same time.
     */
    @Override
    KeyIdentifier getActiveKeyId(KeyType userKey);

    /**
     * Per activateKey, a certificate either replaces the active id or lands here, so an id may be
     * pending without being active.
     */
    @Override
    Collection<KeyIdentifier> getPendingKeyIds();

    @Override
    Set<KeyIdentifier> getPrivateKeyIds();

    /**
     * The private key comes back paired with its identifier as a PrivateKeyWithId.
     */
    PrivateKeyWithId getPrivateKey(KeyIdentifier keyId);

    PublicKey getPublicKey(KeyIdentifier keyId);

    /**
     * The justMemory flag is passed through, letting a caller choose a memory-only flush.
     */
    @Override
    void flush(boolean justMemory) throws CCX509KeyContainerException;
    Set<TrustAnchor> getTrustAnchors();

    void selectKey(KeyType keyType, KeyIdentifier keyId);

    CryptoConfig getCryptoConfig();
}
