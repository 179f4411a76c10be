/*
 * Keeps a PKCS#12 key container in memory as maps keyed by KeyIdentifier: private keys, stored
 * certificates, in-memory-only certificates, certificate requests and other secret bags. Loading
 * decrypts the safes through PfxLoader and walks every bag into these maps. Each entry remembers
 * its owning safe contents and bag, so removals can take it out of the structure. Entries added
 * later start with no location and are placed into safes only when the container is saved. Every
 * edit bumps a counter that decides whether flush writes anything. All map access goes through the
 * read/write lock inherited from KeyMediaProviderBase, and a container holding a noncompliant key
 * reports itself read-only and refuses to flush.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CipherException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.CCX509KeyGenerationException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderInfo;
import com.lorrivel.ccx509.core.ctx.PrivateKeyWithId;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.ctx.SoftSignatureProvider;
import com.lorrivel.ccx509.core.pkcs.PrivateKeyInfo;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.TrustAnchor;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.text.MessageFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import ply.bouncycastle.asn1.pkcs.ContentInfo;
import ply.bouncycastle.asn1.pkcs.EncryptedData;
import ply.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import ply.bouncycastle.asn1.pkcs.MacData;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import ua.lorrivel.scm.ScmMediaType;

/**
 * The class reports itself as its own provider info, so the info getters below describe this
 * container rather than a separate object.
 */
public class PfxContainer extends KeyMediaProviderBase implements KeyMediaProviderInfo {

	/**
	 * Certificates that are saved with the container, keyed by subject key id; a null location
	 * marks one added since load that still needs a cert bag on save.
	 */
	protected HashMap<KeyIdentifier, CertificateWithLocation> certificates = new HashMap<KeyIdentifier, CertificateWithLocation>();
	/**
	 * Certificates kept only in memory: those embedded in loaded private key infos and those added
	 * as volatile. The save steps never read this map, so its entries are not written out.
	 */
	protected HashMap<KeyIdentifier, CCX509Certificate> transientCertificates = new HashMap<KeyIdentifier, CCX509Certificate>();
	/**
	 * Private keys keyed by their local key id; entries with no owning safe contents were
	 * generated or added after load and get a new bag on save.
	 */
	protected HashMap<KeyIdentifier, PrivateKeyWithLocation> privateKeys = new HashMap<KeyIdentifier, PrivateKeyWithLocation>();
	/**
	 * Private keys whose processing threw IllegalArgumentException during load. They are not
	 * available for signing, but reencryptPrivateKeys still rewraps them.
	 */
	protected ArrayList<PrivateKeyInfoWithLocation> unknownPrivateKeys = new ArrayList<PrivateKeyInfoWithLocation>();
	/**
	 * Certificate requests keyed by their subject key id; only secret bags of the request
	 * container type end up here, not in secretBags.
	 */
	protected HashMap<KeyIdentifier, CertificateRequestContainerWithLocation> certificateRequests = new HashMap<KeyIdentifier, CertificateRequestContainerWithLocation>();
	/**
	 * Secret bags of every other type, in load or add order, each paired with the location it
	 * occupies or will occupy.
	 */
	protected ArrayList<Map.Entry<PfxObjectLocation, SecretBag>> secretBags = new ArrayList<Map.Entry<PfxObjectLocation,SecretBag>>();
	/**
	 * Safe contents as returned by the loader; the save steps append new safes to this list and
	 * drop empty ones.
	 */
	protected List<SafeContentsInfo> safes = new ArrayList<SafeContentsInfo>();
	/**
	 * Private copy of the password; null means the container is handled unencrypted, and close()
	 * overwrites it with zeros.
	 */
	protected char[] passwordChars;
	protected CCX509KeyContainerIO containerIo;
	/**
	 * Zero right after a load or a successful save; each change increments it, and flush writes
	 * only when it is above zero unless forced.
	 */
	protected int modificationCount;
	/**
	 * Set by loadPrivateKey when any loaded key reports itself noncompliant; only load() clears it
	 * again.
	 */
	boolean noncompliant;

    protected static final Set<? extends KeyMediaProviderFeature> stdFeatures;
    protected static final Set<? extends KeyMediaProviderFeature> readOnlyFeatures;
    protected Set<? extends KeyMediaProviderFeature> features;

    static {
        // Writable containers advertise signature and key-agreement key generation.
        Set<KeyMediaProviderFeature> set = new HashSet<KeyMediaProviderFeature>();
        set.add(KeyMediaProviderFeature.SIG_KEYGEN_SUPPORTED);
        set.add(KeyMediaProviderFeature.DH_KEYGEN_SUPPORTED);
        stdFeatures = set;
        
        // The read-only set is what getFeatures returns once a noncompliant key was loaded, and
        // flush checks it for READ_ONLY.
        set = new HashSet<KeyMediaProviderFeature>();
        set.add(KeyMediaProviderFeature.READ_ONLY);
        readOnlyFeatures = set;
    }
	
	/**
	 * Builds an empty container without reading the IO source; nothing is written until flush or
	 * saveAs.
	 */
	public static PfxContainer createNew(CryptoConfig cryptoConfig, CCX509KeyContainerIO io, String password) {
		return new PfxContainer(cryptoConfig, io, password == null ? null : password.toCharArray());
	}

	public static PfxContainer createNew(CryptoConfig cryptoConfig, CCX509KeyContainerIO io, char[] password) {
		return new PfxContainer(cryptoConfig, io, password);
	}

	public static PfxContainer loadFrom(CryptoConfig cryptoConfig, CCX509KeyContainerIO io, String password) throws IOException, CCX509KeyContainerException, CCX509InvalidPasswordException {
		return loadFrom(cryptoConfig, io, password == null ? null : password.toCharArray());
	}
	
	/**
	 * Constructs the container and reads its content from io straight away, so load errors and
	 * password errors surface here.
	 */
	public static PfxContainer loadFrom(CryptoConfig cryptoConfig, CCX509KeyContainerIO io, char[] password) throws IOException, CCX509KeyContainerException, CCX509InvalidPasswordException {
		PfxContainer pfx = new PfxContainer(cryptoConfig, io, password);
		pfx.load();
		return pfx;
	}
	
	protected PfxContainer(CryptoConfig cryptoConfig, CCX509KeyContainerIO io, String password) {
		this(cryptoConfig, io, password == null ? null : password.toCharArray());
	}

	protected PfxContainer(CryptoConfig cryptoConfig, CCX509KeyContainerIO io, char[] password) {
		super(cryptoConfig);
		containerIo = io;
		// Copying lets the caller wipe its own array; close() later zeroes only this copy.
		passwordChars = password == null ? null : Arrays.copyOf(password, password.length);
		modificationCount = 0;
		noncompliant = false;
	}
	
	public boolean isNoncompliant() {
		return noncompliant;
	}

	public void load(InputStream is) throws CCX509KeyContainerException,
			CCX509InvalidPasswordException {
		// The write lock covers the whole reload, so readers never see the maps half filled.
		rwLock.writeLock().lock();
		try {
			try {
                // Reset the key, certificate and request maps and the flags so that a second load
                // does not mix in entries from the earlier one.
                certificates.clear();
                transientCertificates.clear();
				privateKeys.clear();
				certificateRequests.clear();
				unknownPrivateKeys.clear();
				modificationCount = 0;
				noncompliant = false;

				// The loader decodes the PFX and decrypts its safes with the password; an invalid
				// password is reported by the loader as CCX509InvalidPasswordException, which
				// passes through unchanged.
				PfxLoader loader = PfxLoader.getPfxInstance(is);
				safes = loader.loadAndDecrypt(passwordChars);

				// Each decrypted safe is walked bag by bag; nested safe contents bags are followed
				// recursively by loadSafeContents.
				for (SafeContentsInfo ci : safes) {
					SafeContents sc = ci.getSafeContents();
					loadSafeContents(sc, passwordChars);
				}
			} catch (CCX509InvalidKeyContainerException e) {
				// Wraps only invalid-container errors, keeping their error code and prefixing a
				// load-failure message.
				throw new CCX509InvalidKeyContainerException(
						e.get_error_code(),
						"Помилка завантаження ключового контейнера: "
								+ e.getLocalizedMessage(), e);
			}

			// Cleared after the bags are processed so that a freshly loaded container reports
			// isModified() as false.
			modificationCount = 0;
			if (isNoncompliant())
				DebugHelper.println("PfxContainer: some keys in container are noncompliant, container will be read-only.");
		} finally {
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Opens the stream from the container IO and closes it through try-with-resources whether or
	 * not load(InputStream) throws.
	 */
	public void load() throws IOException, CCX509KeyContainerException, CCX509InvalidPasswordException {
		try (InputStream is = containerIo.get_input_stream();) {
			load(is);
		}
	}
	
	/**
	 * Registers one decoded private key under the local key id taken from the bag's attributes. An
	 * IllegalArgumentException raised in this block, including the missing-id case, files the key
	 * under unknownPrivateKeys instead of failing the load.
	 */
	protected void loadPrivateKey(SafeContents sc, SafeBag bag, PrivateKeyInfo privateKeyInfo) {		
		try {
			KeyIdentifier keyId = PKCS12Utils.getLocalKeyId(bag.getAttributes());
			if (null == keyId)
				throw new IllegalArgumentException("Відсутній ідентифікатор у особистого ключа.");
			PrivateKeyWithLocation priKey = new PrivateKeyWithLocation(sc, bag, new PrivateKeyWithId(privateKeyInfo, keyId));
			// A later bag carrying the same local key id replaces the earlier key in the map.
			privateKeys.put(keyId, priKey);

			// add certs embedded in private key info
			CCX509Certificate userCert = privateKeyInfo.getUserCertificate();
			// Certificates carried inside the key info go into the in-memory map, so
			// getCertificate finds them but a save never writes them as cert bags.
			if (null != userCert) {
				transientCertificates.put(userCert.getSubjectKeyId(), userCert);
			}
			
			Collection<? extends CCX509Certificate> cACertificates = privateKeyInfo.getCACertificates();
			for (CCX509Certificate cert : cACertificates) {
				transientCertificates.put(cert.getSubjectKeyId(), cert);	
			}

			// One noncompliant key is enough to make the whole container read-only through
			// getFeatures.
			if (privateKeyInfo.isNonCompliant())
				noncompliant = true;
		} catch (IllegalArgumentException e) {
			DebugHelper.println("Помилка у форматі особистого ключа: " + e.getLocalizedMessage());
			DebugHelper.println(e);
			unknownPrivateKeys.add(new PrivateKeyInfoWithLocation(privateKeyInfo, sc, bag));
		}
	}
	
	protected void loadFromPrivateKeyBag(SafeContents sc, PrivateKeyBag keyBag) {
		loadPrivateKey(sc, keyBag, keyBag.getPrivateKeyInfo());
	}

	/**
	 * Decrypts a shrouded key bag with the container password before registering it. On an
	 * unsupported algorithm, a cipher error or a bad format the error is only logged, and the key
	 * goes into none of the maps.
	 */
	protected void loadFromPKCS8ShroudedKeyBag(SafeContents sc, PKCS8ShroudedKeyBag keyBag, char[] password) {
		try {
			PrivateKeyInfo privateKeyInfo = PKCS12Utils.decryptPrivateKey(keyBag.getEncryptedPrivateKey(), password);
			// The bag's local key id is copied onto the key info only when the info does not
			// already carry one.
			if (privateKeyInfo.getLocalKeyId() == null) {
				KeyIdentifier keyId = keyBag.getLocalKeyId();
				if (null != keyId)
					privateKeyInfo.setLocalKeyId(keyId);
			}
			loadPrivateKey(sc, keyBag, privateKeyInfo);
				
		} catch (CCX509UnsupportedAlgorithmException e) {
			DebugHelper.println("addFromPKCS8ShroudedKeyBag:");
			DebugHelper.println(e);
		} catch (CCX509CipherException e) {
			DebugHelper.println("addFromPKCS8ShroudedKeyBag:");
			DebugHelper.println(e);
		} catch (CCX509InvalidFormatException e) {
			DebugHelper.println("addFromPKCS8ShroudedKeyBag:");
			DebugHelper.println(e);
		}
	}

	/**
	 * Secret bags of the request container type are parsed into certificateRequests keyed by the
	 * request's subject key id; a parse failure is logged and that request is skipped. Secret bags
	 * of any other type are kept as they are.
	 */
	protected void loadSecretBag(SafeContents sc, SecretBag bag) {
		if (bag.getSecretTypeId().equals(DSTUObjectIdentifiers.SECRET_BAG_CERT_REQUEST_CONTAINER)) {
			try {
				CertificateRequestContainer requestContainer = CertificateRequestContainer.getInstance(bag.getSecret());
				KeyIdentifier keyId = requestContainer.getSubjectKeyId();
				if (null == keyId)
					throw new IllegalArgumentException("Відсутній ідентифікатор ключа у запиті на сертифікацію.");
				certificateRequests.put(keyId, new CertificateRequestContainerWithLocation(requestContainer, sc, bag));
			} catch (CCX509InvalidFormatException e) {
				DebugHelper.println("Помилка у форматі запиту на сертифікацію.");
				DebugHelper.println(e);
			}
		} else {
			secretBags.add(new AbstractMap.SimpleEntry<PfxObjectLocation, SecretBag>(new PfxObjectLocation(sc, bag), bag));
		}
	}
	
	/**
	 * Only X.509 cert bags are read; other certificate types are ignored. A parse error is logged
	 * and skipped, and a later certificate with the same subject key id replaces the earlier one.
	 */
	protected void loadCertBag(SafeContents sc, CertBag bag) {
		if (bag.isX509Certificate()) {
			try {
				CCX509Certificate cert = CCX509Certificate.getInstance(bag.getX509CertificateOctets().getOctets());
				CertificateWithLocation certLoc = new CertificateWithLocation(cert, sc, bag);
				certificates.put(new KeyIdentifier(cert.getSubjectKeyID()), certLoc);
			} catch (CertificateParsingException | IllegalArgumentException e) {
				DebugHelper.println("Помилка у сертифікаті: " + e.getLocalizedMessage());
				DebugHelper.println(e);
			}
		}
	}
	
	/**
	 * Dispatches every bag of a safe contents by bag type. Entries are recorded with the innermost
	 * safe contents as owner, which is where removals later have to look for them.
	 */
	protected void loadSafeContents(SafeContents sc, char[] password) {
		BagType bagType;
		        
		Collection<? extends SafeBag> bagList = sc.getBagList();
		for (Iterator<? extends SafeBag> it = bagList.iterator(); it.hasNext();) {
			SafeBag safeBag = it.next();
			bagType = safeBag.getBagType();
						
			switch (bagType) {
			case keyBag:
				loadFromPrivateKeyBag(sc, (PrivateKeyBag) safeBag);
				break;
			case pkcs8ShroudedKeyBag:
				loadFromPKCS8ShroudedKeyBag(sc, (PKCS8ShroudedKeyBag) safeBag, password);
				break;
			case certBag:					
				loadCertBag(sc, (CertBag) safeBag);					
				break;
			case secretBag:
				loadSecretBag(sc, (SecretBag) safeBag);
				break;
			// Nested safe contents are walked with the same password, to any depth.
			case safeContentsBag:
				SafeContents safeContents = ((SafeContentsBag) safeBag).getSafeContents();
				loadSafeContents(safeContents, password);
				break;
			default:
				DebugHelper.println("Ігнорується непідтримуваний тип SafeBag: "
								+ safeBag.getBagType());
				break;
			}
		}
	}

	@Override
	public void close() {
		super.close();
		if (passwordChars != null)
			Arrays.fill(passwordChars, (char) 0);
	}

	@Override
	public ScmMediaType get_media_type() {
		// A software container has no media type, manufacturer or serial number.
		return null;
	}

	@Override
	public String get_manufacturer() {
		return "";
	}

	@Override
	public String get_serial() {
		return "";
	}

	@Override
	public Set<? extends KeyMediaProviderFeature> getFeatures() {
        // Noncompliant content switches the advertised features to the read-only set, which also
        // stops flush from writing.
        return isNoncompliant() ? readOnlyFeatures : stdFeatures;
	}

	@Override
	public long getFreePublicMemory() {
		// Free space is not limited by the container.
		return Long.MAX_VALUE;
	}

	@Override
	public String getModel() {
		return "PFX key container";
	}

	@Override
	public KeyMediaProviderInfo get_info() {
		return this;
	}

	/**
	 * The lock is held only for the map lookup; returns null when no key has that id.
	 */
	@Override
	public PrivateKeyWithId getPrivateKey(KeyIdentifier key_id) {
		rwLock.readLock().lock();
		PrivateKeyWithLocation priKeyWithLocation;
		try {
			priKeyWithLocation = privateKeys.get(key_id);
		} finally {
			rwLock.readLock().unlock();
		}
		if (null == priKeyWithLocation) {
			return null;
		}

		PrivateKeyWithId priKeyWithId = priKeyWithLocation.getPrivateKey();
		return priKeyWithId;
	}

	/**
	 * Looks up the private key and wraps it in a software signature provider for the given
	 * algorithm; a missing key raises CCX509NoActiveKeyException naming the key id.
	 */
	@Override
	public SignatureProvider initSign(
			ASN1ObjectIdentifier sigAlgOid,
			KeyIdentifier private_key_id) throws CCX509NoActiveKeyException, CCX509UnsupportedAlgorithmException {
		rwLock.readLock().lock();
		PrivateKeyWithLocation priKeyWithLocation;
		try {
			priKeyWithLocation = privateKeys.get(private_key_id);
		}
		finally {
			rwLock.readLock().unlock();
		}
		if (null == priKeyWithLocation)
			throw new CCX509NoActiveKeyException(MessageFormat.format(
					"Відсутній особистий ключ keyId={0}.",
					private_key_id.toString()));

		PrivateKeyWithId priKeyWithId = priKeyWithLocation.getPrivateKey();
		
		SoftSignatureProvider provider = new SoftSignatureProvider(
				cryptoConfig,
				sigAlgOid,
				priKeyWithId.getPrivateKey(),
				priKeyWithId.getKeyId());
		
		return provider;
	}

	@Override
	public SignatureProvider initSignActiveKey(
			ASN1ObjectIdentifier sigAlgOid) throws CCX509NoActiveKeyException,
			CCX509UnsupportedAlgorithmException {
		// The active key id comes from the base class; when it is null, signing fails before any
		// lookup.
		KeyIdentifier activeKeyId = getActiveKeyId(KeyType.SIGNATURE);
		if (null == activeKeyId)
			throw new CCX509NoActiveKeyException("Відсутній діючий особистий ключ.");
		
		return initSign(sigAlgOid, activeKeyId);
	}

	/**
	 * Picks the private key of a signature-type certificate request, i.e. a key waiting for its
	 * certificate. With several such requests, HashMap iteration order decides which one is used.
	 */
	@Override
	public SignatureProvider initSignNextKey(
			ASN1ObjectIdentifier sigAlgOid) throws CCX509UnsupportedAlgorithmException,
			CCX509NoActiveKeyException {
		rwLock.readLock().lock();
		try {
			for (Iterator<CertificateRequestContainerWithLocation> it = certificateRequests.values().iterator(); it.hasNext();) {
				CertificateRequestContainerWithLocation requestWithLocation = it.next();
				if (requestWithLocation.getRequestContainer().getKeyType() == KeyType.SIGNATURE) {
					KeyIdentifier keyId = requestWithLocation.getKeyId();
					PrivateKeyWithLocation priKeyWithLocation = privateKeys.get(keyId);
					if (null != priKeyWithLocation) {
						PrivateKeyWithId priKeyWithId = priKeyWithLocation.getPrivateKey();
						
						SoftSignatureProvider provider = new SoftSignatureProvider(
								cryptoConfig,
								sigAlgOid,
								priKeyWithId.getPrivateKey(),
								priKeyWithId.getKeyId());
						
						return provider;
					}
				}
			}
		} finally {
			rwLock.readLock().unlock();
		}		
		// Reached when no signature request has a matching private key.
		throw new CCX509NoActiveKeyException("Відсутній наступний особистий ключ.");
	}

	/**
	 * An encrypted container refuses to drop its password. Its keys are rewrapped before the new
	 * password is stored, so if rewrapping throws, the old password stays in place. A container
	 * opened without a password has its loaded keys rewrapped the same way; keys added since are
	 * encrypted on the next save.
	 */
	@Override
	public void changePassword(
			String current_password,
			String new_password) throws CCX509Exception {
		// Checked before locking: a container that has a password cannot be switched to a null
		// one.
		if (passwordChars != null)
			if (null == new_password)
				//throw null password exception
				throw new CCX509KeyContainerException("Створення незашифрованого ключового контейнера не підтримується.");

		rwLock.writeLock().lock();
		try {
			if (null != new_password) {
				// The current password must match exactly only when the container already has one;
				// an unencrypted container accepts any current value.
				if (null != passwordChars && (null == current_password || !Arrays.equals(current_password.toCharArray(), passwordChars)))
					throw new CCX509KeyContainerException("Невірний поточний пароль.");
                try {
                	char[] newPasswordChars = new_password.toCharArray();
                	// Rewrapping runs before the new password is stored; a failure is wrapped in
                	// CCX509KeyContainerException and leaves passwordChars unchanged.
                	reencryptPrivateKeys(newPasswordChars);
                    modificationCount++;
                } catch (CCX509Exception e) {
                	throw new CCX509KeyContainerException("Помилка при перешифруванні контейнера новим паролем: " + e.getLocalizedMessage(), e);
                }
			}
			// The new password is kept and is used for bags created and for safes encrypted on the
			// next save.
			passwordChars = new_password.toCharArray();
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Generates a key pair in software, stores the private half under an id derived from the
	 * public key and returns the public half with that id. The private key has no bag yet, so the
	 * next save writes it.
	 */
	@Override
	public PublicKeyWithKeyId generateAsymKey(
			AsymKeyGenerationParameters keyGenParams) throws CCX509UnsupportedAlgorithmException, CCX509InvalidFormatException, CCX509KeyGenerationException {
        AlgorithmIdentifier algId = keyGenParams.getAlgorithmId();
        AlgorithmIdentifier keyIdAlgId = keyGenParams.getKeyIdAlgId();
                
        // ASCM keypair algorithm oid to jce keypair algorithm name
		String algName;
		try {
			// Two steps: the requested algorithm OID is first mapped to a key generation OID, and
			// that OID is then mapped to a JCE algorithm name.
			ASN1ObjectIdentifier keyGenAlgOid = JCEHelper.getKeyGenAlgOidFromOid(algId.getAlgorithm());
			algName = JCEHelper.keyAlgOidToKeyAlgName(keyGenAlgOid);
		} catch (CCX509UnsupportedAlgorithmException e) {
			throw new CCX509UnsupportedAlgorithmException(String.format(
					"Непідтримуваний алгоритм виробляємого ключа %s", algId.getAlgorithm().getId()), e);
		}

		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algName);
	        
	        // Algorithms that carry explicit domain parameters are initialised from the
	        // DER-encoded parameters of the algorithm id; the others are initialised from the
	        // requested bit length.
	        if (JCEHelper.jceAlgorithmParametersNeedToBeSet(algId)) {
	            AlgorithmParameters algParams = AlgorithmParameters.getInstance(algName);
	            
	            DEREncodable derPubKeyAlgParams = algId.getParameters();
	            byte[] pubKeyAlgParamsBytes = derPubKeyAlgParams.getDERObject().getDEREncoded();
	            try {
					algParams.init(pubKeyAlgParamsBytes);
				} catch (IOException e) {
					throw new CCX509InvalidFormatException("Помилка у форматі параметрів алгоритму виробляємого ключа: " + e.getLocalizedMessage(), e);
				}
	            
	            AlgorithmParameterSpec pubKeyAlgParamSpec;
	            try {
					// Asking for the generic AlgorithmParameterSpec lets the provider return
					// whatever spec type its parameters use.
					pubKeyAlgParamSpec = algParams.getParameterSpec(AlgorithmParameterSpec.class);
				} catch (InvalidParameterSpecException e) {
					throw new CCX509UnsupportedAlgorithmException("Помилка у специфікації параметрів алгоритму: " + e.getLocalizedMessage(), e);
				}
	            try {
					keyGen.initialize(pubKeyAlgParamSpec);
				} catch (InvalidAlgorithmParameterException e) {
					throw new CCX509UnsupportedAlgorithmException("Помилка у параметрах алгоритму виробляємого ключа: "
							+ e.getLocalizedMessage(), e);
				}
	        } else {
				int keyBitLength = keyGenParams.getKeyBitLength();
				// A length of 0 or below is rejected before JCE sees it, e.g. 0 gives a
				// CCX509KeyGenerationException mentioning (0).
				if (keyBitLength <= 0)
					throw new CCX509KeyGenerationException(String.format(
							"Неприпустиме значення довжини виробляємого ключа: (%d).",
							keyBitLength));
				
				try {
					// The provider may still reject a positive length, which is reported as an
					// unsupported algorithm.
					keyGen.initialize(keyBitLength);
				} catch (InvalidParameterException e) {
					throw new CCX509UnsupportedAlgorithmException(String.format(
							"Непідтримувана довжина виробляемого ключ (%d): %s", keyBitLength, e.getLocalizedMessage()), e);
				}
			}

			KeyPair keyPair = keyGen.generateKeyPair();
			PublicKey pubKey = keyPair.getPublic();
			PrivateKey priKey = keyPair.getPrivate();

			SubjectPublicKeyInfo pubKeyInfo = JCEHelper.getSpkiFromPublicKey(pubKey);
			PrivateKeyInfo priKeyInfo = JCEHelper.toPrivateKeyInfo(priKey);
			// The public key bits are stored in the private key info alongside the private key.
			priKeyInfo.setPublicKeyBits(pubKeyInfo.getPublicKeyData());
			
			// The key id is computed from the SubjectPublicKeyInfo with the requested id algorithm
			// and is also set as the key info's local key id.
			KeyIdentifier keyId = KeyIdentifier.getInstance(pubKeyInfo, keyIdAlgId);
			priKeyInfo.setLocalKeyId(keyId);
			
			PublicKeyWithKeyId pubKeyWithId = new PublicKeyWithKeyId(pubKey, keyId);
			
			// Generation runs without the lock; only the map insert and counter update are done
			// under the write lock.
			rwLock.writeLock().lock();
			try {
				privateKeys.put(keyId, new PrivateKeyWithLocation(null, null, new PrivateKeyWithId(priKeyInfo, keyId)));
				modificationCount++;
			} finally {
				rwLock.writeLock().unlock();
			}
			return pubKeyWithId;
        } catch (NoSuchAlgorithmException e) {
            throw new CCX509UnsupportedAlgorithmException(String.format(
            		"Непідтримуваний алгоритм виробляємого ключа %s(%s): %s",
            		algName, algId.getAlgorithm().getId(), e.getLocalizedMessage()), e);
        }
	}

	/**
	 * In-memory certificates are checked first, so for the same id they take precedence over the
	 * stored one.
	 */
	@Override
	public CCX509Certificate getCertificate(
			KeyIdentifier subject_pubkey_id) {
		rwLock.readLock().lock();
		try {
			CCX509Certificate cert = transientCertificates.get(subject_pubkey_id);
			if (null != cert)
				return cert;
			
			CertificateWithLocation certWithLocation = certificates.get(subject_pubkey_id);
			if (null == certWithLocation) 
				return null;
			
			return certWithLocation.getCertificate();
		} finally {
			rwLock.readLock().unlock();
		}
	}

	@Override
	public Collection<CCX509Certificate> getCertificateList() {
		// A fresh map is filled with in-memory certificates, then stored ones; for a shared key id
		// the stored certificate ends up in the result.
		HashMap<KeyIdentifier, CCX509Certificate> certList = new HashMap<KeyIdentifier, CCX509Certificate>(transientCertificates);
		
		rwLock.readLock().lock();
		try {
			for (Iterator<CertificateWithLocation> it = certificates.values().iterator(); it.hasNext();) {
				CCX509Certificate cert = it.next().getCertificate();
				KeyIdentifier keyId = new KeyIdentifier(cert.getSubjectKeyID());
				certList.put(keyId, cert);
			}
		} finally {
			rwLock.readLock().unlock();
		}
		return Collections.unmodifiableCollection(certList.values());
	}

	@Override
	public boolean addCertificate(
			CCX509Certificate cert, boolean nonVolatile) {		
		// Both paths key the certificate by its subject key id.
		KeyIdentifier keyId = new KeyIdentifier(cert.getSubjectKeyID());

		// A non-volatile add becomes part of the saved container and is refused when a stored
		// certificate with that id already exists.
		if (nonVolatile) {
			rwLock.readLock().lock();
			try {
				// don't replace existing
				if (certificates.containsKey(keyId))
					return false;
			} finally {
				rwLock.readLock().unlock();
			}
						
			rwLock.writeLock().lock();
			try {
				// No location yet; linkageLinkCertificates gives it a cert bag on the next save.
				CertificateWithLocation newCertWithLocation = new CertificateWithLocation(cert, null, null);
				certificates.put(keyId, newCertWithLocation);
				
				// delete successfully imported request
				CertificateRequestContainerWithLocation certReqWithLocation = certificateRequests.get(keyId);
				if (null != certReqWithLocation) {
					if (certReqWithLocation.removeFromPfx() == false)
						DebugHelper.println("Error removing certificate request from pfx structure: keyId=" + keyId);
					if (null == certificateRequests.remove(keyId))
						DebugHelper.println("Error removing certificate request from pfx cache: keyId=" + keyId);
				}
				
				// The in-memory copy is dropped so that getCertificate returns the stored
				// certificate for this id.
				transientCertificates.remove(keyId);
				modificationCount++;
				return true;
			} finally {
				rwLock.writeLock().unlock();
			}
		} else {
			// A volatile add only touches the in-memory map and does not count as a modification,
			// so flush does not write because of it.
			rwLock.writeLock().lock();
			try {
				if (transientCertificates.put(keyId, cert) == null)
					return false;
				return true;
			} finally {
				rwLock.writeLock().unlock();
			}
		}
	}

	@Override
	public void removeCertificate(KeyIdentifier keyId) {
		rwLock.writeLock().lock();
		try {
			transientCertificates.remove(keyId);
			CertificateWithLocation certWithLocation = certificates.get(keyId);
			if (null == certWithLocation)
				return;
			if (certWithLocation.removeFromPfx()) {
				certificates.remove(keyId);
				modificationCount++;
			}
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * The key leaves the map only if its bag was removed from the PFX structure; otherwise it
	 * stays and nothing is counted.
	 */
	@Override
	public void removePrivateKey(KeyIdentifier keyId) {
		rwLock.writeLock().lock();
		try {
			PrivateKeyWithLocation priKeyWithLocation = privateKeys.get(keyId);
			if (null == priKeyWithLocation)
				return;
			if (priKeyWithLocation.removeFromPfx()) {
				privateKeys.remove(keyId);
				modificationCount++;
			}
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Returns the first request of the given key type in HashMap iteration order, or null.
	 */
	@Override
	public CertificateRequestContainer getCertificationRequest(KeyType keyType) {
		rwLock.readLock().lock();
		try {
			for (Iterator<CertificateRequestContainerWithLocation> it = certificateRequests.values().iterator(); it.hasNext();) {
				CertificateRequestContainer request = it.next().getRequestContainer();
				if (request.getKeyType() == keyType)
					return request;
			}
			return null;
		} finally {
			rwLock.readLock().unlock();
		}
	}

	@Override
	public Collection<CertificateRequestContainer> getCertificationRequests() {
		// Callers get a new list, so changes to it do not affect the container.
		ArrayList<CertificateRequestContainer> requestList = new ArrayList<CertificateRequestContainer>();
		rwLock.readLock().lock();
		try {
			for (Iterator<CertificateRequestContainerWithLocation> it = certificateRequests.values().iterator(); it.hasNext();) {
				requestList.add(it.next().getRequestContainer());
			}
			return requestList;
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * The request always leaves the map. With deletePrivateKey the key leaves the map too, even
	 * when removing its bag from the structure fails, so one call can raise the counter by up to
	 * three.
	 */
	@Override
	public void removeCertificationRequest(
			KeyIdentifier requestKeyId,
			boolean deletePrivateKey) throws CCX509KeyContainerException {
		rwLock.writeLock().lock();
		try {
			CertificateRequestContainerWithLocation requestWithLocation = certificateRequests.remove(requestKeyId);
			if (deletePrivateKey) {
				PrivateKeyWithLocation priKeyWithLocation = privateKeys.remove(requestKeyId);
				if (null != priKeyWithLocation)
					modificationCount++;
				if (null != priKeyWithLocation)
					if (priKeyWithLocation.removeFromPfx())
						modificationCount++;
			}
			if (null != requestWithLocation)
				if (requestWithLocation.removeFromPfx())
					modificationCount++;
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	@Override
	public void addCertificationRequest(CertificateRequestContainer request) throws CCX509KeyContainerException {
		rwLock.writeLock().lock();
		try {
			KeyIdentifier keyId = request.getSubjectKeyId();
			ArrayList<CertificateRequestContainerWithLocation> requestsToBeDeleted = new ArrayList<CertificateRequestContainerWithLocation>();
			for (Iterator<CertificateRequestContainerWithLocation> it = certificateRequests.values().iterator(); it.hasNext();) {
				CertificateRequestContainerWithLocation certReqWithLocation = it.next();
				CertificateRequestContainer reqCont = certReqWithLocation.getRequestContainer();
				if (reqCont.getKeyType() == request.getKeyType()
						&& !reqCont.getSubjectKeyId().equals(keyId))
					requestsToBeDeleted.add(certReqWithLocation);
			}
			for (CertificateRequestContainerWithLocation certReqWithLocation: requestsToBeDeleted) {
				KeyIdentifier deleteKeyId = certReqWithLocation.getKeyId();
				// A certificate already present (in memory or stored) means the key is in use, so
				// only the request is dropped and the key is kept.
				CCX509Certificate cert = getCertificate(deleteKeyId);
				boolean removePrivateKey = (cert == null);
				removeCertificationRequest(deleteKeyId, removePrivateKey);
			}
			
			// Don't add existing duplicate requests
			CertificateRequestContainerWithLocation existingRequestContWithLocation = certificateRequests.get(keyId);
			if (null != existingRequestContWithLocation) {
				if (!existingRequestContWithLocation.getRequestContainer().equals(request)) {
					// The replacement has no location, so the next save writes it as a new secret
					// bag; an equal request leaves the counter unchanged.
					certificateRequests.replace(keyId, new CertificateRequestContainerWithLocation(request,  null, null));
					modificationCount++;
				}
			} else {
				certificateRequests.put(keyId, new CertificateRequestContainerWithLocation(request, null, null));
				modificationCount++;
			}

		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Stores a certificate as the active one only for a key this container holds. It returns false
	 * when there is no matching private key, true when a stored certificate is already there, and
	 * otherwise the result of a non-volatile addCertificate.
	 */
	@Override
	public boolean activateKey(CCX509Certificate cert) throws CCX509Exception {
		rwLock.writeLock().lock();
		try {
			KeyIdentifier keyId = new KeyIdentifier(cert.getSubjectKeyID());
			
			// key has to have corresponding private key
			PrivateKeyWithLocation privateKeyWithLocation = privateKeys.get(keyId);
			if (null == privateKeyWithLocation)
				return false;

			// certificate is already stored, nothing to do
			CertificateWithLocation certWithLocation = certificates.get(keyId);
			if (null != certWithLocation)
				return true;

			// safely add certificate
			return addCertificate(cert, true);
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * A key is pending while no certificate, in memory or stored, exists for its id.
	 */
	@Override
	public Collection<KeyIdentifier> getPendingKeyIds() {
		ArrayList<KeyIdentifier> pendingKeys = new ArrayList<KeyIdentifier>();
		rwLock.readLock().lock();
		try {
			for (Iterator<PrivateKeyWithLocation> it = privateKeys.values().iterator(); it.hasNext();) {
				PrivateKeyWithLocation priKeyWithLocation = it.next();
				KeyIdentifier keyId = priKeyWithLocation.getPrivateKey().getKeyId();
				CCX509Certificate cert = getCertificate(keyId);
				if (cert == null)
					pendingKeys.add(keyId);
			}
			return pendingKeys;
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Resolution order: certificate, then certificate request, then the public key info kept with
	 * the private key. A missing key info or a conversion error gives null.
	 */
	@Override
	public PublicKey getPublicKey(KeyIdentifier key_id) {
		CCX509Certificate cert = getCertificate(key_id);
		if (null != cert) {
			return cert.getPublicKey();
		} else {
			rwLock.readLock().lock();
			try {
				CertificateRequestContainerWithLocation requestWithLocation = certificateRequests.get(key_id);
				if (null != requestWithLocation) {
					return requestWithLocation.getPublicKey();
				} else {
					PrivateKeyWithLocation priKeyWithLocation = privateKeys.get(key_id);
					if (null != priKeyWithLocation) {
						SubjectPublicKeyInfo spki = priKeyWithLocation.getPrivateKey().getPrivateKeyInfo().getSubjectPublicKeyInfo();
						if (null == spki)
							return null;
						try {
							return JCEHelper.convert(spki);
						} catch (Exception e) {
							return null;
						}
					} else {
						return null;
					}
				}
			} finally {
				rwLock.readLock().unlock();
			}
		}
	}

    /**
     * Counts only persistent changes; volatile certificate adds do not make the container
     * modified.
     */
    public boolean isModified() {
    	return modificationCount != 0;
    }
	
	/**
	 * Writes when forced or when something changed, but never for a read-only container, which
	 * logs and returns. Encryption follows whether a password is set.
	 */
	@Override
	public void flush(boolean force) throws CCX509KeyContainerException {
		if (force || modificationCount > 0) {
			if (getFeatures().contains(KeyMediaProviderFeature.READ_ONLY)) {
				DebugHelper.println("PfxContainer: skipping flush due to read-only feature set.");
				return;
			}
			try {
				OutputStream os = containerIo.get_output_stream();
				// Without a password the whole container is written in plain form and without MAC
				// data.
				boolean encrypt = (passwordChars != null);
				doSaveContainer(os, encrypt);
			} catch (IOException | CCX509Exception e) {
				throw new CCX509KeyContainerException("Помилка збереження контейнера: " + e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Writes to the given stream without the read-only check. Asking for encryption without a
	 * password throws IllegalArgumentException directly, because only IOException and
	 * CCX509Exception are wrapped.
	 */
	public void saveAs(OutputStream os, boolean encrypt) throws CCX509KeyContainerException {
        try {
			if (encrypt && (null == passwordChars))
				throw new IllegalArgumentException(
						"Неможливо збереження контейнера у зашифрованому виді оскільки не встановлений пароль шифрування.");
			doSaveContainer(os, encrypt);
		} catch (IOException | CCX509Exception e) {
			throw new CCX509KeyContainerException("Помилка збереження контейнера: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Returns the non-request secret bags in stored order as a new list; certificate requests are
	 * reached through getCertificationRequests instead.
	 */
	public Collection<SecretBag> getSecrets() {		
		rwLock.readLock().lock();
		try {
			ArrayList<SecretBag> foundSecretsList = new ArrayList<SecretBag>();
			Iterator<Map.Entry<PfxObjectLocation, SecretBag>> it = secretBags.iterator();
			while (it.hasNext()) {
				SecretBag bag = it.next().getValue();
				foundSecretsList.add(bag);
			}
			return foundSecretsList;
		} finally {
			rwLock.readLock().unlock();
		}
	}
	
	/**
	 * Filters by secret type OID; a null oid throws NullPointerException on the first bag.
	 */
	public Collection<SecretBag> getSecrets(ASN1ObjectIdentifier oid) {		
		rwLock.readLock().lock();
		try {
			ArrayList<SecretBag> foundSecretsList = new ArrayList<SecretBag>();
			Iterator<Map.Entry<PfxObjectLocation, SecretBag>> it = secretBags.iterator();
			while (it.hasNext()) {
				SecretBag bag = it.next().getValue();
				if (oid.equals(bag.getSecretTypeId()))
					foundSecretsList.add(bag);
			}
			return foundSecretsList;
		} finally {
			rwLock.readLock().unlock();
		}
	}
	
	/**
	 * The bag gets a location with no owning safe contents, so linkageLinkSecretBags places it on
	 * the next save.
	 */
	public void addSecret(SecretBag secretBag) {
		if (null == secretBag)
			throw new NullPointerException();
		rwLock.writeLock().lock();
		try {
			secretBags.add(new AbstractMap.SimpleEntry<PfxObjectLocation, SecretBag>(new PfxObjectLocation(null, secretBag), secretBag));
			modificationCount++;
		} finally {
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns a new list of the decoded key infos that could not be registered at load time.
	 */
	public Collection<PrivateKeyInfo> getUnknownPrivateKeys() {
		if (null == unknownPrivateKeys || unknownPrivateKeys.isEmpty())
			return Collections.emptyList();
		
		ArrayList<PrivateKeyInfo> keyList = new ArrayList<PrivateKeyInfo>();
		Iterator<PrivateKeyInfoWithLocation> it = unknownPrivateKeys.iterator();
		while (it.hasNext()) {
			PrivateKeyInfoWithLocation priKeyWithLoc = it.next();
			PrivateKeyInfo priKeyInfo = priKeyWithLoc.getPrivateKeyInfo();
			keyList.add(priKeyInfo);
		}
		return keyList;
	}

	/**
	 * Rewraps every key that lives in a bag under the new password, replacing each bag with a new
	 * shrouded bag in the same safe contents. Keys without a location are left alone and are
	 * wrapped with whatever password is current when they are saved.
	 */
	protected void reencryptPrivateKeys(char[] newPasswordChars)
			throws CCX509UnsupportedAlgorithmException, CCX509CipherException,
			CCX509InvalidFormatException {
		// keys that failed validation during loading
		for (Iterator<PrivateKeyInfoWithLocation> itPriKeyInfo = unknownPrivateKeys.iterator(); itPriKeyInfo.hasNext();) {
			PrivateKeyInfoWithLocation priKeyWithLocation = itPriKeyInfo.next();
			SafeContents sc = priKeyWithLocation.getOwningSafeContents();
			SafeBag bag = priKeyWithLocation.getOwningSafeBag();

			// is there original bag for this key? (not generated during
			// keygen)?
			AlgorithmIdentifier encryptionAlgId;
			// Unknown keys keep the encryption parameters of their shrouded bag, plain key bags
			// are left as they are, and entries with no bag get fresh PBES2 parameters.
			if (null != bag) {
				if (bag instanceof PKCS8ShroudedKeyBag) {
					encryptionAlgId = ((PKCS8ShroudedKeyBag) bag).encryptedPrivateKey.getEncryptionAlgorithm();
				} else {
					// skip unencrypted keys (if any)
					continue;
				}
			} else {
				// key wasn't present in the container, generate random encryption
				// params
				encryptionAlgId = PKCS12Utils.generatePBES2AlgId();
			}

			Collection<? extends Attribute> attributes;
			if (null != bag)
				attributes = bag.getAttributes();
			else
				attributes = null;

			EncryptedPrivateKeyInfo encryptedPrivateKey = PKCS12Utils
					.encryptPrivateKey(priKeyWithLocation.getPrivateKeyInfo(),
							encryptionAlgId, newPasswordChars);

			PKCS8ShroudedKeyBag newKeyBag = new PKCS8ShroudedKeyBag(encryptedPrivateKey, attributes);
			priKeyWithLocation.setLocation(sc, newKeyBag);
		}

		for (Iterator<PrivateKeyWithLocation> itPriKeys = privateKeys.values().iterator(); itPriKeys.hasNext();) {
			PrivateKeyWithLocation priKeyWithLocation = itPriKeys.next();
			SafeContents sc = priKeyWithLocation.getOwningSafeContents();
			SafeBag bag = priKeyWithLocation.getOwningSafeBag();

			// Keys generated or added since load have no bag yet; createPrivateKeyBag encrypts
			// them at save time.
			if (null == sc || null == bag)
				continue;

			// reuse the original encryption params of a shrouded bag
			AlgorithmIdentifier encryptionAlgId;
			// Shrouded bags reuse their encryption algorithm id; a plain key bag gets fresh PBES2
			// parameters and so becomes a shrouded bag too.
			if (null != bag && bag instanceof PKCS8ShroudedKeyBag) {
				encryptionAlgId = ((PKCS8ShroudedKeyBag) bag).encryptedPrivateKey.getEncryptionAlgorithm();
			} else {
				// unencrypted key bag, generate random encryption params
				encryptionAlgId = PKCS12Utils.generatePBES2AlgId();
			}

			Collection<? extends Attribute> bagAttributes = bag.getAttributes();

			// Attributes are copied so that the old bag's attribute collection is not changed when
			// a local key id is added.
			ArrayList<Attribute> attributes = new ArrayList<Attribute>(bagAttributes);
			// The local key id attribute is added when missing, because loadPrivateKey finds keys
			// by that attribute after a reload.
			if (PKCS12Utils.getLocalKeyId(attributes) == null) {
				DERSet values = new DERSet(new DEROctetString(priKeyWithLocation.getPrivateKey().getKeyId().getBytes()));
				Attribute attr = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, values);
				attributes.add(attr);
			}

			EncryptedPrivateKeyInfo encryptedPrivateKey = PKCS12Utils
					.encryptPrivateKey(priKeyWithLocation.getPrivateKey()
							.getPrivateKeyInfo(), encryptionAlgId,
							newPasswordChars);
			PKCS8ShroudedKeyBag newKeyBag = new PKCS8ShroudedKeyBag(
					encryptedPrivateKey, attributes);
			priKeyWithLocation.setLocation(sc, newKeyBag);
		}
	}

	/**
	 * Builds the bag for a key that has no location yet, always with a single local key id
	 * attribute. When encrypting, it uses fresh PBES2 parameters and the current password.
	 */
	protected SafeBag createPrivateKeyBag(PrivateKeyWithId privateKey, boolean encrypt)
			throws CCX509UnsupportedAlgorithmException, CCX509CipherException,
			CCX509InvalidFormatException {
		ArrayList<Attribute> attributes = new ArrayList<Attribute>();
		DERSet values = new DERSet(new DEROctetString(privateKey.getKeyId().getBytes()));
		Attribute attr = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, values);
		attributes.add(attr);
		
		SafeBag newKeyBag;
		if (encrypt) {
			AlgorithmIdentifier encryptionAlgId = PKCS12Utils.generatePBES2AlgId();
			EncryptedPrivateKeyInfo encryptedPrivateKey = PKCS12Utils.encryptPrivateKey(
					privateKey.getPrivateKeyInfo(), encryptionAlgId, passwordChars);
			newKeyBag = new PKCS8ShroudedKeyBag(encryptedPrivateKey, attributes);
		} else {
			newKeyBag = new PrivateKeyBag(privateKey.getPrivateKeyInfo(), attributes);
		}
		return newKeyBag;
	}

	/**
	 * Returns the first safe whose encryption flag matches, or creates an empty one and appends it
	 * to safes.
	 */
	protected SafeContentsInfo findSuitableSafeContentsOrCreate(boolean encrypted) {
		SafeContentsInfo safeContents = null;
		for (SafeContentsInfo sci : safes) {
			if (sci.shouldBeEncrypted() == encrypted) {
				safeContents = sci;
				break;
			}
		}
		if (null == safeContents) {
			safeContents = new SafeContentsInfo(new SafeContents(), encrypted);
			safes.add(safeContents);
		}
		return safeContents;
	}
	
	/**
	 * Private keys are always placed in a safe that is not itself encrypted; when encryption is
	 * on, each key is protected by its own shrouded bag instead.
	 */
	protected void linkageLinkPrivateKeys(boolean encryptPrivateKeys) throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException {
		SafeContentsInfo unencryptedSafeContents = findSuitableSafeContentsOrCreate(false);

		// distribute private keys
		for (PrivateKeyWithLocation key : privateKeys.values()) {
			if (null == key.getOwningSafeContents()) {
				SafeContents sc = unencryptedSafeContents.getSafeContents();
				SafeBag newBag = createPrivateKeyBag(key.getPrivateKey(), encryptPrivateKeys);
				key.setLocation(sc, newBag);
			}
		}
		// If no bag ended up in the safe that was found or created, it is dropped again so no
		// empty safe is written.
		if (unencryptedSafeContents.getSafeContents().getBagList().isEmpty()) {
			safes.remove(unencryptedSafeContents);
		}
	}
	
	/**
	 * New certificates go into a safe whose encryption flag matches the save mode, so with a
	 * password they travel inside an encrypted safe.
	 */
	protected void linkageLinkCertificates(boolean encrypt) {
		// distribute certificates	
		SafeContentsInfo encryptedSafeContents = findSuitableSafeContentsOrCreate(encrypt);
		for (CertificateWithLocation cert : certificates.values()) {
			if (null == cert.getOwningSafeContents()) {
				CertBag newBag = new CertBag(new DEROctetString(cert.getCertificate().getDEREncoded()));
				cert.setLocation(encryptedSafeContents.getSafeContents(), newBag);
			}
		}
		if (encryptedSafeContents.getSafeContents().getBagList().isEmpty()) {
			safes.remove(encryptedSafeContents);
		}
	}
	
	/**
	 * Unplaced requests are wrapped as secret bags of the request container type, the same type
	 * loadSecretBag recognises on reload.
	 */
	protected void linkageLinkCertificateRequests(boolean encrypt) {
		SafeContentsInfo encryptedSafeContents = findSuitableSafeContentsOrCreate(encrypt);
		// put certificate requests
		for (CertificateRequestContainerWithLocation certRequest : certificateRequests.values()) {
			if (null == certRequest.getOwningSafeContents()) {
				SecretBag newBag = new SecretBag(
						DSTUObjectIdentifiers.SECRET_BAG_CERT_REQUEST_CONTAINER,
						certRequest.getRequestContainer());
				certRequest.setLocation(encryptedSafeContents.getSafeContents(), newBag);
			}
		}
		if (encryptedSafeContents.getSafeContents().getBagList().isEmpty()) {
			safes.remove(encryptedSafeContents);
		}
	}
	
	/**
	 * Returns early so that no empty safe is created when there are no secrets; each unplaced
	 * entry is linked with its own bag.
	 */
	protected void linkageLinkSecretBags(boolean encrypt) {
		if (secretBags.isEmpty())
			return;
		SafeContentsInfo encryptedSafeContents = findSuitableSafeContentsOrCreate(encrypt);
		// put secret bags
		
		for (Map.Entry<PfxObjectLocation, SecretBag> entry : secretBags) {
			PfxObjectLocation location = entry.getKey();
			if (null == location.getOwningSafeContents())
				location.setLocation(encryptedSafeContents.getSafeContents(), entry.getValue());
		}
		
		if (encryptedSafeContents.getSafeContents().getBagList().isEmpty()) {
			safes.remove(encryptedSafeContents);
		}
	}
	
	/**
	 * Hook for cleaning a single safe contents; it does nothing here.
	 */
	protected void linkagePurgeSafeContents(SafeContents sc) {
		
	}
	
	/**
	 * Runs the per-safe hook first, then removes empty safes through the iterator so the list can
	 * be changed during the loop.
	 */
	protected void linkagePurgeSafes() {			
		// purge each safe contents, then drop the empty ones
		for (SafeContentsInfo sci : safes) {
			linkagePurgeSafeContents(sci.getSafeContents());
		}
		
		for (Iterator<SafeContentsInfo> it = safes.iterator(); it.hasNext();) {
			SafeContentsInfo sci = it.next();
			if (sci.getSafeContents().getBagList().isEmpty())
				it.remove();
		}
	}
	
	/**
	 * Saves in a fixed order under the write lock: place unplaced keys, certificates, requests and
	 * secrets, drop empty safes, then encode. The caller's stream is closed here and the counter
	 * is reset only after a successful write.
	 */
	protected void doSaveContainer(OutputStream os, boolean encrypt) throws CCX509UnsupportedAlgorithmException, 
		CCX509CipherException, CCX509InvalidFormatException, IOException {
        rwLock.writeLock().lock();
        try {
    		linkageLinkPrivateKeys(encrypt);
    		linkageLinkCertificates(encrypt);
    		linkageLinkCertificateRequests(encrypt);
    		linkageLinkSecretBags(encrypt);
    		linkagePurgeSafes();
    		
    		ArrayList<ContentInfo> contentInfoList = new ArrayList<ContentInfo>();
    		for (SafeContentsInfo sci : safes) {
    			SafeContents sc = sci.getSafeContents();
    			// Skipped so that an empty safe is never encoded.
    			if (sc.getBagList().isEmpty()) {
                    continue;
                }
    			// A safe is encrypted only when the save is encrypted and the safe is marked for
    			// encryption; each save draws fresh PBES2 parameters for it.
    			if (encrypt && sci.shouldBeEncrypted()) {
    				byte[] plainData = sc.getDERObject().getDEREncoded();
    				AlgorithmIdentifier encryptionAlgId = PKCS12Utils.generatePBES2AlgId();
    				byte[] cipherText = PKCS12Utils.encryptPBES2(encryptionAlgId, plainData, passwordChars);
    				EncryptedData encryptedData = new EncryptedData(
    						PKCSObjectIdentifiers.data, encryptionAlgId, new DEROctetString(cipherText));
    				ContentInfo ci = new ContentInfo(PKCSObjectIdentifiers.encryptedData, encryptedData);
    				contentInfoList.add(ci);
    			} else {
    				ContentInfo ci = new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(sc));
    				contentInfoList.add(ci);
    			}
    		}
    		AuthenticatedSafe authSafe = new AuthenticatedSafe(contentInfoList.toArray(new ContentInfo[contentInfoList.size()]));

    		MacData macData = null;
    		// MAC data, using the id_gost34311 algorithm with NULL parameters, is added only to
    		// encrypted saves and is computed over the whole authenticated safe with the password.
    		if (encrypt) {
    			AlgorithmIdentifier prfAlgId = new AlgorithmIdentifier(
    					CryptoOids.id_gost34311, DERNull.INSTANCE);
    			macData = PKCS12Utils.createMacData(prfAlgId, authSafe, passwordChars);
    		}
    		Pfx pfx = new Pfx(authSafe, macData);
    		os.write(pfx.getDEREncoded());
    		os.close();
    		modificationCount = 0;
    	} finally {
    		rwLock.writeLock().unlock();
    	}
	}

	/**
	 * Refuses to replace an existing key with the same id; an accepted key has no location and is
	 * written on the next save.
	 */
	public boolean addPrivateKey(PrivateKeyWithId privateKeyWithId) {
		rwLock.writeLock().lock();
		try {
			if (privateKeys.containsKey(privateKeyWithId.getKeyId()))
				return false;
			privateKeys.put(privateKeyWithId.getKeyId(), new PrivateKeyWithLocation(null, null, privateKeyWithId));
			modificationCount++;
			return true;
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Returns the stored keys as a new list in HashMap order.
	 */
	public Collection<PrivateKeyWithId> getPrivateKeys() {
		rwLock.readLock().lock();
		try {
			ArrayList<PrivateKeyWithId> list = new ArrayList<PrivateKeyWithId>();
			Iterator<PrivateKeyWithLocation> it = privateKeys.values().iterator();
			while (it.hasNext())
				list.add(it.next().getPrivateKey());
			return list;
		} finally {
			rwLock.readLock().unlock();
		}
	}
	
	@Override
	public Set<TrustAnchor> getTrustAnchors() {
		HashSet<TrustAnchor> anchorSet = new HashSet<TrustAnchor>();
		rwLock.readLock().lock();
		try {
			Iterator<CCX509Certificate> it = transientCertificates.values().iterator();
			while (it.hasNext()) {
				CCX509Certificate cert = it.next();
				if (cert.isRoot())
					anchorSet.add(new TrustAnchor(cert, null));
			}
			Iterator<CertificateWithLocation> itLoc= certificates.values().iterator();
			while (itLoc.hasNext()) {
				CCX509Certificate cert = itLoc.next().getCertificate();
				if (cert.isRoot())
					anchorSet.add(new TrustAnchor(cert, null));
			}
		} finally {
			rwLock.readLock().unlock();
		}
		return anchorSet;
	}
	
	/**
	 * In-memory certificates are matched by the selector as a batch. Stored ones are tested one by
	 * one, and the loop stops at the first match when the selector reports very specific criteria.
	 */
	@Override
	public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector) throws CCX509CertificateLoadException, IllegalArgumentException {
		HashSet<CCX509Certificate> certList = new HashSet<CCX509Certificate>();

		rwLock.readLock().lock();
		try {			
			selector.getMatches(transientCertificates.values(), certList);
		
			for (CertificateWithLocation cert :certificates.values()) {
				if (selector.matches(cert.getCertificate())) {
					certList.add(cert.getCertificate());
					if (selector.getCriteriaAreVerySpecific()) {
						break;
					}
				}
			}
			return certList;
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Returns a copy of the key ids so that callers cannot change the map.
	 */
	@Override
	public Set<KeyIdentifier> getPrivateKeyIds() {
		HashSet<KeyIdentifier> keyIds = new HashSet<KeyIdentifier>();
		keyIds.addAll(privateKeys.keySet());
		return keyIds;
	}

	// delegate usage of these methods in the KeyMediaProviderBase into
	// corresponding methods of our implementation
	@Override
	protected boolean saveCertificateToMedia(
			CCX509Certificate cert) throws CCX509KeyContainerException {
		return addCertificate(cert, true);
	}

	@Override
	protected CCX509Certificate getMediaCertificate(KeyIdentifier keyId) {
		return getCertificate(keyId);
	}
	
	@Override
	public void removeCertificateFromMedia(KeyIdentifier keyId) throws CCX509KeyContainerException {
		removeCertificate(keyId);
	}
	
	@Override
	public Collection<? extends CCX509Certificate> getMediaCertificateList() {
		return getCertificateList();
	}
}
