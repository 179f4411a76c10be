/*
 * Base class for services. It holds a name, a volatile state and a PropertyChangeSupport that
 * subclasses can use. start, stop and restart are synchronized and only switch the state between
 * STOPPED and STARTED, writing localized log lines. Subclasses can override them and call super.
 * checkInternalState lets subclass operations refuse to run when the service is not started.
 */
package com.lorrivel.x509.rest.common.impl;

import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A named service with its state and property change listeners.
 */
public abstract class AService implements IService {

    private final String name;

    /**
     * Volatile so that getState and checkInternalState, which are not synchronized, see the latest
     * value; this class writes it only under the monitor. A subclass that sets STOPPING makes
     * start refuse and stop only warn.
     */
    protected volatile EServiceState internalState = EServiceState.STOPPED;

    /**
     * Uses this service as the event source. Listeners arrive through addStateChangeListener, and
     * this class itself fires no events.
     */
    protected final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    protected AService(String aName) {
        name = aName;
    }

    public String getName() {
        return name;
    }

    @Override
    public EServiceState getState() {
        return internalState;
    }

    @Override
    public synchronized boolean start() {
        // Any state other than STOPPED, STOPPING included, is refused with a warning and false.
        if (internalState != EServiceState.STOPPED) {
            LoggerHelper.getLogger().warn(name + " " + ResourceHelper.getInstance().getLocalizedString(AService.class, "alreadyRunned"));
            return false;
        }
        internalState = EServiceState.STARTED;
        LoggerHelper.getLogger().info(name + " " + ResourceHelper.getInstance().getLocalizedString(AService.class, "succesfullyRunned"));
        return true;
    }

    @Override
    public synchronized void stop() {
        // Any state other than STARTED only logs a warning, so a second stop changes nothing.
        if (internalState != EServiceState.STARTED) {
            LoggerHelper.getLogger().warn(name + " " + ResourceHelper.getInstance().getLocalizedString(AService.class, "alreadyStopped"));
            return;
        }
        internalState = EServiceState.STOPPED;
        LoggerHelper.getLogger().info(name + " " + ResourceHelper.getInstance().getLocalizedString(AService.class, "stopped"));
    }

    /**
     * Both steps run under one lock, so no other thread's start or stop can come between them.
     * From STOPPED, stop only warns and start then runs, so restart also starts a stopped service.
     * Overridden start and stop are the ones called.
     */
    @Override
    public synchronized void restart() {
        stop();
        start();
    }

    @Override
    public void addStateChangeListener(String aPropertyName, PropertyChangeListener aListener) {
        // The listener receives only changes fired under that property name.
        propertyChangeSupport.addPropertyChangeListener(aPropertyName, aListener);
    }

    /**
     * Throws IllegalStateException unless the service is started.
     */
    protected void checkInternalState() {
        // Subclasses call this at the start of an operation to refuse work unless the state is
        // STARTED.
        if (internalState != EServiceState.STARTED) {
            throw new IllegalStateException(name + " " + ResourceHelper.getInstance().getLocalizedString(AService.class, "notRunned"));
        }
    }
}
