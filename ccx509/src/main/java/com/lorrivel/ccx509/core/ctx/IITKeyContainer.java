/*
 * Exposes the private keys read from a password-protected key file as a read-only key media
 * provider, and pairs them with certificates that callers add at runtime. The constructors parse
 * the file once and index its keys by identifier. Certificates live only in an in-memory map, and
 * each access locks on that map. Signing, key-agreement lookup and pending-key reporting all join
 * the two maps by key identifier, so a key can sign only after a matching certificate has been
 * added. Key generation, password change, request storage and DH key generation throw; several
 * other queries return null or empty results.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.lorrivel.DSTU4145Core.DSTUDHProtocol;
import com.lorrivel.DSTU4145Core.DSTUDHPublicKey;
import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.CCX509ActionNotAllowedException;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateSelector;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crl.CCX509CRLException;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.cert.TrustAnchor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import ply.bouncycastle.asn1.dstu.DSTUCrl;

import ua.lorrivel.scm.ScmMediaType;

public class IITKeyContainer extends KeyMediaProviderBase implements KeyMediaProviderInfo
{

	/**
	 * Certificates keyed by subject key identifier, held only in memory and cleared by close;
	 * every method locks on this instance, so the field must not be reassigned after construction.
	 */
	protected HashMap<KeyIdentifier,CCX509Certificate> transientCertificates;
	/**
	 * Keys from the file keyed by their own identifiers; filled once by initKeys and not changed
	 * afterwards.
	 */
	private Map<KeyIdentifier,PrivateKeyWithId> privateKeys;
	
	public IITKeyContainer(CCX509KeyContainerIO io,
			String password)
			throws IOException, CCX509InvalidKeyContainerException, CCX509InvalidPasswordException
	{
		// The delegate constructor reads from the stream but does not store io.
		this(io.get_input_stream(), io, password);
	}
	
	public IITKeyContainer(InputStream is, CCX509KeyContainerIO io,
			String password)
			throws IOException, CCX509InvalidKeyContainerException, CCX509InvalidPasswordException
	{
		// Parses the key file with the password; any parse or password failure propagates from
		// here, before either map is created.
		IITPrivateKeyFile keyFile = IITPrivateKeyFile.getInstance(is, password);
		transientCertificates = new HashMap<KeyIdentifier,CCX509Certificate>();
		
		initKeys(keyFile);
	}
	
	public IITKeyContainer(InputStream is,
			String password)
			throws IOException, CCX509InvalidKeyContainerException, CCX509InvalidPasswordException
	{
		IITPrivateKeyFile keyFile = IITPrivateKeyFile.getInstance(is, password);
		transientCertificates = new HashMap<KeyIdentifier,CCX509Certificate>();
		
		initKeys(keyFile);
	}
	
	private void initKeys(IITPrivateKeyFile keyFile)
	{
		privateKeys = new HashMap<KeyIdentifier,PrivateKeyWithId>();
		Collection<? extends PrivateKeyWithId> keyList = keyFile.getPrivateKeys();
		for(PrivateKeyWithId priKey : keyList)
		{
			// If the file yields two keys with the same identifier, put keeps the later one.
			privateKeys.put(priKey.getKeyId(), priKey);
		}
	}

	@Override
	public Vector<KeyIdentifier> findActiveCertificateIDs(
			CCX509CertificateSelector sel)
			throws CCX509CertificateLoadException
	{
		// This provider reports no active certificate identifiers for any selector.
		return new Vector<KeyIdentifier>();
	}
	
	@Override
	public DSTUCrl getCRL()
			throws CCX509CRLException
	{
		return null;
	}
	
	@Override
	public void close()
	{
		// Same lock as every other access to the map, so a concurrent reader sees either the full
		// map or an empty one.
		synchronized (transientCertificates)
		{
			transientCertificates.clear();
		}
		super.close();
	}

	/**
	 * Holds only READ_ONLY; getFeatures returns this one shared set to every caller.
	 */
	private static final Set<? extends KeyMediaProviderFeature> features;
	static
	{
		Set<KeyMediaProviderFeature> set = new HashSet<KeyMediaProviderFeature>();
		set.add(KeyMediaProviderFeature.READ_ONLY);
		features = set;
	}

	@Override
	public Set<? extends KeyMediaProviderFeature> getFeatures()
	{
		return features;
	}

	@Override
	public KeyMediaProviderInfo get_info()
	{
		return this;
	}

	@Override
	public SignatureProvider init_sign(KeyIdentifier privateKeyId)
			throws CCX509Exception
	{
		PrivateKeyWithId priKeyWithId = privateKeys.get(privateKeyId);
		if(priKeyWithId == null)
		{
			throw new CCX509NoActiveKeyException(MessageFormat.format(
				"Відсутній особистий ключ цифрового підпису з ідентифікатором {0}.",
				privateKeyId.toString()));
		}
		DSTUPrivateKey privateKey = priKeyWithId.getPrivateKey();
		
		// The certificate must have been added through add_certificate or addCertificate first;
		// otherwise signing fails even though the private key exists.
		CCX509Certificate cert = get_certificate(privateKeyId);
		if (cert == null)
			throw new CCX509CertificateNotFoundException(
				"Відсутній сертифікат особистого ключа. keyId="+privateKeyId);
		if (!cert.canSign())
			throw new CCX509ActionNotAllowedException(
				"Особистий ключ не має повноважень підпису. keyId="+privateKeyId);
		
		try {
			
			// rebuild the private key with the domain parameters from the certificate
			DSTUSignParams sigParams = cert.getCertificate().getDSTUPublicKey().getParams();
			DSTUPrivateKey fixedPrivateKey = new DSTUPrivateKey(sigParams, privateKey.getPrivateKey());
		
			if(DebugHelper.debugging())
			{
				DebugHelper.println("init_sign:");
				DebugHelper.println("keyId: "+privateKeyId);
				DebugHelper.println("sigParams: "+sigParams);
				DebugHelper.println("priKeyLen: "+fixedPrivateKey.getPrivateKey().bitLength());
			}
		
			SoftSignatureProvider provider = new SoftSignatureProvider(fixedPrivateKey, privateKeyId);
			return provider;
			
		} catch (InvalidKeyException ike) {
			throw new CCX509NoActiveKeyException(MessageFormat.format("Неприпустиме значення особистого ключа. keyId={0}: {1}",
					privateKeyId.toString(),
					ike.getLocalizedMessage()),
					ike);
		}
	}

	@Override
	public SignatureProvider init_sign_active_key()
			throws CCX509Exception
	{
		// The active key identifier comes from the base class; a null result is reported here
		// rather than passed to init_sign.
		KeyIdentifier keyId = get_active_key_id();
		if(keyId == null)
			throw new CCX509NoActiveKeyException("Відсутній діючий особистий ключ цифрового підпису.");
		return init_sign(keyId);
	}
	
	@Override
	public SignatureProvider init_sign_next_key()
			throws CCX509Exception
	{
		// No next key exists in this container, so every call fails.
		throw new CCX509NoActiveKeyException("Ключовий контейнер не містить наступних ключей.");
	}

	@Override
	public SignatureProvider init_verify(DSTUPublicKey pub_key,
			KeyIdentifier key_id)
			throws CCX509Exception
	{
		// Verification uses only the given public key and identifier and does not consult either
		// map.
		SoftSignatureProvider provider = new SoftSignatureProvider(pub_key, key_id);
		return provider;
	}

	@Override
	public SignatureProvider init_verify(CCX509Certificate cert)
			throws CCX509Exception
	{
		DSTUPublicKey pubKey = cert.getCertificate().getDSTUPublicKey();
		// The identifier is taken from the certificate's subject key ID and is not checked against
		// the stored private keys.
		KeyIdentifier keyId = new KeyIdentifier(cert.getSubjectKeyID());
		SoftSignatureProvider provider = new SoftSignatureProvider(pubKey, keyId);
		return provider;
	}

	@Override
	public void change_password(String current_password, String new_password)
			throws CCX509Exception
	{
			throw new CCX509ActionNotAllowedException("Непідтримувана операція.");
	}

	@Override
	public PublicKeyWithKeyId generate_next_key(DSTUSignParams params,
			KeyType keyType)
			throws CCX509Exception
	{
			throw new CCX509ActionNotAllowedException("Непідтримувана операція.");
	}

	@Override
	public CCX509Certificate get_certificate(KeyIdentifier subject_pubkey_id)
	{
		synchronized (transientCertificates)
		{
			return transientCertificates.get(subject_pubkey_id);
		}
	}

	@Override
	public Vector<CCX509Certificate> get_certificate_list()
	{
		synchronized (transientCertificates)
		{
			return new Vector<CCX509Certificate>(transientCertificates.values());
		}
	}

	@Override
	public synchronized boolean add_certificate(CCX509Certificate cert)
	{
		// Locks this object, then addCertificate locks the map; the volatility flag is passed as
		// false, and addCertificate does not read it.
		return addCertificate(cert, false);
	}
	
	@Override
	public boolean addCertificate(CCX509Certificate cert, boolean nonVolatile)
	{
		synchronized (transientCertificates)
		{
			KeyIdentifier keyId = cert.getSubjectKeyId();
			// The first certificate for a key identifier wins: a duplicate returns false and the
			// stored one is not replaced.
			if(transientCertificates.containsKey(keyId))
				return false;
			transientCertificates.put(keyId, cert);
			return true;
		}
	}

	@Override
	public boolean remove_certificate(KeyIdentifier subject_key_id)
			throws CCX509KeyContainerException
	{
		synchronized (transientCertificates)
		{
			// Returns true only when a certificate was actually stored under that identifier.
			if(transientCertificates.remove(subject_key_id) != null)
					return true;
			return false;
		}
	}

	@Override
	public CertificateRequestContainer get_certification_request(KeyType keyType)
	{
		return null;
	}
	
	@Override
	public Collection<CertificateRequestContainer> getCertificationRequests()
	{
		// A new empty list on each call, so callers may modify it.
		return new ArrayList<>();
	}
	
	@Override
	public void removeCertificationRequest(CertificateRequestContainer request, boolean deletePrivateKey)
		throws CCX509KeyContainerException
	{
	}
	
	@Override
	public void add_certification_request(
			CertificateRequestContainer request)
			throws CCX509Exception
	{
		throw new CCX509ActionNotAllowedException("Непідтримувана операція.");
	}

	@Override
	public boolean activate_key(CCX509Certificate cert)
			throws CCX509Exception
	{
		// Activation is never performed; false is returned for any certificate.
		return false;
	}

	@Override
	public DSTUDHPublicKey generate_dh_keys(DSTUDHDomainParams params,
			KeyIdentifier key_id)
			throws CCX509Exception
	{
		throw new CCX509ActionNotAllowedException("Непідтримувана операція.");
	}

	@Override
	public DSTUDHProtocol get_dh_protocol(KeyIdentifier key_id)
	{
		return null;
	}

	@Override
	public Collection<KeyIdentifier> getPendingKeyIds()
	{
		// Pending means a private key with no stored certificate; with keys A and B in the file
		// and a certificate added only for A, the result is [B].
		ArrayList<KeyIdentifier> pendingKeyIdList = new ArrayList<KeyIdentifier>();
		for (KeyIdentifier keyId: privateKeys.keySet())
		{
			CCX509Certificate cert = get_certificate(keyId);
			if (cert == null)
				pendingKeyIdList.add(keyId);
		}
		
		return pendingKeyIdList;
	}

	@Override
	public DSTUPublicKey get_public_key(KeyIdentifier key_id)
	{
		return null;
	}

	
	@Override
	public synchronized void flush(boolean force)
		throws CCX509KeyContainerException
	{
	}

	@Override
	public DSTUPrivateKey dstu4145dhGetPrivateKey(KeyIdentifier keyId)
	{
		// A null identifier returns null without touching either map.
		if(keyId == null)
			return null;
		CCX509Certificate cert = get_certificate(keyId);
		// The certificate must permit key agreement; unlike init_sign, the key is returned as
		// stored in the file, not rebuilt with the certificate's parameters.
		if (cert != null && cert.canKeyAgreement()) {
			PrivateKeyWithId priKeyWithId = privateKeys.get(keyId);
			if(priKeyWithId != null)
				return priKeyWithId.getPrivateKey();
		}
		return null;
	}
	
	@Override
	public synchronized boolean removePrivateKey(KeyIdentifier keyId)
	{
		return false;
	}

	@Override
	public ScmMediaType get_media_type()
	{
		return null;
	}
	
	@Override
	public String get_manufacturer()
	{
		return "IIT";
	}

	@Override
	public String get_serial()
	{
		return "";
	}

	@Override
	public long getFreePublicMemory()
	{
		// No storage limit applies to in-memory certificates.
		return Long.MAX_VALUE;
	}

	@Override
	public Set<TrustAnchor> getTrustAnchors()
	{
		HashSet<TrustAnchor> anchorSet = new HashSet<TrustAnchor>();
		synchronized (transientCertificates)
		{
			// Only root certificates become anchors, each with null name constraints.
			for(CCX509Certificate cert : transientCertificates.values())
				if (cert.isRoot())
				anchorSet.add(new TrustAnchor(cert, null));
			return anchorSet;
		}
	}

	@Override
	public Set<? extends CCX509Certificate> getCertificates(
			CertificateSelector selector)
		throws CCX509CertificateLoadException, IllegalArgumentException
	{
		synchronized (transientCertificates)
		{
			// The selector runs while the map lock is held, so it must not call back into methods
			// that take another lock.
			return selector.getMatches(transientCertificates.values());
		}
	}
	
	@Override
	public Set<KeyIdentifier> getPrivateKeyIds()
	{
		// A copy, so callers cannot change the key map through the returned set.
		HashSet<KeyIdentifier> keyIds = new HashSet<>(privateKeys.keySet());
		return keyIds;
	}
}
