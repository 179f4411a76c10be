/*
 * Reports the key store type and accepts a map of per-operation parameters, which
 * clearTemporaryParameters discards again.
 */
package com.lorrivel.x509.rest.common.core;

import java.util.Map;

/**
 * How a ticket reaches its key store, with the parameters a request hands in for one operation.
 */
public interface IKeyStoreSpecification {

    EKeyStoreType getKeyStoreType();

    void setTemporaryParameters(Map<String, ?> aParameters);

    void clearTemporaryParameters();
}
