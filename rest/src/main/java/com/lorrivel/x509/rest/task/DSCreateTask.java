/*
 * Signs the ticket's document with the ticket's crypto context and stores the encoded signed
 * document as the task result. The routine validates the task and consumes the sign access marker.
 * It then acquires the payload, which holds the document, and the SIGNATURE service data, which
 * holds an existing signed document. For an attached signature it either opens the existing signed
 * document or wraps the document bytes, then signs it. For a detached signature it opens the
 * existing signature or starts an empty one, then signs the document stream separately. The
 * finally block releases both acquired data holders.
 */
package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.x509.rest.common.core.task.EDataToSignQualifier;
import com.lorrivel.x509.rest.common.core.task.ESignatureType;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.impl.task.AGeneralTask;
import com.lorrivel.x509.rest.common.impl.util.PayloadDataContainer;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.UploadDataOutputStream;

import java.io.ByteArrayInputStream;
import java.util.Optional;

/**
 * This task creates electronic signatures.
 */
public class DSCreateTask extends AGeneralTask {

  public DSCreateTask(){
    super(ETaskType.ES_CREATE);
  }

  @Override
  public void routine() throws Exception {
    checkValidity();
    // When utilize returns false the task stops here, before the try block, so nothing has been
    // acquired and nothing is released.
    if (!ticketContext.getSignAccessMarker().utilize()){
      String lMessage = ResourceHelper.getInstance()
          .getLocalizedString(DSCreateTask.class, "noAccessToken");
      throw new UnsupportedOperationException(lMessage);
    }

    try {
    //Preparing document data

    Optional<UploadDataOutputStream> documentDataStreamOpt = Optional.empty();
    // The cast expects the payload holder to carry a PayloadDataContainer. A null container leaves
    // the document stream empty, and only the branches that need the document fail later.
    PayloadDataContainer payloadContainer = (PayloadDataContainer) ticketContext
            .getPayloadData()
            .acquireData();
    if (payloadContainer != null){
      documentDataStreamOpt = Optional.of(payloadContainer.getBinaryData());
    }

    //Preparing signed document data
    Optional<UploadDataOutputStream> signedDocumentDataStreamOpt = Optional.empty();
    // Only an UploadDataOutputStream counts as existing signed data; null or any other object
    // leaves it empty.
    Object signatureData = ticketContext.getServiceDataForTask(ETaskDataType.SIGNATURE).acquireData();
    if (signatureData instanceof UploadDataOutputStream){
      signedDocumentDataStreamOpt = Optional.of((UploadDataOutputStream)signatureData);
    }

    // chooseTicketCryptoContextFirst supplies the context, and only a CCX509Context base instance
    // can sign here.
    Object baseInstance = chooseTicketCryptoContextFirst().getBaseInstance();

    if (!(baseInstance instanceof CCX509Context)){
      String lMessage = ResourceHelper.getInstance()
          .getLocalizedString(DSCreateTask.class, "unsupportedContextType");
      throw new UnsupportedOperationException(lMessage);
    }
    CCX509Context cntx = (CCX509Context) baseInstance;

    SignedDocument sDocument = null;

    // The options come from the ticket context, and the builder is built once in whichever signing
    // branch runs.
    SignatureCreateOptions.Builder scoBuilder = EsOperationHelper.makeSignatureCreateOptionBuilder(ticketContext);

    // A signature type other than ATTACHED or DETACHED matches neither branch, so sDocument stays
    // null and the routine ends in the alreadySignedWithKey exception.
    if (ticketContext.getSignatureType() == ESignatureType.ATTACHED){
      if (ticketContext.getDataToSignQualifier() == EDataToSignQualifier.ALREADY_SIGNED){
        UploadDataOutputStream signedDocumentDataStream = signedDocumentDataStreamOpt
            .orElseThrow(() -> {
              String lMessage = ResourceHelper.getInstance()
                  .getLocalizedString(DSCreateTask.class, "noMultipleDsCreateData");
              return new UnsupportedOperationException(lMessage);
            });
        // Reads only the valid part of the upload buffer, getValidByteNumber bytes from offset 0.
        sDocument = cntx.open_signed_document(new ByteArrayInputStream
            (
                signedDocumentDataStream.getByteBuffer(),
                0,
                signedDocumentDataStream.getValidByteNumber()
            ));
      } else {
        UploadDataOutputStream documentDataStream = documentDataStreamOpt.orElseThrow(() -> {
          String lMessage = ResourceHelper.getInstance()
              .getLocalizedString(DSCreateTask.class, "noDataForDsCreateTask");
          return new UnsupportedOperationException(lMessage);
        });
        sDocument = cntx.create_signed_document(documentDataStream.toByteArray());

      }
      // A false result from sign becomes the null that triggers the exception below.
      if(!sDocument.sign(scoBuilder.build())){
        sDocument = null;
      }
    }

    if (ticketContext.getSignatureType() == ESignatureType.DETACHED) {
      if (ticketContext.getDataToSignQualifier() == EDataToSignQualifier.ALREADY_SIGNED){
        UploadDataOutputStream signedDocumentDataStream = signedDocumentDataStreamOpt
            .orElseThrow(() -> {
              String lMessage = ResourceHelper.getInstance()
                  .getLocalizedString(DSCreateTask.class, "noMultipleDsCreateData");
              return new UnsupportedOperationException(lMessage);
            });
        sDocument = cntx.open_signed_document(signedDocumentDataStream.toByteArray());
      } else {
        // Passes null as the content; the document bytes are handed to sign as a separate stream
        // below.
        sDocument = cntx.create_signed_document(null);
      }
      // Detached signing always needs the document, even when it adds to an existing signature.
      UploadDataOutputStream documentDataStream = documentDataStreamOpt.orElseThrow
          (() -> {
            String lMessage = ResourceHelper.getInstance()
                .getLocalizedString(DSCreateTask.class, "noDataForDsCreateTask");
            return new UnsupportedOperationException(lMessage);
          });
      if (!sDocument.sign(new ByteArrayInputStream(documentDataStream.getByteBuffer(), 0, documentDataStream.getValidByteNumber()), scoBuilder.build())){
        sDocument = null;
      }
    }


    // Reached when signing returned false or no branch matched; both cases use the
    // alreadySignedWithKey message.
    if (sDocument == null){
      String lMessage = ResourceHelper.getInstance()
          .getLocalizedString(DSCreateTask.class, "alreadySignedWithKey");
      throw new CCX509Exception(lMessage);
    }

    byte[] sDocumentBytes = sDocument.get_encoded();

    taskResult.setData(sDocumentBytes);
    taskResult.setStatus(ETaskResultStatus.SUCCESS);
    } finally {
      // Releasing in finally frees both holders even when missing data or a signing error ends the
      // routine early.
      ticketContext.getPayloadData().releaseData();
      ticketContext.getServiceDataForTask(ETaskDataType.SIGNATURE).releaseData();
    }
  }
}
