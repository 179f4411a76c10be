/*
 * Provides a do-nothing key media provider that holds no private keys, so callers can use it in
 * place of null. Its only state is an in-memory map of certificates keyed by subject key id,
 * guarded by synchronizing on the map itself; adding, removing, listing and selector queries all
 * go through it. Signing, key generation, adding certification requests and key activation throw
 * CCX509Exception, while lookups for keys, requests, CRLs and DH data return null or empty
 * results. Verification still works by building SoftSignatureProvider objects from a supplied
 * public key or certificate.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.lorrivel.DSTU4145Core.DSTUDHProtocol;
import com.lorrivel.DSTU4145Core.DSTUDHPublicKey;
import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateSelector;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crl.CCX509CRLException;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;

import java.security.cert.TrustAnchor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import ply.bouncycastle.asn1.dstu.DSTUCrl;

import ua.lorrivel.scm.ScmMediaType;

/**
 * Пусте значення контейнера ключа.
 * <p>
 * Ексземпляр цього адаптера використовується як пусте значення, щоб всюди
 * уникати перевірок на <tt>null</tt>: ключ не може бути згенерований або
 * завантажений, адаптер також не має закритих ключів і інших можливостей (за виключенням
 * додавання й видалення сертифікатів із нетривалого кешу).
 * <p>
 * Доступ до кешу сертифікатів синхронізовано.
 */
public class NullKeyContainer extends KeyMediaProviderBase implements KeyMediaProviderInfo {
	/**
	 * Lives only in memory, so its contents are lost with the instance. Each subject key id maps
	 * to at most one certificate, the last one added.
	 */
	private HashMap<KeyIdentifier, CCX509Certificate> transientCertificates = new HashMap<KeyIdentifier, CCX509Certificate>();
	/**
	 * Shared by every instance and built once in the static block, holding only READ_ONLY and
	 * DUMMY.
	 */
	protected static final Set<? extends KeyMediaProviderFeature> features;
	
	static {
		Set<KeyMediaProviderFeature> features_i = new HashSet<KeyMediaProviderFeature>();
		features_i.add(KeyMediaProviderFeature.READ_ONLY);
		features_i.add(KeyMediaProviderFeature.DUMMY);
		features = features_i;
	}

	public NullKeyContainer() {
	}

	/**
	 * Returns a new empty vector on each call and ignores the selector.
	 */
	@Override
	public Vector<KeyIdentifier> findActiveCertificateIDs(final CCX509CertificateSelector sel) throws CCX509CertificateLoadException {
		return new Vector<KeyIdentifier>();
	}

	@Override
	public DSTUCrl getCRL() throws CCX509CRLException {
		return null;
	}

	/**
	 * Overrides the inherited close with an empty body, so the closed flag stays false and
	 * isClosed keeps returning false.
	 */
	@Override
	public void close() {
	}

	@Override
	public ScmMediaType get_media_type() {
		return null;
	}

	@Override
	public String get_manufacturer() {
		return "Cipher";
	}

	@Override
	public String get_serial() {
		return "";
	}

	/**
	 * Returns the same instance, since this class also implements the info interface.
	 */
	@Override
	public KeyMediaProviderInfo get_info() {
		return this;
	}
	
	/**
	 * Always throws because no private keys exist; a null privateKeyId raises NullPointerException
	 * from toString before the exception is built.
	 */
	@Override
	public SignatureProvider init_sign(KeyIdentifier privateKeyId) throws CCX509Exception {
		throw new CCX509Exception(MessageFormat.format("Відсутній особистий ключ keyId={0}.", privateKeyId.toString()));
	}

	@Override
	public SignatureProvider init_sign_active_key() throws CCX509Exception {
		throw new CCX509Exception("Відсутній діючий ключ цифрового підпису.");
	}

	@Override
	public SignatureProvider init_sign_next_key() throws CCX509Exception {
		throw new CCX509Exception("Відсутній наступний ключ цифрового підпису.");
	}

	/**
	 * Verification needs no private key, so it is the one cryptographic operation this class
	 * supports; each call returns a fresh provider.
	 */
	@Override
	public SignatureProvider init_verify(DSTUPublicKey pub_key, KeyIdentifier key_id) throws CCX509Exception {
		SoftSignatureProvider provider = new SoftSignatureProvider(pub_key, key_id);
		return provider;
	}

	@Override
	public SignatureProvider init_verify(CCX509Certificate cert) throws CCX509Exception {
		SoftSignatureProvider provider = new SoftSignatureProvider(cert.getCertificate());
		return provider;
	}

	@Override
	public void change_password(String current_password, String new_password) throws CCX509Exception {
	}

	@Override
	public PublicKeyWithKeyId generate_next_key(DSTUSignParams params, KeyType usingType) throws CCX509Exception {
		throw new CCX509Exception("Операція не підтримується.");
	}

	/**
	 * Returns null for an id that was never added or has been removed.
	 */
	@Override
	public CCX509Certificate get_certificate(KeyIdentifier subject_pubkey_id) {
		synchronized(transientCertificates) {
			return transientCertificates.get(subject_pubkey_id);
		}
	}

	/**
	 * Copies the values under the lock, so the returned vector is a snapshot unaffected by later
	 * changes.
	 */
	@Override
	public Vector<CCX509Certificate> get_certificate_list() {
		synchronized(transientCertificates) {
			return new Vector<CCX509Certificate>(transientCertificates.values());
		}
	}

	/**
	 * Returns true only when no certificate was stored under the same subject key id before; an
	 * existing one is replaced either way. Example: adding certificate X twice returns true, then
	 * false.
	 */
	@Override
	public boolean add_certificate(CCX509Certificate cert) throws CCX509Exception {
		synchronized(transientCertificates) {
			CCX509Certificate prevValue = transientCertificates.put(cert.getSubjectKeyId(), cert);
			return prevValue == null;	 
		}
	}

	/**
	 * Returns true only when a certificate was stored under the id.
	 */
	@Override
	public boolean remove_certificate(final KeyIdentifier subject_key_id) throws CCX509KeyContainerException {
		synchronized(transientCertificates) {
			return transientCertificates.remove(subject_key_id) != null;
		}
	}

	@Override
	public CertificateRequestContainer get_certification_request(final KeyType usingType) {
		return null;
	}

	@Override
	public Collection<CertificateRequestContainer> getCertificationRequests() {
		return new ArrayList<CertificateRequestContainer>();
	}

	@Override
	public void removeCertificationRequest(CertificateRequestContainer certificationRequest, boolean deletePrivateKey) throws CCX509KeyContainerException {
	}	

	@Override
	public void add_certification_request(CertificateRequestContainer cert) throws CCX509Exception {
		throw new CCX509Exception("Операція не підтримується.");
	}	

	@Override
	public boolean activate_key(CCX509Certificate cert) throws CCX509Exception {
		throw new CCX509Exception("Операція не підтримується.");
	}

	@Override
	public DSTUDHPublicKey generate_dh_keys(DSTUDHDomainParams domain_params, KeyIdentifier key_id) throws CCX509Exception {
		throw new CCX509Exception("Операція не підтримується.");
	}

	@Override
	public DSTUDHProtocol get_dh_protocol(final KeyIdentifier key_id) {
		return null;
	}

	/**
	 * Overrides the inherited search and returns null at once, since there are no private keys;
	 * the key agreement variant below does the same.
	 */
	@Override
	public KeyIdentifier get_active_key_id() {
		return null;
	}

	@Override
	public Collection<KeyIdentifier> getPendingKeyIds() {
		return new ArrayList<KeyIdentifier>();
	}

	@Override
	public DSTUPublicKey get_public_key(final KeyIdentifier key_id) {
		return null;
	}

	@Override
	public void flush(boolean force) throws CCX509KeyContainerException {
	}

	@Override
	public KeyIdentifier dstu4145dhGetActiveKeyId() {
		return null;
	}

	@Override
	public DSTUPrivateKey dstu4145dhGetPrivateKey(final KeyIdentifier key_id) {
		return null;
	}
	
	/**
	 * Returns the shared static set, not a copy.
	 */
	@Override
    public Set<? extends KeyMediaProviderFeature> getFeatures() {
        return features;
    }
	
	@Override
	public boolean removePrivateKey(final KeyIdentifier keyId) {
		return false;
	}
	
	/**
	 * The nonVolatile flag is ignored and storage is always in memory; the synchronized block
	 * inside add_certificate re-enters the same monitor without blocking.
	 */
	@Override
	public boolean addCertificate(CCX509Certificate cert, boolean nonVolatile) throws CCX509Exception {
		synchronized(transientCertificates) {
			return add_certificate(cert); 
		}
	}	

    @Override
	public Set<TrustAnchor> getTrustAnchors() {
    	return Collections.emptySet();
	}

	/**
	 * The selector runs under the map lock over the live values view, so no other thread can
	 * modify the map during matching.
	 */
	@Override
	public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector) throws CCX509CertificateLoadException, IllegalArgumentException {
		Set<? extends CCX509Certificate> matches;
		
		synchronized(transientCertificates) {
			matches = selector.getMatches(transientCertificates.values());
		}
		
		return matches;
	}

    /**
     * Long.MAX_VALUE is the interface's value for an amount that is not specified.
     */
    @Override
	public long getFreePublicMemory() {
		return Long.MAX_VALUE;
	}

	/**
	 * The empty set makes any inherited active-key search find no candidates, and selectKey with a
	 * non-null id throws IllegalArgumentException.
	 */
	@Override
	public Set<KeyIdentifier> getPrivateKeyIds() {
		return Collections.emptySet();
	}
}
