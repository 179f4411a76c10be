/*
 * CAdES signature variants, with a lookup that accepts loosely written names.
 */
package com.lorrivel.x509.rest.common.core.task;

import java.util.Optional;

public enum ECAdEsType {

    UNDEFINED,
    CADES_BES,
    CADES_EPES,
    CADES_T,
    CADES_C,
    CADES_X_LONG;

    /**
     * Uppercases the input and drops underscores on both sides, so "cades_bes" and "CADESBES" both
     * give CADES_BES. No match gives empty, and null input throws.
     */
    public static Optional<ECAdEsType> getEnumByString(String aValue) {
        aValue = aValue.toUpperCase().replace("_", "");
        for (ECAdEsType item : values()) {
            if (aValue.equals(item.toString().replace("_", ""))) {
                return Optional.of(item);
            }
        }
        return Optional.empty();
    }
}
