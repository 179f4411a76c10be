package com.lorrivel.x509.rest.common.impl.task;

import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.core.task.ITask;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes tasks by type; the controllers register the classes that implement each type.
 */
public class TaskFactory {

    private static final Map<ETaskType, Class<? extends ITask>> IMPLEMENTATIONS = new ConcurrentHashMap<>();

    public static void registerTaskImplementation(ETaskType aTaskType, Class<? extends ITask> aTaskClass) {
        IMPLEMENTATIONS.put(aTaskType, aTaskClass);
    }

    /**
     * A new task of the registered class (public no-argument constructor).
     */
    public static ITask createTask(ETaskType aTaskType) {
        Class<? extends ITask> taskClass = IMPLEMENTATIONS.get(aTaskType);
        if (taskClass == null) {
            String lMessage = ResourceHelper.getInstance().getLocalizedString(TaskFactory.class, "unregisteredTaskType");
            throw new UnsupportedOperationException(String.format(lMessage, aTaskType.getPublicName()));
        }
        try {
            return taskClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
