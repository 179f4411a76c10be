/*
 * Caches certificates in a bounded map keyed by subject key identifier, whose access order drives
 * least-recently-used eviction. Side indexes cover issuer-and-serial, the subject principal and,
 * optionally, the subject's text form, and a path map is keyed by the end certificate's key
 * identifier. doPut fills the primary map and then the indexes; removeEldestEntry, run by
 * LinkedHashMap after each insertion, strips the evicted certificate from the indexes. Index
 * lookups touch the primary map to mark hits as recently used. One read-write lock guards
 * everything, and lookups take the write lock because access-order reads reorder entries.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.x500.X500Principal;

/**
 * Кеш сертифікатів з механізмом LRU - залишаються останні використані
 *
 */
public class CertificateCacheImpl extends LinkedHashMap<KeyIdentifier, CCX509Certificate> {

    private static final long serialVersionUID = -4970327321184880713L;
    private final int maxSize;
    /**
     * Subject principal, then serial number, then certificate; one subject can own several
     * certificates with different serials.
     */
    private HashMap<X500Principal, Map<BigInteger, CCX509Certificate>> subjectMap;
    /**
     * Same layout as subjectMap but keyed by the principal's toString form; filled only while
     * CertificateSelector.enableAltTextNameMatching is set at insertion time.
     */
    private HashMap<String, Map<BigInteger, CCX509Certificate>> subjectStrMap;
    private Map<IssuerAndSerial, CCX509Certificate> issuerAndSerialMap;
    // Мапа по  subjectKeyId для побудови шляху сертифікації
    private Map<KeyIdentifier, CertificationPath> certPathMap;

    // Ліст залочаний в read або write
    protected final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    protected CertificateCacheImpl(final int initialCapacity, final int maxSize) {
        // The third argument true selects access order: each get moves the entry to the tail, so
        // the head is the least recently used entry and is the one removeEldestEntry evicts. A
        // maxSize below initialCapacity is raised to it.
        super(initialCapacity, 0.75f, true);
        this.maxSize = (maxSize < initialCapacity) ? initialCapacity : maxSize;
        subjectMap = new HashMap<>(initialCapacity);
        subjectStrMap = new HashMap<>(initialCapacity);
        issuerAndSerialMap = new HashMap<>(initialCapacity);
        certPathMap = new HashMap<>(initialCapacity);
    }

    protected CertificateCacheImpl() {
        this(100);
    }

    protected CertificateCacheImpl(final int maxSize) {
        // Initial capacity is capped at 10: maxSize 100 gives capacity 10 and limit 100, while
        // maxSize 5 gives capacity 5 and limit 5.
        this((10 > maxSize) ? maxSize : 10, maxSize);
    }

    protected CertificateCacheImpl(final Collection<? extends CCX509Certificate> certList) {
        // The limit equals the collection's size, so every certificate of the collection fits
        // without eviction; an empty collection yields a limit of 0.
        this(certList.size());
        this.addAll(certList);
    }

    public int getMaxSize() {
        return this.maxSize;
    }


    public int getSize() {
        return size();
    }


    /**
     * Calls the inherited get only for its side effect of moving the entry to the
     * most-recently-used end; the caller must hold the write lock.
     */
    private void access(final CCX509Certificate cert) {
        // access-order True - все поиски переносяться в конец и удаляються сначала
        super.get(cert.getSubjectKeyId());
    }


    private void access(final Collection<? extends CCX509Certificate> certList) {
        for (CCX509Certificate cert : certList) {
            super.get(cert.getSubjectKeyId());
        }
    }


    private void doPut(final CCX509Certificate cert) {

        KeyIdentifier keyId = cert.getSubjectKeyId();
        // A certificate whose key identifier is already cached is ignored, indexes included, and
        // its recency is not refreshed because containsKey does not reorder.
        if (containsKey(keyId)) return;
        // This insertion may run removeEldestEntry, which evicts an older certificate before the
        // new one reaches the side indexes.
        put(keyId, cert);

        BigInteger serial = cert.getSerialNumber();

        // IssuerAndSerial однозначно идентифицирует сертификат
        IssuerAndSerial issuerAndSerial = cert.getIssuerAndSerial();
        // The first certificate seen for a pair is kept; a later one with the same pair but
        // another key identifier lands only in the primary map, and the serial maps below behave
        // the same way.
        if (!issuerAndSerialMap.containsKey(issuerAndSerial)) {
            issuerAndSerialMap.put(issuerAndSerial, cert);
        }

        X500Principal subject = cert.getSubjectX500Principal();

        // Вначале смотрю в мапе по X500Priciapl
        Map<BigInteger, CCX509Certificate> map = subjectMap.get(subject);

        // Если запись еще не занесена - создаем HashMap по serial number и заносим текущий сертификат с этим serial
        if (null == map) {
            map = new HashMap<>();
            map.put(serial, cert);
            subjectMap.put(subject, map);

        } else if (!map.containsKey(serial)) {
            map.put(serial, cert);
        }

        if (CertificateSelector.enableAltTextNameMatching) {
            // Для совместимости при поиске по subject
            String subjectStr = subject.toString();

            Map<BigInteger, CCX509Certificate> mapStr = subjectStrMap.get(subjectStr);
            if (null == mapStr) {
                mapStr = new HashMap<>();
                mapStr.put(serial, cert);
                subjectStrMap.put(subjectStr, mapStr);
            } else if (!mapStr.containsKey(serial)) {
                mapStr.put(serial, cert);
            }
        }

    }


    public void add(final CCX509Certificate cert) {
        rwLock.writeLock().lock();
        try {
            doPut(cert);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Не используем facade методы для того, чтобы блокировать мьютекс только один раз
     */
    public void addAll(final Collection<? extends CCX509Certificate> certs) {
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
     * Не используем facade методы для того, чтобы блокировать мьютекс только один раз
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
     * A path is stored once per end certificate key identifier. The nested addAll locks the write
     * lock again, which ReentrantReadWriteLock allows for the holding thread, and certificates of
     * the path that are already cached are skipped by doPut.
     */
    public void put(final CertificationPath certPath) {
        rwLock.writeLock().lock();
        try {
            CCX509Certificate userCert = certPath.getUserCert();
            KeyIdentifier keyId = userCert.getSubjectKeyId();
            if (!certPathMap.containsKey(keyId)) {
                addAll(certPath.getCertificates());
                certPathMap.put(userCert.getSubjectKeyId(), certPath);
            }
        } finally {
            rwLock.writeLock().unlock();
        }
    }


    public CCX509Certificate get(final IssuerAndSerial issuerAndSerial) {
        // A lookup takes the write lock because access() reorders the access-ordered map.
        rwLock.writeLock().lock();
        try {
            CCX509Certificate cert = issuerAndSerialMap.get(issuerAndSerial);
            if (cert != null) {
                access(cert);
            }
            return cert;
        } finally {
            rwLock.writeLock().unlock();
        }
    }


    public CCX509Certificate get(final KeyIdentifier subjectKeyId) {
        rwLock.writeLock().lock();
        try {
            // The inherited get refreshes recency by itself, so no separate access call is needed.
            CCX509Certificate cert = super.get(subjectKeyId);
            return cert;
        } finally {
            rwLock.writeLock().unlock();
        }
    }


    public Set<? extends CCX509Certificate> get(final X500Principal subject) {
        rwLock.writeLock().lock();
        try {
            HashSet<CCX509Certificate> list;

            // Поиск в мапе по X500Principal
            Map<BigInteger, CCX509Certificate> map = subjectMap.get(subject);

            // The text index is consulted only after a miss on the principal and only with
            // alternative matching on, so two principals that are not equal but print the same
            // text still match.
            if (null == map && CertificateSelector.enableAltTextNameMatching) {
                // Поиск в мапе по String(X500Principal)
                String subjectStr = subject.toString();
                map = subjectStrMap.get(subjectStr);
            }

            if (null == map) {
                return Collections.emptySet();
            } else {
                // Returns a fresh set rather than the index's own values, then marks each found
                // certificate as recently used.
                list = new HashSet<>(map.values());

                //access ordering
                for (CCX509Certificate cert : list) {
                    access(cert);
                }

                return list;
            }

        } finally {
            rwLock.writeLock().unlock();
        }
    }


    /**
     * Moves the end certificate and every CA certificate of a cached path to the
     * most-recently-used end together.
     */
    public CertificationPath getCertPath(final CCX509Certificate cert) {
        rwLock.writeLock().lock();
        try {
            KeyIdentifier keyId = cert.getSubjectKeyId();
            CertificationPath certPath = certPathMap.get(keyId);

            if (null != certPath) {
                // Переносим сертификаты в конец списка, чтобы поддержать порядок access-order
                access(certPath.getUserCert());
                access(certPath.getCACertList());
            }


            return certPath;
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    public Set<? extends CCX509Certificate> getAll() {
        // A read lock suffices because iterating values() does not change the access order.
        rwLock.readLock().lock();
        try {
            HashSet<CCX509Certificate> all = new HashSet<>(values());
            return all;
        } finally {
            rwLock.readLock().unlock();
        }
    }

    /**
     * Возвращает все подходящие сертификаты (множественное число)
     */
    public Set<? extends CCX509Certificate> get(final CertificateSelector selector) {

        // No lock is taken here; each helper locks on its own. The most specific selector
        // criterion wins, in the order key identifier, issuer-and-serial, subject, then a full
        // scan, and candidates are still filtered with matches. For example, a selector with both
        // a key identifier and a subject is searched by key identifier only.
        HashSet<CCX509Certificate> certList = new HashSet<>();

        KeyIdentifier subjectKeyId = selector.getSubjectKeyId();
        if (null != subjectKeyId) {
            CCX509Certificate cert = get(subjectKeyId);
            if (null != cert && selector.matches(cert)) {
                certList.add(cert);
            }
            return certList;
        }

        IssuerAndSerial issuerAndSerial = selector.getIssuerAndSerial();
        if (issuerAndSerial != null) {
            CCX509Certificate cert = get(issuerAndSerial);
            if (null != cert && selector.matches(cert)) {
                certList.add(cert);
            }
            return certList;
        }

        X500Principal subject = selector.getSubject();
        if (null != subject) {
            Collection<? extends CCX509Certificate> list = get(subject);
            for (CCX509Certificate cert : list) {
                if (selector.matches(cert)) {
                    certList.add(cert);
                }
            }
            return certList;
        }

        Collection<? extends CCX509Certificate> all = getAll();
        for (CCX509Certificate cert : all) {
            if (selector.matches(cert)) {
                certList.add(cert);
            }
        }
        return certList;
    }


    public void clear() {
        rwLock.writeLock().lock();
        // The primary map and all indexes are cleared under one lock, so no index keeps a removed
        // certificate.
        try {
            super.clear();
            subjectMap.clear();
            subjectStrMap.clear();
            issuerAndSerialMap.clear();
            certPathMap.clear();
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry<KeyIdentifier, CCX509Certificate> eldest) {
        // When an insertion pushes the count above maxSize, returning true makes LinkedHashMap
        // drop the eldest entry, while this method removes that certificate from the side maps
        // itself. With maxSize 100, the 101st distinct certificate evicts the one touched longest
        // ago.
        int size = size();
        if (size > maxSize) {
            CCX509Certificate cert = eldest.getValue();
            KeyIdentifier keyId = cert.getSubjectKeyId();

            IssuerAndSerial issuerAndSerial = cert.getIssuerAndSerial();
            boolean succeeded;
            succeeded = (issuerAndSerialMap.remove(issuerAndSerial) != null);
            assert succeeded : "issuerAndSerialMap remove failed";

            X500Principal subject = cert.getSubjectX500Principal();
            BigInteger serial = cert.getSerialNumber();
            // из мапы по ключу X500Principal
            Map<BigInteger, CCX509Certificate> map = subjectMap.get(subject);
            if (map != null) {
                succeeded = (map.remove(serial) != null);
                // Empty per-subject maps are dropped, so subjectMap holds only subjects that still
                // have certificates.
                if (map.isEmpty()) {
                    subjectMap.remove(subject);
                }
                assert succeeded : "subjectMap remove failed";
            }

            // из мапы по ключу String(X500Principal)
            String subjectStr = subject.toString();
            // This runs regardless of the text-matching flag; when that index holds nothing for
            // the subject, map is null and the step is skipped.
            map = subjectStrMap.get(subjectStr);
            if (map != null) {
                succeeded = (map.remove(serial) != null);
                if (map.isEmpty()) {
                    subjectStrMap.remove(subjectStr);
                }
                assert succeeded : "subjectStrMap remove failed";
            }

            // A path is dropped only when its end certificate is evicted; a CA certificate leaving
            // the cache does not remove paths that contain it.
            certPathMap.remove(keyId);
            return true;
        }
        return false;
    }

}
