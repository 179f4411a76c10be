package com.lorrivel.ccx509.core.ocsp;

/**
 * Інтерфейс для реалізації методу взаємодії із PKI-сервером.
 */
public interface OcspTransport
{
    /**
     * Sends req to the server at addr and returns its response.
     */
    CCX509OCSPResponse transact (String addr, CCX509OCSPRequest req)
            throws CCX509OCSPException;
    void close();
}
