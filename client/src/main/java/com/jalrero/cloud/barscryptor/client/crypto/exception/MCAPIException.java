/*
 * Checked exception carrying the name or text of the CryptoAPI step that failed.
 */
package com.jalrero.cloud.barscryptor.client.crypto.exception;

/**
 * A failed Microsoft CryptoAPI call.
 */
public class MCAPIException extends Exception {

    public MCAPIException(String message) {
        super(message);
    }
}
