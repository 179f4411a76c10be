/*
 * Defines incremental hash checking: any number of update calls feed data, and verify then reports
 * whether their hash equals the expected one.
 */
package com.lorrivel.ccx509.core.crypto.digests;

/**
 * Перевірка геш-значення: дані подаються через update, verify порівнює обчислений геш
 * із очікуваним.
 */
public interface HashVerifier {

    void update(byte[] data, int offset, int length);

    void update(byte[] data);

    /**
     * @return true, якщо геш переданих даних збігається з очікуваним.
     */
    boolean verify();
}
