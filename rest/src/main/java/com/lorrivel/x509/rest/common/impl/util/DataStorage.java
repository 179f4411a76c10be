package com.lorrivel.x509.rest.common.impl.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Data shared between request threads and task workers. acquireData locks it for the calling
 * thread until releaseData; setData waits for a holder to release it.
 */
public class DataStorage<T> {

    private final ReentrantLock lock = new ReentrantLock();

    private T data;

    public void setData(T aData) {
        lock.lock();
        try {
            data = aData;
        } finally {
            lock.unlock();
        }
    }

    public T acquireData() {
        lock.lock();
        return data;
    }

    /**
     * Releases one acquireData of the calling thread; without one it does nothing.
     */
    public void releaseData() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
