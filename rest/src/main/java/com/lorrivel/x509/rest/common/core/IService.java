/*
 * Lifecycle contract: getState, start, stop and restart, plus listeners for named property
 * changes. AService only moves between STOPPED and STARTED and never sets STOPPING itself.
 */
package com.lorrivel.x509.rest.common.core;

import java.beans.PropertyChangeListener;

/**
 * A service that is started and stopped as a whole (model, task manager, web service).
 */
public interface IService {

    enum EServiceState {
        STOPPED,
        STARTED,
        STOPPING
    }

    EServiceState getState();

    /**
     * Returns false when the service was not started (already running or a failure).
     */
    boolean start();

    void stop();

    void restart();

    /**
     * Listeners receive the named property changes that the service fires.
     */
    void addStateChangeListener(String aPropertyName, PropertyChangeListener aListener);
}
