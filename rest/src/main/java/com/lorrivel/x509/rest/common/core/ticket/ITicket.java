/*
 * Holds a context, and queues and looks up tasks by ETaskType. initiateTaskExecution starts a
 * task, and getResultFotTask and getStateForTask take the same type key.
 */
package com.lorrivel.x509.rest.common.core.ticket;

import com.lorrivel.x509.rest.common.core.task.ETaskState;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.core.task.ITaskResult;

import java.util.Date;

/**
 * A client's session: its context (data, options) and the tasks run on it.
 */
public interface ITicket {

    ITicketContext getContext();

    /**
     * Queues a new task of the type; the type must be registered with TaskFactory.
     */
    void initiateTaskExecution(ETaskType aTaskType);

    ITaskResult<?> getResultFotTask(ETaskType aTaskType);

    ETaskState getStateForTask(ETaskType aTaskType);

    Date getCreatedDateTime();
}
