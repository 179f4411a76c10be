/*
 * Indexes certificates in memory by subject key ID, by issuer and serial number, and by subject
 * name with serial number, and keeps certification paths per user certificate. Every add goes
 * through doPut and every removal through doRemove or doRemoveExceptMRU, which keep all indexes
 * and the size counter in step. A read/write lock guards the maps: additions and removals take the
 * write lock, while lookups take the read lock. An access-ordered map, mruQueue, records use so
 * that a bounded cache evicts the least recently used certificates first; get(CertificateSelector)
 * picks the narrowest index the selector allows and filters its result with the selector.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.x500.X500Principal;

/**
 * CertificateCache. Keeps X509Certificates in memory for fast lookup.
 *
 */
public class CertificateCache {
	
	// в данной хеш таблице лежат хеш-таблицы, соответствующие каждому субъекту
	// из хеш таблицы мы по серийному номеру будем доставать определенный сертификат этого субъекта
	private HashMap<X500Principal, HashMap<BigInteger, CCX509Certificate>> subjectMap;
	
	//в данной хеш таблице хранятся ключи и сертификаты, соответсвующие каждому ключу
	private HashMap<KeyIdentifier, CCX509Certificate> subjectKeyIdMap;
	/**
	 * When two certificates share issuer and serial, the first one added keeps the entry.
	 */
	private HashMap<IssuerAndSerial, CCX509Certificate> issuerAndSerialMap;
	// храним в папмяти сертификаты путей.
	private HashMap<CCX509Certificate, CertificationPath> certPathMap;
	
	/**
	 * Lookups take the read lock, so several threads may read at once; mruQueue is also changed by
	 * reads and therefore has its own monitor.
	 */
	protected final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	
    /**
     * Counts certificates added by key ID; it rises only when subjectKeyIdMap gains an entry and
     * falls on each removal.
     */
    private int currentSize;
    /**
     * Zero means no limit: doPut never evicts and access never touches mruQueue.
     */
    private final int maxSize; // максимальный размер сховища
    /**
     * Built with access order, so each get moves an entry to the end and iteration starts at the
     * least recently used certificate; it is keyed by subject key ID like subjectKeyIdMap.
     */
    private final LinkedHashMap<KeyIdentifier, CCX509Certificate> mruQueue; // Queue of certificates using a mru strategy
    
	/**
	 * A negative maxSize is rejected; initialCapacity only sizes the maps and does not limit them.
	 */
	public CertificateCache(int initialCapacity, int maxSize) {
		if (maxSize < 0) {
			throw new IllegalArgumentException("CertificateCache: invalid maxSize value: " + maxSize);
		}
		this.maxSize = maxSize;
        currentSize = 0;

		subjectMap = new HashMap<X500Principal, HashMap<BigInteger, CCX509Certificate>>(initialCapacity);
		subjectKeyIdMap = new HashMap<KeyIdentifier, CCX509Certificate>(initialCapacity);
		issuerAndSerialMap = new HashMap<IssuerAndSerial, CCX509Certificate>(initialCapacity);
        mruQueue = new LinkedHashMap<KeyIdentifier, CCX509Certificate>(initialCapacity, 0.75f, true);
		certPathMap = new HashMap<CCX509Certificate, CertificationPath>(initialCapacity);
	}
	
	/**
	 * Default constructor
	 */
	public CertificateCache() {
		// Creates an unbounded cache, since maxSize 0 disables eviction.
		this(10, 0);		
	}
	
	/**
	 * Unbounded and filled at once; the collection size is only a sizing hint, and duplicate key
	 * IDs in it collapse to one entry.
	 */
	public CertificateCache(Collection<? extends CCX509Certificate> certs) {
		this(certs.size(), 0);
		addAll(certs);
	}
	
	/**
	 * Same as the collection form, for an array.
	 */
	public CertificateCache(CCX509Certificate[] certs) {
		this(certs.length, 0);
		putAll(certs);
	}
	
    public int getMaxSize() {
        return maxSize;
    }
	
	/**
	 * Removes a certificate.
	 * 
	 * @param cert certificate for removing
	 */
	private void doRemove(CCX509Certificate cert) {
		// Removal is decided by subject key ID, and the cached instance under that ID is removed,
		// which may be a different object from the one passed in; an unknown ID is ignored.
		KeyIdentifier keyId = cert.getSubjectKeyId();
		CCX509Certificate cached = subjectKeyIdMap.get(keyId);
		if (cached == null) {
			return;
		}
        // The MRU entry is removed first and separately, because removeLRU has already done that
        // step itself before calling doRemoveExceptMRU.
        synchronized (mruQueue) {
            boolean succeeded = (mruQueue.remove(keyId) != null);
            assert succeeded : "mruQueue remove failed";
        }
		doRemoveExceptMRU(cached);		
	}
	
	/**
	 * Removes a certificate from all maps except the MRU queue.
	 * @param cert certificate for removing
	 */
	private void doRemoveExceptMRU(CCX509Certificate cert) {
		// The issuer-and-serial and key-ID entries are removed before the subject index.
		KeyIdentifier keyId = cert.getSubjectKeyId();
		IssuerAndSerial issuerAndSerial = cert.getIssuerAndSerial();
		boolean succeeded = (issuerAndSerialMap.remove(issuerAndSerial) != null);
		assert succeeded : "issuerAndSerialMap remove failed";
		succeeded = (subjectKeyIdMap.remove(keyId) != null);
		assert succeeded : "subjectKeyIdMap remove failed";
		
		X500Principal subject = cert.getSubjectX500Principal();
		BigInteger serial = cert.getSerialNumber();
		HashMap<BigInteger, CCX509Certificate> map = subjectMap.get(subject);
		// An empty per-subject map is dropped so get(X500Principal) returns an empty set rather
		// than an empty map's values.
		succeeded = (map.remove(serial) != null);
		if (map.isEmpty()) {
			subjectMap.remove(subject);
		}
		assert succeeded : "subjectMap remove failed";

		// Any path stored for this certificate as user certificate is dropped with it.
		certPathMap.remove(cert);
		
		currentSize--;
	}
	
	/**
	 * Removes a certificate.
	 *
	 * @param cert certificate for removing
	 */
	public void remove(CCX509Certificate cert) {
		// Takes the write lock because all indexes change together.
		rwLock.writeLock().lock();
		try {
			doRemove(cert);
		} finally {
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Removes the least recently used certificates
	 *
	 * @param numberOfEntriesToBeRemoved quantity of entries to be removed
	 * @see #doRemove
	 */
	private void removeLRU(int numberOfEntriesToBeRemoved) {
		// Called from doPut while the write lock is held; the mruQueue monitor also keeps out
		// readers that are reordering it through access.
		synchronized (mruQueue) {
			// Iteration starts at the least recently used entry; removing through the iterator
			// keeps it valid while the other maps are updated.
			Iterator<CCX509Certificate> it = mruQueue.values().iterator();
			while (numberOfEntriesToBeRemoved > 0 && it.hasNext()) {
				CCX509Certificate lruCert = it.next();
				it.remove();
				doRemoveExceptMRU(lruCert);
				numberOfEntriesToBeRemoved--;
			}
		}
	}
	
	/**
	 * Adds a certificate.
	 *
	 * @param cert certificate to be added
	 */
	private void doPut(CCX509Certificate cert) {
		// Certificates are identified by subject key ID; a second certificate with an existing key
		// ID is ignored even if its serial differs.
		KeyIdentifier keyId = cert.getSubjectKeyId();
		
		// We do not check the serialNumber here.
		if (subjectKeyIdMap.containsKey(keyId)) {
			return;
		}
		
        // Eviction runs only for a bounded cache that is already full.
        if (maxSize != 0 && currentSize >= maxSize) {
            //try to remove LRU entries
            int numberOfEntriesToBeRemoved = currentSize - maxSize;
            // Frees enough room for the new entry: with maxSize 100 and currentSize 100 the count
            // is 0 plus 1, so one least recently used certificate is evicted before the insert.
            numberOfEntriesToBeRemoved += 1; // remove one entry so that there is room for the new one  
			if (numberOfEntriesToBeRemoved>0) {
				removeLRU(numberOfEntriesToBeRemoved);			
			}
		}
		
		// The key-ID map, the counter and mruQueue are updated together, so currentSize matches
		// the number of key IDs held.
		subjectKeyIdMap.put(keyId, cert);
		currentSize++;
        synchronized (mruQueue) {
            mruQueue.put(keyId, cert);
        }
		BigInteger serial = cert.getSerialNumber();
		IssuerAndSerial issuerAndSerial = cert.getIssuerAndSerial();
		// Existing issuer-and-serial and subject-serial entries are never replaced, so the first
		// certificate added for them stays reachable there.
		if (!issuerAndSerialMap.containsKey(issuerAndSerial)) {
			issuerAndSerialMap.put(issuerAndSerial, cert);
		}
		X500Principal subject = cert.getSubjectX500Principal();
		//если в map уже есть certs, то мы передаем его. Если нет, то создаем новый хешсет и добаляем в сам mapCerts
		HashMap<BigInteger, CCX509Certificate> map = subjectMap.get(subject);
		// The per-subject map is created on the first certificate of a subject and holds
		// certificates of that subject by serial number.
		if (map == null) {
		    map = new HashMap<BigInteger, CCX509Certificate>();
			map.put(serial, cert);
			subjectMap.put(subject, map);

		} else {
			//уже существующий сертификат с тем же серийным номером не заменяем
			if (!map.containsKey(serial)) {
				map.put(serial, cert);
			}
		}
	}
	
	/**
	 * Adds a certificate.
	 * 
	 * @param cert certificate to be added
	 */
	public void add(CCX509Certificate cert) {
		rwLock.writeLock().lock();
		try {
			doPut(cert);
		} finally {
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Adds a collection of certificates
	 *
	 * @param certs [in] certificates for adding
	 */
	public void addAll(Collection<? extends CCX509Certificate> certs) {
		rwLock.writeLock().lock();
		try {
			for (CCX509Certificate cert : certs) {
				doPut(cert);
			}
		} finally {
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Adds an array of certificates
	 *
	 * @param certs [in] certificates for adding
	 */
	public void putAll(CCX509Certificate[] certs) {
		rwLock.writeLock().lock();
		try {
			for (CCX509Certificate cert : certs) {
				doPut(cert);
			}
		} finally {
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Adds a path
	 *
	 * @param certPath [in] certificates path for adding
	 */
	public void put(CertificationPath certPath) {
		// The certificates are added through addAll, which takes the same write lock again; this
		// works because the lock is reentrant.
		rwLock.writeLock().lock();
		try {
			CCX509Certificate userCert = certPath.getUserCert();
			// A path is stored only once per user certificate; a later path for the same user
			// certificate is ignored, certificates included.
			if (!certPathMap.containsKey(userCert)) {
				addAll(certPath.getCertificates());
				certPathMap.put(userCert, certPath);
			}
		} finally {
			rwLock.writeLock().unlock();
		}
	}
    
    /**
     * The lookup result is discarded; the get is there only to move the entry to the end of the
     * access-ordered mruQueue.
     */
    private void access(CCX509Certificate cert) {
        // move the get()-ed certificate to the end of mruQueue so that it is
        // the last removed
        if (maxSize != 0) {
            // Callers hold only the read lock, so several readers may get here together; this
            // monitor serializes the reordering.
            synchronized (mruQueue) {
                mruQueue.get(cert.getSubjectKeyId());                                
            }
        }            
    }
    
    private void access(Collection<? extends CCX509Certificate> certList) {
        // move the get()-ed certificate(s) to the end of mruQueue so that it is
        // the last removed
        if (maxSize != 0) {
            synchronized (mruQueue) {
                for (CCX509Certificate cert : certList) {
                    mruQueue.get(cert.getSubjectKeyId());                                
                }
            }
        }            
    }


	/**
	 * Returns a certificate by issuer and serial number.
	 *
	 * @param issuerAndSerial [in] issuer and serial number of the certificate
	 * @return certificate or null if not found
	 */
	public CCX509Certificate get(IssuerAndSerial issuerAndSerial) {
		// A hit also marks the certificate as recently used, delaying its eviction.
		rwLock.readLock().lock();
		try {
			CCX509Certificate cert = issuerAndSerialMap.get(issuerAndSerial);
	        if (cert != null) {
	            access(cert);
	        }
			return cert;
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Returns a certificate by the subjectKeyId.
	 *
	 * @param subjectKeyId [in] subjectKeyId key id
	 * @return certificate or null if not found
	 */
	public CCX509Certificate get(KeyIdentifier subjectKeyId) {
		rwLock.readLock().lock();
		try {
			CCX509Certificate cert = subjectKeyIdMap.get(subjectKeyId);
	        if (cert != null) {
	            access(cert);
	        }
			return cert;
		} finally {
			rwLock.readLock().unlock();
		}
	}
	
	/**
	 * Returns certificates by the subject parameter value.
	 *
	 * @param subject [in] subject to search for the certificate
	 * @return certificates or empty set if not found
	 */
	public Set<? extends CCX509Certificate> get(X500Principal	subject) {
		rwLock.readLock().lock();
		try {
			// Returns a new set, so callers may change it without affecting the cache.
			HashMap<BigInteger, CCX509Certificate> map = subjectMap.get(subject);
			if (map == null) {
				return Collections.emptySet();
			}
			// All returned certificates are marked as used, in the set's iteration order.
			Set<? extends CCX509Certificate> list = new HashSet<CCX509Certificate>(map.values());
	        access(list);
			return list;
		} finally {
			rwLock.readLock().unlock();
		}
	}
	
	/**
	 * Returns a path.
	 *
	 * @param cert [in] user certificate
	 * @return path or null if not found
	 */
	public CertificationPath getCertPath(CCX509Certificate cert) {
		rwLock.readLock().lock();
		try {
			// A path hit marks the user certificate and its CA certificates as recently used, so
			// the whole chain stays cached together.
			CertificationPath certPath =  certPathMap.get(cert);
			if (certPath != null){
	            access(certPath.getUserCert());
	            access(certPath.getCACertList());
			}
			return certPath;
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Returns all the certificates found in the cache.
	 *
	 * @return certificates
	 */
	public Set<? extends CCX509Certificate> getAll() {
		rwLock.readLock().lock();
		try {
			// Copies the key-ID map values, so the result is a snapshot of all cached
			// certificates; unlike the other lookups it does not update mruQueue.
			HashSet<CCX509Certificate> all = new HashSet<CCX509Certificate>(subjectKeyIdMap.values());		
			return all;
		} finally {
			rwLock.readLock().unlock();
		}
	}

    /**
     * Takes no lock of its own; each index lookup it calls takes the read lock separately, so the
     * cache may change between that lookup and the filtering.
     */
    public Set<? extends CCX509Certificate> get(CertificateSelector selector) {
		Collection<? extends CCX509Certificate> certList;		
		HashSet<CCX509Certificate> certList2 = new HashSet<CCX509Certificate>();
    	KeyIdentifier  subjectKeyId;
    	IssuerAndSerial issuerAndSerial;
    	X500Principal subject;

    	// The key ID is tried first as the narrowest index; when it is set, the other criteria are
    	// checked only by matches, never used as indexes.
    	subjectKeyId = selector.getSubjectKeyId();
    	if (subjectKeyId != null) {
    		// get single certificate
    		CCX509Certificate cert = get(subjectKeyId);
    		if (cert != null && selector.matches(cert)) {
    			certList2.add(cert);
    		}
    		return certList2;
    	}
    	
    	// Issuer and serial are used only when no key ID is set.
    	issuerAndSerial = selector.getIssuerAndSerial();
    	if (issuerAndSerial != null) {
    		//get single certificate
    		CCX509Certificate cert = get(issuerAndSerial);
    		if (cert != null && selector.matches(cert)) {
    			certList2.add(cert);
    		}
    		return certList2;
    	}

    	// The subject index narrows the candidates to one name; any date or other criteria are
    	// applied by matches.
    	subject= selector.getSubject();
    	if (subject != null) {
    		//get set
    		certList = get(subject);
    		for (CCX509Certificate cert : certList) {
        		if (selector.matches(cert)) {
        			certList2.add(cert);
        		}
			}
    		return certList2;
    	}
		// select all
    	certList = getAll();
		// With no indexed criterion every cached certificate is tested, which costs time in
		// proportion to the cache size.
		for (CCX509Certificate cert : certList) {
    		if (selector.matches(cert)) {
    			certList2.add(cert);
    		}
		}
    	return certList2;
    }

    /**
	 * Removes all elements in the cache.
	 */
	public void clear() {
		rwLock.writeLock().lock();
		try {
			// The counter is reset with the maps so a cleared bounded cache starts again with full
			// room before eviction.
			subjectKeyIdMap.clear();
			subjectMap.clear();
			issuerAndSerialMap.clear();
			certPathMap.clear();
			// mruQueue is cleared under its own monitor as well, like every other change to it.
			synchronized (mruQueue) {
				mruQueue.clear();
			}
			currentSize = 0;
		} finally {
			rwLock.writeLock().unlock();
		}
	}
}
