/*
 * A Runnable bound to a ticket context, with a state, a result and a type. markAsNew and
 * markAsInQueue change its state from outside, and setOuterCaughtException completes it from
 * outside.
 */
package com.lorrivel.x509.rest.common.core.task;

import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;

/**
 * An operation of a ticket, run once on a task worker.
 */
public interface ITask extends Runnable {

    void setTicketContext(ITicketContext aTicketContext);

    ETaskState getState();

    ITaskResult getTaskResult();

    /**
     * Completes the task as failed with an error caught outside it (for example, a refused
     * submission).
     */
    void setOuterCaughtException(Throwable aThrowable);

    ETaskType getTaskType();

    void markAsInQueue();

    void markAsNew();
}
