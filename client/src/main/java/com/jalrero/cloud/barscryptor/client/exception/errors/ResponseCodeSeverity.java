/*
 * Severity levels given to response codes; DSD_000 is the only INFO entry.
 */
package com.jalrero.cloud.barscryptor.client.exception.errors;

public enum ResponseCodeSeverity {
    INFO, WARNING, ERROR
}
