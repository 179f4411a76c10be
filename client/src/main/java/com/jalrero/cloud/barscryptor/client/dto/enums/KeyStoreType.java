package com.jalrero.cloud.barscryptor.client.dto.enums;

/**
 * Private key stores (the token kinds TokenProviderFactory supports)
 */
public enum KeyStoreType {

    /**
     * Avtor SecureToken
     */
    AVTOR_SECURE_TOKEN,

    /**
     * Tellipse plastic card
     */
    TELLIPSE

}
