package com.lorrivel.x509.rest.common.impl.task;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.x509.rest.common.core.ICryptoContextHolder;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.X509CryptoContextFactory;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * A task whose result is handed straight to the caller (through submitServiceTask) rather than
 * kept on the ticket.
 */
public abstract class AOneTimeTask<T> implements Callable<T> {

    protected final ITicketContext ticketContext;

    protected AOneTimeTask(ITicketContext aTicketContext) {
        ticketContext = aTicketContext;
    }

    /**
     * The ticket's own key store when it has one (path or data, opened with the ticket's password
     * and CA configuration), else the context of the worker thread.
     */
    protected CCX509Context getCryptoContext() throws Exception {
        String keyStorePath = ticketContext.getKeyStorePath();
        byte[] keyStoreData = ticketContext.acquireKeyStoreData();
        try {
            Properties p = ServiceManager.getModel().getOptionsForX509CryptoContext(ticketContext.getCaConfigId());
            if (keyStorePath != null && !keyStorePath.isEmpty()) {
                return X509CryptoContextFactory.createInstance(p, keyStorePath, ticketContext.getKeyStorePassword()).createContext().getBaseInstance();
            }
            if (keyStoreData != null) {
                return X509CryptoContextFactory.createInstance(p, keyStoreData, ticketContext.getKeyStorePassword()).createContext().getBaseInstance();
            }
        } finally {
            ticketContext.releaseKeyStoreData();
        }
        Object o = ((ICryptoContextHolder) Thread.currentThread()).getCryptoContext().getBaseInstance();
        if (!(o instanceof CCX509Context)) {
            throw new UnsupportedOperationException(ResourceHelper.getInstance().getLocalizedString(AOneTimeTask.class, "unsupportedContextType"));
        }
        return (CCX509Context) o;
    }
}
