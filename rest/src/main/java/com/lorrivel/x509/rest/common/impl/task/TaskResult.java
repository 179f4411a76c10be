package com.lorrivel.x509.rest.common.impl.task;

import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ITaskResult;
import com.lorrivel.x509.rest.common.impl.util.DataStorage;

public class TaskResult implements ITaskResult<Object> {

    private final DataStorage<Object> data = new DataStorage<>();

    private volatile ETaskResultStatus status = ETaskResultStatus.UNIDENTIFIED;

    private volatile String errorDescription = "";

    /**
     * Back to no data, status UNIDENTIFIED and no error.
     */
    public void reset() {
        data.setData(null);
        status = ETaskResultStatus.UNIDENTIFIED;
        errorDescription = "";
    }

    public void setStatus(ETaskResultStatus aStatus) {
        status = aStatus;
    }

    public void setErrorDescription(String aErrorDescription) {
        errorDescription = aErrorDescription;
    }

    public void setData(Object aData) {
        data.setData(aData);
    }

    @Override
    public Object acquireData() {
        return data.acquireData();
    }

    @Override
    public void releaseData() {
        data.releaseData();
    }

    @Override
    public ETaskResultStatus getStatus() {
        return status;
    }

    @Override
    public String getErrorDescription() {
        return errorDescription;
    }
}
