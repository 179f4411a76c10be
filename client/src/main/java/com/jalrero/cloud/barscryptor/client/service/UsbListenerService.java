package com.jalrero.cloud.barscryptor.client.service;

/**
 * Watches for token insertion and removal and runs the given actions.
 */
public interface UsbListenerService {

    /**
     * Initialize USB listener
     *
     * @param disconnectAction Action to be performed on token disconnection
     * @param reconnectAction  Action to be performed on token insertion
     */
    void initUsbListener(Runnable disconnectAction, Runnable reconnectAction);

}
