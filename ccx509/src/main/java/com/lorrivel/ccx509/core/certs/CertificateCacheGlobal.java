/*
 * Certificate cache whose sharing comes from the caller: createNewGlobal returns a new instance on
 * every call, and the owner keeps and shares that one object. The protected constructor leaves the
 * factory method as the way in, outside subclasses and the package.
 */
package com.lorrivel.ccx509.core.certs;

/**
 * Глобальний кеш сертифікатів: один екземпляр, спільний для всіх користувачів класу, що його
 * створив (наприклад, кеш довірених сертифікатів TrustedAnchorMgr).
 */
public class CertificateCacheGlobal extends CertificateCacheWithFixed {

    protected CertificateCacheGlobal(final int initialCapacity, final int maxSize) {
        super(initialCapacity, maxSize);
    }

    /**
     * Створює новий глобальний кеш з LRU-витісненням і окремим фіксованим кешем.
     *
     * @param initialCapacity початкова місткість
     * @param maxSize максимальна кількість сертифікатів
     */
    public static CertificateCacheGlobal createNewGlobal(final int initialCapacity, final int maxSize) {
        return new CertificateCacheGlobal(initialCapacity, maxSize);
    }
}
