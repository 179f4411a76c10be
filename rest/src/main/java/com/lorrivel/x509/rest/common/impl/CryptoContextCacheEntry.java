/*
 * Pairs a cached crypto context with the password it was opened with, and hands the context out
 * only to a caller that presents the same password.
 */
package com.lorrivel.x509.rest.common.impl;

import com.lorrivel.x509.rest.common.core.ICryptoContext;
import com.lorrivel.x509.rest.common.core.ICryptoContextCacheEntry;

import java.util.Objects;
import java.util.Optional;

public class CryptoContextCacheEntry implements ICryptoContextCacheEntry {

    private final ICryptoContext context;

    private final String password;

    public CryptoContextCacheEntry(ICryptoContext aContext, String aPassword) {
        context = aContext;
        password = aPassword;
    }

    @Override
    public Optional<ICryptoContext> getContext(String aPassword) {
        // Objects.equals lets two null passwords match each other.
        return Objects.equals(password, aPassword) ? Optional.of(context) : Optional.empty();
    }
}
