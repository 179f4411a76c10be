/*
 * Thirteen constants. Because a constant's name is its JSON key, renaming one changes what clients
 * receive.
 */
package com.lorrivel.x509.rest.common.core;

/**
 * Features an application reports to its clients; the name is the JSON key.
 */
public enum EApplicationFeature {
    KEYS_GENERATION_OPT,
    KEYS_CHANGE_OPT,
    START_KEYS_CHANGE_OPT,
    DECRYPT,
    ENCRYPT,
    DS_CREATE_OPT,
    DS_VERIFY_OPT,
    TS_CREATE_OPT,
    TS_VERIFY_OPT,
    IIT_KEYS_OPT,
    HTTP_PROXY_OPT,
    CERT_SIGNATURE_INFO_OPT,
    CERT_KEYAGREEMENT_INFO_OPT
}
