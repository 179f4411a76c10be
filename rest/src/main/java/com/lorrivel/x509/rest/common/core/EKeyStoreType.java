/*
 * A single-constant enum; IKeyStoreSpecification.getKeyStoreType returns one of its values.
 */
package com.lorrivel.x509.rest.common.core;

public enum EKeyStoreType {
    /**
     * A key container opened with a password.
     */
    CONVENTIONAL
}
