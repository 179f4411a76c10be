package com.jalrero.cloud.barscryptor.client.dto.enums;

/**
 * Web socket connection state
 */
public enum ConnectionStates {

    /**
     * Trigger on start connection to web socket
     */
    StartConnecting,

    /**
     * Trigger on start disconnection from web socket
     */
    StartDisconnecting,

    /**
     * Trigger on successful connection to web socket
     */
    Connected,

    /**
     * Trigger on successful disconnection from web socket
     */
    Disconnected

}
