package com.lorrivel.x509.rest.common.core;

/**
 * Permission to use the personal key a limited number of times.
 */
public interface IAccessToken {

    /**
     * Spends one use; false when the token is used up or outdated.
     */
    boolean utilize();
}
