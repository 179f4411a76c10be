/*
 * Three outcomes: UNIDENTIFIED stands beside success and failure.
 */
package com.lorrivel.x509.rest.common.core.task;

public enum ETaskResultStatus {
    SUCCESS,
    FAILURE,
    UNIDENTIFIED
}
