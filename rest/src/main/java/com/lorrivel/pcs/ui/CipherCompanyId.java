/*
 * An enum of two constants with no fields or behavior of its own.
 */
package com.lorrivel.pcs.ui;

/**
 * The company whose copyright the help window shows.
 */
public enum CipherCompanyId {
    CIPHER_PRO,
    CIPHER_IT
}
