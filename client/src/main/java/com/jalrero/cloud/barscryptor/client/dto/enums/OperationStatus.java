package com.jalrero.cloud.barscryptor.client.dto.enums;

/**
 * Signature operation status
 */
public enum OperationStatus {

    /**
     * Returned after set data for signing before signing OK or signature operation canceled
     */
    WAIT_FOR_SIGN,

    /**
     * Returned after signing by signer
     */
    SIGNED,

    /**
     * Returned if have connection with user, but it is not signing
     */
    PENDING_SIGN,

    /**
     * Returned if canceled by signer before signed process
     */
    CANCELED,

    /**
     * Returned if canceled by signer, because don't select a certificate
     */
    CERT_NOT_SELECTED,

    /**
     * Returned if have error
     */
    ERROR,

    /**
     * Returned if TSA signature is required, but TSA parameters were not set
     */
    NO_TSA

}
