/*
 * Two constants. getEnumByString delegates to Util.getEnumByName with this class and returns an
 * Optional instead of throwing.
 */
package com.lorrivel.x509.rest.common.core.task;

import com.lorrivel.x509.rest.common.impl.util.Util;

import java.util.Optional;

/**
 * Whether a signature holds the signed data (ATTACHED) or not (DETACHED).
 */
public enum ESignatureType {
    ATTACHED,
    DETACHED;

    /**
     * The constant named aValue, in any letter case; empty for an unknown name.
     */
    public static Optional<ESignatureType> getEnumByString(String aValue) {
        return Util.getEnumByName(ESignatureType.class, aValue);
    }
}
