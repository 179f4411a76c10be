package com.jalrero.cloud.barscryptor.client.dto.enums;

/**
 * Signature types
 */
public enum DigitalSignatureType {

    /**
     * Cryptographic token
     */
    PKCS11,

    /**
     * Virtual storage
     */
    NBU_PUBLIC_KEY

}
