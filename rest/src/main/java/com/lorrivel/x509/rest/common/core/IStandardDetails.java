/*
 * Two getters: the text for the user and the technical cause behind it.
 */
package com.lorrivel.x509.rest.common.core;

/**
 * A message for the user with its technical cause.
 */
public interface IStandardDetails {

    String getMessage();

    String getTechMessage();
}
