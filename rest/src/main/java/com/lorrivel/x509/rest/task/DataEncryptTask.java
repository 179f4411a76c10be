/*
 * Encrypts the ticket's payload bytes into an enveloped document for a set of recipient
 * certificates. routine acquires the payload and the recipient certificates from the ticket
 * context, checks their types, and requires the crypto context chosen by
 * chooseTicketCryptoContextFirst to wrap a CCX509Context. The recipient certificates are added to
 * that context and also passed to createEnvelopedDocument. Its output becomes the task result with
 * status SUCCESS. Both acquired data items are released in a finally block whether encryption
 * succeeds or throws.
 */
package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.x509.rest.common.core.task.EEmbedCertificateType;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.impl.task.AGeneralTask;
import com.lorrivel.x509.rest.common.impl.util.PayloadDataContainer;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.UploadDataOutputStream;

import java.util.Collection;

/**
 * The DataEncryptTask class represents task that handles data encrypting.
 *
 */
public class DataEncryptTask extends AGeneralTask {

    /**
     * Instantiates a new data encrypt task.
     */
    public DataEncryptTask() {
        // The task type is fixed to ENCRYPTION; this class has no constructor that takes another
        // type.
        super(ETaskType.ENCRYPTION);
    }

    /**
     * Runs the task.
     *
     * @throws Exception if a case exception occurred during task execution
     */
    @Override
    protected void routine() throws Exception {
        // checkValidity runs before the try, so if it throws nothing has been acquired and the
        // releases in finally are not reached.
        checkValidity();
        try{
            Object o1 = ticketContext.getPayloadData().acquireData();
            Object o2 = ticketContext.getServiceDataForTask(ETaskDataType.RECIPIENT_CERTIFICATES).acquireData();
            if (!(o1 instanceof PayloadDataContainer)) {
                String lMessage = ResourceHelper.getInstance().getLocalizedString(DataEncryptTask.class, "noDataForDataEncryptionTask");
                throw new UnsupportedOperationException(lMessage);
            }
            UploadDataOutputStream documentBytes = ((PayloadDataContainer)o1).getBinaryData();

            // Only the first element's type is checked. An empty collection is rejected too,
            // because findFirst yields null and null is never an instance.
            if (!(o2 instanceof Collection) || !(((Collection) o2).stream().findFirst().orElse(null) instanceof CCX509CertificateInfo)) {
                String lMessage = ResourceHelper.getInstance().getLocalizedString(DataEncryptTask.class, "noRecipientCertificates");
                throw new UnsupportedOperationException(lMessage);
            }
            Collection<? extends CCX509CertificateInfo> recipientCertificates = (Collection) o2;

            Object o = chooseTicketCryptoContextFirst().getBaseInstance();
            if (!(o instanceof CCX509Context)) {
                String lMessage = ResourceHelper.getInstance().getLocalizedString(DataEncryptTask.class, "unsupportedContextType");
                throw new UnsupportedOperationException(lMessage);
            }
            CCX509Context cntx = (CCX509Context) o;
            // Each recipient certificate is added to the context before encryption and is still
            // passed separately as a recipient below.
            recipientCertificates.forEach(cntx::addCertificate);

            // The embed type sets the two flags passed below: SIGNER_CERT gives true, false;
            // SIGNER_AND_CA_CERT gives true, true; any other value gives false, false.
            byte[] documentByteArray = documentBytes.toByteArray();

            // The OID is the CMS/PKCS #7 id-data content type.
            byte[] encryptedDocument = cntx.createEnvelopedDocument(
                "1.2.840.113549.1.7.1",
                documentByteArray,
                recipientCertificates,
                ticketContext.getEmbedCertificateType() == EEmbedCertificateType.SIGNER_CERT || ticketContext.getEmbedCertificateType() == EEmbedCertificateType.SIGNER_AND_CA_CERT,
                ticketContext.getEmbedCertificateType() == EEmbedCertificateType.SIGNER_AND_CA_CERT
            );
            // The status becomes SUCCESS only when createEnvelopedDocument returns without
            // throwing.
            taskResult.setData(encryptedDocument);
            taskResult.setStatus(ETaskResultStatus.SUCCESS);
        }finally{
            ticketContext.getPayloadData().releaseData();
            ticketContext.getServiceDataForTask(ETaskDataType.RECIPIENT_CERTIFICATES).releaseData();
        }
    }
}
