/*
 * Declares the operations a key medium offers on top of the certificate store and media management
 * contracts it extends. It provides SignatureProvider objects for signing or verification and
 * generates signature and DH keys. It also keeps certificates, certification requests and private
 * keys addressed by KeyIdentifier. Callers pick a key by explicit identifier, by the active key or
 * by the next key, and each implementation decides how the data is stored.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.lorrivel.DSTU4145Core.DSTUDHProtocol;
import com.lorrivel.DSTU4145Core.DSTUDHPublicKey;
import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.KeyMediaManagement;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.ICertStore;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;

import java.security.cert.TrustAnchor;
import java.util.Collection;
import java.util.Set;

/**
 * KeyMediaBase routes its addCertificate calls to addCertificate(cert, addPermanently). From that
 * path, this method only receives non-null CCX509Certificate instances.
 */
public interface KeyMediaProvider extends ICertStore, KeyMediaManagement {
	/**
	 * These flags are distinct single bits, so they can be combined with OR and tested with AND.
	 */
	int READ_ONLY = 0x00000001;
	int DUMMY_CONTAINER = 0x00000002;
	/**
	 * Example: a medium that is read-only and active carries READ_ONLY | ACTIVE_MEDIA = 0x5, and
	 * (flags & DUMMY_CONTAINER) == 0 shows it is not a dummy container.
	 */
	int ACTIVE_MEDIA = 0x00000004;
	
	public Set<? extends KeyMediaProviderFeature> getFeatures();
	
	public KeyMediaProviderInfo get_info();
	
	/**
	 * Signing providers come from three entry points that choose the key differently: an explicit
	 * identifier here, then the active key, then the next key.
	 */
	public SignatureProvider init_sign(KeyIdentifier keyId) throws CCX509Exception;
	
	public SignatureProvider init_sign_active_key() throws CCX509Exception;
	
	public SignatureProvider init_sign_next_key() throws CCX509Exception;
	
	/**
	 * Verification can start from a bare public key, with the identifier given only as a hint, or
	 * from a certificate in the overload below.
	 */
	public SignatureProvider init_verify(DSTUPublicKey publicKey, KeyIdentifier hint) throws CCX509Exception;
	
	public SignatureProvider init_verify(CCX509Certificate cert) throws CCX509Exception;
	
	public void change_password(String oldPassword, String newPassword) throws CCX509Exception;
	
	/**
	 * Returns the new public key together with its KeyIdentifier, the same type that the getters,
	 * removal and DH methods here take.
	 */
	public PublicKeyWithKeyId generate_next_key(DSTUSignParams signParams, KeyType pubKeyDataFormat) throws CCX509Exception;
	
	public CCX509Certificate get_certificate(KeyIdentifier keyIdentifier);
	
	public Collection<CCX509Certificate> get_certificate_list();
	
	public boolean add_certificate(CCX509Certificate cert) throws CCX509Exception;
	
	/**
	 * Unlike add_certificate, this lets the caller state whether the certificate is kept
	 * permanently, and both report their outcome as a boolean.
	 */
	public boolean addCertificate(CCX509Certificate cert, boolean addPermanently) throws CCX509Exception;
	
	/**
	 * The removal methods declare the container-specific exception rather than the general
	 * CCX509Exception thrown by the add methods.
	 */
	public boolean remove_certificate(KeyIdentifier keyIdentifier) throws CCX509KeyContainerException;
	
	public boolean removePrivateKey(KeyIdentifier keyIdentifier) throws CCX509KeyContainerException;
	
	public CertificateRequestContainer get_certification_request(KeyType pubKeyDataFormat);
	
	public Collection<CertificateRequestContainer> getCertificationRequests();
	
	public void removeCertificationRequest(CertificateRequestContainer certRQ, boolean isKeyChange) throws CCX509KeyContainerException;
	
	public void add_certification_request(CertificateRequestContainer container) throws CCX509Exception;
	
	public boolean activate_key(CCX509Certificate cert) throws CCX509Exception;
	
	public DSTUDHPublicKey generate_dh_keys(DSTUDHDomainParams domainParams, KeyIdentifier keyIdentifier) throws CCX509Exception;
	
	public DSTUDHProtocol get_dh_protocol(KeyIdentifier keyIdentifier);
	
	public KeyIdentifier get_active_key_id();
	
	public Collection<KeyIdentifier> getPendingKeyIds();
	
	public Set<KeyIdentifier> getPrivateKeyIds();
	
	public DSTUPublicKey get_public_key(KeyIdentifier keyIdentifier);
	
	public void flush(boolean force) throws CCX509KeyContainerException;
	
	public KeyIdentifier dstu4145dhGetActiveKeyId();
	
	public DSTUPrivateKey dstu4145dhGetPrivateKey(KeyIdentifier keyId);
	
	public Set<TrustAnchor> getTrustAnchors();
	
	/**
	 * Declares no checked exception, so an implementation can report a failed selection only
	 * through an unchecked exception.
	 */
	public void selectKey(KeyType pubKeyDataFormat, KeyIdentifier keyIdentifier);
	
}
