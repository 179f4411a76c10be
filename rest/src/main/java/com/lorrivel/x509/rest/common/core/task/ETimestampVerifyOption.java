package com.lorrivel.x509.rest.common.core.task;

import com.lorrivel.x509.rest.common.impl.util.Util;

import java.util.Optional;

/**
 * How a timestamp embedded in a signature is verified.
 */
public enum ETimestampVerifyOption {
    IGNORE,
    VERIFY_IF_PRESENT,
    VERIFY_OR_FAIL_IF_NOT_PRESENT;

    /**
     * The constant named aValue, in any letter case; empty for an unknown name.
     */
    public static Optional<ETimestampVerifyOption> getEnumByString(String aValue) {
        return Util.getEnumByName(ETimestampVerifyOption.class, aValue);
    }
}
