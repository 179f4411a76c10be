/*
 * Kinds of service data a ticket context keeps for a task.
 */
package com.lorrivel.x509.rest.common.core.task;

public enum ETaskDataType {
    SIGNATURE,
    TIMESTAMP,
    MODIFIED_SIGNATURE,
    RECIPIENT_CERTIFICATES,
    ENCRYPTED_DOCUMENT,
    KEY_GENERATION_DATA,
    MOBILE_SIGNATURE_DATA,
}
