/*
 * Stands in for a key container that holds no private keys, certification requests or stored
 * media. Every signing and key-generation request fails with an exception, but verification still
 * works by building a SoftSignatureProvider from the supplied public key or certificate.
 * Certificates live only in an in-memory map, and the methods that read or remove them lock on
 * that map so concurrent callers see a consistent view. Flushing, closing, changing the password
 * and removing keys return without effect. Lookups answer with null, false or empty collections,
 * so callers can treat it as an empty, read-only medium.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509KeyGenerationException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;

import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

import ua.lorrivel.scm.ScmMediaType;

public class NullKeyContainer extends KeyMediaProviderBase implements KeyMediaProviderInfo {
	/**
	 * Built once in the static block and shared by every instance; it advertises exactly two
	 * features, read-only and dummy, and getFeatures returns this same set.
	 */
	protected static final Set<? extends KeyMediaProviderFeature> features;
	static {
		Set<KeyMediaProviderFeature> set = new HashSet<>();
		set.add(KeyMediaProviderFeature.READ_ONLY);
		set.add(KeyMediaProviderFeature.DUMMY);
		features = set;
	}
	
	/**
	 * Holds certificates by subject key identifier for this instance only, and nothing here writes
	 * them to storage. Every access below synchronizes on this map itself, so any new accessor
	 * must do the same.
	 */
	private HashMap<KeyIdentifier, CCX509Certificate>  transientCertificates = new HashMap<>();
	
	public NullKeyContainer(CryptoConfig cryptoConfig) {
		super(cryptoConfig);
	}
	
	//---- KeyMediaProviderInfo -------

	@Override
	public ScmMediaType get_media_type() {
		return null;
	}
	@Override
	public String get_manufacturer() {
		return "Acme";
	}
	@Override
	public String get_serial() {
		return "";
	}
	@Override
	public String getModel() {
		return "Dummy key container";
	}

	/**
	 * The container describes itself, so the media type, manufacturer, serial and model come from
	 * the methods above.
	 */
	@Override
	public KeyMediaProviderInfo get_info() {
		return this;
	}	
	
	/**
	 * No private keys exist, so each signing entry point throws CCX509NoActiveKeyException instead
	 * of returning a provider; privateKeyId is formatted into the message and so must not be null.
	 */
	@Override
	public SignatureProvider initSign(ASN1ObjectIdentifier sigAlgOid,
			KeyIdentifier privateKeyId) throws CCX509NoActiveKeyException {
			throw new CCX509NoActiveKeyException(MessageFormat.format(
					"Відсутній особистий ключ keyId={0}.",
					privateKeyId.toString()));		
	}

	@Override
	public SignatureProvider initSignActiveKey(ASN1ObjectIdentifier sigAlgOid)
			throws CCX509NoActiveKeyException {
        throw new CCX509NoActiveKeyException("Відсутній діючий ключ цифрового підпису.");		
	}

	@Override
	public SignatureProvider initSignNextKey(ASN1ObjectIdentifier sigAlgOid)
			throws CCX509NoActiveKeyException {
        throw new CCX509NoActiveKeyException("Відсутній наступний ключ цифрового підпису.");		
	}

	/**
	 * Verification needs no stored key: a new SoftSignatureProvider is built in verify mode from
	 * the given public key, and a null sigAlgOid lets it derive the algorithm from that key.
	 */
	@Override
	public SignatureProvider initVerify(ASN1ObjectIdentifier sigAlgOid,
			PublicKey pub_key, KeyIdentifier key_id) throws CCX509Exception {
		SoftSignatureProvider result = new SoftSignatureProvider(cryptoConfig,
				sigAlgOid, pub_key, key_id);
		
		return result;
	}

	/**
	 * Works like the overload above, but the provider takes the public key and subject key
	 * identifier from the certificate.
	 */
	@Override
	public SignatureProvider initVerify(ASN1ObjectIdentifier sigAlgOid,
			CCX509Certificate cert) throws CCX509Exception {
		SoftSignatureProvider result = new SoftSignatureProvider(cryptoConfig,
				sigAlgOid, cert);
		
		return result;		
	}

	@Override
	public void changePassword(String current_password, String new_password)
			throws CCX509Exception {
		/* do nothing */
	}

	/**
	 * Key generation is refused with CCX509KeyGenerationException, matching the read-only feature.
	 */
	@Override
	public PublicKeyWithKeyId generateAsymKey(
			AsymKeyGenerationParameters keyGenParams)
			throws CCX509UnsupportedAlgorithmException,
			CCX509InvalidFormatException, CCX509KeyGenerationException {
		throw new CCX509KeyGenerationException("Операція не підтримується.");
	}

	@Override
	public CCX509Certificate getCertificate(KeyIdentifier subject_pubkey_id) {
		synchronized(transientCertificates) {
			return transientCertificates.get(subject_pubkey_id);
		}		
	}

	/**
	 * Copies the values into a new Vector while holding the lock, so callers can iterate the
	 * result without the lock and do not see later changes to the map.
	 */
	@Override
	public Collection<CCX509Certificate> getCertificateList() {
		synchronized(transientCertificates) {
			return new Vector<CCX509Certificate>(transientCertificates.values());
		}
	}

	/**
	 * An identifier that is not present is ignored, since HashMap.remove just returns null.
	 */
	@Override
	public void removeCertificate(KeyIdentifier subject_key_id)
			throws CCX509KeyContainerException {
		synchronized(transientCertificates) {
			transientCertificates.remove(subject_key_id);			
		}
	}

	@Override
	public CertificateRequestContainer getCertificationRequest(KeyType keyType) {
		return null;
	}

	@Override
	public Collection<CertificateRequestContainer> getCertificationRequests() {
		return new ArrayList<>();
	}

	@Override
	public void removeCertificationRequest(KeyIdentifier requestKeyId,
			boolean deletePrivateKey) throws CCX509KeyContainerException {
		/* do nothing */
	}

	/**
	 * Unlike the silent removal above, adding a request throws, so the caller learns it was not
	 * stored.
	 */
	@Override
	public void addCertificationRequest(CertificateRequestContainer certificationRequest)
			throws CCX509Exception {
        throw new CCX509Exception("Операція не підтримується.");
	}

	@Override
	public KeyIdentifier getActiveKeyId(KeyType keyType) {
		return null;
	}

	@Override
	public Collection<KeyIdentifier> getPendingKeyIds() {
		return new ArrayList<>();		
	}

	@Override
	public void flush(boolean intermediate_save) throws CCX509KeyContainerException {
		/* do nothing */
	}

	@Override
	public Set<? extends KeyMediaProviderFeature> getFeatures() {
		return features;
	}

	@Override
	public void removePrivateKey(KeyIdentifier keyId) {
		/* do nothing */
	}

	@Override
	public Set<TrustAnchor> getTrustAnchors() {
		return Collections.emptySet();
	}
	
	/**
	 * The selector runs over the live values view while the lock is held, so the map cannot change
	 * during matching; condition must be non-null.
	 */
	@Override
	public Set<? extends CCX509Certificate> getCertificates(CertificateSelector condition) 
				throws CCX509CertificateLoadException, 
					   IllegalArgumentException {
		synchronized(transientCertificates) {
			return condition.getMatches(transientCertificates.values());			
		}		
	}

	/**
	 * Reports the largest possible long as free space, so the container does not appear full.
	 */
	@Override
	public long getFreePublicMemory() {
		return Long.MAX_VALUE;
	}

	@Override
	public Set<KeyIdentifier> getPrivateKeyIds() {
		return Collections.emptySet();
	}

	@Override
	public PrivateKeyWithId getPrivateKey(KeyIdentifier keyId) {
		return null;
	}

	/**
	 * The media hooks report that nothing is stored: saving returns false, and lookups return null
	 * or an empty list.
	 */
	@Override
	protected boolean saveCertificateToMedia(CCX509Certificate cert)
			throws CCX509KeyContainerException {
		return false;
	}

	@Override
	protected CCX509Certificate getMediaCertificate(KeyIdentifier keyId) {
		return null;
	}

	@Override
	public void removeCertificateFromMedia(KeyIdentifier keyId)
			throws CCX509KeyContainerException {
		/* do nothing */
	}
		
	@Override
	public Collection<? extends CCX509Certificate> getMediaCertificateList() {
		return Collections.emptyList();
	}

	@Override
	public void close() {
		/* do nothing */
	}

	/**
	 * Returns false to report that no key was activated, because there is no key to activate.
	 */
	@Override
	public boolean activateKey(CCX509Certificate cert)
			throws CCX509Exception {
		/* do nothing Dummy*/
		return false;
	}
}
