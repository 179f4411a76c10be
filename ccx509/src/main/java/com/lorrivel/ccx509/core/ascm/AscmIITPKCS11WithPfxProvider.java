/*
 * Wraps a logged-in PKCS#11 session as a read-only key media provider. The static isMediaSupported
 * probe decides whether a media fits. The constructor checks mechanisms, logs in and reads media
 * info, then loadKeys pairs each private key with its public key and caches the media's
 * certificates. The resulting maps are keyed by a key ID computed from the public key, and they
 * back signing, public key lookup, pending-key and trust-anchor queries. Certificates are added or
 * removed only in memory, while key generation, DH and certification requests are refused or give
 * empty results. Reads hold the inherited read lock; changes and close hold the write lock.
 */
package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.lorrivel.DSTU4145Core.DSTUDHProtocol;
import com.lorrivel.DSTU4145Core.DSTUDHPublicKey;
import com.lorrivel.DSTU4145Core.DSTUDomainParams;
import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.CCX509ActionNotAllowedException;
import com.lorrivel.ccx509.CCX509ActiveMediaAccessException;
import com.lorrivel.ccx509.CCX509ActiveMediaIO;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateSelector;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crl.CCX509CRLException;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderInfo;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.ctx.SoftSignatureProvider;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.dstu.DSTUCrl;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmMediaInfo;
import ua.lorrivel.scm.ScmMediaType;
import ua.lorrivel.scm.ScmPKCS11Session;

/**
 * Provides access to PKCS#11 key media with an IIT key container (format 3). <br>
 *
 */
public class AscmIITPKCS11WithPfxProvider extends KeyMediaProviderBase implements AscmProvider, KeyMediaProviderInfo {
	/**
	 * Prefix for the debug messages written by close.
	 */
	private static final String className = "AscmIITPKCS11WithPfxProvider";
	/**
	 * define true to skip private keys whose label does not begin with "KM AFD"
	 */
	public static boolean skipNonAFDKeys = false;
	/**
	 * Stores certificates in memory. They stay there until media is closed (session closed).
	 */
	protected HashMap<KeyIdentifier, CCX509Certificate> transientCertificates 
										= new HashMap<KeyIdentifier, CCX509Certificate>();
	/**
	 * Private keys that have a matching public key,
	 * keyed by the key ID computed from the public key.
	 */
	private Map<KeyIdentifier, AscmPrivateKey> privateKeys;
	/**
	 * Public keys, keyed by the key ID computed from their key bytes and domain parameters.
	 */
	private Map<KeyIdentifier, AscmPublicKey> publicKeys;
	/**
	 * Session taken from the media at construction; key and certificate reading, signing providers
	 * and PIN change all use it, and close logs it out and closes it.
	 */
	private ScmPKCS11Session session;
	/**
	 * Media details read once in the constructor; the media type, manufacturer, serial and
	 * free-memory getters read from it.
	 */
	private ScmMediaInfo media_info;
	
	/**
	 * Returns true when either a readable IIT container of form 3 is found or any private key
	 * label starts with "KM ". For example, a media with no such container but one key labelled
	 * "KM 1" is supported. Container errors are only logged, but an error while reading private
	 * keys makes the whole result false, even if the container matched.
	 */
	public static boolean isMediaSupported(CCX509ActiveMediaIO media_io, AscmContainerName containerName)
	{
		boolean is_supported = false;
		
		// load container

		if (containerName != null && containerName.equals(AscmHelper.iitContainerName))
		{
			ScmPKCS11Session session = media_io.get_session();
			// see if the container exists and can be read
			try
			{
				// A null result means the container is absent, so the media stays unsupported by
				// container without an exception.
				byte [] certificate = session.read_container(containerName.getLabel(), containerName.getApplication()); 
				
				if (certificate != null)
				{
					ByteArrayInputStream certificate_is = new ByteArrayInputStream(certificate);
					try (ASN1InputStream asn1is = new ASN1InputStream(certificate_is))
					{
						DERObject certificate_obj = asn1is.readObject();
						
						if (certificate_obj instanceof ASN1Sequence)
						{
							ASN1Sequence cert = (ASN1Sequence)certificate_obj;
							if (cert.size() > 0)
							{
								// The first element of the container sequence is its form
								// identifier; only the value 3 is accepted.
								DEREncodable form_id = cert.getObjectAt(0);
								if (form_id instanceof DERInteger)
								{
									DERInteger formIdInt = (DERInteger)form_id;
									if (formIdInt.getValue().intValue() == 3)
									{
										is_supported = true;
									}
								}
							}

						}
					}

				}
			} 
			catch (Exception e)
			{
				DebugHelper.println(e);
			}
		}
		
		
		// check keys
		boolean keys_supported = false;
		
		// Key probing runs for every container name, including a null one, and does not depend on
		// the container result.
		try
		{
			ScmPKCS11Session session = media_io.get_session();			
			List<AscmPrivateKey> priKeys = AscmHelper.readRawPrivateKeys(session);
			for (AscmPrivateKey priKey : priKeys) {
				String label = priKey.getLabel();
				// Any label starting with "KM " qualifies, so "KM AFD" labels do too;
				// skipNonAFDKeys is not consulted here.
				if (label != null
						&& (label.startsWith("KM AFD") || label.startsWith("KM "))
						) {
					keys_supported = true;
				}
			}
		}
		catch (Exception e)
		{
			return false;
		}
		
		DebugHelper.println(String.format("AscmIITPKCS11WithPfxProvider:mediaDetect: container supported: %s", is_supported));
		DebugHelper.println(String.format("AscmIITPKCS11WithPfxProvider:mediaDetect: keys supported: %s", keys_supported));
		// The net result is is_supported OR keys_supported.
		boolean mediaSupported = is_supported;
		if (keys_supported) {
			mediaSupported = true;
		}
		else if (is_supported) {
			mediaSupported = true;
		}
		DebugHelper.println(String.format("AscmIITPKCS11WithPfxProvider:mediaDetect: final decision: media supported: %s", mediaSupported));
		return mediaSupported;
	}
	
	/**
	 * Initialize media controller.   
	 * @param media_io active media
	 * @throws CCX509KeyContainerException key container cannot be accessed
	 * @throws CCX509InvalidPasswordException Invalid password was entered
	 */
	public AscmIITPKCS11WithPfxProvider(CCX509ActiveMediaIO media_io, AscmContainerName containerName) 
							throws CCX509KeyContainerException, CCX509InvalidPasswordException 
	{
		DebugHelper.println("Initializing AscmIITPKCS11WithPfxProvider:");
		// Mechanisms are checked before login, and media info and keys are read only after login.
		// A failure in either read is rethrown as CCX509InvalidKeyContainerException with the
		// ScmException as its cause.
		this.session = media_io.get_session();
		AscmGenericPKCS11Provider.verifyMediaMechanisms(session);
		media_io.login();
		try {
			this.media_info = media_io.get_provider().get_media_info(session.getSlotId());
		} catch (ScmException e) {
			throw new CCX509InvalidKeyContainerException("Помилка отримання інформації про носій.", e);
		}
		try
		{
			loadKeys();
		}
		catch (ScmException e)
		{
			throw new CCX509InvalidKeyContainerException("Помилка отримання інформації про ключі та сертифікати на носії.", e);
		} 
				
	}

	/**
	 * Rebuilds both key maps and fills the certificate map. Each private key is paired with a
	 * public key first by equal hardware key ID, then by equal label, and the first match in read
	 * order wins. The pair is stored under a KeyIdentifier computed from the public key's
	 * little-endian bytes and domain parameters, so a certificate whose subject key ID equals it
	 * is found under the same key. A private key with no pair is only logged and stays out of
	 * privateKeys, so it cannot be used for signing.
	 */
	private void loadKeys() throws ScmException {
		DebugHelper.println("Reading keys: ");
		List<AscmPrivateKey> priKeysRaw = AscmHelper.readRawPrivateKeys(session);
		List<AscmPublicKey> pubKeysRaw = AscmHelper.readRawPublicKeys(session);
		DebugHelper.println(String.format("private keys: %d public keys: %d", priKeysRaw.size(), pubKeysRaw.size()));
		publicKeys = new LinkedHashMap<>();
		privateKeys = new LinkedHashMap<>();
		for (int index = 0; index < priKeysRaw.size() ; ++index) {
			// Every private key is visited, whatever the number of public keys read; the search
			// below scans all public keys for its pair.
			AscmPrivateKey priKey = priKeysRaw.get(index);
			String label = priKey.getLabel();
			// With filtering on, the check ignores case because the label is upper-cased first,
			// and a null label is never skipped. The upper-cased label is also what the label
			// match below compares with public key labels.
			if (skipNonAFDKeys) {
				if (label != null) {
					label = label.toUpperCase();
					if (!label.startsWith("KM AFD")) {
						if (DebugHelper.debugging()) {
							// The debug message prefers the computed key ID and falls back to the
							// hardware ID.
							KeyIdentifier keyId = priKey.getKeyId();
							if (keyId == null) {
								keyId = priKey.getHwKeyId();
							}
							String keyIdStr = keyId != null ? keyId.toString() : "n/a";
							DebugHelper.println(String.format("Skipping private key with label '%s', keyId=%s.", label, keyIdStr));
						}
						continue;
					}
				}
			}
			AscmPublicKey pubKey = null;
			// try to find public key with identical hardware key ID.
			KeyIdentifier priKeyId = priKey.getHwKeyId();
			if (priKeyId != null) {
				for (AscmPublicKey key : pubKeysRaw) {
					KeyIdentifier pubKeyId = key.getHwKeyId();
					if (pubKeyId != null && pubKeyId.equals(priKeyId)) {
						pubKey = key;
						break;
					}
				}
			}
			// if public key not found by hardware key ID, try to find by label.
			if (pubKey == null && label != null) {
				for (AscmPublicKey key : pubKeysRaw) {
					String pubKeyLabel = key.getLabel();
					if (pubKeyLabel != null && label.equals(pubKeyLabel)) {
						pubKey = key;
						break;
					}
				}
			}
			
			if (pubKey != null) {
				final DSTUDomainParams pubParams = pubKey.get_params(true);
				final byte[] pubKeyBytes = pubKey.get_key_bytes_le();
				// Both keys get the same ID, so privateKeys and publicKeys share their keys. If
				// two pairs compute the same ID, the later pair replaces the earlier one in both
				// maps.
				final KeyIdentifier keyId = KeyIdentifier.getInstance(pubKeyBytes, pubParams);
				pubKey.setKeyId(keyId);
				priKey.setKeyId(keyId);
				privateKeys.put(keyId, priKey);
				publicKeys.put(keyId, pubKey);
				
				if (DebugHelper.debugging()) {
					DebugHelper.println("Key id: " + keyId);
				}
			}
			else {					
				KeyIdentifier keyId = priKey.getHwKeyId();
				DebugHelper.println(String.format("Public key not found. Private key label='%s', keyId=%s",
						label,
						keyId != null ? keyId.toString() : "n/a"));
			}
		}

		try {
			// Certificate read errors are logged and swallowed, so the provider still opens with
			// its keys but possibly without certificates, and certificates put before the error
			// remain. Certificates are re-keyed by subject key ID, and a later one with the same
			// ID replaces an earlier one.
			Map<KeyIdentifier, AscmCertificate> ascmCerts = AscmHelper.read_certificates(session);
			for (AscmCertificate ascmCert: ascmCerts.values()) {
				CCX509Certificate cert = ascmCert.get_cert();
				KeyIdentifier certId = cert.getSubjectKeyId();
				transientCertificates.put(certId, cert);
			}
		}
		catch (Exception e) {
			DebugHelper.println(String.format("Error reading certificates: %s", e.getLocalizedMessage()));
		}
	}
	
	/**
	 * Returns key media features specific to this particular key media provider type, 
	 * see {@link KeyMediaProviderInfo} interface for details. 
	 */
	@Override
	public Set<? extends KeyMediaProviderFeature> getFeatures() {
		return features;
	}

	/**
	 * This implementation return this same object as it implements KeyMediaProviderInfo interface
	 */
	@Override
	public KeyMediaProviderInfo get_info() {
		return this;
	}

	/**
	 * Lookup uses the computed key ID that loadKeys assigned, so an unpaired private key is
	 * reported as missing. Each call returns a new provider bound to the shared session.
	 */
	@Override
	/**
	 * Returns PKCS11SignatureProvider for the private key matching "privateKeyId"
	 */
	public SignatureProvider init_sign(KeyIdentifier privateKeyId)
			throws CCX509Exception {
		rwLock.readLock().lock();
		try {
			final AscmPrivateKey privateKey = this.privateKeys.get(privateKeyId);
			if (privateKey == null) {
				throw new CCX509NoActiveKeyException("Відсутній вказаний персональний ключ цифрового підпису.");
			}
			PKCS11SignatureProvider provider = new PKCS11SignatureProvider(session, privateKey);
			return provider;
		}
		finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Returns PKCS11 signature provider for the active private key.
	 */
	@Override
	public SignatureProvider init_sign_active_key() throws CCX509Exception {
		rwLock.readLock().lock();
		try {			
			// The active key ID comes from the base class. A null ID, or one with no loaded
			// private key, gives CCX509NoActiveKeyException.
			KeyIdentifier keyId = get_active_key_id();
			AscmPrivateKey privateKey = null;
			if (keyId != null) {
				privateKey = this.privateKeys.get(keyId);
			}
			if (privateKey == null) {
				throw new CCX509NoActiveKeyException("Відсутній діючий персональний ключ цифрового підпису.");
			}
			PKCS11SignatureProvider provider = new PKCS11SignatureProvider(session, privateKey);
			return provider;
		}
		finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * No next key is offered, so this always throws.
	 */
	@Override
	public SignatureProvider init_sign_next_key() throws CCX509Exception {
		throw new CCX509NoActiveKeyException("Відсутній наступний персональний ключ цифрового підпису.");
	}

	/**
	 * Verification runs in software from the given key and does not touch the session.
	 */
	@Override
	public SignatureProvider init_verify(DSTUPublicKey pub_key,
			KeyIdentifier key_id) throws CCX509Exception {
		SignatureProvider provider = new SoftSignatureProvider(pub_key, key_id);
		return provider;
	}

	@Override
	public SignatureProvider init_verify(CCX509Certificate cert)
			throws CCX509Exception {
		// creating sign verifying provider
		SignatureProvider sp = new SoftSignatureProvider(cert);
		return sp;
	}

	/**
	 * Changes the PIN of the media session.  
	 */
	@Override
	public void change_password(String current_password, String new_password)
			throws CCX509Exception 
	{
		try {
			// The PIN change goes straight to the session and leaves the in-memory maps as they
			// are; session errors are wrapped in CCX509ActiveMediaAccessException.
			session.change_pin(current_password, new_password);
		} catch (ScmException e) {
			throw new CCX509ActiveMediaAccessException(e);
		}

	}

	/**
	 * Key generation is refused, in line with the READ_ONLY feature.
	 */
	@Override
	public PublicKeyWithKeyId generate_next_key(DSTUSignParams params, KeyType keyType)
			throws CCX509Exception {
		throw new CCX509ActionNotAllowedException("Непідтримувана операція.");
	}

	/**
	 * Returns certificate matching key_id.
	 */
	@Override
	public CCX509Certificate get_certificate(KeyIdentifier key_id) {
		rwLock.readLock().lock();
		try {
			// Returns null when no certificate has that subject key ID.
			return transientCertificates.get(key_id);
		}
		finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Returns all certificates located on the key media.
	 */
	@Override
	public Collection<CCX509Certificate> get_certificate_list() {
		rwLock.readLock().lock();
		try {
			// Returns a copy, so callers can iterate after the lock is released.
			return new ArrayList<>(transientCertificates.values());
		}
		finally {
			rwLock.readLock().unlock();
		}
	}
	
	/**
	 * Writes the certificate to in-memory store and returns true if certificate was written successfully.
	 * @return true if certificate was added to stored certificates set, false if such certificate already exists.
	 */
	@Override
	public boolean add_certificate(CCX509Certificate cert)
			throws CCX509Exception {
		return addCertificate(cert, false);
	}
	
	/**
	 * Adds the certificate to the in-memory store.
	 * @return true if certificate was added successfully, false if certificate with the same key id was skipped
	 */
	@Override
	public boolean addCertificate(CCX509Certificate cert, boolean nonVolatile)
			throws CCX509Exception {
		rwLock.writeLock().lock();
		try {
			KeyIdentifier keyId = cert.getSubjectKeyId();		
			// The first certificate for a subject key ID is kept; a second one with the same ID
			// gives false and does not replace it.
			if (transientCertificates.containsKey(keyId)) {
				return false;
			}
			transientCertificates.put(keyId, cert);
		}
		finally {
			rwLock.writeLock().unlock();
		}
		return true;
	}

	/**
	 * Removes certificate by ID from in-memory certificate store, return true if certificate was removed successfully.
	 */
	@Override
	public boolean remove_certificate(KeyIdentifier certificate_id)
			throws CCX509KeyContainerException {
		rwLock.writeLock().lock();
		try {
			// Removal affects only the in-memory map.
			if (!transientCertificates.containsKey(certificate_id)) {
				return false;
			}
			transientCertificates.remove(certificate_id);
		}
		finally {
			rwLock.writeLock().unlock();
		}
		return true;
	}

	/**
	 * Always returns false, private key removal is not supported.
	 */
	@Override
	public boolean removePrivateKey(KeyIdentifier keyId)
			throws CCX509KeyContainerException {
		return false;
	}

	/**
	 * Certification requests are not kept: this returns null, the list query returns an empty list
	 * and removal does nothing.
	 */
	@Override
	public CertificateRequestContainer get_certification_request(
			KeyType keyType) {
		return null;
	}

	@Override
	public Collection<CertificateRequestContainer> getCertificationRequests() {
		return Collections.emptyList();
	}

	@Override
	public void removeCertificationRequest(
			CertificateRequestContainer requestContainer,
			boolean deletePrivateKey) throws CCX509KeyContainerException
	{}

	@Override
	public void add_certification_request(
			CertificateRequestContainer certificationRequest)
			throws CCX509Exception {
		throw new CCX509ActionNotAllowedException("Непідтримувана операція.");
	}

	@Override
	public boolean activate_key(CCX509Certificate certificate)
			throws CCX509Exception {
		rwLock.writeLock().lock();
		try {
			// Activation succeeds only for a certificate whose subject key ID matches a loaded
			// private key that has no certificate yet. For example, a second certificate for an
			// already certified key returns false.
			KeyIdentifier keyId = certificate.getSubjectKeyId();
			CCX509Certificate existingCert = get_certificate(keyId);
			if (existingCert != null) {
				return false;
			}
			// make sure there is a private key corresponding to certificate being added
			if (!this.privateKeys.containsKey(keyId)) {
				return false;
			}
			return addCertificate(certificate, false);
		}
		finally {
			rwLock.writeLock().unlock();
		}
	}

	@Override
	public DSTUDHPublicKey generate_dh_keys(DSTUDHDomainParams params, KeyIdentifier dh_key_id)
			throws CCX509Exception {
		throw new CCX509ActionNotAllowedException("Непідтримувана операція.");
	}

	@Override
	public DSTUDHProtocol get_dh_protocol(KeyIdentifier dh_key_id) {
		return null;
	}

	@Override
	public Collection<KeyIdentifier> getPendingKeyIds() {
		rwLock.readLock().lock();
		try {
			ArrayList<KeyIdentifier> pendingKeyIds = new ArrayList<>();
			// A pending key is a paired private key with no certificate under its computed ID; the
			// list is new on each call.
			for (AscmPrivateKey priKey : privateKeys.values()) {
				KeyIdentifier keyId = priKey.getKeyId();
				CCX509Certificate cert = get_certificate(keyId);
				if (cert == null) {
					pendingKeyIds.add(keyId);
				}
			}
			return pendingKeyIds;
		}
		finally {
			rwLock.readLock().unlock();
		}
	}

	@Override
	public Set<KeyIdentifier> getPrivateKeyIds() {
		// Returns a copy of the key IDs, or an empty set when no keys were loaded or after close
		// has cleared the map.
		if (this.privateKeys == null || this.privateKeys.isEmpty()) {
			return Collections.emptySet();
		}
		HashSet<KeyIdentifier> set = new HashSet<>(this.privateKeys.keySet());
		return set;
	}

	@Override
	public DSTUPublicKey get_public_key(KeyIdentifier key_id) {
		rwLock.readLock().lock();
		try {
			// A certificate takes precedence over the stored public key. If the certificate's key
			// is not a DSTUPublicKey, the result is null with no fallback to publicKeys.
			CCX509Certificate cert = transientCertificates.get(key_id);
			if (cert != null) {
				PublicKey pubKey = cert.getPublicKey();
				if (pubKey instanceof DSTUPublicKey) {
					return ((DSTUPublicKey) pubKey);
				}
				return null;
			}
			if (this.publicKeys == null || !this.publicKeys.containsKey(key_id)) {
				return null;
			}
			return this.publicKeys.get(key_id).get_pub_key(true);
		}
		finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Certificate changes live only in memory, so flushing has nothing to write.
	 */
	@Override
	public void flush(boolean force) throws CCX509KeyContainerException {
		// no-op
	}

	@Override
	public DSTUPrivateKey dstu4145dhGetPrivateKey(KeyIdentifier keyId) {
		return null;
	}

	@Override
	public Set<TrustAnchor> getTrustAnchors() {
		rwLock.readLock().lock();
		try {
			LinkedHashSet<TrustAnchor> anchorList = new LinkedHashSet<>();
			for (CCX509Certificate cert : transientCertificates.values()) {
				// Each CA certificate in memory becomes a trust anchor with no name constraints.
				if (cert.isCA()) {
					anchorList.add(new TrustAnchor(cert, null));
				}
			}
			return anchorList;
		}
		finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Returns an empty list whatever the selector.
	 */
	@Override
	public Collection<KeyIdentifier> findActiveCertificateIDs(CCX509CertificateSelector sel)
			throws CCX509CertificateLoadException {
		return Collections.emptyList();
	}

	@Override
	public DSTUCrl getCRL() throws CCX509CRLException {
		return null;
	}

	@Override
	public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector)
			throws CCX509CertificateLoadException, IllegalArgumentException 
	{
		rwLock.readLock().lock();
		try {
			// The selector filters the live map values while the read lock is held.
			return selector.getMatches(transientCertificates.values());
		}
		finally {
			rwLock.readLock().unlock();
		}
	}
	
	@Override
	public void close() {
		final String methodName = className + ".close: ";
		// If the base class already reports the provider closed, the session is not touched again.
		if (isClosed()) {
			return;
		}
		DebugHelper.println(methodName + "closing media.");
		rwLock.writeLock().lock();
		try {
			// Logout and close failures are only logged, so the maps are still cleared and the
			// base close still runs. Afterwards lookups return null and lists are empty.
			try {
				session.logout();
				session.close();
			}
			catch (ScmException e) {
				DebugHelper.println(methodName + "Exception closing session: " + e.getLocalizedMessage());
				DebugHelper.println(e);
			}
			privateKeys.clear();
			publicKeys.clear();
			transientCertificates.clear();
			super.close();
		}
		finally {
			rwLock.writeLock().unlock();
		}
	}

	@Override
	public ScmMediaType get_media_type() {
		// Valid only after successful construction, since media_info is set there.
		return media_info.get_media_type();
	}

	@Override
	public String get_manufacturer() {
		return media_info.get_manufacturer();
	}

	@Override
	public String get_serial() {
		return media_info.get_serial_number();
	}

	@Override
	public long getFreePublicMemory() {
		return media_info.get_free_public_memory();
	}

	/**
	 * Default container password
	 */
	public static final String defaultContainerPassword = "DEFAULT_CONTAINER_PASSWORD_PLACEHOLDER";
	/**
	 * The declared features are ACTIVE_MEDIA and READ_ONLY, filled once in the static block and
	 * returned by getFeatures.
	 */
	protected static final Set<? extends KeyMediaProviderFeature> features;
	static {
		Set<KeyMediaProviderFeature> set = new HashSet<KeyMediaProviderFeature>();
		set.add(KeyMediaProviderFeature.ACTIVE_MEDIA);
		set.add(KeyMediaProviderFeature.READ_ONLY);
		features = set;
	}

}
