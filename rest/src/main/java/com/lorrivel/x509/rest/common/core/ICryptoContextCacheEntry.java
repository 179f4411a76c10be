package com.lorrivel.x509.rest.common.core;

import java.util.Optional;

/**
 * A crypto context kept for the password it was opened with.
 */
public interface ICryptoContextCacheEntry {

    /**
     * The context, if aPassword is the one it was opened with.
     */
    Optional<ICryptoContext> getContext(String aPassword);
}
