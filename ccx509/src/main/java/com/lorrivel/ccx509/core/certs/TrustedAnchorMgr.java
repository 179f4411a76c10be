package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.TrustedAnchorList;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class stores and allows retrieve trusted anchors from cache.
 * Global cache is used in this realization for storing certificates.
 * 
 */
public class TrustedAnchorMgr {

	/**
	 * This static cache is shared across the class. The instance methods all read this same state.
	 */
	private static final CertificateCacheWithFixed trustedAnchorsCache;

	/**
	 * Read-write блокування для доступу до об’єкта
	 */
	protected static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

	/**
	 * Створення глобального кешу довірених сертифікатів
	 */
	static {
		trustedAnchorsCache = CertificateCacheGlobal.createNewGlobal(100, 300);
	}

	/**
	 * Переглядає список сертифікатів та додає в кеш довірених сертифікатів.
	 * 
	 * @param trustedAnchorList об'єкт для зберігання інформації про трастові сертифікати
	 */
	public static void setTrustedAnchors(TrustedAnchorList trustedAnchorList) {

		// The list is taken before locking.
		Collection<? extends CCX509CertificateInfo> list = trustedAnchorList.getCertificates();

		// Holding the write lock for the whole loop means readers see either none or all of this
		// batch. This method only adds and never clears earlier entries.
		rwLock.writeLock().lock();
		try {
			for (CCX509CertificateInfo certInfo : list) {
				// Every element must be a CCX509Certificate. Otherwise ClassCastException stops
				// the loop, earlier elements stay cached, and finally still releases the lock.
				trustedAnchorsCache.add((CCX509Certificate)certInfo, false);
			}
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Метод шукає сертифікат в кеші.
	 * 
	 * @param cert переданий в метод сертифікат типу Certificate
	 * @return позитивну чи негативну відповідь про наявність сертифіката в кеші
	 */
	public boolean isTrustedCert(CCX509Certificate cert) {

		rwLock.readLock().lock();
		try {
			// Trust is decided by subject key identifier alone. A null cert throws
			// NullPointerException while the read lock is held, and finally still releases it.
			CCX509Certificate c = trustedAnchorsCache.get(cert.getSubjectKeyId());
			if (null == c) {
				return false;
			} else {
				return true;
			}
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Отримати trusted anchor з кеша за ключовим ідентифікатором.
	 * 
	 * @param keyId ключовий ідентифікатор
	 * @return довірений сертифікат
	 */
	public CCX509Certificate getTrustedAnchor(KeyIdentifier keyId) {

		rwLock.readLock().lock();
		try {
			return trustedAnchorsCache.get(keyId);
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Отримати до anchors з кеша по шаблону сертифікатах.
	 * 
	 * @param sel шаблон сертифікатa
	 * @return множина сертифікатів
	 */
	public Set<? extends CCX509Certificate> getTrustedAnchors(CertificateSelector sel) {

		rwLock.readLock().lock();
		try {
			Set<? extends CCX509Certificate> foundCerts = trustedAnchorsCache.get(sel);
			return foundCerts;
		} finally {
			rwLock.readLock().unlock();
		}
	}
}
