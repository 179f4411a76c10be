/*
 * Static holders for the shared model and task manager. Volatile makes a value set by one thread
 * visible to request threads, and each getter returns null until its setter has run, which callers
 * such as TicketContext do not check.
 */
package com.lorrivel.x509.rest.common.impl;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.task.ITaskManager;

/**
 * The model and task manager that the controllers and windows work with, set by the start class.
 */
public class ServiceManager {

    private static volatile IModel model;

    private static volatile ITaskManager taskManager;

    public static IModel getModel() {
        return model;
    }

    public static void setModel(IModel aModel) {
        model = aModel;
    }

    public static ITaskManager getTaskManager() {
        return taskManager;
    }

    public static void setTaskManager(ITaskManager aTaskManager) {
        taskManager = aTaskManager;
    }
}
