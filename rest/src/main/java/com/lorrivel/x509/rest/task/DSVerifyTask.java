/*
 * Verifies every signer of an uploaded signed document with the CCX509 library and records one
 * result per signer. The task acquires the signature bytes, plus the signed data when the
 * signature is not ATTACHED, from the ticket context, and opens the signed document with the
 * ticket's CCX509Context. Each signer gets verify options built from the ticket settings. When a
 * certificate is not valid, verification is retried with the untrusted signing time, and that
 * outcome is stored without masking the failure. The per-signer results are then folded into one
 * task status and error description, and the acquired data is always released at the end.
 */
package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.SignedDocumentSigType;
import com.lorrivel.x509.rest.common.core.task.ESignatureType;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.core.task.IDsEmbedTimestampVerifyResult;
import com.lorrivel.x509.rest.common.core.task.IDsVerifyResult;
import com.lorrivel.x509.rest.common.impl.task.AGeneralTask;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.PayloadDataContainer;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.UploadDataOutputStream;
import com.lorrivel.x509.rest.common.impl.util.Util;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

/**
 * The DSVerifyTask class represents task that handles a verification of a signature.
 *
 */
public class DSVerifyTask extends AGeneralTask {

    /**
     * Abstraction of timestamp verify result based on Java object representation of
     * embedded timestamp.
     */
    static class DsEmbedTimestampVerifyResult implements IDsEmbedTimestampVerifyResult {

        /**
         * Read before any verification, so the creation time is kept even when verifySignature
         * throws.
         */
        private final Date createdDateTime;

        /**
         * Together with isFailure this separates three states: verified and valid, verified and
         * invalid (false/false), and verification aborted by an exception (false/true).
         */
        private boolean isValid;

        private boolean isFailure;

        private BigInteger tsaCertificateSerialNumber;

        public DsEmbedTimestampVerifyResult(CCX509Timestamp aTimestamp) {
            createdDateTime = aTimestamp.getTime();
            try {
                isValid = aTimestamp.verifySignature();
                // Marks that verification ran to completion; isValid alone then carries its
                // verdict.
                isFailure = false;
            }
            catch (CCX509Exception aE) {
                LoggerHelper.getLogger().error("Помилка в процесі перевірки електронної позначки часу.", aE);
                isValid = false;
                isFailure = true;
            }
            // Fetched in its own try so the TSA serial number is still read when verifySignature
            // throws, and a failed lookup does not make a verified timestamp invalid; it only logs
            // and the serial stays null, which the getter returns as an empty Optional.
            try {
                tsaCertificateSerialNumber = aTimestamp.getSignerInfo().get_signing_certificate_info().get_subject_serial_number();
            }
            catch (CCX509Exception aE) {
                LoggerHelper.getLogger().error("Помилка в процесі отримання сертифікату серверу позначок часу (TSA).", aE);
            }
        }

        @Override
        public Date getCreatedDateTime() {
            return createdDateTime;
        }

        @Override
        public boolean isValid() {
            return isValid;
        }

        @Override
        public boolean isFailure() {
            return isFailure;
        }

        @Override
        public Optional<BigInteger> getTsaCertificateSerialNumber() {
            return Optional.ofNullable(tsaCertificateSerialNumber);
        }
    }

    /**
     * Holds one entry per signer of the last run, in signer order. The same list object is handed
     * to taskResult, so entries added later show up there too.
     */
    private Collection<IDsVerifyResult> verifyResults;

    /**
     * Instantiates a new signature verifying task.
     */
    public DSVerifyTask() {
        // Defaults to ES_VERIFY; the package-private constructor lets other task types reuse this
        // routine.
        this(ETaskType.ES_VERIFY);
    }

    /**
     * Instantiates a new verifying task of the given type.
     *
     * @param aTaskType the task type
     */
    /*package*/ DSVerifyTask(ETaskType aTaskType) {
        super(aTaskType);
        verifyResults = new ArrayList<>();
    }

    /**
     * Runs the task.
     *
     * @throws Exception if a case exception occurred during task execution
     */
    @Override
    public void routine() throws Exception {
        checkValidity();
        // Emptied and attached to the result before anything can throw, so a run that fails
        // part-way still exposes the results gathered so far and none from an earlier run.
        verifyResults.clear();
        taskResult.setData(verifyResults);
        try {
            // Stays null for ATTACHED signatures; only the DETACHED branch dereferences it.
            UploadDataOutputStream documentBytes = null;

            // читаємо вхідні дані та підпис
            Object o1 = ticketContext.getPayloadData().acquireData();
            Object o2 = ticketContext.getServiceDataForTask(ETaskDataType.SIGNATURE).acquireData();

            // Every type other than ATTACHED needs the separately uploaded data. That includes
            // types the switch below does not handle.
            if (ticketContext.getSignatureType() != ESignatureType.ATTACHED) {
                // якщо підпис не вбудований, потрібні окремі підписані дані
                if (!(o1 instanceof PayloadDataContainer)) {
                    String lMessage = ResourceHelper.getInstance().getLocalizedString(this.getClass(), "noDataForDsVerifyTask");
                    throw new UnsupportedOperationException(lMessage);
                }
                documentBytes = ((PayloadDataContainer) o1).getBinaryData();
            }

            // для всіх типів підпису, перевіряємо єдину коректність представлення підпису
            if (!(o2 instanceof UploadDataOutputStream)) {
                String lMessage = ResourceHelper.getInstance().getLocalizedString(this.getClass(), "noDsVerifyData");
                throw new UnsupportedOperationException(lMessage);
            }
            UploadDataOutputStream sDocumentBytes = (UploadDataOutputStream) o2;

            Object o = cryptoContext.getBaseInstance();
            if (!(o instanceof CCX509Context)) {
                String lMessage = ResourceHelper.getInstance().getLocalizedString(this.getClass(), "unsupportedContextType");
                throw new UnsupportedOperationException(lMessage);
            }
            CCX509Context cntx = (CCX509Context) o;
            // Only the first getValidByteNumber bytes of the backing buffer are signature content,
            // so the stream is bounded by that count and not by the buffer length.
            SignedDocument sDocument = cntx.open_signed_document(new ByteArrayInputStream(sDocumentBytes.getByteBuffer(), 0, sDocumentBytes.getValidByteNumber()));

            int failureCaseCount = 0;
            int caseCount = 0;
            boolean signatureValidityTotal = true;

            // One signer's failure is caught inside the loop body, so the remaining signers are
            // still verified.
            for (Iterator<CCX509SignerInfo> it = sDocument.get_signers(); it.hasNext(); ) {
                CCX509SignerInfo signer = it.next();
                // Counted before verification so that signers that throw are included in the
                // totals used for the error description.
                caseCount++;
                DSVerifyResult vr = new DSVerifyResult();
                try {
                    vr.processSignerInfo(signer);
                    // A fresh builder for each signer keeps the untrusted-time flag set during one
                    // signer's retry from carrying over to the next signer.
                    SignatureVerifyOptions.Builder svoBuilder = SignatureVerifyOptions.getBuilder();
                    svoBuilder.setAllowDoubleEnvelopedSig(ticketContext.isNokkCompatible());
                    svoBuilder.setSkipValidityCheck(ticketContext.isSkipCertValidityCheck());
                    // Maps the ticket's data-timestamp policy onto the library's equivalent; any
                    // other value leaves the builder's default in place.
                    switch (ticketContext.getDataTsVerifyOption()) {
                        case IGNORE:
                            svoBuilder.setDataTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE);
                            break;

                        case VERIFY_IF_PRESENT:
                            svoBuilder.setDataTimestampOption(SignatureVerifyOptions.TimestampOption.VERIFY_IF_PRESENT);
                            break;

                        case VERIFY_OR_FAIL_IF_NOT_PRESENT:
                            svoBuilder.setDataTimestampOption(SignatureVerifyOptions.TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT);
                            break;

                        default:
                            break;
                    }
                    switch (ticketContext.getSignatureTsVerifyOption()) {
                        case IGNORE:
                            svoBuilder.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE);
                            break;

                        case VERIFY_IF_PRESENT:
                            svoBuilder.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.VERIFY_IF_PRESENT);
                            break;

                        case VERIFY_OR_FAIL_IF_NOT_PRESENT:
                            svoBuilder.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT);
                            break;

                        default:
                            break;
                    }
                    System.out.println(signer.getSigType());
                    // CAdES_X_Long signatures are verified as that type, and revocation checking
                    // is limited to the signer's own certificate.
                    if (signer.getSigType().equals(SignedDocumentSigType.CAdES_X_Long))
                        svoBuilder.setForSigType(SignedDocumentSigType.CAdES_X_Long).setLimitRevocationCheckToSignerOnly(true);
                    // Stays false when the signature type matches neither case, and the signer is
                    // then reported as invalid.
                    boolean signatureIsValid = false;

                    switch (ticketContext.getSignatureType()) {
                        case ATTACHED:
                            try {
                                signatureIsValid = signer.verify(svoBuilder.build());
                            } catch (CCX509CertificateNotValidException e) {
                                try {
                                    // The retry only records in isUntrustedValid whether the
                                    // signature would hold with the untrusted signing time. The
                                    // original exception is rethrown afterwards, so the signer is
                                    // still reported as FAILURE.
                                    svoBuilder.setUseUntrustedSigTime(true);
                                    vr.isUntrustedValid = signer.verify(svoBuilder.build());
                                } catch (Exception e1) {
                                    String lMessage = ResourceHelper.getInstance().getLocalizedString(this.getClass(), "errorWhileVerifyDsWithUntrustedDate");
                                    LoggerHelper.getLogger().error(lMessage, e1);
                                    vr.isUntrustedValid = false;
                                }
                                throw e;
                            }

                            break;

                        case DETACHED:
                            try {
                                // A new stream over the same bytes is built for each verify call,
                                // including the retry, so that each call reads the data from its
                                // start.
                                signatureIsValid = signer.verify(svoBuilder.build(), new ByteArrayInputStream(documentBytes.getByteBuffer(), 0, documentBytes.getValidByteNumber()));
                            } catch (CCX509CertificateNotValidException e) {
                                try {
                                    svoBuilder.setUseUntrustedSigTime(true);
                                    vr.isUntrustedValid = signer.verify(svoBuilder.build(), new ByteArrayInputStream(documentBytes.getByteBuffer(), 0, documentBytes.getValidByteNumber()));
                                } catch (Exception e1) {
                                    String lMessage = ResourceHelper.getInstance().getLocalizedString(this.getClass(), "errorWhileVerifyDsWithUntrustedDate");
                                    LoggerHelper.getLogger().error(lMessage, e1);
                                    vr.isUntrustedValid = false;
                                }
                                throw e;
                            }

                            break;

                        default:
                            break;
                    }

                    // Reached only if verify returned normally. SUCCESS means the verification
                    // completed, and isValid holds its verdict; false means the signature digest
                    // did not match the data.
                    vr.status = ETaskResultStatus.SUCCESS;
                    vr.isValid = signatureIsValid;
                    if (!signatureIsValid) {
                        vr.failureCause = ResourceHelper.getInstance().getLocalizedString(this.getClass(), "signatureDigestNotEqualDataDigest");
                    }
                }
                catch (Exception e) {
                    if (e.getMessage() == null) {
                        // An exception without a message would leave the cause empty, so its stack
                        // trace is printed as well.
                        e.printStackTrace();
                    }
                    failureCaseCount++;
                    vr.status = ETaskResultStatus.FAILURE;
                    vr.failureCause = Util.getExceptionMessage(e);
                    LoggerHelper.getLogger().error(LoggerMessage.builder(Util.getExceptionMessage(e)).
                            ticketUuid(ticketContext.getId().toString()).build().getFormattedMessage());
                }
                finally {
                    // Runs on both paths, so each signer contributes exactly one entry to
                    // verifyResults.
                    verifyResults.add(vr);
                }
                // The total stays true only while every signer's isValid is true; one invalid or
                // failed signer makes it false for good.
                signatureValidityTotal = signatureValidityTotal && vr.isValid;
            }

            // A document without signers is an error rather than a vacuous success. The empty list
            // is still attached to the result.
            if (caseCount == 0) {
                String lMessage = ResourceHelper.getInstance().getLocalizedString(this.getClass(), "emptySignerList");
                throw new IllegalStateException(lMessage);
            }

            // Example: 3 signers, one throws and one has a digest mismatch. The total is false and
            // failureCaseCount is 1 < 3, so the status is FAILURE with "someVerifyCaseFailure"
            // formatted with 1. If all 3 throw, "allVerifyCaseFailure" is used with 3. If none
            // throw but one is invalid, the status is FAILURE and no description is set here.
            if (signatureValidityTotal) {
                taskResult.setStatus(ETaskResultStatus.SUCCESS);
            }
            else {
                taskResult.setStatus(ETaskResultStatus.FAILURE);
                if (failureCaseCount > 0 && failureCaseCount == caseCount) {
                    String lMessage = ResourceHelper.getInstance().getLocalizedString(this.getClass(), "allVerifyCaseFailure");
                    taskResult.setErrorDescription(String.format(lMessage, failureCaseCount));
                }
                else if (failureCaseCount > 0 && failureCaseCount < caseCount) {
                    String lMessage = ResourceHelper.getInstance().getLocalizedString(this.getClass(), "someVerifyCaseFailure");
                    taskResult.setErrorDescription(String.format(lMessage, failureCaseCount));
                }
            }
            taskResult.setData(verifyResults);
        } finally {
            // Releases both acquired inputs on every exit path, including the exceptions thrown
            // above.
            ticketContext.getPayloadData().releaseData();
            ticketContext.getServiceDataForTask(ETaskDataType.SIGNATURE).releaseData();
        }
    }
}
