/*
 * A single getter that returns a raw ICryptoContext and may throw.
 */
package com.lorrivel.x509.rest.common.core;

/**
 * A thread that holds the crypto context its tasks run with.
 */
public interface ICryptoContextHolder {

    ICryptoContext getCryptoContext() throws Exception;
}
