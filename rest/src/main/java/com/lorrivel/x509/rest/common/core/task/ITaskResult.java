/*
 * A generic outcome carrying a status and an error text; every acquireData call must be matched by
 * a releaseData call.
 */
package com.lorrivel.x509.rest.common.core.task;

/**
 * The outcome of a task. acquireData locks the data until releaseData.
 */
public interface ITaskResult<T> {

    T acquireData();

    void releaseData();

    ETaskResultStatus getStatus();

    String getErrorDescription();
}
