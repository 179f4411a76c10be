/*
 * Decrypts the ticket's uploaded payload with a CCX509 context and returns the plaintext bytes as
 * the task data. The payload must be a PayloadDataContainer and the context must wrap a
 * CCX509Context; otherwise a localized UnsupportedOperationException is thrown. The acquired
 * payload is released in a finally block whatever the outcome.
 */
package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.EncryptedDocument;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.impl.task.AGeneralTask;
import com.lorrivel.x509.rest.common.impl.util.PayloadDataContainer;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.UploadDataOutputStream;

import java.io.ByteArrayInputStream;

/**
 * The DataDecryptTask class represents task that handles a decrypt a data.
 *
 */
public class DataDecryptTask extends AGeneralTask {

    /**
     * Instantiates a new data decrypt task.
     */
    public DataDecryptTask() {
        super(ETaskType.DECRYPTION);
    }

    /**
     * Runs the task.
     *
     * @throws Exception if a case exception occurred during task execution
     */
    @Override
    protected void routine() throws Exception {
        checkValidity();
        try{
            Object o1 = ticketContext.getPayloadData().acquireData();
            if (!(o1 instanceof PayloadDataContainer)) {
                String lMessage = ResourceHelper.getInstance().getLocalizedString(DataDecryptTask.class, "noDataForDataDecryptionTask");
                throw new UnsupportedOperationException(lMessage);
            }
            UploadDataOutputStream encryptedData = ((PayloadDataContainer)o1).getBinaryData();

            // The context comes from chooseTicketCryptoContextFirst() rather than the
            // cryptoContext field that the verification task uses.
            Object o = chooseTicketCryptoContextFirst().getBaseInstance();
            if (!(o instanceof CCX509Context)) {
                String lMessage = ResourceHelper.getInstance().getLocalizedString(DataDecryptTask.class, "unsupportedContextType");
                throw new UnsupportedOperationException(lMessage);
            }
            CCX509Context cntx = (CCX509Context) o;

            // The stream's full byte content is copied with toByteArray, so no separate
            // valid-length bound is needed here.
            EncryptedDocument ed = cntx.openEncryptedDocument(new ByteArrayInputStream(encryptedData.toByteArray()));
            byte[] decryptedDocument = ed.decrypt();

            // Data and SUCCESS are set only after decrypt returns. If it throws, the exception
            // propagates and this method leaves the result unchanged.
            taskResult.setData(decryptedDocument);
            taskResult.setStatus(ETaskResultStatus.SUCCESS);
        }finally{
            // Pairs with the acquireData call and runs whether or not decryption succeeded.
            ticketContext.getPayloadData().releaseData();
        }
    }
}
