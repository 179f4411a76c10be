package com.lorrivel.x509.rest.common.impl.task;

import com.lorrivel.x509.rest.common.core.task.ITaskManager;
import com.lorrivel.x509.rest.common.impl.AService;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the tasks on the model's workerThreadNumber worker threads. A restart gives new workers,
 * so they open the model's crypto context as it is then (after a login or logout).
 */
public class TaskManagerService extends AService implements ITaskManager {

    private static class InstanceHolder {
        static final TaskManagerService INSTANCE = new TaskManagerService();
    }

    private volatile ExecutorService workers;

    private TaskManagerService() {
        super("taskManager");
    }

    public static TaskManagerService getInstance1() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public synchronized boolean start() {
        if (!super.start()) {
            return false;
        }
        workers = Executors.newFixedThreadPool(ServiceManager.getModel().getWorkerThreadNumber(), TaskWorker::new);
        return true;
    }

    @Override
    public synchronized void stop() {
        super.stop();
        if (workers != null) {
            workers.shutdown();
            workers = null;
        }
    }

    @Override
    public <T> Future<T> submitServiceTask(Callable<T> aTask) {
        ExecutorService es = workers;
        if (es == null) {
            throw new IllegalStateException(getName() + " " + ResourceHelper.getInstance().getLocalizedString(AService.class, "notRunned"));
        }
        return es.submit(aTask);
    }
}
