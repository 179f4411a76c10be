/*
 * Adds to IPcsModel an uptime in seconds, settable from a string or an int, a restart of its
 * countdown, the start and end of personal-key use, and a way to bring the window forward.
 */
package com.lorrivel.x509.rest.common.core;

/**
 * The SJWSA model: a personal key session that ends after serviceUptime seconds without use.
 */
public interface ISjwsaModel extends IPcsModel {

    void setServiceUptime(String aServiceUptime);

    void setServiceUptime(int aServiceUptime);

    int getServiceUptime();

    /**
     * Restarts the countdown of the key session.
     */
    void updateUptimeTimeout();

    void startUsingPersonalKeys();

    void terminateUsingPersonalKeys();

    /**
     * Brings the window to the front.
     */
    void popupUi();
}
