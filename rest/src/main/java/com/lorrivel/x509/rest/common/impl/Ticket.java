/*
 * Represents a client session that starts tasks by type and reports their state and result.
 * initiateTaskExecution creates a task through TaskFactory, binds it to the ticket's
 * TicketContext, records it as the latest of its type and submits it to the context's exclusive
 * executor or to the shared task manager. getStateForTask and getResultFotTask then read that
 * recorded task.
 */
package com.lorrivel.x509.rest.common.impl;

import com.lorrivel.x509.rest.common.core.task.ETaskState;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.core.task.ITask;
import com.lorrivel.x509.rest.common.core.task.ITaskManager;
import com.lorrivel.x509.rest.common.core.task.ITaskResult;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.task.TaskFactory;
import com.lorrivel.x509.rest.common.impl.task.TaskResult;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * A client's session. Each task type keeps its latest task; a task runs on the task manager, or on
 * the ticket's own executor when the exclusiveTaskExecutor option is set.
 */
public class Ticket implements ITicket {

    private final ITaskManager taskManager;

    private final TicketContext context;

    private final Date createdDateTime = new Date();

    /**
     * A concurrent map because tasks are started and polled from different request threads. There
     * is one entry per type, so starting a type again replaces the earlier task.
     */
    private final Map<ETaskType, ITask> tasks = new ConcurrentHashMap<>();

    /**
     * A null aUuid gives the ticket a random one.
     */
    public Ticket(ITaskManager aTaskManager, UUID aUuid) {
        taskManager = aTaskManager;
        context = new TicketContext(aUuid == null ? UUID.randomUUID() : aUuid);
    }

    /**
     * True when the ticket is older than aTimeToLive seconds.
     */
    public static boolean isOutdated(ITicket aTicket, int aTimeToLive) {
        // The 1000L keeps the product in long arithmetic: a TTL of 3,000,000 seconds would
        // overflow int, while 600 seconds simply adds 600,000 ms to the creation time.
        return aTicket.getCreatedDateTime().getTime() + aTimeToLive * 1000L < System.currentTimeMillis();
    }

    @Override
    public ITicketContext getContext() {
        return context;
    }

    @Override
    public void initiateTaskExecution(ETaskType aTaskType) {
        ITask task = TaskFactory.createTask(aTaskType);
        task.setTicketContext(context);
        // The task is marked in queue and stored before submission, so a poll right after this
        // call sees it instead of NEW.
        task.markAsInQueue();
        tasks.put(aTaskType, task);
        try {
            if (context.isExclusiveTaskExecutor()) {
                context.getExclusiveTaskExecutor().submit(task);
            } else {
                taskManager.submitServiceTask(Executors.callable(task));
            }
        } catch (RuntimeException e) {
            // The failed task stays stored as the latest of its type, so later polls reach it with
            // the exception recorded.
            task.setOuterCaughtException(e);
            throw e;
        }
    }

    /**
     * A type never run gives an empty result with status UNIDENTIFIED.
     */
    @Override
    public ITaskResult<?> getResultFotTask(ETaskType aTaskType) {
        ITask task = tasks.get(aTaskType);
        return task == null ? new TaskResult() : task.getTaskResult();
    }

    @Override
    public ETaskState getStateForTask(ETaskType aTaskType) {
        ITask task = tasks.get(aTaskType);
        return task == null ? ETaskState.NEW : task.getState();
    }

    @Override
    public Date getCreatedDateTime() {
        return createdDateTime;
    }
}
