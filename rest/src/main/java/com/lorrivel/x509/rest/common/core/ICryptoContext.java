/*
 * A generic wrapper that exposes the underlying instance of type T through getBaseInstance.
 */
package com.lorrivel.x509.rest.common.core;

public interface ICryptoContext<T> {

    T getBaseInstance();
}
