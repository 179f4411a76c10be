/*
 * Two constants. getEnumByString passes this class and the text to Util.getEnumByName and returns
 * an Optional rather than throwing. Parsing rules therefore come from Util.
 */
package com.lorrivel.x509.rest.common.core.task;

import com.lorrivel.x509.rest.common.impl.util.Util;

import java.util.Optional;

/**
 * What a signing ticket holds: plain data, or a signature to which a signer is added.
 */
public enum EDataToSignQualifier {
    NOT_SIGNED,
    ALREADY_SIGNED;

    /**
     * The constant named aValue, in any letter case; empty for an unknown name.
     */
    public static Optional<EDataToSignQualifier> getEnumByString(String aValue) {
        return Util.getEnumByName(EDataToSignQualifier.class, aValue);
    }
}
