/*
 * Presents a key container stored on a PKCS#11 smart-card medium as a KeyMediaProvider. It keeps
 * the container's bytes in memory and hands most operations to an inner provider built over those
 * bytes. The static getInstance methods read the bytes from a session or a media cache, let
 * KeyContainerFactory choose the inner provider by format, and wrap it; the public constructor
 * starts from an empty PfxContainer instead. Changes stay in the in-memory IO until write flushes
 * the inner provider and stores the bytes through a session. A local modified flag, combined with
 * the inner PfxContainer's own flag, tells callers whether a write is due.
 */
package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509KeyGenerationException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.KeyContainerFactory;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderInfo;
import com.lorrivel.ccx509.core.ctx.PrivateKeyWithId;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.pkcs.pkcs12.PfxContainer;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.util.Collection;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmPKCS11Session;

public class AscmContainer extends KeyMediaProviderBase implements KeyMediaProvider {

	/**
	 * Set by addCertificationRequest or setModifiedFlag. isModified also asks an inner
	 * PfxContainer, so a false value here does not by itself mean nothing changed.
	 */
	private boolean modified = false;
	/**
	 * The inner provider does the real work and flushes into containerIo, so both must be built
	 * over the same bytes for write to store current data.
	 */
	private KeyMediaProvider container;
	/**
	 * In-memory backing store whose bytes write sends to the medium after the flush.
	 */
	private ByteArrayContainerIO containerIo;
	/**
	 * Supplies the label and application that identify the container on the medium, for both write
	 * and getInstance.
	 */
	private AscmContainerName containerName;

	/**
	 * Builds a new, empty container: a fresh PfxContainer with a null password over an empty
	 * in-memory IO, named "ascm".
	 */
	public AscmContainer(CryptoConfig cryptoConfig) {
		super(cryptoConfig);
		this.containerIo = new ByteArrayContainerIO();
		this.container = PfxContainer.createNew(cryptoConfig, containerIo, (char[]) null);
		this.containerName = new AscmContainerName("ascm", null);
	}

	/**
	 * Used by getInstance after the factory has built container over io; passing a different IO
	 * would make write store bytes the container never flushed to.
	 */
	protected AscmContainer(CryptoConfig cryptoConfig, AscmContainerName containerName, ByteArrayContainerIO io, KeyMediaProvider container) {
		super(cryptoConfig);
		this.container = container;
		this.containerIo = io;
		this.containerName = containerName;
	}

	@Override
	public Collection<CertificateRequestContainer> getCertificationRequests() {
		return container.getCertificationRequests();
	}

	@Override
	public CCX509Certificate getCertificate(KeyIdentifier subject_pubkey_id) {
		return container.getCertificate(subject_pubkey_id);
	}

	@Override
	public Collection<CCX509Certificate> getCertificateList() {
		return container.getCertificateList();
	}

	@Override
	public void removeCertificationRequest(KeyIdentifier requestKeyId, boolean deletePrivateKey) throws CCX509KeyContainerException {
		container.removeCertificationRequest(requestKeyId, deletePrivateKey);
	}

	/**
	 * The forced flush must come first, so pending changes in the inner provider reach containerIo
	 * before its bytes are taken and written under the container's label and application.
	 */
	public void write(ScmPKCS11Session session) throws ScmException, CCX509KeyContainerException {
		container.flush(true);
		byte[] bytes = containerIo.getBytes();
		session.write_container(true, containerName.getLabel(), containerName.getApplication(), bytes);
	}

	/**
	 * Reads the named container through the session and wraps it; a null name fails before any
	 * read. Password and I/O errors from the factory are rethrown as an invalid container format,
	 * with the original error kept as the cause.
	 */
	public static AscmContainer getInstance(CryptoConfig cryptoConfig, ScmPKCS11Session session, AscmContainerName containerName, MediaOrigin mediaOrigin) throws ScmException, CCX509KeyContainerException {
		if (null == containerName) {
			throw new ScmException("Відсутній ключовий контейнер на носії.", new FileNotFoundException());
		}

		byte[] containerBytes = session.read_container(containerName.getLabel(), containerName.getApplication());
		ByteArrayContainerIO io = new ByteArrayContainerIO(containerBytes);
		try {
			String containerPassword = null;
			// IIT-origin media get a fixed container password; for any other origin null is passed
			// to the factory.
			if (mediaOrigin == MediaOrigin.IIT) {
				containerPassword = "<IIT_CONTAINER_PASSWORD>";
			}

			KeyMediaProvider container = KeyContainerFactory.getInstance(cryptoConfig, io, containerPassword);
			return new AscmContainer(cryptoConfig, containerName, io, container);

		} catch (CCX509InvalidPasswordException | IOException e) {
			throw new CCX509InvalidKeyContainerException("Помилка у форматі ключового контейнера на носії.", e);
		}
	}

	/**
	 * Behaves like the session variant but takes the bytes from an AscmMediaCache. A null result
	 * from the cache counts as a missing container and is reported with the container name.
	 */
	public static AscmContainer getInstance(CryptoConfig cryptoConfig, AscmMediaCache cache, AscmContainerName containerName, MediaOrigin mediaOrigin) throws ScmException, CCX509KeyContainerException {
		if (null == containerName) {
			throw new ScmException("Відсутній ключовий контейнер на носії.", new FileNotFoundException());
		}

		byte[] containerBytes = cache.readContainer(containerName);
		if (null == containerBytes) {
			throw new ScmException("Відсутній ключовий контейнер на носії.", new FileNotFoundException(containerName.toString()));
		}

		ByteArrayContainerIO io = new ByteArrayContainerIO(containerBytes);
		try {
			String containerPassword = null;
			if (mediaOrigin == MediaOrigin.IIT) {
				containerPassword = "<IIT_CONTAINER_PASSWORD>";
			}

			KeyMediaProvider container = KeyContainerFactory.getInstance(cryptoConfig, io, containerPassword);
			return new AscmContainer(cryptoConfig, containerName, io, container);

		} catch (CCX509InvalidPasswordException | IOException e) {
			throw new CCX509InvalidKeyContainerException("Помилка у форматі ключового контейнера на носії.", e);
		}
	}

	public AscmContainerName getContainerName() {
		return containerName;
	}

	@Override
	public Collection<KeyIdentifier> getPendingKeyIds() {
		return container.getPendingKeyIds();
	}

	@Override
	public void removePrivateKey(KeyIdentifier keyId) throws CCX509KeyContainerException {
		container.removePrivateKey(keyId);
	}

	@Override
	public Set<TrustAnchor> getTrustAnchors() {
		return container.getTrustAnchors();
	}

	/**
	 * Returns true if the local flag is set or an inner PfxContainer reports changes; IIT or JKS
	 * inner providers count only through the local flag.
	 */
	public boolean isModified() {
		if (modified)
			return true;
		if (container instanceof PfxContainer)
			return ((PfxContainer) container).isModified();
		return false;
	}

	/**
	 * Replaces only the local flag, leaving the inner PfxContainer's flag untouched, and returns
	 * the previous local value.
	 */
	public boolean setModifiedFlag(boolean modified) {
		boolean prev_status = this.modified;
		this.modified = modified;
		return prev_status;
	}

	@Override
	public Set<KeyIdentifier> getPrivateKeyIds() {
		return container.getPrivateKeyIds();
	}

	@Override
	public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector) throws CCX509CertificateLoadException, IllegalArgumentException {
		return container.getCertificates(selector);
	}

	/**
	 * Does nothing, because the bytes live in memory and a session is handed to write on each call
	 * instead of being held here.
	 */
	@Override
	public void close() {
	}

	@Override
	public Set<? extends KeyMediaProviderFeature> getFeatures() {
		return container.getFeatures();
	}

	@Override
	public KeyMediaProviderInfo get_info() {
		return container.get_info();
	}

	/**
	 * Signing and verification use the inner provider's keys unchanged, whatever format the
	 * factory picked.
	 */
	@Override
	public SignatureProvider initSign(ASN1ObjectIdentifier sigAlgOid, KeyIdentifier privateKeyId) throws CCX509UnsupportedAlgorithmException, CCX509NoActiveKeyException {
		return container.initSign(sigAlgOid, privateKeyId);
	}

	@Override
	public SignatureProvider initSignActiveKey(ASN1ObjectIdentifier sigAlgOid) throws CCX509UnsupportedAlgorithmException, CCX509NoActiveKeyException {
		return container.initSignActiveKey(sigAlgOid);
	}

	@Override
	public SignatureProvider initSignNextKey(ASN1ObjectIdentifier sigAlgOid) throws CCX509UnsupportedAlgorithmException, CCX509NoActiveKeyException {
		return container.initSignNextKey(sigAlgOid);
	}

	@Override
	public SignatureProvider initVerify(ASN1ObjectIdentifier sigAlgOid, PublicKey pub_key, KeyIdentifier key_id) throws CCX509Exception {
		return container.initVerify(sigAlgOid, pub_key, key_id);
	}

	@Override
	public SignatureProvider initVerify(ASN1ObjectIdentifier sigAlgOid, CCX509Certificate cert) throws CCX509Exception {
		return container.initVerify(sigAlgOid, cert);
	}

	/**
	 * The password change happens inside the inner container and reaches the medium only after
	 * write.
	 */
	@Override
	public void changePassword(String current_password, String new_password) throws CCX509Exception {
		container.changePassword(current_password, new_password);
	}

	@Override
	public PublicKeyWithKeyId generateAsymKey(AsymKeyGenerationParameters keyGenParams) throws CCX509UnsupportedAlgorithmException, CCX509InvalidFormatException, CCX509KeyGenerationException {
		return container.generateAsymKey(keyGenParams);
	}

	@Override
	public boolean addCertificate(CCX509Certificate cert, boolean nonVolatile) throws CCX509KeyContainerException {
		return container.addCertificate(cert, nonVolatile);
	}

	@Override
	public void removeCertificate(KeyIdentifier keyId) throws CCX509KeyContainerException {
		container.removeCertificate(keyId);
	}

	@Override
	public CertificateRequestContainer getCertificationRequest(KeyType keyType) {
		return container.getCertificationRequest(keyType);
	}

	@Override
	public void addCertificationRequest(CertificateRequestContainer request) throws CCX509Exception {
		// The wrapper is marked modified only after the add succeeds, so isModified reports the
		// change even for a non-Pfx inner provider; if the add throws, the flag is left as it was.
		container.addCertificationRequest(request);
		this.modified = true;
	}

	@Override
	public boolean activateKey(CCX509Certificate cert) throws CCX509Exception {
		return container.activateKey(cert);
	}

	@Override
	public KeyIdentifier getActiveKeyId(KeyType keyType) {
		return container.getActiveKeyId(keyType);
	}

	@Override
	public PublicKey getPublicKey(KeyIdentifier key_id) {
		return container.getPublicKey(key_id);
	}

	/**
	 * This flush only moves changes into the in-memory IO; nothing reaches the card until write is
	 * called with a session.
	 */
	@Override
	public void flush(boolean force) throws CCX509KeyContainerException {
		container.flush(force);
	}

	@Override
	public void selectKey(KeyType keyType, KeyIdentifier keyId) {
		container.selectKey(keyType, keyId);
	}

	@Override
	public PrivateKeyWithId getPrivateKey(KeyIdentifier keyId) {
		return container.getPrivateKey(keyId);
	}

	/**
	 * This base-class hook forwards to addCertificate with nonVolatile set to true, but the
	 * certificate still lives only in the in-memory bytes until write.
	 */
	@Override
	protected boolean saveCertificateToMedia(CCX509Certificate cert) throws CCX509KeyContainerException {
		return container.addCertificate(cert, true);
	}

	/**
	 * This hook reads a stored certificate straight from the inner container.
	 */
	@Override
	protected CCX509Certificate getMediaCertificate(KeyIdentifier keyId) {
		return container.getCertificate(keyId);
	}

	@Override
	public Collection<? extends CCX509Certificate> getMediaCertificateList() {
		return container.getCertificateList();
	}

	/**
	 * Removal likewise changes only the in-memory container until the next write.
	 */
	@Override
	public void removeCertificateFromMedia(KeyIdentifier keyId) throws CCX509KeyContainerException {
		container.removeCertificate(keyId);
	}

}
