package com.lorrivel.x509.rest.common.impl.task;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.x509.rest.common.core.ICryptoContext;
import com.lorrivel.x509.rest.common.core.ICryptoContextHolder;
import com.lorrivel.x509.rest.common.impl.ServiceManager;

/**
 * A worker thread. It opens the model's crypto context (the logged-in key, or none) on first use
 * and closes it when the thread ends.
 */
public class TaskWorker extends Thread implements ICryptoContextHolder {

    private ICryptoContext cryptoContext;

    public TaskWorker(Runnable aRoutine) {
        super(aRoutine, "taskWorker");
        setDaemon(true);
    }

    @Override
    public ICryptoContext getCryptoContext() throws Exception {
        if (cryptoContext == null) {
            cryptoContext = ServiceManager.getModel().getCryptoContextFactory().createContext();
        }
        return cryptoContext;
    }

    @Override
    public void run() {
        try {
            super.run();
        } finally {
            if (cryptoContext != null && cryptoContext.getBaseInstance() instanceof CCX509Context) {
                ((CCX509Context) cryptoContext.getBaseInstance()).close();
            }
        }
    }
}
