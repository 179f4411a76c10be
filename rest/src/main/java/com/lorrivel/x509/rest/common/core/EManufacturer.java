/*
 * An enum of two constants with no fields or behavior of its own.
 */
package com.lorrivel.x509.rest.common.core;

/**
 * Makers of CA software; a CA configuration names one in caManufacturer.
 */
public enum EManufacturer {
    CIPHER,
    IIT
}
