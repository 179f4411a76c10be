/*
 * Picks which private key a key media provider treats as active for signing and for key agreement,
 * leaving storage to subclasses through getPrivateKeyIds and get_certificate. The two public
 * lookups first return a key fixed by selectKey, then a result cached for a short time, and only
 * otherwise run findActiveKeyCertOfType and cache what it returns, including null. Every method
 * that reads or changes this state is synchronized on the instance except isClosed, so lookups,
 * selection, cache clearing and close do not interleave. After close, lookups return null and
 * selectKey does nothing.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class KeyMediaProviderBase implements KeyMediaProvider {
	/**
	 * Lifetime of a cached lookup in milliseconds: a result computed at time t is reused while the
	 * clock reads below t + 1000.
	 */
	private static final int CACHED_PRIKEY_TTL = 1000;

	/**
	 * An expiration time of 0 marks the signature cache as empty, since any current clock reading
	 * is past it.
	 */
	private transient long sigCachedActiveKeyExpirationTime;
	private transient KeyIdentifier sigCachedActiveKeyId;

	private transient long agreementCachedActiveKeyExpirationTime;
	private transient KeyIdentifier agreementCachedActiveKeyId;

	/**
	 * Keys fixed by selectKey; while non-null they take priority over both the cache and the
	 * search.
	 */
	private transient KeyIdentifier selectedSigKeyId;
	private transient KeyIdentifier selectedAgreementKeyId;
	
	/**
	 * Set only by close and never reset in this class.
	 */
	private boolean closed = false;

	/**
	 * Protected lock offered to subclasses; the methods in this class use synchronized instead.
	 */
	protected final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

	public KeyMediaProviderBase() {
		clearActiveSigKeyCache();
		clearActiveAgreementKeyCache();
	}
	
	synchronized public void clearActiveSigKeyCache() {
		sigCachedActiveKeyId = null;
		sigCachedActiveKeyExpirationTime = 0;
	}

	synchronized public void clearActiveAgreementKeyCache() {
		agreementCachedActiveKeyId = null;
		agreementCachedActiveKeyExpirationTime = 0;
	}
	
	/**
	 * Keeps the keys whose certificate exists, is valid now and allows the requested use, sorts
	 * them newest first and returns the first one that is not temporary and, for signature, not
	 * meant for digital stamping. A lone candidate is returned without those two checks, and with
	 * several candidates the result is null when none passes them.
	 */
	synchronized private CCX509Certificate findActiveKeyCertOfType(KeyType keyType) {
		// 1. Знаходимо список придатних ключів-кандидатів
		List<CCX509Certificate> activeKeyCandidates = new ArrayList<CCX509Certificate>();
		Set<KeyIdentifier> privateKeyIds = getPrivateKeyIds();

		for (KeyIdentifier keyId : privateKeyIds) {
			final CCX509Certificate cert = get_certificate(keyId);

			if (cert != null && cert.getCertificate().isValidNow()) {
				if (keyType == KeyType.SIGNATURE && cert.canSign())
					activeKeyCandidates.add(cert);
				else if (keyType == KeyType.KEY_AGREEMENT && cert.canKeyAgreement())
					activeKeyCandidates.add(cert);
			}
		}

		if (activeKeyCandidates.isEmpty()) // нема придатних...
			return null;

		// Sorts descending by notBefore, then by notAfter: if two certificates start at the same
		// time, the one that expires later comes first.
		Collections.sort(activeKeyCandidates, new Comparator<CCX509Certificate>() {
			@Override
			public int compare(CCX509Certificate x, CCX509Certificate y) {
				int compare = x.getNotBefore().compareTo(y.getNotBefore());
				if (compare == 0)
					compare = x.getNotAfter().compareTo(y.getNotAfter());

				return -compare; // обернений порядок
			}
		});

		CCX509Certificate activeKeyCert;
		 
		// Example: candidates A (temporary, newer) and B (permanent, older) give B; if only A
		// qualified, A would be returned even though it is temporary.
		if (activeKeyCandidates.size() == 1) {
			// 2. В нас тільки один придатний сертифікат і таким чином однозначно
			// визначений активний сертифікат — він і обраний.
			activeKeyCert = activeKeyCandidates.get(0);
		} else {
			// 3. В нас декілька придатних сертифікатів. Щоб визначити головний із них
			//    спробуємо визначити обмеження його використання. 
			activeKeyCert = null;
			
			for (CCX509Certificate cert : activeKeyCandidates) {
				if (!cert.isTemporary()) { // 4. Сертифікат постійний — це кандидат.
					// The stamping check applies only to signature lookups; for key agreement any
					// permanent certificate qualifies.
					if (keyType != KeyType.SIGNATURE || !cert.isForDigitalStamping()) { // 5. Сертифікат не для печатки — це кандидат.
						activeKeyCert = cert; // 6. Сертифікат обрано.
						break;               // 7. Завершуємо пошук.
					}
				}
			}
		}

		return activeKeyCert;
	}	
	
	/**
	 * The returned id may be null both when the media is closed and when no suitable key exists. A
	 * null result is cached too, so a key added afterwards can go unseen for up to a second unless
	 * clearActiveSigKeyCache is called.
	 */
	@Override
	synchronized public KeyIdentifier get_active_key_id() {
		final String methodName = "KeyMediaProviderBase.get_active_key_id: ";

		if (this.isClosed())
			return null;  // дублікат у підкласах?
		
		if (selectedSigKeyId != null)
			return selectedSigKeyId; // обране явно попереднім викликом selectKey()

		if (sigCachedActiveKeyExpirationTime > System.currentTimeMillis())
			return sigCachedActiveKeyId;  // все ще ідемо кешом

		final CCX509Certificate mostRecentKeyCert = findActiveKeyCertOfType(KeyType.SIGNATURE);
		final KeyIdentifier mostRecentKeyId = (mostRecentKeyCert == null) ? null : mostRecentKeyCert.getSubjectKeyId();
		
		sigCachedActiveKeyId = mostRecentKeyId;
		// Expiry is stamped after the search, so the time to live counts from the end of a
		// possibly slow lookup.
		sigCachedActiveKeyExpirationTime = System.currentTimeMillis() + CACHED_PRIKEY_TTL;

		if (DebugHelper.debugging())
			DebugHelper.println(methodName + "active private key: " + ((mostRecentKeyId == null) ? "none" :
				"keyId=" + mostRecentKeyId + " cert: " + ((mostRecentKeyCert == null) ? "n/a" : mostRecentKeyCert.toString())));
		
		return mostRecentKeyId;
	}

	/**
	 * Same flow as get_active_key_id but for key agreement, using its own selection and cache
	 * fields.
	 */
	@Override
	synchronized public KeyIdentifier dstu4145dhGetActiveKeyId() {
		final String methodName = "KeyMediaProviderBase.dstu4145dhGetActiveKeyId: ";

		if (this.isClosed())
			return null;  // дублікат у підкласах?
		
		if (selectedAgreementKeyId != null)
			return selectedAgreementKeyId; // обране явно попереднім викликом selectKey()
		
		if (agreementCachedActiveKeyExpirationTime > System.currentTimeMillis())
			return agreementCachedActiveKeyId;  // все ще ідемо кешом

		final CCX509Certificate mostRecentKeyCert = findActiveKeyCertOfType(KeyType.KEY_AGREEMENT);
		final KeyIdentifier mostRecentKeyId = (mostRecentKeyCert == null) ? null : mostRecentKeyCert.getSubjectKeyId();

		agreementCachedActiveKeyId = mostRecentKeyId;
		agreementCachedActiveKeyExpirationTime = System.currentTimeMillis() + CACHED_PRIKEY_TTL;

		if (DebugHelper.debugging())
			DebugHelper.println(methodName + "active private key: " + ((mostRecentKeyId == null) ? "none" :
				"keyId=" + mostRecentKeyId + " cert: " + ((mostRecentKeyCert == null) ? "n/a" : mostRecentKeyCert.toString())));

		return mostRecentKeyId;
	}	

	
	/**
	 * Clears both caches before marking the provider closed; explicit selections are left as they
	 * are.
	 */
	@Override
	synchronized public void close() {
		clearActiveSigKeyCache();
		clearActiveAgreementKeyCache();
		this.closed = true;
	}

	public boolean isClosed() {
		return this.closed;
	}

	/**
	 * Validates the key in order: it must be among the private key ids, have a certificate, and
	 * that certificate must allow the requested use. Any failure throws IllegalArgumentException
	 * and keeps the previous selection. Unlike the automatic search, the certificate's validity
	 * period is not checked. A null keyId drops the selection, so lookups fall back to the cache
	 * and the search. A key type matching neither branch changes nothing.
	 */
	@Override
	synchronized public void selectKey(KeyType keyType, KeyIdentifier keyId) {
		if (this.isClosed())
			return;

		if (keyType == KeyType.SIGNATURE) {
			if (keyId == null) {
				selectedSigKeyId = null;
				return;
			}

			Set<KeyIdentifier> privateKeyIds = getPrivateKeyIds();

			if (!privateKeyIds.contains(keyId))
				throw new IllegalArgumentException("Спроба вибрати відсутній особистий ключ в якості поточного: keyId=" + keyId.toString());

			final CCX509Certificate cert = get_certificate(keyId);

			if (cert == null)
				throw new IllegalArgumentException("Спроба вибрати в якості поточного особистий ключ з відсутнім сертифікатом: keyId=" + keyId.toString());
			if (!cert.canSign())
				throw new IllegalArgumentException("Спроба вибрати в якості поточного особистий ключ, який не може бути використаний для цифрового підпису: keyId=" + keyId.toString());

			selectedSigKeyId = keyId;
		} else if (keyType == KeyType.KEY_AGREEMENT) {
			if (keyId == null) {
				selectedAgreementKeyId = null;
				return;
			}

			Set<KeyIdentifier> privateKeyIds = getPrivateKeyIds();

			if (!privateKeyIds.contains(keyId))
				throw new IllegalArgumentException("Спроба вибрати відсутній особистий ключ в якості поточного: keyId=" + keyId.toString());

			final CCX509Certificate cert = get_certificate(keyId);

			if (cert == null)
				throw new IllegalArgumentException("Спроба вибрати в якості поточного особистий ключ з відсутнім сертифікатом: keyId=" + keyId.toString());
			if (!cert.canKeyAgreement())
				throw new IllegalArgumentException("Спроба вибрати в якості поточного особистий ключ, який не може бути використаний для шифрування даних: keyId=" + keyId.toString());

			selectedAgreementKeyId = keyId;
		}
	}
}
