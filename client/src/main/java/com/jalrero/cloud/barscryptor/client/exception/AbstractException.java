/*
 * Unchecked, so callers need no throws clauses.
 */
package com.jalrero.cloud.barscryptor.client.exception;

/**
 * Base of the client's unchecked exceptions.
 */
public abstract class AbstractException extends RuntimeException {

    protected AbstractException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so the original stack trace is logged with it.
     */
    protected AbstractException(String message, Throwable cause) {
        super(message, cause);
    }
}
