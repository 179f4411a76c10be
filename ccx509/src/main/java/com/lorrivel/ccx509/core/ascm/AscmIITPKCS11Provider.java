/*
 * Presents the keys and certificates held on a PKCS#11 token with an IIT key container as a
 * read-only active media provider. The constructor takes the session from the media IO, checks
 * mechanisms, logs in, caches media info, parses the container file with staticDecryptionKey, and
 * then loadKeys fills the private key, public key and certificate maps. All three maps are keyed
 * by a KeyIdentifier computed from the public key. Signing runs on the token session, verification
 * runs in software, and DH material comes from the parsed container. Most map access goes through
 * the inherited rwLock, and close logs out, clears the maps and closes the base.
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
import com.lorrivel.ccx509.core.ctx.IITPrivateKeyFile;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderInfo;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.ctx.SoftSignatureProvider;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import ply.bouncycastle.asn1.dstu.DSTUCrl;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmMediaInfo;
import ua.lorrivel.scm.ScmMediaType;
import ua.lorrivel.scm.ScmPKCS11Session;

public class AscmIITPKCS11Provider extends KeyMediaProviderBase implements AscmProvider, KeyMediaProviderInfo
{
	/**
	 * Prefix for the debug messages written by close.
	 */
	private static final String		className	= "AscmIITPKCS11Provider";
	/**
	 * Certificates keyed by subject key ID. loadKeys fills it from the token and addCertificate
	 * adds to it; entries live only in memory and are cleared by close.
	 */
	protected HashMap<KeyIdentifier, CCX509Certificate> transientCertificates = new HashMap<>();
	/**
	 * Keyed by the KeyIdentifier computed from the matching public key, not by the token's
	 * hardware ID. It stays null until loadKeys runs.
	 */
	private Map<KeyIdentifier, AscmPrivateKey>			privateKeys;
	private Map<KeyIdentifier, AscmPublicKey>			publicKeys;
	/**
	 * Parsed IIT key file; it supplies the DH key identifier and the DH private key.
	 */
	private IITPrivateKeyFile							container;
	private ScmPKCS11Session							session;
	private ScmMediaInfo								media_info;
	
	// placeholder key
	public final static byte[]							staticDecryptionKey
																		= new byte[]
																				{
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
																				};

	/**
	 * Accepts only the IIT container name from AscmHelper; a null name gives false, and io is not
	 * examined.
	 */
	public static boolean isMediaSupported(CCX509ActiveMediaIO io,
			AscmContainerName container_id)
	{
		if (container_id == null || !container_id.equals(AscmHelper.iitContainerName))
			return false;
		return true;
	}

	public AscmIITPKCS11Provider(CCX509ActiveMediaIO media_io,
			AscmContainerName containerName)
			throws CCX509KeyContainerException, CCX509InvalidPasswordException
	{
		// The session comes first because the mechanism check, login and every later token read
		// use it.
		session = media_io.get_session();

		// The mechanism check precedes login, so if it throws, no login is attempted.
		AscmGenericPKCS11Provider.verifyMediaMechanisms(session);

		media_io.login();

		try
		{
			// Cached once here; the get_media_type, get_manufacturer, get_serial and
			// getFreePublicMemory getters read from it.
			media_info = media_io.get_provider().get_media_info(
					session.getSlotId());
		}
		catch (ScmException e1)
		{
			throw new CCX509InvalidKeyContainerException(
					"Помилка отримання інформації про носій.", e1);
		}

		try
		{
			// unwrap container
			try
			{
				// Raw container bytes are located on the token by label plus application.
				byte[] containerBytes = session.read_container(
						containerName.getLabel(),
						containerName.getApplication());

				ByteArrayInputStream is = new ByteArrayInputStream(
						containerBytes);

				container = IITPrivateKeyFile.getInstance(is, staticDecryptionKey);
				
			}
			catch (ScmException | IOException e)
			{
				DebugHelper.println("Exception opening container: "
						+ e.getLocalizedMessage());
				DebugHelper.println(e);

				// Read failures and parse failures both surface as a container format error,
				// unlike the loadKeys failures caught below.
				throw new CCX509InvalidKeyContainerException(
						"Помилка у форматі ключового контейнера на носії.", e);

			}

			// An ScmException from loadKeys is reported as a failure to read key and certificate
			// information.
			loadKeys();

		}
		catch (ScmException e)
		{
			throw new CCX509InvalidKeyContainerException(
					"Помилка отримання інформації про ключи та сертифікати на носії.", e);
		}
	}

	/**
	 * Pairs each token private key with its public key, derives the shared KeyIdentifier, and then
	 * reads certificates.
	 */
	private void loadKeys() throws ScmException
	{
		// retrieve private keys from active media
		Map<KeyIdentifier, AscmPrivateKey> priKeys = AscmHelper
				.read_private_keys(session);
		// Both maps are replaced here, so a repeated call drops earlier entries rather than
		// merging.
		this.privateKeys = new HashMap<>();
		this.publicKeys = new HashMap<>();

		for (AscmPrivateKey priKey : priKeys.values())
		{
			// The hardware ID serves only to find the matching public key object on the token.
			KeyIdentifier hwKeyId = priKey.getHwKeyId();
			try
			{
				// If this lookup fails, the private key is only logged and skipped. It then cannot
				// be used by init_sign, and it does not show in getPendingKeyIds.
				AscmPublicKey pubKey = AscmHelper.get_public_key(session, hwKeyId);

				DSTUDomainParams params = pubKey.get_params(true);
				byte[] keyBytes = pubKey.get_key_bytes_le();

				// The ID depends on the little-endian key bytes and the domain parameters, so both
				// maps and the certificate map agree only when certificates carry IDs computed the
				// same way.
				KeyIdentifier keyId = KeyIdentifier.getInstance(keyBytes, params);

				pubKey.setKeyId(keyId);
				priKey.setKeyId(keyId);

				// If two token keys yield the same keyId, the later one overwrites the earlier.
				privateKeys.put(keyId, priKey);
				publicKeys.put(keyId, pubKey);
			}
			catch (ScmException e)
			{
				DebugHelper.println("Error retrieving public key with id=" + hwKeyId);
			}

		}

		// retrieve certificates from active media
		try
		{
			// Any exception here is only logged, so the keys stay usable and certificates put
			// before the failure remain.
			Map<KeyIdentifier, AscmCertificate> ascmCerts = AscmHelper.read_certificates(session);
			for (AscmCertificate ascmCert : ascmCerts.values())
			{
				// A later certificate with the same key ID replaces an earlier one.
				this.transientCertificates.put(ascmCert.getKeyId(), ascmCert.get_cert());
			}
		}
		catch (Exception e)
		{
			DebugHelper.println("Error reading certificates: " + e.getLocalizedMessage());
		}
	}

	protected static final Set<? extends KeyMediaProviderFeature>	features;

	@Override
	public Set<? extends KeyMediaProviderFeature> getFeatures()
	{
		return features;
	}

	/**
	 * Fills the feature set shared by every instance and returned by getFeatures.
	 */
	static
	{
		Set<KeyMediaProviderFeature> set = new HashSet<>();
		set.add(KeyMediaProviderFeature.ACTIVE_MEDIA);
		set.add(KeyMediaProviderFeature.READ_ONLY);
		features = set;
	}

	@Override
	public KeyMediaProviderInfo get_info()
	{
		// This provider implements KeyMediaProviderInfo itself, backed by media_info.
		return this;
	}

	@Override
	public SignatureProvider init_sign(KeyIdentifier key_id)
			throws CCX509Exception
	{
		rwLock.readLock().lock();
		try
		{
			// An unknown or null key_id finds nothing in the HashMap and leads to the exception.
			AscmPrivateKey pri_key = privateKeys.get(key_id);
			if (pri_key == null)
				throw new CCX509NoActiveKeyException(
						"Відсутній вказаний персональний ключ цифрового підпису.");

			// The returned provider signs through the shared session; the read lock covers only
			// the key lookup.
			PKCS11SignatureProvider provider = new PKCS11SignatureProvider(
					session, pri_key);
			return provider;
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	}

	@Override
	public SignatureProvider init_sign_active_key() throws CCX509Exception
	{
		rwLock.readLock().lock();
		try
		{
			// Get active key ID
			KeyIdentifier activeKeyId = get_active_key_id();
			AscmPrivateKey activePrivateKey = null;
			if (activeKeyId != null)
				activePrivateKey = privateKeys.get(activeKeyId);

			if (activePrivateKey == null)
				throw new CCX509NoActiveKeyException(
						"Відсутній діючий персональний ключ цифрового підпису.");

			PKCS11SignatureProvider provider = new PKCS11SignatureProvider(
					session, activePrivateKey);
			return provider;
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	}

	@Override
	public SignatureProvider init_sign_next_key() throws CCX509Exception
	{
		// Every call throws, because this media holds no next key.
		throw new CCX509NoActiveKeyException(
				"Відсутній наступний персональний ключ цифрового підпису.");
	}

	@Override
	public SignatureProvider init_verify(DSTUPublicKey pub_key,
			KeyIdentifier key_id) throws CCX509Exception
	{
		// Verification needs no token access, so both init_verify overloads use the software
		// provider.
		SignatureProvider provider = new SoftSignatureProvider(pub_key, key_id);
		return provider;
	}

	@Override
	public SignatureProvider init_verify(CCX509Certificate cert)
			throws CCX509Exception
	{
		SignatureProvider provider = new SoftSignatureProvider(cert);
		return provider;
	}

	@Override
	public void change_password(String current_password, String new_password)
			throws CCX509Exception
	{
		try
		{
			// The PIN change runs directly on the token session without taking rwLock; token
			// errors are wrapped as media access errors.
			session.change_pin(current_password, new_password);
		}
		catch (ScmException e)
		{
			throw new CCX509ActiveMediaAccessException(e);
		}
	}

	@Override
	public PublicKeyWithKeyId generate_next_key(DSTUSignParams params,
			KeyType keyType)
					throws CCX509Exception
	{
		throw new CCX509ActionNotAllowedException("Непідтримувана операція.");
	}

	@Override
	public CCX509Certificate get_certificate(KeyIdentifier key_id)
	{
		rwLock.readLock().lock();
		try
		{
			return transientCertificates.get(key_id);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	}

	@Override
	public Collection<CCX509Certificate> get_certificate_list()
	{
		rwLock.readLock().lock();
		try
		{
			return new ArrayList<CCX509Certificate>(
					transientCertificates.values());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	}

	@Override
	public boolean add_certificate(CCX509Certificate certificate)
			throws CCX509Exception
	{
		// Added certificates are held only in memory.
		return addCertificate(certificate, false);
	}

	@Override
	public boolean addCertificate(CCX509Certificate certificate,
			boolean persist) throws CCX509Exception
	{
		rwLock.writeLock().lock();
		try
		{
			KeyIdentifier key_id = certificate.getSubjectKeyId();
			// An existing entry is never replaced; a duplicate subject key ID returns false.
			if (transientCertificates.containsKey(key_id))
				return false;

			transientCertificates.put(key_id, certificate);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
		return true;
	}

	@Override
	public boolean remove_certificate(KeyIdentifier subjectKeyId)
			throws CCX509KeyContainerException
	{
		rwLock.writeLock().lock();
		try
		{
			// Returns false when nothing is stored under the ID, and true after a removal.
			if (!transientCertificates.containsKey(subjectKeyId))
				return false;

			transientCertificates.remove(subjectKeyId);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
		return true;
	}

	@Override
	public boolean removePrivateKey(KeyIdentifier keyId)
			throws CCX509KeyContainerException
	{
		// Private keys on this media are never removed; this always reports false.
		return false;
	}

	@Override
	public CertificateRequestContainer get_certification_request(KeyType keyType)
	{
		// No CSRs are present
		return null;
	}

	@Override
	public Collection<CertificateRequestContainer> getCertificationRequests()
	{
		// Always empty, consistent with get_certification_request.
		return Collections.emptyList();
	}

	@Override
	public void removeCertificationRequest(
			CertificateRequestContainer certificationRequest,
			boolean deletePrivateKey) throws CCX509KeyContainerException
	{
		return;
	}

	@Override
	public void add_certification_request(
			CertificateRequestContainer certification_request)
					throws CCX509Exception
	{
		// Requests cannot be stored on this read-only provider.
		throw new CCX509ActionNotAllowedException("Непідтримувана операція.");
	}

	@Override
	public boolean activate_key(CCX509Certificate certificate)
			throws CCX509Exception
	{
		rwLock.writeLock().lock();
		try
		{
			// Accepts only a certificate whose key has a private key here and no certificate yet.
			// For example, token key K without a certificate is pending; activating a certificate
			// for K adds it and returns true, and a second call returns false.
			KeyIdentifier subjectKeyId = certificate.getSubjectKeyId();
			CCX509Certificate currentCert = get_certificate(subjectKeyId);
			if (currentCert != null)
				return false;

			if (!privateKeys.containsKey(subjectKeyId))
				return false;

			addCertificate(certificate, false);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}

		return true;
	}

	@Override
	public DSTUDHPublicKey generate_dh_keys(DSTUDHDomainParams params,
			KeyIdentifier key_id)
					throws CCX509Exception
	{
		throw new CCX509ActionNotAllowedException("Непідтримувана операція.");
	}

	@Override
	public DSTUDHProtocol get_dh_protocol(KeyIdentifier keyId)
	{
		return null;
	}
	
	@Override
	public Collection<KeyIdentifier> getPendingKeyIds()
	{
		this.rwLock.readLock().lock();
		try
		{
			// Pending means a private key from the token that has no certificate under the same
			// KeyIdentifier.
			ArrayList<KeyIdentifier> pendingKeyIds = new ArrayList<KeyIdentifier>();
			
			for (AscmPrivateKey priKey : this.privateKeys.values())
			{
				KeyIdentifier keyId = priKey.getKeyId();
				CCX509Certificate cert = this.get_certificate(keyId);
				if (cert == null)
					pendingKeyIds.add(keyId);
			}

			return pendingKeyIds;
	    }
		finally
		{
			this.rwLock.readLock().unlock();
		}

	}

	@Override
	public Set<KeyIdentifier> getPrivateKeyIds()
	{
		// Returns an empty set before loadKeys has run or when no keys loaded; otherwise it
		// returns a copy, so callers cannot alter privateKeys.
		if (this.privateKeys == null || this.privateKeys.isEmpty())
			return Collections.emptySet();
		
		HashSet<KeyIdentifier> set = new HashSet<>(privateKeys.keySet());
		return set;
	}

	@Override
	public DSTUPublicKey get_public_key(KeyIdentifier keyId)
	{
		rwLock.readLock().lock();
		try
		{
			// A stored certificate takes precedence. If its key is not a DSTUPublicKey, the result
			// is null and the token public key is not consulted.
			CCX509Certificate cert = transientCertificates.get(keyId);
			if (cert != null)
			{
				PublicKey pubKey = cert.getPublicKey();
				if (pubKey instanceof DSTUPublicKey)
					return (DSTUPublicKey)pubKey;
				else
					return null;
			}
		
			if (this.publicKeys == null)
				return null;
			
			if(!this.publicKeys.containsKey(keyId))
				return null;
			
			AscmPublicKey pubKey = publicKeys.get(keyId);
			return pubKey.get_pub_key(true);
		}
		finally
		{
			rwLock.readLock().unlock();
		}

	}

	@Override
	public void flush(boolean closeConnection)
			throws CCX509KeyContainerException
	{
		return;
	}

	@Override
	public KeyIdentifier dstu4145dhGetActiveKeyId()
	{
		// DH keys come from the parsed container, not from the token objects.
		return container.getDHKeyIdentifier();
	}

	@Override
	public DSTUPrivateKey dstu4145dhGetPrivateKey(KeyIdentifier key_id)
	{
		rwLock.readLock().lock();
		try
		{
			KeyIdentifier dhKeyId = container.getDHKeyIdentifier();
			// The container holds a single DH key, so any other ID yields null.
			if (!dhKeyId.equals(key_id))
				return null;
			
			return container.get_dh_private_key();
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	}

	@Override
	public Set<TrustAnchor> getTrustAnchors()
	{
		rwLock.readLock().lock();
		try
		{
			LinkedHashSet<TrustAnchor> anchorList = new LinkedHashSet<TrustAnchor>();
			for (CCX509Certificate cert : transientCertificates.values())
			{
				// Only CA certificates become anchors, with null name constraints. LinkedHashSet
				// keeps the order of the map's iteration.
				if (cert.isCA())
					anchorList.add(new TrustAnchor(cert, null));
			}
			return anchorList;
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	}

	@Override
	public Collection<KeyIdentifier> findActiveCertificateIDs(
			CCX509CertificateSelector selector)
					throws CCX509CertificateLoadException
	{
		// This provider finds no active certificate IDs for any selector.
		return Collections.emptyList();
	}

	@Override
	public DSTUCrl getCRL() throws CCX509CRLException
	{
		// This media provides no CRL.
		return null;
	}

	@Override
	public Set<? extends CCX509Certificate> getCertificates(
			CertificateSelector selector) throws CCX509CertificateLoadException,
			IllegalArgumentException
	{
		rwLock.readLock().lock();
		try
		{
			// The selector gets the map's live values view, so matching must finish while the read
			// lock is held.
			Set<? extends CCX509Certificate> matches = selector
					.getMatches(transientCertificates.values());
			return matches;
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	}

	@Override
	public void close()
	{
		String methodName = className + ".close: ";

		// A repeated close returns here without touching the session.
		if (isClosed())
			return;

		rwLock.writeLock().lock();
		try
		{
			try
			{
				// Logout comes before the session is closed. A failure in either is only logged,
				// and the maps are still cleared and the base closed.
				session.logout();

				session.close();
			}
			catch (ScmException e)
			{
				DebugHelper
						.println(methodName + "Exception closing session: "
								+ e.getLocalizedMessage());
				DebugHelper.println(e);
			}

			privateKeys.clear();
			publicKeys.clear();
			transientCertificates.clear();

			super.close();
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	@Override
	public ScmMediaType get_media_type()
	{
		// These getters return values cached when the constructor ran, not fresh token reads.
		return media_info.get_media_type();
	}

	@Override
	public String get_manufacturer()
	{
		return media_info.get_manufacturer();
	}

	@Override
	public String get_serial()
	{
		return media_info.get_serial_number();
	}

	@Override
	public long getFreePublicMemory()
	{
		return media_info.get_free_public_memory();
	}
}
