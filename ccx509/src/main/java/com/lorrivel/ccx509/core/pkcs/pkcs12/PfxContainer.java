/*
 * Keeps a PKCS#12 (PFX) key container in memory and writes it back as a new PFX. load decrypts the
 * stored AuthenticatedSafe with the password and walks every SafeContents recursively. It sorts
 * the bags into maps of private keys, certificates, certificate requests and other secrets, mostly
 * keyed by KeyIdentifier, and each entry remembers the SafeContents and SafeBag it came from.
 * Callers read and change these maps under the rwLock inherited from the base class, and most
 * changes bump modificationCount. On flush or saveAs, doSaveContainer places every entry that has
 * no location into a SafeContents, drops empty ones, optionally encrypts and adds a MAC, then
 * writes the result.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.lorrivel.DSTU4145Core.DSTUDHProtocol;
import com.lorrivel.DSTU4145Core.DSTUDHPublicKey;
import com.lorrivel.DSTU4145Core.DSTUKeyPairGenerator;
import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateSelector;
import com.lorrivel.ccx509.CCX509CipherException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crl.CCX509CRLException;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderInfo;
import com.lorrivel.ccx509.core.ctx.PrivateKeyWithId;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.ctx.SoftSignatureProvider;
import com.lorrivel.ccx509.core.pkcs.DSTU4145PrivateKeyInfo;
import com.lorrivel.ccx509.core.pkcs.PrivateKeyInfo;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.cert.TrustAnchor;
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
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.dstu.DSTU4145PublicKeyIdGenerator;
import ply.bouncycastle.asn1.dstu.DSTUCrl;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import ply.bouncycastle.asn1.pkcs.ContentInfo;
import ply.bouncycastle.asn1.pkcs.EncryptedData;
import ply.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import ply.bouncycastle.asn1.pkcs.MacData;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

import ua.lorrivel.scm.ScmMediaType;

/**
 * A software key medium whose bytes come from and go to a CCX509KeyContainerIO; it serves as its
 * own KeyMediaProviderInfo, since get_info returns this.
 */
public class PfxContainer extends KeyMediaProviderBase implements KeyMediaProviderInfo  {	
	
	/**
	 * Certificates read from cert bags or added with nonVolatile true, keyed by subject key id. An
	 * entry with a null location is one added since load; the next save puts it into a
	 * SafeContents.
	 */
	protected HashMap<KeyIdentifier, CertificateWithLocation> certificates;
	/**
	 * In-memory-only certificates: those embedded in loaded private key infos and those added with
	 * nonVolatile false. No linkage step reads this map, so these are never written out;
	 * get_certificate consults it before certificates.
	 */
	protected HashMap<KeyIdentifier, CCX509Certificate> transientCertificates;
	/**
	 * Private keys keyed by the bag's localKeyId or by an id derived from the public key. A null
	 * location marks a key that was generated or added after load.
	 */
	protected HashMap<KeyIdentifier, PrivateKeyWithLocation> privateKeys;
	/**
	 * Keys whose PrivateKeyInfo the DSTU4145 wrapper rejected, kept raw with their bag so
	 * change_password can still rewrap them under the new password.
	 */
	protected ArrayList<PrivateKeyInfoWithLocation> unknownPrivateKeys;
	/**
	 * Certificate requests parsed from secret bags of the request type, one per subject key id; a
	 * later request with the same id replaces the earlier one.
	 */
	protected HashMap<KeyIdentifier, CertificateRequestContainerWithLocation> certificateRequests;
	
	/**
	 * All other secret bags paired with their location, kept as a list so duplicates and insertion
	 * order survive.
	 */
	protected ArrayList<Map.Entry<PfxObjectLocation, SecretBag>> secretBags;
	
	/**
	 * SafeContents groups returned by the loader, each flagged as whether it should be encrypted;
	 * save reuses these and appends new groups when needed.
	 */
	protected List<SafeContentsInfo> safes;
	
	/**
	 * Private copy of the password. Null means the container has no password, and flush then
	 * writes it unencrypted; close zeroes it in place.
	 */
	protected char[] passwordChars;
	
	protected CCX509KeyContainerIO containerIo;
	
	/**
	 * Count of changes since the last load or save. flush without force writes only when it is
	 * positive, and load and doSaveContainer reset it to zero.
	 */
	protected int modificationCount;
	/**
	 * Set during load when any key reports isNonCompliant; while true, getFeatures reports
	 * READ_ONLY and flush does not write.
	 */
	boolean noncompliant;
	
	/**
	 * Builds an empty container bound to io without reading anything; a null password gives a
	 * container that flush saves unencrypted.
	 */
	public static PfxContainer createNew(CCX509KeyContainerIO io, String password) {
		return new PfxContainer(io, password == null ? null : password.toCharArray());
	}
	
	public static PfxContainer createNew(CCX509KeyContainerIO io, char[] password) {
		return new PfxContainer(io, password);
	}
	
	/**
	 * A null password is passed through as null instead of being converted.
	 */
	public static PfxContainer loadFrom(CCX509KeyContainerIO io, String password) throws IOException, CCX509KeyContainerException, CCX509InvalidPasswordException {
		return loadFrom(io, password == null ? null : password.toCharArray());
	}
	
	/**
	 * Reads the container at once through io, so the returned object already holds the decrypted
	 * content or the call throws.
	 */
	public static PfxContainer loadFrom(CCX509KeyContainerIO io, char[] password) throws IOException, CCX509KeyContainerException, CCX509InvalidPasswordException {
		PfxContainer pfx = new PfxContainer(io, password);
		pfx.load();
		return pfx;
	}
	
	protected PfxContainer(CCX509KeyContainerIO io, String password) {
		this(io, password == null ? null : password.toCharArray());
	}
	
	/**
	 * Copies the caller's array, so the caller can wipe its own password without affecting this
	 * container; a null password stays null.
	 */
	protected PfxContainer(CCX509KeyContainerIO io, char[] password) {
		certificates = new HashMap<KeyIdentifier, CertificateWithLocation>();
		transientCertificates = new HashMap<KeyIdentifier, CCX509Certificate>();
		privateKeys = new HashMap<KeyIdentifier, PrivateKeyWithLocation>();
		certificateRequests = new HashMap<KeyIdentifier, CertificateRequestContainerWithLocation>();
		unknownPrivateKeys = new ArrayList<PrivateKeyInfoWithLocation>();
		
		secretBags = new ArrayList<>();
		
		safes = new ArrayList<>();
		
		containerIo = io;
		passwordChars = password == null ? null : Arrays.copyOf(password, password.length);
		modificationCount = 0;
		noncompliant = false;
	}
	
	public boolean isNoncompliant() {
		return noncompliant;
	}
	
	/**
	 * Replaces the loaded key, certificate and request state with the stream's content while
	 * holding the write lock, so no reader sees a half-filled map.
	 */
	public void load(InputStream is) throws CCX509KeyContainerException, CCX509InvalidPasswordException {
		rwLock.writeLock().lock();
		
		try {
			try {
				certificates.clear();
				transientCertificates.clear();
				privateKeys.clear();
				certificateRequests.clear();
				unknownPrivateKeys.clear();
				
				modificationCount = 0;
				noncompliant = false;
				
				// loadAndDecrypt uses the stored password and replaces the safes list; a wrong
				// password surfaces as the declared CCX509InvalidPasswordException.
				PfxLoader loader = PfxLoader.getPfxInstance(is);
				
				safes = loader.loadAndDecrypt(passwordChars);
				
				// Safes are walked in order, so when two bags carry the same key id the later one
				// overwrites the earlier in the maps.
				for (SafeContentsInfo sci : safes) {
					SafeContents sc = sci.getSafeContents();
					loadSafeContents(sc, passwordChars);
				}
			}
			catch (CCX509InvalidKeyContainerException exc) {
				// Only CCX509InvalidKeyContainerException is rewrapped here, keeping its error
				// code and adding a prefix; other exceptions leave load unchanged.
				throw new CCX509InvalidKeyContainerException(
						exc.get_error_code(),
						"Помилка завантаження ключового контейнера: " + exc.getLocalizedMessage(),
						exc);
			}
			
			// Reset again after parsing, so a freshly loaded container reports isModified false.
			modificationCount = 0;
			
			// Only logged here; the read-only effect comes from getFeatures checking the same
			// flag.
			if (this.isNoncompliant()) {
				DebugHelper.println("PfxContainer: some keys in container are noncompliant, container will be read-only.");
			}
		} finally {
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * try-with-resources closes the input stream whether load(is) returns or throws.
	 */
	public void load() throws IOException, CCX509KeyContainerException, CCX509InvalidPasswordException {
		try (InputStream is = this.containerIo.get_input_stream()) {
			load(is);
		}
	}
	
	/**
	 * Wraps a decoded PrivateKeyInfo and files it under a key id. The bag's localKeyId attribute
	 * is used when present; otherwise the id is generated from the public key, with the same
	 * generator that generate_next_key uses.
	 */
	protected void loadPrivateKey(SafeContents sc, SafeBag bag, PrivateKeyInfo privateKeyInfo) {
		try {
			DSTU4145PrivateKeyInfo priKeyInfo = new DSTU4145PrivateKeyInfo(privateKeyInfo);
			
			KeyIdentifier keyId = PKCS12Utils.getLocalKeyId(bag.getAttributes());
			
			if (keyId == null) {
				DSTUPublicKey publicKey = priKeyInfo.getPrivateKey().getPublicKey();
				keyId = new KeyIdentifier(DSTU4145PublicKeyIdGenerator.generate(publicKey));
			}
			
			PrivateKeyWithLocation priKey = new PrivateKeyWithLocation(sc, bag, new PrivateKeyWithId(priKeyInfo, keyId));
			
			privateKeys.put(keyId, priKey);
			
			// Certificates carried inside the key info go to transientCertificates keyed by
			// subject key id, so they can be found by lookups but are not saved as cert bags.
			CCX509Certificate userCert = priKeyInfo.getUserCertificate();
			
			if (userCert != null) {
				transientCertificates.put(userCert.getSubjectKeyId(), userCert);
			}
			
			for (CCX509Certificate cert : priKeyInfo.getCACertificates()) {
				transientCertificates.put(cert.getSubjectKeyId(), cert);
			}
			
			// One noncompliant key makes the whole container read-only until the next load clears
			// the flag.
			if (priKeyInfo.isNonCompliant()) {
				noncompliant = true;
			}
		}
		catch (IllegalArgumentException e) {
			DebugHelper.println("Ошибка в формате личного ключа: " + e.getLocalizedMessage());
			DebugHelper.println(e);
			
			unknownPrivateKeys.add(new PrivateKeyInfoWithLocation(privateKeyInfo, sc, bag));
		}
	}
	
	protected void loadFromPrivateKeyBag(SafeContents sc, PrivateKeyBag priKeyBag) {
		loadPrivateKey(sc, priKeyBag, priKeyBag.getPrivateKeyInfo());
	}
	
	/**
	 * Decrypts a shrouded key with the container password and loads it like a plain key bag. If
	 * the decrypted info lacks a localKeyId, the bag's own id is copied in. Unsupported algorithm,
	 * cipher and format failures are only logged, so that key ends up in neither privateKeys nor
	 * unknownPrivateKeys.
	 */
	protected void loadFromPKCS8ShroudedKeyBag(SafeContents sc, PKCS8ShroudedKeyBag keyBag, char[] password) {
		try {
			PrivateKeyInfo privateKeyInfo =
				PKCS12Utils.decryptPrivateKey(keyBag.getEncryptedPrivateKey(), password);
			
			if (privateKeyInfo.getLocalKeyId() == null) {
				KeyIdentifier keyId = keyBag.getLocalKeyId();
				if (keyId != null) {
					privateKeyInfo.setLocalKeyId(keyId);
				}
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
	 * Request-type secrets are parsed into CertificateRequestContainer. A request without a
	 * subject key id raises IllegalArgumentException, which is unchecked and not caught in this
	 * method; only format errors are logged and skipped.
	 */
	protected void loadSecretBag(SafeContents sc, SecretBag bag) {
		if (bag.getSecretTypeId().equals(DSTUObjectIdentifiers.SECRET_BAG_CERT_REQUEST_CONTAINER)) {
			// Бэг содержит запрос на сертификат; достаем этот запрос и добавляем в соответствующие контейнеры
			
			try {
				CertificateRequestContainer requestContainer = CertificateRequestContainer.getInstance(bag.getSecret());
				
				KeyIdentifier keyId = requestContainer.getSubjectKeyId();
				if (keyId == null) {
					throw new IllegalArgumentException("Відсутній ідентифікатор ключа у запиті на сертифікацію.");
				}
				
				certificateRequests.put(keyId, new CertificateRequestContainerWithLocation(requestContainer, sc, bag));
			} catch (CCX509InvalidFormatException e) {
				DebugHelper.println("Помилка у форматі запиту на сертифікацію.");
				DebugHelper.println(e);
			}
		} else {
			// Все остальные секреты просто отдельно регистрируем.
			
			secretBags.add(new AbstractMap.SimpleEntry<>(new PfxObjectLocation(sc, bag), bag));
		}
	}
	
	/**
	 * Only X.509 cert bags are read; other cert types are ignored without a log. A certificate
	 * that fails to parse is logged and skipped, and it is keyed by its subject key identifier.
	 */
	protected void loadCertBag(SafeContents sc, CertBag bag) {
		if (bag.isX509Certificate()) {
			try {
				CCX509Certificate cert = CCX509Certificate.getInstance(bag.getX509CertificateOctets().getOctetStream());
				
				CertificateWithLocation certLoc = new CertificateWithLocation(cert, sc, bag);
				
				certificates.put(new KeyIdentifier(cert.getSubjectKeyID()), certLoc);
			} catch (IllegalArgumentException e) {
				DebugHelper.println("Помилка у сертифікаті: " + e.getLocalizedMessage());
				DebugHelper.println(e);
			}
		}
	}
	
	/**
	 * Dispatches each bag by its type. A safeContentsBag recurses into its nested SafeContents
	 * with the same password, so nesting depth is limited only by the data; unsupported types are
	 * logged and skipped.
	 */
	protected void loadSafeContents(SafeContents sc, char[] password) {
		Collection<? extends SafeBag> bagList = sc.getBagList();
		
		for (SafeBag safeBag : bagList) {
			BagType bagType = safeBag.getBagType();
			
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
			case safeContentsBag:
				SafeContentsBag safeContentsBag = (SafeContentsBag) safeBag;
				SafeContents subsafeContents = safeContentsBag.getSafeContents();
				loadSafeContents(subsafeContents, password);
				break;
			default:
				DebugHelper.println("Ігнорується непідтримуваний тип SafeBag: " + safeBag.getBagType());
			}
		}
	}
	
	@Override
	public Collection<KeyIdentifier> findActiveCertificateIDs(CCX509CertificateSelector sel)
			throws CCX509CertificateLoadException {
		// TODO: реалізувати, якщо необхідно
		return new ArrayList<KeyIdentifier>();
	}

	@Override
	public DSTUCrl getCRL() throws CCX509CRLException {
		// TODO: реалізувати
		return null;
	}

	/**
	 * Wipes the password copy in place after the base class closes; the array reference itself is
	 * kept.
	 */
	@Override
	public void close() {
		super.close();
		if (this.passwordChars != null) {
			Arrays.fill(this.passwordChars, '\0');
		}
	}

	@Override
	public ScmMediaType get_media_type() {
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
	
	/**
	 * Shared by all instances: stdFeatures advertises signature and DH key generation, and
	 * readOnlyFeatures holds only READ_ONLY.
	 */
	protected static final Set<? extends KeyMediaProviderFeature> stdFeatures;
	protected static final Set<? extends KeyMediaProviderFeature> readOnlyFeatures;
	static {
		Set<KeyMediaProviderFeature> set;
		
		set = new HashSet<KeyMediaProviderFeature>();
		set.add(KeyMediaProviderFeature.SIG_KEYGEN_SUPPORTED);
		set.add(KeyMediaProviderFeature.DH_KEYGEN_SUPPORTED);
		stdFeatures = set;
		
		set = new HashSet<KeyMediaProviderFeature>();
		set.add(KeyMediaProviderFeature.READ_ONLY);
		readOnlyFeatures = set;
	}
	
	// KeyMediaProviderFeature.READ_ONLY используется, когда загруженные приватные ключи
	// нельзя сериализовать обратно в pfx файл.
	
	protected Set<? extends KeyMediaProviderFeature> features;

	/**
	 * Chosen on each call from the noncompliant flag, so the result can change after every load.
	 */
	@Override
	public Set<? extends KeyMediaProviderFeature> getFeatures() {
		if (isNoncompliant()) {
			return readOnlyFeatures;
		} else {
			return stdFeatures;
		}
	}

	/**
	 * Storage is in memory with no fixed capacity, so the largest long is reported.
	 */
	@Override
	public long getFreePublicMemory() {
		return Long.MAX_VALUE;
	}

	@Override
	public KeyMediaProviderInfo get_info() {
		return this;
	}
	
	/**
	 * The lock is held only for the map lookup; the provider is then built from the in-memory
	 * private key, without touching the container stream. An unknown id gives
	 * CCX509NoActiveKeyException.
	 */
	@Override
	public SignatureProvider init_sign(KeyIdentifier privateKeyId) throws CCX509Exception {
		PrivateKeyWithLocation priKeyWithLocation;
		
		rwLock.readLock().lock();
		try {
			priKeyWithLocation = privateKeys.get(privateKeyId);
		} finally {
			rwLock.readLock().unlock();
		}
		
		if (priKeyWithLocation == null) {
			throw new CCX509NoActiveKeyException(MessageFormat.format(
					"Відсутній особистий ключ keyId={0}.", privateKeyId.toString()));
		}
		
		PrivateKeyWithId priKeyWithId = priKeyWithLocation.getPrivateKey();
		
		SoftSignatureProvider provider = new SoftSignatureProvider(priKeyWithId.getPrivateKey(), priKeyWithId.getKeyId());
		
		return provider;
	}

	@Override
	public SignatureProvider init_sign_active_key() throws CCX509Exception {
		// get_active_key_id comes from the base class; a null result means there is no active key.
		KeyIdentifier activeKeyId = get_active_key_id();
		
		if (activeKeyId == null) {
			throw new CCX509NoActiveKeyException("Відсутній діючий особистий ключ.");
		}
		
		return this.init_sign(activeKeyId);
	}

	/**
	 * Picks the first signature-type request that has a matching private key. Requests without a
	 * key are skipped, and with several candidates the choice follows HashMap iteration order. If
	 * none matches, the lock is released and CCX509NoActiveKeyException is thrown.
	 */
	@Override
	public SignatureProvider init_sign_next_key() throws CCX509Exception {
		rwLock.readLock().lock();
		
		try {
			// Сначала ищем CertificateRequestContainer для подписи
			
			for (CertificateRequestContainerWithLocation requestWithLocation : certificateRequests.values()) {
				if (requestWithLocation.getRequestContainer().getKeyType() == KeyType.SIGNATURE) {
					KeyIdentifier keyId = requestWithLocation.getKeyId();
					
					// Находим для него личный ключ
					PrivateKeyWithLocation priKeyWithLocation = privateKeys.get(keyId);
					
					if (priKeyWithLocation != null) {
						PrivateKeyWithId priKeyWithId = priKeyWithLocation.getPrivateKey();
						
						// Возвращаем провайдер подписи
						SoftSignatureProvider provider = new SoftSignatureProvider(priKeyWithId.getPrivateKey(), priKeyWithId.getKeyId());
						return provider;
					}
				}
			}
		} finally {
			rwLock.readLock().unlock();
		}
		
		throw new CCX509NoActiveKeyException("Відсутній наступний особистий ключ.");
	}

	/**
	 * Verification providers need no container state; this just wraps the given public key and id.
	 */
	@Override
	public SignatureProvider init_verify(DSTUPublicKey pub_key, KeyIdentifier key_id)
			throws CCX509Exception {
		SoftSignatureProvider provider = new SoftSignatureProvider(pub_key, key_id);
		return provider;
	}

	@Override
	public SignatureProvider init_verify(CCX509Certificate cert) throws CCX509Exception {
		SoftSignatureProvider provider = new SoftSignatureProvider(cert.getCertificate());
		return provider;
	}

	/**
	 * Refuses to drop an existing password. When a new password is given, it checks the current
	 * one if one is stored, rewraps every key bag, then stores the new password. For example, a
	 * container loaded without a password and given "x" skips the check, rewraps its loaded keys
	 * and then keeps "x" for later saves.
	 */
	@Override
	public void change_password(String current_password, String new_password) throws CCX509Exception {
		if (passwordChars != null && new_password == null) {
			throw new CCX509KeyContainerException("Створення незашифрованого ключового контейнера не підтримується.");
		}
		
		rwLock.writeLock().lock();
		
		try {
			// Loaded keys are rewrapped under the new password, also in a container that had no
			// password; keys added since are encrypted on the next save.
			if (new_password != null) {
				// Mismatch is detected before any key is touched, so a wrong current password
				// leaves the container unchanged.
				if (passwordChars != null && (current_password == null || !Arrays.equals(current_password.toCharArray(), passwordChars))) {
					throw new CCX509KeyContainerException("Невірний поточний пароль.");
				}
				
				try {
					char[] newPasswordChars = new_password.toCharArray();
					// Any rewrap failure is rethrown as CCX509KeyContainerException before
					// passwordChars is replaced, so the stored password stays the old one.
					reencryptPrivateKeys(newPasswordChars);
					// Rewrapping replaces bags in the loaded SafeContents, so the container now
					// needs saving.
					++modificationCount;
				} catch (CCX509Exception e) {
					throw new CCX509KeyContainerException(
							"Помилка при перешифруванні контейнера новим паролем: " + e.getLocalizedMessage(), e);
				}
			}
			
			this.passwordChars = new_password.toCharArray();
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Key generation runs outside the lock; the write lock is taken only to insert the result. The
	 * new key gets a null location, so the next save creates a bag for it, and the id is derived
	 * from the public key as for loaded keys without localKeyId.
	 */
	@Override
	public PublicKeyWithKeyId generate_next_key(DSTUSignParams params, KeyType keyType)
			throws CCX509Exception {
		DSTUKeyPairGenerator gen = new DSTUKeyPairGenerator(new DSTUSecureRandom());
		KeyPair pair = gen.generate(params);
		
		DSTUPrivateKey priKey = (DSTUPrivateKey) pair.getPrivate();
		DSTUPublicKey pubKey = (DSTUPublicKey) pair.getPublic();
		
		KeyIdentifier keyId = new KeyIdentifier(DSTU4145PublicKeyIdGenerator.generate(pubKey));
		PublicKeyWithKeyId pubKeyWithId = new PublicKeyWithKeyId(pubKey, keyId);
		
		rwLock.writeLock().lock();
		
		try {
			privateKeys.put(keyId, new PrivateKeyWithLocation(null, null, new PrivateKeyWithId(priKey, keyId)));
			++modificationCount;
		} finally {
			rwLock.writeLock().unlock();
		}
		
		return pubKeyWithId;
	}
	
	/**
	 * When both maps hold a certificate for the id, the transient copy is returned; null means
	 * neither map has it.
	 */
	@Override
	public CCX509Certificate get_certificate(KeyIdentifier subject_pubkey_id) {
		rwLock.readLock().lock();
		
		try {
			CCX509Certificate cert = transientCertificates.get(subject_pubkey_id);
			if (cert != null) {
				return cert;
			}
			
			CertificateWithLocation certWithLocation = certificates.get(subject_pubkey_id);
			if (certWithLocation == null) {
				return null;
			}
			
			return certWithLocation.getCertificate();
		} finally {
			rwLock.readLock().unlock();
		}
	}
	
	/**
	 * Starts from a copy of the transient map and then adds persistent certificates under
	 * recomputed ids, so here a persistent certificate overrides a transient one with the same id.
	 * The caller gets an unmodifiable view of a fresh map.
	 */
	@Override
	public Collection<CCX509Certificate> get_certificate_list() {
		HashMap<KeyIdentifier, CCX509Certificate> certList = new HashMap<>(transientCertificates);
		
		rwLock.readLock().lock();
		
		try {
			for (CertificateWithLocation certWithLocation : certificates.values()) {
				CCX509Certificate cert = certWithLocation.getCertificate();
				KeyIdentifier keyId = new KeyIdentifier(cert.getSubjectKeyID());
				certList.put(keyId, cert);
			}
		} finally {
			rwLock.readLock().unlock();
		}
		
		return Collections.unmodifiableCollection(certList.values());
	}
	
	@Override
	public boolean add_certificate(CCX509Certificate cert)
			throws CCX509Exception {
		return addCertificate(cert, true);
	}
	
	/**
	 * With nonVolatile true, an id already present in certificates returns false. Otherwise the
	 * certificate is stored with a null location, any request for that key is dropped, and the
	 * transient copy is discarded. With nonVolatile false the certificate only replaces the
	 * transient entry, and true means a previous transient entry existed: the first add returns
	 * false, a second add for the same id returns true.
	 */
	@Override
	public boolean addCertificate(CCX509Certificate cert, boolean nonVolatile) {
		KeyIdentifier keyId = new KeyIdentifier(cert.getSubjectKeyID());
		
		if (nonVolatile) {
			// Добавляем надежно (сохраняется при следующей записи контейнера)
			
			rwLock.readLock().lock();
			try {
				if (certificates.containsKey(keyId)) {
					return false;
				}
			} finally {
				rwLock.readLock().unlock();
			}
			
			rwLock.writeLock().lock();
			try {
				CertificateWithLocation newCertWithLocation = 
						new CertificateWithLocation(cert, null, null);
				
				certificates.put(keyId, newCertWithLocation);
				
				CertificateRequestContainerWithLocation certReqWithLocation =
						certificateRequests.get(keyId);
				
				// A certificate for the key supersedes its request, so the request is taken out of
				// both the SafeContents structure and the map and is not written back.
				if (certReqWithLocation != null) {
					if (!certReqWithLocation.removeFromPfx()) {
						DebugHelper.println(MessageFormat.format(
								"Error removing certificate request from pfx structure: keyId={0}", keyId));
					}
					
					if (certificateRequests.remove(keyId) == null) {
						DebugHelper.println(MessageFormat.format(
								"Error removing certificate request from pfx cache: keyId={0}", keyId));
					}
				}
				
				/*
				 * Удаляем ненадежную версию
				 */
				
				transientCertificates.remove(keyId);
				
				// Counted because the certificate must still be linked into a SafeContents and
				// written on the next save.
				++modificationCount;
			} finally {
				rwLock.writeLock().unlock();
			}
			
			return true;
		}
			
		// Добавляем ненадежно (просто запоминаем)
		
		rwLock.writeLock().lock();
		try {
			if (transientCertificates.put(keyId, cert) == null) {
				return false; // ранее сертификата с таким ключом не было
			}
		} finally {
			rwLock.writeLock().unlock();
		}
		
		return true;
	}

	/**
	 * Removes the transient copy and the persistent copy. The persistent copy leaves the map only
	 * when removeFromPfx succeeds; otherwise it stays and is written again. Returns true if either
	 * copy was removed, but only the persistent removal counts as a modification.
	 */
	public boolean removeCertificate(KeyIdentifier keyId) {
		int certsRemoved = 0;
		
		rwLock.writeLock().lock();
		try {
			CCX509Certificate cert = transientCertificates.remove(keyId);
			if (cert != null) {
				certsRemoved++;
			}
			
			CertificateWithLocation certWithLocation = certificates.get(keyId);
			if (certWithLocation != null) {
				if (certWithLocation.removeFromPfx()) {
					certificates.remove(keyId);
					++modificationCount;
					certsRemoved++;
				}
			}
			
			return (certsRemoved > 0);
		} finally {
			rwLock.writeLock().unlock();
		}
	}
	
	@Override
	public boolean remove_certificate(KeyIdentifier subject_key_id) throws CCX509KeyContainerException {
		return removeCertificate(subject_key_id);
	}
	
	/**
	 * Same pattern as certificate removal: the map entry is dropped only when removeFromPfx
	 * succeeds, and an unknown id returns false.
	 */
	@Override
	public boolean removePrivateKey(KeyIdentifier keyId) {
		rwLock.writeLock().lock();
		try {
			PrivateKeyWithLocation priKeyWithLocation = privateKeys.get(keyId);
			
			if (priKeyWithLocation == null) {
				return false;
			}
			
			boolean keyRemoved = priKeyWithLocation.removeFromPfx();

			if (keyRemoved) {
				privateKeys.remove(keyId);
				++modificationCount;
			}

			return keyRemoved;
		} finally {
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns the first request of the given type in HashMap order, or null when none matches.
	 */
	@Override
	public CertificateRequestContainer get_certification_request(KeyType keyType) {
		rwLock.readLock().lock();
		
		try {
			Collection<CertificateRequestContainerWithLocation> values = certificateRequests.values();
			Iterator<CertificateRequestContainerWithLocation> it = values.iterator();
			
			/* Ищем первый запрос на сертификат с требуемым keyType */
			
			while (it.hasNext()) {
				CertificateRequestContainer request = it.next().getRequestContainer();

				if (request.getKeyType() == keyType) {
					return request;
				}
			}
		} finally {
			rwLock.readLock().unlock();
		}
		
		return null;
	}
	
	/**
	 * The list is a snapshot built under the read lock; later changes are not reflected in it.
	 */
	@Override
	public Collection<CertificateRequestContainer> getCertificationRequests() {
		ArrayList<CertificateRequestContainer> requestList = new ArrayList<>();
		
		rwLock.readLock().lock();
		
		try {
			Collection<CertificateRequestContainerWithLocation> values = certificateRequests.values();
			Iterator<CertificateRequestContainerWithLocation> it = values.iterator();
			
			while (it.hasNext()) {
				requestList.add(it.next().getRequestContainer());
			}
			
			return requestList;
		} finally {
			rwLock.readLock().unlock();
		}
	}
	
	/**
	 * Uses the request's subject key id to drop the request and, if asked, the private key with
	 * that id, both from the maps and from their bags in the SafeContents. The counter may go up
	 * several times per call; flush only checks whether it is positive.
	 */
	@Override
	public void removeCertificationRequest(CertificateRequestContainer request, boolean removePriKey) {
		KeyIdentifier keyId = request.getSubjectKeyId();
		
		rwLock.writeLock().lock();
		try {
			CertificateRequestContainerWithLocation requestWithLocation = certificateRequests.remove(keyId);
			if (requestWithLocation != null) {
				++modificationCount;
			}
			
			if (removePriKey) {
				PrivateKeyWithLocation priKeyWithLocation = privateKeys.remove(keyId);
				if (priKeyWithLocation != null) {
					++modificationCount;
				}
				if (priKeyWithLocation != null) {
					if (priKeyWithLocation.removeFromPfx()) {
						++modificationCount;
					}
				}
			}
			
			if (requestWithLocation != null) {
				++modificationCount;
				if (requestWithLocation.removeFromPfx()) {
					++modificationCount;
				}
			}
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * For an id that already has a request, an equal request keeps the existing entry and its
	 * location, while a different one is replaced by an entry with a null location that the next
	 * save writes as a new bag. The counter is bumped even when nothing changed.
	 */
	@Override
	public void add_certification_request(CertificateRequestContainer request) {
		rwLock.writeLock().lock();
		
		try {
			KeyIdentifier keyId = request.getSubjectKeyId();
			
			CertificateRequestContainerWithLocation existingRequest = certificateRequests.get(keyId);
			
			if (existingRequest != null) {
				if (!existingRequest.getRequestContainer().equals(request)) {
					certificateRequests.replace(keyId, new CertificateRequestContainerWithLocation(request, null, null));
				}
			} else {
				// add request even if a private key already present
				
				certificateRequests.put(keyId, new CertificateRequestContainerWithLocation(request, null, null));
			}
			
			++modificationCount;
		} finally {
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Activating means storing the certificate persistently, and only for a key this container
	 * holds. It returns false with no private key and true when a persistent certificate already
	 * exists; otherwise it returns the result of addCertificate.
	 */
	@Override
	public boolean activate_key(CCX509Certificate cert) throws CCX509Exception {
		rwLock.writeLock().lock();
		
		try {
			KeyIdentifier keyId = new KeyIdentifier(cert.getSubjectKeyID());
			
			PrivateKeyWithLocation privateKeyWithLocation = privateKeys.get(keyId);
			
			if (privateKeyWithLocation == null) {
				return false;
			}
			
			CertificateWithLocation certWithLocation = certificates.get(keyId);
			
			if (certWithLocation != null) {
				// При попытке активировать ключ, сертификат которого уже установлен, ничего не делаем,
				// никакой ошибки (!) при этом не вызываем.
				
				return true;
			}
			
			return this.addCertificate(cert, true);
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	@Override
	public DSTUDHPublicKey generate_dh_keys(DSTUDHDomainParams params, KeyIdentifier key_id)
			throws CCX509Exception {
		throw new CCX509RuntimeException("Not implemented.");
	}

	@Override
	public DSTUDHProtocol get_dh_protocol(KeyIdentifier key_id) {
		throw new CCX509RuntimeException("Not implemented.");
	}
	
	/**
	 * A key counts as pending when neither the transient map nor the persistent map has a
	 * certificate under its id.
	 */
	@Override
	public Collection<KeyIdentifier> getPendingKeyIds() {
		ArrayList<KeyIdentifier> pendingKeys = new ArrayList<>();
		
		rwLock.readLock().lock();
		
		try {
			for (PrivateKeyWithLocation priKeyWithLocation : privateKeys.values()) {
				KeyIdentifier keyId = priKeyWithLocation.getPrivateKey().getKeyId();
			
				CCX509Certificate cert = this.get_certificate(keyId);
				
				if (cert == null) {
					pendingKeys.add(keyId);
				}
			}
			
			return pendingKeys;
		} finally {
			rwLock.readLock().unlock();
		}
	}
	
	/**
	 * Получает открытый ключ указанной пары ключей. Сначала ищет в сертификатах,
	 * потом в запросах на сертификацию и только потом в списке личных ключей.
	 */
	@Override
	public DSTUPublicKey get_public_key(KeyIdentifier key_id) {
		CCX509Certificate cert = this.get_certificate(key_id);
		if (cert != null) {
			return cert.getCertificate().getDSTUPublicKey();
		}
		
		rwLock.readLock().lock();
		
		try {
			CertificateRequestContainerWithLocation requestWithLocation =
					certificateRequests.get(key_id);
			
			if (requestWithLocation != null) {
				return requestWithLocation.getPublicKey();
			}
			
			PrivateKeyWithLocation priKeyWithLocation = privateKeys.get(key_id);
			
			if (priKeyWithLocation == null) {
				return null;
			}
		
			// Last resort: the public key is computed from the stored private key.
			return priKeyWithLocation.getPrivateKey().getPrivateKey().getPublicKey();
		} finally {
			rwLock.readLock().unlock();
		}
	}
	
	/**
	 * True while there are unsaved changes; load and each save reset the counter to zero.
	 */
	public boolean isModified() {
		if (modificationCount == 0) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * force makes it write even with no recorded changes, but the read-only feature still wins
	 * over force. Encryption is chosen by whether a password is set.
	 */
	@Override
	public void flush(boolean force) throws CCX509KeyContainerException {
		if (!force) {
			if (modificationCount <= 0) {
				return;
			}
		}
		
		if (getFeatures().contains(KeyMediaProviderFeature.READ_ONLY)) {
			DebugHelper.println("PfxContainer: skipping flush due to read-only feature set.");
			return;
		}
		
		try {
			OutputStream os = containerIo.get_output_stream();
			boolean encrypt = passwordChars != null;
			
			// doSaveContainer закрывает поток сам
			doSaveContainer(os, encrypt);
		} catch (IOException | CCX509Exception e) {
			throw new CCX509KeyContainerException(
					"Помилка збереження контейнера: " + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Writes to any stream, ignoring the read-only feature and the change count; asking for
	 * encryption without a password throws IllegalArgumentException, which is unchecked and not
	 * caught by the catch below. A successful call also resets modificationCount.
	 */
	public void saveAs(OutputStream os, boolean encrypt) throws CCX509KeyContainerException {
		try {
			if (encrypt && passwordChars == null) {
				throw new IllegalArgumentException(
						"Неможливо збереження контейнера у зашифрованому виді оскільки не встановлений пароль шифрування.");
			}
			
			doSaveContainer(os, encrypt);
		} catch (IOException | CCX509Exception e) {
			throw new CCX509KeyContainerException(
					"Помилка збереження контейнера: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Gives raw private key access for DH use; null when the id is unknown.
	 */
	@Override
	public DSTUPrivateKey dstu4145dhGetPrivateKey(KeyIdentifier key_id) {
		rwLock.readLock().lock();
		
		try {
			PrivateKeyWithLocation priKeyWithLocation = privateKeys.get(key_id);
			
			if (priKeyWithLocation == null) {
				return null;
			}
			
			return priKeyWithLocation.getPrivateKey().getPrivateKey();
		} finally {
			rwLock.readLock().unlock();
		}
	}
	
	/**
	 * Returns a new list in load and add order, so callers may change it freely.
	 */
	public Collection<SecretBag> getSecrets() {
		rwLock.readLock().lock();
		
		try {
			ArrayList<SecretBag> foundSecretsList = new ArrayList<>();
			
			for (Map.Entry<PfxObjectLocation, SecretBag> entry : secretBags) {
				SecretBag bag = entry.getValue();
				foundSecretsList.add(bag);
			}
			
			return foundSecretsList;
		} finally {
			rwLock.readLock().unlock();
		}
	}
	
	/**
	 * Matches by exact secret type id; oid must not be null because equals is called on it.
	 */
	public Collection<SecretBag> getSecrets(ASN1ObjectIdentifier oid) {
		rwLock.readLock().lock();
		
		try {
			ArrayList<SecretBag> foundSecretsList = new ArrayList<>();
			
			for (Map.Entry<PfxObjectLocation, SecretBag> entry : secretBags) {
				SecretBag bag = entry.getValue();
				if (oid.equals(bag.getSecretTypeId())) {
					foundSecretsList.add(bag);
				}
			}
			
			return foundSecretsList;
		} finally {
			rwLock.readLock().unlock();
		}
	}
	
	/**
	 * The location has a null SafeContents, so linkageLinkSecretBags places the bag on the next
	 * save.
	 */
	public void addSecret(SecretBag secretBag) {
		if (secretBag == null) {
			throw new NullPointerException();
		}
		
		rwLock.writeLock().lock();
		
		try {
			secretBags.add(new AbstractMap.SimpleEntry<PfxObjectLocation, SecretBag>(
					new PfxObjectLocation(null, secretBag),
					secretBag));
			
			++modificationCount;
		} finally {
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns the raw infos of keys the DSTU4145 wrapper rejected, or an empty immutable list when
	 * there are none.
	 */
	public Collection<PrivateKeyInfo> getUnknownPrivateKeys() {
		if (unknownPrivateKeys == null || unknownPrivateKeys.isEmpty()) {
			return Collections.emptyList();
		}
		
		ArrayList<PrivateKeyInfo> keyList = new ArrayList<>();
		
		for (PrivateKeyInfoWithLocation priKeyWithLoc : unknownPrivateKeys) {
			PrivateKeyInfo priKeyInfo = priKeyWithLoc.getPrivateKeyInfo();
			keyList.add(priKeyInfo);
		}
		
		return keyList;
	}
	
	// FORMAT: Pfx.AuthenticatedSafe => sequence of ContentInfo
	//     ==> ContentInfo.SafeContents => sequence of SafeBag
	//         ==> SafeBag.PrivateKey => PrivatePkCS8Key
	//         ==> SafeBag.Certificate
	//     ==> ContentInfo.EncryptedSafeContents => sequence of SafeBag
	//         ==> SafeBag.PrivateKey => PrivatePkCS8Key
	//         ==> SafeBag.Certificate
	
	protected void reencryptPrivateKeys(char[] newPasswordChars)
			throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException {
		// Повторяем шифрование всех ключей из списка unknownPrivateKeys
		
		for (Iterator<PrivateKeyInfoWithLocation> itPriKeyInfo = unknownPrivateKeys.iterator();
				itPriKeyInfo.hasNext();) {
			// First pass over unrecognised keys. Those in plain key bags are skipped and stay
			// unencrypted; the rest are re-encrypted with the algorithm id of their original
			// shrouded bag, or with fresh PBES2 parameters when no bag is recorded, and keep their
			// attributes.
			PrivateKeyInfoWithLocation priKeyWithLocation = itPriKeyInfo.next();
			
			AlgorithmIdentifier encryptionAlgId;
			Collection<? extends Attribute> attributes;
			
			SafeContents sc = priKeyWithLocation.getOwningSafeContents();
			SafeBag bag = priKeyWithLocation.getOwningSafeBag();
			
			if (bag != null) {
				if (!(bag instanceof PKCS8ShroudedKeyBag)) {
					continue;
				}
				
				encryptionAlgId = ((PKCS8ShroudedKeyBag) bag)
						.encryptedPrivateKey.getEncryptionAlgorithm();
			} else {
				encryptionAlgId = PKCS12Utils.generatePBES2AlgId();
			}
			
			if (bag != null) {
				attributes = bag.getAttributes();
			} else {
				attributes = null;
			}
			
			EncryptedPrivateKeyInfo encryptedPrivateKey =
				PKCS12Utils.encryptPrivateKey(priKeyWithLocation.getPrivateKeyInfo(),
						encryptionAlgId, newPasswordChars);
			
			PKCS8ShroudedKeyBag newKeyBag =
				new PKCS8ShroudedKeyBag(encryptedPrivateKey, attributes);
			
			// The entry now points to the new shrouded bag under the same SafeContents.
			priKeyWithLocation.setLocation(sc, newKeyBag);
		}
		
		// Second pass over recognised keys. Keys with no location are skipped, because
		// createPrivateKeyBag encrypts them with the current password at save time.
		for (Iterator<PrivateKeyWithLocation> itPriKeys = privateKeys.values().iterator();
				itPriKeys.hasNext();) {
			PrivateKeyWithLocation priKeyWithLocation = itPriKeys.next();
			
			SafeContents sc = priKeyWithLocation.getOwningSafeContents();
			SafeBag bag = priKeyWithLocation.getOwningSafeBag();
			
			if (sc == null || bag == null) {
				continue;
			}
			
			AlgorithmIdentifier encryptionAlgId;
					
			// A shrouded bag keeps its algorithm parameters; a plain key bag is converted to a
			// shrouded one with new PBES2 parameters, so after a password change every located key
			// is encrypted.
			if (bag != null && bag instanceof PKCS8ShroudedKeyBag) {
				encryptionAlgId = ((PKCS8ShroudedKeyBag) bag)
						.encryptedPrivateKey.getEncryptionAlgorithm();
				
			} else {
				encryptionAlgId = PKCS12Utils.generatePBES2AlgId();
			}
			
			// The attributes are copied into a new list, so adding localKeyId does not change the
			// old bag's collection.
			ArrayList<Attribute> attributes = new ArrayList<>(bag.getAttributes());
			KeyIdentifier keyIdInBag = PKCS12Utils.getLocalKeyId(attributes);
			
			if (keyIdInBag == null) {
				// обязательно добавим keyId, иначе мы не сможем пересохранить приватный ключ
				// в pfx контейнер
				
				DERSet values = new DERSet(new DEROctetString(
						priKeyWithLocation.getPrivateKey().getKeyId().getBytes()));
				
				Attribute attr = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, values);
				attributes.add(attr);
			}
			
			EncryptedPrivateKeyInfo encryptedPrivateKey =
					PKCS12Utils.encryptPrivateKey(priKeyWithLocation.getPrivateKey().getPrivateKeyInfo(),
							encryptionAlgId, newPasswordChars);
			
			PKCS8ShroudedKeyBag newKeyBag =
					new PKCS8ShroudedKeyBag(encryptedPrivateKey, attributes);
			
			priKeyWithLocation.setLocation(sc, newKeyBag);
		}
	}
	
	/**
	 * Builds the bag for a key that has no location yet. It always carries a localKeyId with the
	 * key's id, so load can file the key under the same id. The encrypted form uses fresh PBES2
	 * parameters and the current password; otherwise the key is stored in a plain key bag.
	 */
	protected SafeBag createPrivateKeyBag(PrivateKeyWithId privateKey, boolean encrypt)
			throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException {
		// Добавляем атрибут localKeyId с идентификатором ключа
		
		ArrayList<Attribute> attributes = new ArrayList<>();	
		DERSet values = new DERSet(new DEROctetString(privateKey.getKeyId().getBytes()));
		Attribute attr = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, values);
		attributes.add(attr);
		
		SafeBag newKeyBag;
		
		if (encrypt) {
			AlgorithmIdentifier encryptionAlgId = PKCS12Utils.generatePBES2AlgId();
			
			EncryptedPrivateKeyInfo encryptedPrivateKey =
				PKCS12Utils.encryptPrivateKey(privateKey.getPrivateKeyInfo(),
						encryptionAlgId, passwordChars);
			
			newKeyBag = new PKCS8ShroudedKeyBag(encryptedPrivateKey, attributes);
		} else {
			newKeyBag = new PrivateKeyBag(privateKey.getPrivateKeyInfo(), attributes);
		}
		
		return newKeyBag;
	}
	
	/**
	 * Returns the first safe whose encryption flag equals the request, or appends a new empty one.
	 * Callers remove that safe again if it stays empty.
	 */
	protected SafeContentsInfo findSuitableSafeContentsOrCreate(boolean encrypted) {
		SafeContentsInfo safeContents = null;
		
		for (SafeContentsInfo sci : safes) {
			if (sci.shouldBeEncrypted() == encrypted) {
				safeContents = sci;
				break;
			}
		}
		
		if (safeContents == null) {
			safeContents = new SafeContentsInfo(new SafeContents(), encrypted);
			safes.add(safeContents);
		}
		
		return safeContents;
	}
	
	/**
	 * New keys go into a safe flagged unencrypted even when encryptPrivateKeys is true; their
	 * protection comes from the shrouded bag, not from the SafeContents.
	 */
	protected void linkageLinkPrivateKeys(boolean encryptPrivateKeys)
			throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException {
		SafeContentsInfo unencryptedSafeContents = findSuitableSafeContentsOrCreate(false);
		
		for (PrivateKeyWithLocation key : privateKeys.values()) {
			if (key.getOwningSafeContents() == null) {
				// создаём safebag для ключа
				
				SafeContents sc = unencryptedSafeContents.getSafeContents();
				SafeBag newBag = createPrivateKeyBag(key.getPrivateKey(), encryptPrivateKeys);
				
				key.setLocation(sc, newBag);
			}
		}
		
		// A newly created safe that received no keys is removed, so save never writes an empty
		// group.
		if (unencryptedSafeContents.getSafeContents().getBagList().isEmpty()) {
			safes.remove(unencryptedSafeContents);
		}
	}
	
	/**
	 * Certificates added since load go into a safe whose flag matches encrypt; the variable name
	 * holds even when encrypt is false.
	 */
	protected void linkageLinkCertificates(boolean encrypt) {
		SafeContentsInfo encryptedSafeContents = findSuitableSafeContentsOrCreate(encrypt);
		
		for (CertificateWithLocation cert : certificates.values()) {
			if (cert.getOwningSafeContents() == null) {
				CertBag newBag = new CertBag(new DEROctetString(cert.getCertificate().getDEREncoded()));
				
				cert.setLocation(encryptedSafeContents.getSafeContents(), newBag);
			}
		}
		
		if (encryptedSafeContents.getSafeContents().getBagList().isEmpty()) {
			safes.remove(encryptedSafeContents);
		}
	}
	
	/**
	 * Requests are stored as secret bags of the request type, the form loadSecretBag reads back.
	 */
	protected void linkageLinkCertificateRequests(boolean encrypt) {
		SafeContentsInfo encryptedSafeContents = findSuitableSafeContentsOrCreate(encrypt);
		
		for (CertificateRequestContainerWithLocation certRequest : certificateRequests.values()) {
			if (certRequest.getOwningSafeContents() == null) {
				SecretBag newBag = new SecretBag(DSTUObjectIdentifiers.SECRET_BAG_CERT_REQUEST_CONTAINER,
						certRequest.getRequestContainer());
				
				certRequest.setLocation(encryptedSafeContents.getSafeContents(), newBag);
			}
		}
		
		if (encryptedSafeContents.getSafeContents().getBagList().isEmpty()) {
			safes.remove(encryptedSafeContents);
		}
	}
	
	/**
	 * The early return avoids creating a safe just to delete it again. Each pending entry reuses
	 * its existing SecretBag object.
	 */
	protected void linkageLinkSecretBags(boolean encrypt) {
		if (this.secretBags.isEmpty()) {
			return;
		}
		
		SafeContentsInfo encryptedSafeContents = findSuitableSafeContentsOrCreate(encrypt);
		
		for (Map.Entry<PfxObjectLocation, SecretBag> entry : secretBags) {
			PfxObjectLocation location = entry.getKey();
			
			if (location.getOwningSafeContents() == null) {
				location.setLocation(encryptedSafeContents.getSafeContents(), entry.getValue());
			}
		}
		
		if (encryptedSafeContents.getSafeContents().getBagList().isEmpty()) {
			safes.remove(encryptedSafeContents);
		}
	}
	
	/**
	 * Hook run on each safe before empty safes are purged; it does nothing in this class.
	 */
	protected void linkagePurgeSafeContents(SafeContents sc) {
	}
	
	/**
	 * Empty safes are dropped through the iterator, so the list is changed without a
	 * ConcurrentModificationException.
	 */
	protected void linkagePurgeSafes() {
		// Удаляем пустые SafeContents
		
		for (SafeContentsInfo sci : safes) {
			SafeContents sc = sci.getSafeContents();
			linkagePurgeSafeContents(sc);
		}
		
		Iterator<SafeContentsInfo> it = safes.iterator();
		while (it.hasNext()) {
			SafeContentsInfo sci = it.next();
			if (sci.getSafeContents().getBagList().isEmpty()) {
				it.remove();
			}
		}
	}

	/**
	 * Holds the write lock for the whole save. It first gives every entry a bag so nothing in the
	 * maps is lost, then purges empty safes, then turns each safe into a ContentInfo. Once the Pfx
	 * is written, the stream is closed here and the change count is reset.
	 */
	protected void doSaveContainer(OutputStream os, boolean encrypt)
			throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException, IOException {
		rwLock.writeLock().lock();
		
		try {
			// Связываем объекты контейнера (приватные ключи, сертификаты, запросы) и SafeContents, в которые
			// уже были загружены при вызове load().
			
			linkageLinkPrivateKeys(encrypt);
			linkageLinkCertificates(encrypt);
			linkageLinkCertificateRequests(encrypt);
			linkageLinkSecretBags(encrypt);
			linkagePurgeSafes();
			
			ArrayList<ContentInfo> contentInfoList = new ArrayList<>();
			
			for (SafeContentsInfo sci : safes) {
				SafeContents sc = sci.getSafeContents();
				if (sc.getBagList().isEmpty()) {
					continue;
				}
				
				// A safe is encrypted only when encryption is requested and it is flagged. For
				// example, with encrypt false a flagged safe is written as plain data, and with
				// encrypt true an unflagged safe also stays plain.
				if (encrypt && sci.shouldBeEncrypted()) {
					byte[] plainData = sc.getDERObject().getDEREncoded();
					
					// Each encrypted safe gets its own fresh PBES2 parameters.
					AlgorithmIdentifier encryptionAlgId = PKCS12Utils.generatePBES2AlgId();
					byte[] cipherText = PKCS12Utils.encryptPBES2(encryptionAlgId, plainData, passwordChars);
					
					EncryptedData encryptedData = new EncryptedData(
							PKCSObjectIdentifiers.data, encryptionAlgId, new DEROctetString(cipherText));
					
					ContentInfo ci = new ContentInfo(PKCSObjectIdentifiers.encryptedData, encryptedData);
					
					contentInfoList.add(ci);
				} else {
					ContentInfo ci = new ContentInfo(
							PKCSObjectIdentifiers.data, new DEROctetString(sc));
					
					contentInfoList.add(ci);
				}
			}
			
			AuthenticatedSafe authSafe = new AuthenticatedSafe(
					contentInfoList.toArray(new ContentInfo[contentInfoList.size()]));
			
			// The MAC over the AuthenticatedSafe is added only for encrypted saves, using the same
			// password.
			MacData macData = null;
			if (encrypt) {
				macData = PKCS12Utils.createMacData(authSafe, passwordChars);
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
	 * Never overwrites: an existing id returns false. A new key has a null location, so the next
	 * save creates its bag.
	 */
	public boolean addPrivateKey(PrivateKeyWithId privateKeyWithId) {
		rwLock.writeLock().lock();
		try {
			if (privateKeys.containsKey(privateKeyWithId.getKeyId())) {
				return false;
			}
			
			privateKeys.put(privateKeyWithId.getKeyId(), new PrivateKeyWithLocation(null, null, privateKeyWithId));
			++modificationCount;
		} finally {
			rwLock.writeLock().unlock();
		}
		
		return true;
	}
	
	/**
	 * The list is a snapshot built under the read lock.
	 */
	public Collection<PrivateKeyWithId> getPrivateKeys() {
		rwLock.readLock().lock();
		try {
			ArrayList<PrivateKeyWithId> list = new ArrayList<>();
			for (PrivateKeyWithLocation it : privateKeys.values()) {
				list.add(it.getPrivateKey());
			}
			return list;
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Collects root certificates from both maps as trust anchors, without name constraints.
	 */
	@Override
	public Set<TrustAnchor> getTrustAnchors() {
		HashSet<TrustAnchor> anchorSet = new HashSet<TrustAnchor>();
		
		rwLock.readLock().lock();
		
		try {
			// Ищем все корневые сертификаты в списке несвязанных сертификатов:
			
			for (CCX509Certificate cert : transientCertificates.values()) {
				if (cert.isRoot()) {
					// nameConstraints в данном случае пока можно не задавать
					anchorSet.add(new TrustAnchor(cert, null));
				}
			}
			
			// Ишем все корневые сертификаты в списке загруженных из файла сертификатов:
			
			for (CertificateWithLocation certWithLocation : certificates.values()) {
				CCX509Certificate cert = certWithLocation.getCertificate();
				if (cert.isRoot()) {
					// nameConstraints в данном случае пока можно не задавать
					anchorSet.add(new TrustAnchor(cert, null));
				}
			}
		} finally {
			rwLock.readLock().unlock();
		}
		
		return anchorSet;
	}

	@Override
	public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector)
			throws CCX509CertificateLoadException, IllegalArgumentException {
		HashSet<CCX509Certificate> certList = new HashSet<>();
		
		rwLock.readLock().lock();
		
		try {
			// getMatches adds every matching transient certificate, while the persistent loop
			// below stops at the first match when the selector says its criteria are very
			// specific.
			selector.getMatches(transientCertificates.values(), certList);
			
			for (CertificateWithLocation cert : certificates.values()) {
				if (selector.matches(cert.getCertificate())) {
					certList.add(cert.getCertificate());
					
					if (selector.getCriteriaAreVerySpecific()) {
						break;
					}
				}
			}
		} finally {
			rwLock.readLock().unlock();
		}
		
		return certList;
	}
	
	/**
	 * Returns a copy, so callers cannot change the key map through the result.
	 */
	@Override
	public Set<KeyIdentifier> getPrivateKeyIds() {
		HashSet<KeyIdentifier> keyIds = new HashSet<KeyIdentifier>();
		
		keyIds.addAll(privateKeys.keySet());
		return keyIds;
	}
}
