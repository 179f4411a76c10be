/*
 * Checked exception reporting a failed integrity check; it extends Exception directly, so handlers
 * for the CCX509Exception hierarchy do not catch it.
 */
package com.lorrivel.ccx509.core.crypto;

/**
 * Порушено цілісність даних: контрольне значення (імітовставка) не збігається з обчисленим.
 */
public class DataIntegrityException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataIntegrityException(String message) {
        super(message);
    }

    public DataIntegrityException(String message, Throwable cause) {
        super(message, cause);
    }
}
