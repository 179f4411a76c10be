/*
 * Wraps a key container kept in an in-memory byte buffer and moves that buffer to and from a
 * PKCS#11 token session under a label and optional application name. Most key, certificate,
 * signing, DH and request operations are forwarded to the wrapped provider, which the constructors
 * set to a PFX or an IIT container. getInstance reads the bytes from the session and loads them as
 * PFX. write flushes the wrapped container into the shared ByteArrayContainerIO and sends the
 * resulting bytes back to the session. A local modified flag, together with a PFX container's own
 * flag, tells callers whether the contents have changed.
 */
package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.lorrivel.DSTU4145Core.DSTUDHProtocol;
import com.lorrivel.DSTU4145Core.DSTUDHPublicKey;
import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateSelector;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crl.CCX509CRLException;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;
import com.lorrivel.ccx509.core.ctx.IITKeyContainer;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderInfo;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.pkcs.pkcs12.PfxContainer;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.TrustAnchor;
import java.util.Collection;
import java.util.Set;

import ply.bouncycastle.asn1.dstu.DSTUCrl;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmPKCS11Session;

public class AscmContainer extends KeyMediaProviderBase implements KeyMediaProvider
{
	/**
	 * Set by add_certification_request or setModifiedFlag. isModified checks it before the PFX
	 * container's own state.
	 */
	private boolean modified = false;
	/**
	 * The provider most calls forward to. In the public constructor and in getInstance it is built
	 * over containerIo, so write can take its bytes after a flush.
	 */
	private KeyMediaProvider container;
	private ByteArrayContainerIO containerIo;
	/**
	 * Label and application under which write stores the bytes on the token.
	 */
	private AscmContainerName containerName;
	
	/**
	 * Starts an empty PFX container with a null password over a new, empty buffer, named "ascm"
	 * with no application.
	 */
	public AscmContainer()
	{
		containerIo = new ByteArrayContainerIO();
		container = PfxContainer.createNew((CCX509KeyContainerIO)containerIo, (char[])null);
		containerName = new AscmContainerName("ascm", null);
	}
	
	/**
	 * write only sends what io holds after flushing, so pfx is expected to persist into this same
	 * io.
	 */
	protected AscmContainer(ByteArrayContainerIO io, PfxContainer pfx)
	{
		this.container = pfx;
		this.containerIo = io;
		containerName = new AscmContainerName("ascm", null);
	}
	
	/**
	 * An IIT container takes its name from AscmHelper.iitContainerName instead of "ascm".
	 * getInstance never builds this kind.
	 */
	protected AscmContainer(ByteArrayContainerIO io, IITKeyContainer container)
	{
		this.container = container;
		this.containerIo = io;
		containerName = AscmHelper.iitContainerName;
	}
	
	public CCX509Certificate get_certificate(KeyIdentifier subject_pubkey_id)
	{
		return container.get_certificate(subject_pubkey_id);
	}
	
	public Collection<CCX509Certificate> get_certificate_list()
	{
		return container.get_certificate_list();
	}
	
	public void removeCertificationRequest(CertificateRequestContainer certReq, boolean deletePrivateKey) throws CCX509KeyContainerException
	{
		container.removeCertificationRequest(certReq, deletePrivateKey);
	}
	
	/**
	 * Flushing with force=true first makes the wrapped container serialize its current state into
	 * containerIo; without it getBytes could return the bytes as last loaded. Neither modified
	 * flag is cleared here.
	 */
	public void write(ScmPKCS11Session session) throws ScmException, CCX509KeyContainerException
	{
		container.flush(true);
		byte[] bytes = containerIo.getBytes();
		
		session.write_container(true, containerName.getLabel(), containerName.getApplication(), bytes);
	}
	
	/**
	 * A null name fails at once with ScmException wrapping FileNotFoundException. The bytes are
	 * read from the session before the label is checked, so a name with another label still causes
	 * a read before it is rejected as absent.
	 */
	public static AscmContainer getInstance(ScmPKCS11Session session, AscmContainerName containerName) throws ScmException, CCX509KeyContainerException
	{
		if (containerName == null)
			throw new ScmException("Відсутній ключовий контейнер на носії.", new FileNotFoundException());
		
		byte[] containerBytes = session.read_container(containerName.getLabel(), containerName.getApplication());
		
		ByteArrayContainerIO io = new ByteArrayContainerIO(containerBytes);
		
		try
		{
			// Only "ascm" labels are loaded here, as PFX with a null password. For example,
			// ("ascm", "x") is loaded, while ("other", null) is reported as a missing container.
			if (!containerName.getLabel().equals("ascm"))
				throw new ScmException("Відсутній ключовий контейнер на носії.", new FileNotFoundException());
			
			PfxContainer pfx = PfxContainer.loadFrom((CCX509KeyContainerIO)io, (char[])null);
			return new AscmContainer(io, pfx);
		}
		catch (CCX509InvalidPasswordException | IOException e)
		{
			// Errors from a wrong password or I/O during loading are reported as a bad container
			// format, keeping the cause.
			throw new CCX509InvalidKeyContainerException("Помилка у форматі ключового контейнера на носії.", e);
		}
	}
	
	public AscmContainerName getContainerName()
	{
		return containerName;
	}

	@Override
	public Collection<KeyIdentifier> getPendingKeyIds()
	{
		return container.getPendingKeyIds();
	}
	
	public KeyIdentifier dstu4145dhGetActiveKeyId()
	{
		return container.dstu4145dhGetActiveKeyId();
	}
	
	public DSTUPrivateKey dstu4145dhGetPrivateKey(KeyIdentifier key_id)
	{
		return container.dstu4145dhGetPrivateKey(key_id);
	}
	
	public boolean removePrivateKey(KeyIdentifier keyId) throws CCX509KeyContainerException
	{
		return container.removePrivateKey(keyId);
	}
	
	public Set<TrustAnchor> getTrustAnchors()
	{
		return container.getTrustAnchors();
	}
	
	/**
	 * The local flag wins if set. Otherwise only a wrapped PfxContainer is asked, and any other
	 * kind of container, such as an IIT container, counts as unmodified.
	 */
	public boolean isModified()
	{
		if (modified)
			return true;
		
		if (container instanceof PfxContainer)
			return ((PfxContainer)container).isModified();
		
		return false;
	}
	
	/**
	 * Replaces only the local flag and returns its old value. For example, after
	 * add_certification_request, setModifiedFlag(false) returns true. isModified can still return
	 * true afterwards if the PFX container reports changes of its own.
	 */
	public boolean setModifiedFlag(boolean modified)
	{
		boolean prev_status = this.modified;
		this.modified = modified;
		return prev_status;
	}

	@Override
	public Set<KeyIdentifier> getPrivateKeyIds()
	{
		return container.getPrivateKeyIds();
	}

	@Override
	public Collection<KeyIdentifier> findActiveCertificateIDs(CCX509CertificateSelector sel) throws CCX509CertificateLoadException {
		return null;
	}

	@Override
	public DSTUCrl getCRL() throws CCX509CRLException {
		return null;
	}

	@Override
	public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector) throws CCX509CertificateLoadException, IllegalArgumentException {
		return container.getCertificates(selector);
	}

	@Override
	public void close() {
		
	}

	@Override
	public Set<? extends KeyMediaProviderFeature> getFeatures()
	{
		return container.getFeatures();
	}
	
	@Override
	public KeyMediaProviderInfo get_info()
	{
		return container.get_info();
	}

	@Override
	public SignatureProvider init_sign(KeyIdentifier privateKeyId) throws CCX509Exception
	{
		return container.init_sign(privateKeyId);
	}

	@Override
	public SignatureProvider init_sign_active_key() throws CCX509Exception
	{
		return container.init_sign_active_key();
	}

	@Override
	public SignatureProvider init_sign_next_key() throws CCX509Exception
	{
		return container.init_sign_next_key();
	}

	@Override
	public SignatureProvider init_verify(DSTUPublicKey pub_key, KeyIdentifier key_id) throws CCX509Exception
	{
		return container.init_verify(pub_key, key_id);
	}

	@Override
	public SignatureProvider init_verify(CCX509Certificate cert) throws CCX509Exception
	{
		return container.init_verify(cert);
	}

	@Override
	public void change_password(final String current_password, final String new_password) throws CCX509Exception
	{
		container.change_password(current_password, new_password);
	}

	@Override
	public PublicKeyWithKeyId generate_next_key(final DSTUSignParams params, final KeyType keyType) throws CCX509Exception
	{
		return container.generate_next_key(params, keyType);
	}

	/**
	 * Same as addCertificate(cert, true): the certificate is stored as non-volatile.
	 */
	@Override
	public boolean add_certificate(CCX509Certificate cert) throws CCX509Exception
	{
		return container.addCertificate(cert, true);
	}
	
	@Override
	public boolean addCertificate(CCX509Certificate cert, boolean nonVolatile) throws CCX509Exception
	{
		return container.addCertificate(cert, nonVolatile);
	}

	@Override
	public boolean remove_certificate(KeyIdentifier keyId) throws CCX509KeyContainerException
	{
		return container.remove_certificate(keyId);
	}

	@Override
	public CertificateRequestContainer get_certification_request(KeyType keyType)
	{
		return container.get_certification_request(keyType);
	}
	
	@Override
	public Collection<CertificateRequestContainer> getCertificationRequests()
	{
		return container.getCertificationRequests();
	}

	/**
	 * Besides setModifiedFlag, this is the only method that sets the local flag. Other changes
	 * depend on the wrapped container's own tracking.
	 */
	@Override
	public void add_certification_request(CertificateRequestContainer request) throws CCX509Exception
	{
		container.add_certification_request(request);
		modified = true;
	}

	@Override
	public boolean activate_key(CCX509Certificate cert) throws CCX509Exception
	{
		return container.activate_key(cert);
	}

	@Override
	public DSTUDHPublicKey generate_dh_keys(DSTUDHDomainParams params, KeyIdentifier key_id) throws CCX509Exception
	{
		return container.generate_dh_keys(params, key_id);
	}

	@Override
	public DSTUDHProtocol get_dh_protocol(KeyIdentifier key_id)
	{
		return container.get_dh_protocol(key_id);
	}

	@Override
	public KeyIdentifier get_active_key_id()
	{
		return container.get_active_key_id();
	}

	@Override
	public DSTUPublicKey get_public_key(KeyIdentifier key_id)
	{
		return container.get_public_key(key_id);
	}

	/**
	 * Unlike write, this only serializes into containerIo and sends nothing to the token.
	 */
	@Override
	public void flush(boolean force) throws CCX509KeyContainerException
	{
		container.flush(force);
	}

	@Override
	public void selectKey(KeyType keyType, KeyIdentifier keyId)
	{
		container.selectKey(keyType, keyId);
	}
}
