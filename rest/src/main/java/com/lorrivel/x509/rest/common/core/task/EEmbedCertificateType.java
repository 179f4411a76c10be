/*
 * Four constants. getEnumByString delegates to Util.getEnumByName with this class, so an unknown
 * name yields an empty Optional instead of an exception.
 */
package com.lorrivel.x509.rest.common.core.task;

import com.lorrivel.x509.rest.common.impl.util.Util;

import java.util.Optional;

/**
 * Which certificates a new signature carries.
 */
public enum EEmbedCertificateType {
    SIGNER_CERT,
    SIGNER_AND_CA_CERT,
    SIGNER_CERT_AND_CA_INFO,
    NOTHING;

    /**
     * The constant named aValue, in any letter case; empty for an unknown name.
     */
    public static Optional<EEmbedCertificateType> getEnumByString(String aValue) {
        return Util.getEnumByName(EEmbedCertificateType.class, aValue);
    }
}
