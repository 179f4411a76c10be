package com.jalrero.cloud.barscryptor.client.dto.enums;

/**
 * Receiving data type
 */
public enum SignType {

    /**
     * Transfers an object with properties for the operation of signing, including an array of files
     */
    FORM,

    /**
     * Transfers an object that contains properties and an array of signature operations. The array is signed by one signature
     */
    FORM_BATCH,

    /**
     * Transfers the file
     */
    FILE,

    /**
     * Transfers the hash from the file
     */
    FILE_HASH

}
