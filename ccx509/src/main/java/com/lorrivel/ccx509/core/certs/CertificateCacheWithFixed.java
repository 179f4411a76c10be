/*
 * Wraps two LRU caches that share the same limits: a fixed one that clear() leaves intact and a
 * regular one that clear() empties. Each insertion method routes certificates to one of them by
 * the putInFixedCache flag. Lookups consult the fixed cache first; single-result lookups stop at
 * the first hit, and set-valued lookups merge both caches.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Кеш сертифікатів з механізмом LRU і окремим фіксованим кешем
 */
public class CertificateCacheWithFixed {

    /**
     * Bounded by the same maxSize as cache, so it also evicts its least recently used entries once
     * full.
     */
    private CertificateCacheImpl fixedCache; // фиксированный кеш, не очищается в clear()
    private CertificateCacheImpl cache; // для прочих сертификатов

    protected CertificateCacheWithFixed(final int initialCapacity, final int maxSize) {
        fixedCache = new CertificateCacheImpl(initialCapacity, maxSize);
        cache = new CertificateCacheImpl(initialCapacity, maxSize);
    }

    protected CertificateCacheWithFixed() {
        this(100);
    }

    protected CertificateCacheWithFixed(final int maxSize) {
        this((10 > maxSize) ? maxSize : 10, maxSize);
    }

    protected CertificateCacheWithFixed(final Collection<? extends CCX509Certificate> certList, final boolean putInFixedCache) {
        // Both inner caches are sized to the collection, though only the one chosen by
        // putInFixedCache receives it.
        this(certList.size());
        this.addAll(certList, putInFixedCache);
    }

    public int getMaxSize() {
        // Limit and size describe the regular cache only; the fixed cache is not counted.
        return cache.getMaxSize();
    }


    public int getSize() {
        return cache.getSize();
    }


    public void add(final CCX509Certificate cert, final boolean putInFixedCache) {
        if (putInFixedCache) {
            fixedCache.add(cert);
        } else {
            cache.add(cert);
        }
    }

    public void addAll(final Collection<? extends CCX509Certificate> certs, final boolean putInFixedCache) {
        if (putInFixedCache) {
            fixedCache.addAll(certs);
        } else {
            cache.addAll(certs);
        }
    }

    public void putAll(CCX509Certificate[] certs, final boolean putInFixedCache) {
        if (putInFixedCache) {
            fixedCache.putAll(certs);
        } else {
            cache.putAll(certs);
        }
    }

    public void put(final CertificationPath certPath, final boolean putInFixedCache) {
        if (putInFixedCache) {
            fixedCache.put(certPath);
        } else {
            cache.put(certPath);
        }
    }

    public CCX509Certificate get(final IssuerAndSerial issuerAndSerial) {
        // A certificate present in both caches is returned from the fixed one, and only the fixed
        // cache's recency is refreshed.
        CCX509Certificate cert = fixedCache.get(issuerAndSerial);
        if (null != cert) {
            return cert;
        }
        return cache.get(issuerAndSerial);
    }

    public CCX509Certificate get(final KeyIdentifier subjectKeyId) {
        CCX509Certificate cert = fixedCache.get(subjectKeyId);
        if (null == cert) {
            cert = cache.get(subjectKeyId);
        }
        return cert;
    }

    public Set<? extends CCX509Certificate> get(final X500Principal subject) {
        // Union of both caches' results; a certificate found in both is merged according to the
        // certificate's equals.
        HashSet<CCX509Certificate> foundCerts = new HashSet<>();
        Set<? extends CCX509Certificate> certs = fixedCache.get(subject);
        foundCerts.addAll(certs);
        certs = cache.get(subject);
        foundCerts.addAll(certs);
        return foundCerts;
    }

    public CertificationPath getCertPath(final CCX509Certificate cert) {
        // A path cached in the fixed cache takes precedence over one in the regular cache.
        CertificationPath certPath = fixedCache.getCertPath(cert);
        if (null == certPath) {
            certPath = cache.getCertPath(cert);
        }
        return certPath;
    }

    public Set<? extends CCX509Certificate> getAll() {
        HashSet<CCX509Certificate> certs = new HashSet<>();
        certs.addAll(fixedCache.getAll());
        certs.addAll(cache.getAll());
        return certs;
    }

    /**
     * Возвращает все подходящие сертификаты (множественное число)
     */
    public Set<? extends CCX509Certificate> get(final CertificateSelector selector) {

        // Both caches are always searched, and each refreshes the recency of the candidates it
        // looks up.
        HashSet<CCX509Certificate> foundCerts = new HashSet<>();
        foundCerts.addAll(fixedCache.get(selector));
        foundCerts.addAll(cache.get(selector));
        return foundCerts;
    }

    public void clear() {
        // Only the regular cache is emptied; certificates and paths in the fixed cache remain.
        cache.clear();
    }

}
