/*
 * Base for tasks that run per ticket on a worker thread. run logs the start, resets the result,
 * marks the task ACTIVE, takes the crypto context from the current TaskWorker, calls the subclass
 * routine and marks the task COMPLETE. Exceptions from routine do not leave run; they turn the
 * result into FAILURE with a description and are logged with the ticket id. The state moves
 * through NEW, IN_QUEUE, ACTIVE and COMPLETE via the mark methods and run, under a read/write lock
 * so other threads can poll it. Subclasses may call chooseTicketCryptoContextFirst to get a
 * ticket-specific context instead of the worker's.
 */
package com.lorrivel.x509.rest.common.impl.task;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.x509.rest.common.core.ICryptoContext;
import com.lorrivel.x509.rest.common.core.ICryptoContextCacheEntry;
import com.lorrivel.x509.rest.common.core.ICryptoContextFactory;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskState;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.core.task.ITask;
import com.lorrivel.x509.rest.common.core.task.ITaskResult;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.CryptoContextCacheEntry;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.X509CryptoContextFactory;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;

import java.util.Properties;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AGeneralTask
        implements ITask {

    /**
     * Guards only state; the other fields are not accessed under it.
     */
    private final ReadWriteLock stateLock = new ReentrantReadWriteLock();

    private final ETaskType taskType;

    /**
     * Single result object, reset at the start of each run and returned by reference from
     * getTaskResult.
     */
    protected final TaskResult taskResult = new TaskResult();

    private ETaskState state;

    /**
     * Must be set through setTicketContext before run, since run logs with its id before doing
     * anything else.
     */
    protected ITicketContext ticketContext;

    /**
     * Non-null normally only while routine runs: run fills it from the worker and sets it back to
     * null afterwards.
     */
    protected ICryptoContext cryptoContext;

    public AGeneralTask(ETaskType aTaskType) {
        this.state = ETaskState.NEW;
        this.taskType = aTaskType;
    }

    void setCryptoContext(ICryptoContext aCryptoContext) {
        this.cryptoContext = aCryptoContext;
    }

    /**
     * Task-specific work; anything it throws is recorded as a failure by run rather than
     * propagated.
     */
    protected abstract void routine() throws Exception;

    // Prefers a cached or ticket-specific key store context; falls back to the worker's context.
    protected ICryptoContext chooseTicketCryptoContextFirst() throws Exception {
        // Order of choice: first a cached context whose entry matches the current password, used
        // only for an exclusive executor; then a new context from the key store path if it is
        // non-empty; then one from the in-memory key store bytes. A newly built context is cached
        // only for an exclusive executor. Any exception is logged with the ticket id and rethrown.
        // The key store data is released in every case, including the cached path.
        try {
            final String keyStorePath = ticketContext.getKeyStorePath();
            final byte[] keyStoreData = ticketContext.acquireKeyStoreData();
            final ICryptoContextCacheEntry cacheEntry = ticketContext.getCryptoContextCache().get();
            if (ticketContext.isExclusiveTaskExecutor() && (cacheEntry != null) && cacheEntry.getContext(ticketContext.getKeyStorePassword()).isPresent()) {

                return cacheEntry.getContext(ticketContext.getKeyStorePassword()).get();

            } else {
                if (keyStorePath != null && !keyStorePath.isEmpty()) {
                    Properties p = ServiceManager.getModel().getOptionsForX509CryptoContext(ticketContext.getCaConfigId());
                    ICryptoContextFactory<CCX509Context> factory = X509CryptoContextFactory.createInstance(p, keyStorePath, ticketContext.getKeyStorePassword());
                    ICryptoContext<CCX509Context> cryptoContext = factory.createContext();
                    if (this.ticketContext.isExclusiveTaskExecutor()) {
                        final ICryptoContextCacheEntry cce = new CryptoContextCacheEntry(cryptoContext, this.ticketContext.getKeyStorePassword());
                        this.ticketContext.getCryptoContextCache().set(cce);
                    }
                    // Comes after the cache entry is created, because the entry is built with the
                    // password still in place.
                    ticketContext.setKeyStorePassword("");
                    return cryptoContext;
                } else if (keyStoreData != null) {
                    Properties p = ServiceManager.getModel().getOptionsForX509CryptoContext(ticketContext.getCaConfigId());
                    ICryptoContextFactory<CCX509Context> factory = X509CryptoContextFactory.createInstance(p, keyStoreData, ticketContext.getKeyStorePassword());
                    ICryptoContext<CCX509Context> cryptoContext = factory.createContext();
                    if (this.ticketContext.isExclusiveTaskExecutor()) {
                        final ICryptoContextCacheEntry cce = new CryptoContextCacheEntry(cryptoContext, this.ticketContext.getKeyStorePassword());
                        this.ticketContext.getCryptoContextCache().set(cce);
                    }
                    ticketContext.setKeyStorePassword("");
                    return cryptoContext;
                }
            }
        } catch (Exception e) {
            String lMessage = ResourceHelper.getInstance().getLocalizedString(AGeneralTask.class, "errorWhileCreatingTicketCryptoContext");
            LoggerHelper.getLogger().error(LoggerMessage.builder(lMessage).ticketUuid(ticketContext.getId().toString()).build().getFormattedMessage());
            throw e;
        } finally {
            ticketContext.releaseKeyStoreData();
        }
        // Reached when there is no cache hit and the ticket gives neither a non-empty path nor key
        // store bytes.
        return this.cryptoContext;
    }

    /**
     * Throws NullPointerException naming the task's public name when the ticket or the crypto
     * context is missing; the ticket is checked first.
     */
    protected void checkValidity() {
        if (ticketContext == null) {
            String lMessage = ResourceHelper.getInstance().getLocalizedString(AGeneralTask.class, "noSessionContextForTask");
            throw new NullPointerException(String.format("%1$s \"%2$s\".", lMessage, getTaskType().getPublicName()));
        }
        if (cryptoContext == null) {
            String lMessage = ResourceHelper.getInstance().getLocalizedString(AGeneralTask.class, "noCryptoContextForTask");
            throw new NullPointerException(String.format("%1$s \"%2$s\".", lMessage, getTaskType().getPublicName()));
        }
    }

    @Override
    public void setTicketContext(ITicketContext aTicketContext) {
        this.ticketContext = aTicketContext;
    }

    @Override
    public void run() {
        String lMessage = ResourceHelper.getInstance().getLocalizedString(AGeneralTask.class, "startingTask");
        LoggerHelper.getLogger().info(LoggerMessage.builder(String.format(lMessage, getTaskType().getPublicName())).ticketUuid(ticketContext.getId().toString()).build().getFormattedMessage());
        // Clears the results of an earlier run so that a re-run starts fresh.
        this.taskResult.reset();

        setState(ETaskState.ACTIVE);

        try {
            // Requires run to execute on a TaskWorker thread. On any other thread the cast throws
            // ClassCastException, which the catch below records as a failure.
            TaskWorker tw = ((TaskWorker) Thread.currentThread());
            setCryptoContext(tw.getCryptoContext());
            routine();
        } catch (Exception e) {
            taskResult.setStatus(ETaskResultStatus.FAILURE);
            String exceptionMessage = Util.getExceptionMessage(e);
            taskResult.setErrorDescription(exceptionMessage);
            // When the message is null or shorter than 8 characters, the stack trace is also
            // printed to standard error, in addition to the log entry.
            if ((e.getMessage() == null) || (e.getMessage().length() < 8)) {
                e.printStackTrace();
            }
            LoggerHelper.getLogger().error(LoggerMessage.builder(exceptionMessage).ticketUuid(ticketContext.getId().toString()).build().getFormattedMessage(), e);

        }
        // Reached after success or after a caught exception, so the worker's context is dropped
        // and the task is marked COMPLETE in both cases.
        setCryptoContext(null);
        setState(ETaskState.COMPLETE);
        lMessage = ResourceHelper.getInstance().getLocalizedString(AGeneralTask.class, "finishingTask");
        LoggerHelper.getLogger().info(LoggerMessage.builder(String.format(lMessage, getTaskType().getPublicName())).ticketUuid(ticketContext.getId().toString()).build().getFormattedMessage());

    }

    @Override
    public ETaskState getState() {
        this.stateLock.readLock().lock();
        try {
            return this.state;
        } finally {
            this.stateLock.readLock().unlock();
        }
    }

    private void setState(final ETaskState aState) {
        this.stateLock.writeLock().lock();
        try {
            this.state = aState;
        } finally {
            this.stateLock.writeLock().unlock();
        }
    }

    @Override
    public ITaskResult getTaskResult() {
        return this.taskResult;
    }

    /**
     * Records a throwable raised outside run's own catch, which handles only Exception. The task
     * ends COMPLETE with status FAILURE, and the throwable's message becomes the description.
     */
    @Override
    public void setOuterCaughtException(Throwable t) {
        setState(ETaskState.COMPLETE);
        this.taskResult.setStatus(ETaskResultStatus.FAILURE);
        this.taskResult.setErrorDescription(t.getMessage());

    }

    @Override
    public ETaskType getTaskType() {
        return this.taskType;
    }

    /**
     * Changes only the state; the result is left untouched.
     */
    @Override
    public void markAsInQueue() {
        setState(ETaskState.IN_QUEUE);
    }

    /**
     * Resets the state only; the result is cleared separately when run starts.
     */
    @Override
    public void markAsNew() {
        setState(ETaskState.NEW);
    }

}
