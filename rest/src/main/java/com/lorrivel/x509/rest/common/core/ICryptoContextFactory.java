/*
 * Creates a new ICryptoContext of T; creation may throw any checked exception.
 */
package com.lorrivel.x509.rest.common.core;

public interface ICryptoContextFactory<T> {

    ICryptoContext<T> createContext() throws Exception;
}
