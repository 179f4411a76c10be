/*
 * Verifies each signer of an uploaded signed container and upgrades it to the CAdES format that
 * the ticket requests, then makes the container attached or detached as the ticket asks. routine
 * reads the required signature upload and the optional payload from the ticket context and opens
 * the container through the crypto context. It then builds one DsModifyResult per signer, setting
 * the verify options from the ticket on every pass. All signers share one SignedDocument, so
 * upgrades and content changes build up in it. Its encoding is stored as the modified signature
 * only when every signer is valid, and both uploads are released in a finally block.
 */
package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.SignedDocumentSigType;
import com.lorrivel.x509.rest.common.core.task.ECAdEsType;
import com.lorrivel.x509.rest.common.core.task.ESignatureType;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.core.task.IDsModifyResult;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.PayloadDataContainer;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.UploadDataOutputStream;
import com.lorrivel.x509.rest.common.impl.util.Util;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Задача для модификации (обновления) ЭЦП.
 *
 */
public class DsModifyTask extends DSVerifyTask {

    /**
     * Per-signer outcome that adds the format and type before and after the upgrade to the verify
     * result. The previous values are fixed at construction and in processSignerInfo, and routine
     * overwrites the current values only after a successful upgrade, so a failed signer reports
     * current equal to previous.
     */
    private static class DsModifyResult extends DSVerifyResult implements IDsModifyResult {

        private ECAdEsType previousSignatureFormat;
        private ECAdEsType currentSignatureFormat;

        private ESignatureType previousSignatureType;
        private ESignatureType currentSignatureType;

        /**
         * Both type fields start as the incoming container's type, and both formats stay UNDEFINED
         * until processSignerInfo reads the signer.
         */
        DsModifyResult(ESignatureType aSignatureType) {

            previousSignatureType = aSignatureType;
            currentSignatureType = previousSignatureType;

            previousSignatureFormat = ECAdEsType.UNDEFINED;
            currentSignatureFormat = ECAdEsType.UNDEFINED;

        }

        /**
         * Запомнить сведения о проверяемой подписи.
         *
         * @param aSignerInfo структура сведений о подписанте,
         * для которой требуется запомнить сведения.
         * @throws CCX509CertificateLoadException если возникли проблемы на уровне хранилища
         * @throws CCX509InvalidSignatureFormatException если тип подписи некорректен
         */
        @Override
        void processSignerInfo(CCX509SignerInfo aSignerInfo)
            throws CCX509CertificateLoadException, CCX509InvalidSignatureFormatException {

            super.processSignerInfo(aSignerInfo);

            // The library's signature type is matched to ECAdEsType by enum name; a name with no
            // counterpart gives UNDEFINED instead of an error.
            previousSignatureFormat = ECAdEsType
                .getEnumByString(aSignerInfo.getSigType().name())
                    .orElse(ECAdEsType.UNDEFINED);

            // Current starts equal to previous, so a signer that fails later shows no format
            // change.
            currentSignatureFormat = previousSignatureFormat;

        }

        /** {@inheritDoc} */
        @Override
        public ECAdEsType getPreviousSignatureFormat() {
            return previousSignatureFormat;
        }

        /** {@inheritDoc} */
        @Override
        public ECAdEsType getCurrentSignatureFormat() {
            return currentSignatureFormat;
        }

        /** {@inheritDoc} */
        @Override
        public ESignatureType getPreviousSignatureType() {
            return previousSignatureType;
        }

        /** {@inheritDoc} */
        @Override
        public ESignatureType getCurrentSignatureType() {
            return currentSignatureType;
        }

    }

    /**
     * routine clears it at the start of each run so that results from an earlier run do not carry
     * over, and hands it to taskResult both before and after the signer loop.
     */
    private Collection<IDsModifyResult> modifyResults = new ArrayList<>();

    /**
     * Конструктор.
     */
    public DsModifyTask() {
        super(ETaskType.ES_MODIFY);
    }

    /** {@inheritDoc} */
    @Override
    public void routine() throws Exception {

        // Runs outside the try, so if it throws, neither upload has been acquired and the finally
        // block below does not release them.
        checkValidity();

        modifyResults.clear();
        taskResult.setData(modifyResults);

        try {

            final UploadDataOutputStream lSignature;
            UploadDataOutputStream documentBytes = null;

            // Both objects are released in the finally below. The payload is optional and is used
            // only when it is a PayloadDataContainer; otherwise documentBytes stays null.
            final Object lPayloadObject = ticketContext.getPayloadData().acquireData();
            final Object lSignatureObject = ticketContext.getServiceDataForTask(ETaskDataType.SIGNATURE).acquireData();

            if (lPayloadObject instanceof PayloadDataContainer) {
                documentBytes = ((PayloadDataContainer) lPayloadObject).getBinaryData();
            }

            // The signature upload is required; any other object, including null, ends the task
            // with a localized message.
            if (!(lSignatureObject instanceof UploadDataOutputStream)) {
                String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "noDsVerifyData");
                throw new UnsupportedOperationException(lMessage);
            }

            // подпись
            lSignature = (UploadDataOutputStream) lSignatureObject;

            final Object lContext = cryptoContext.getBaseInstance();
            if (!(lContext instanceof CCX509Context)) {
                String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "unsupportedContextType");
                throw new UnsupportedOperationException(lMessage);
            }

            CCX509Context cntx = (CCX509Context) lContext;
            // Only the first getValidByteNumber bytes of the upload buffer are parsed, and bytes
            // past that count are not read.
            SignedDocument sDocument = cntx.open_signed_document(new ByteArrayInputStream(
                    lSignature.getByteBuffer(), 0, lSignature.getValidByteNumber()));

            final ESignatureType lSignatureType;
            // A container without embedded content is detached and needs the payload as its data,
            // so a missing payload fails here before any signer is touched. An attached container
            // may still come with a payload.
            if (sDocument.get_content_data() == null) {
                lSignatureType = ESignatureType.DETACHED;

                if (documentBytes == null) {
                    String lMessage = ResourceHelper.getInstance().
                            getLocalizedString(getClass(), "noDataForDsModifyTask");
                    throw new UnsupportedOperationException(lMessage);
                }
            } else {
                lSignatureType = ESignatureType.ATTACHED;
            }

            // failureCaseCount counts only signers whose processing threw. A signer that just
            // fails verification clears signatureValidityTotal but is not counted.
            int failureCaseCount = 0;
            int caseCount = 0;
            boolean signatureValidityTotal = true;

            for (Iterator<CCX509SignerInfo> it = sDocument.get_signers(); it.hasNext();) {

                final CCX509SignerInfo signer = it.next();

                ++caseCount;

                // Created before the try so that the finally can add it even when processing
                // throws.
                final DsModifyResult modifyResult = new DsModifyResult(lSignatureType);

                try {

                    modifyResult.processSignerInfo(signer);

                    SignatureVerifyOptions.Builder svoBuilder = SignatureVerifyOptions.getBuilder();

                    svoBuilder.setAllowDoubleEnvelopedSig(ticketContext.isNokkCompatible());

                    // Each ticket timestamp option is mapped case by case to the library's; a
                    // value with no case leaves the builder's default.
                    switch (ticketContext.getDataTsVerifyOption()) {
                        case IGNORE:
                            svoBuilder.setDataTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE);
                            break;
                        case VERIFY_IF_PRESENT:
                            svoBuilder.setDataTimestampOption(SignatureVerifyOptions.TimestampOption.VERIFY_IF_PRESENT);
                            break;
                        case VERIFY_OR_FAIL_IF_NOT_PRESENT:
                            svoBuilder.setDataTimestampOption(
                                    SignatureVerifyOptions.TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT);
                            break;
                        default:
                            break;
                    }

                    switch (ticketContext.getSignatureTsVerifyOption()) {
                        case IGNORE:
                            svoBuilder.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE);
                            break;
                        case VERIFY_IF_PRESENT:
                            svoBuilder.setSignatureTimestampOption(
                                    SignatureVerifyOptions.TimestampOption.VERIFY_IF_PRESENT);
                            break;
                        case VERIFY_OR_FAIL_IF_NOT_PRESENT:
                            svoBuilder.setSignatureTimestampOption(
                                    SignatureVerifyOptions.TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT);
                            break;
                        default:
                            break;
                    }

                     System.out.println(signer.getSigType());
                    // For a signer already in CAdES-X Long, the verify options target that type
                    // and check revocation for the signer certificate only.
                    if (signer.getSigType().equals(SignedDocumentSigType.CAdES_X_Long)) {
                   svoBuilder.setForSigType(SignedDocumentSigType.CAdES_X_Long)
                            .setLimitRevocationCheckToSignerOnly(true);
                    }


                    /**
                     * Целевой формат
                     */
                    SignedDocumentSigType upgradeToSignatureFormat = SignedDocumentSigType.CAdES_X_Long;
                    // The target defaults to CAdES-X Long; a ticket value with no case here, such
                    // as UNDEFINED, keeps that default instead of the signer's current format.
                    switch (ticketContext.getCAdESType()) {
                        case CADES_BES:
                            upgradeToSignatureFormat = SignedDocumentSigType.CAdES_BES;
                            break;
                        case CADES_C:
                            upgradeToSignatureFormat = SignedDocumentSigType.CAdES_C;
                            break;
                        case CADES_EPES:
                            upgradeToSignatureFormat = SignedDocumentSigType.CAdES_EPES;
                            break;
                        case CADES_T:
                            upgradeToSignatureFormat = SignedDocumentSigType.CAdES_T;
                            break;
                        case CADES_X_LONG:
                            upgradeToSignatureFormat = SignedDocumentSigType.CAdES_X_Long;
                            break;
                        default:
                            break;
                    }

                    boolean isSignatureValid = false;

                    // An attached container is verified over its own content unless a payload was
                    // also uploaded, in which case the payload is passed as the data. A detached
                    // container always uses the payload, which the check above guarantees is
                    // present.
                    switch (lSignatureType) {

                        case ATTACHED: {

                            if(documentBytes == null) {
                                isSignatureValid = signer.verifyAndUpgradeSigToType(
                                        svoBuilder.build(), SignatureCreateOptions.Quirks.getAllIITQuirksEnabled(),
                                        upgradeToSignatureFormat
                                );
                            } else {
                                isSignatureValid = signer.verifyAndUpgradeSigToType(
                                        svoBuilder.build(), SignatureCreateOptions.Quirks.getAllIITQuirksEnabled(),
                                        new ByteArrayInputStream(documentBytes.getByteBuffer(), 0,
                                                documentBytes.getValidByteNumber()), upgradeToSignatureFormat
                                );
                            }

                            break;
                        }

                        case DETACHED: {
                            isSignatureValid = signer.verifyAndUpgradeSigToType(
                                    svoBuilder.build(), SignatureCreateOptions.Quirks.getAllIITQuirksEnabled(),
                                    new ByteArrayInputStream(documentBytes.getByteBuffer(), 0,
                                            documentBytes.getValidByteNumber()), upgradeToSignatureFormat
                            );
                            break;
                        }
                        default: {
                        }
                    }

                    if (isSignatureValid) {

                        modifyResult.status = ETaskResultStatus.SUCCESS;

                        // Read back from the signer after the call, so it reports the format the
                        // library produced, not the requested target.
                        modifyResult.currentSignatureFormat = ECAdEsType
                                .getEnumByString(signer.getSigType().name())
                                .orElse(ECAdEsType.UNDEFINED);

                        // The container is converted to the type the ticket requests, not the
                        // incoming type. This changes sDocument, which all signers share, so the
                        // conversion applies to the whole output; the content is detached only
                        // after the last signer, since the others are verified over it.
                        if (ticketContext.getSignatureType() == ESignatureType.DETACHED && !it.hasNext()) {
                            if (sDocument.get_content_data() != null) {
                                sDocument.detachContentData();
                            }
                        }

                        // Runs for each valid signer but embeds the payload only once, since later
                        // passes find content already present.
                        if (ticketContext.getSignatureType() == ESignatureType.ATTACHED) {
                            if (sDocument.get_content_data() == null) {
                                sDocument.encapsulateContentData(documentBytes.toByteArray());
                            }
                        }



                        modifyResult.currentSignatureType = ticketContext.getSignatureType();

                    } else {
                        // Verification returned false without throwing; failureCaseCount is not
                        // raised, so this signer does not count toward the failure messages below.
                        modifyResult.status = ETaskResultStatus.FAILURE;
                        modifyResult.failureCause = "Вхідний цифровий підпис недійсний.";
                    }

                    modifyResult.isValid = isSignatureValid;

                } catch (Exception e) {

                    // Any exception while reading, verifying or converting this signer is caught
                    // here, so the loop goes on to the next signer.
                    ++failureCaseCount;

                    modifyResult.status = ETaskResultStatus.FAILURE;
                    modifyResult.failureCause = Util.getExceptionMessage(e);

                    LoggerHelper.getLogger().error(
                            LoggerMessage.builder(
                                    Util.getExceptionMessage(e)).ticketUuid(ticketContext.getId().toString()).build()
                                    .getFormattedMessage(), e
                    );

                } finally {

                    // Added whether the signer succeeded, failed verification or threw, so the
                    // list holds exactly one entry per signer in iteration order.
                    modifyResults.add(modifyResult);

                }

                // One invalid signer makes the whole task fail; for example, valid, invalid, valid
                // gives false.
                signatureValidityTotal = signatureValidityTotal && modifyResult.isValid;

            }

            // Checked after the loop because signatureValidityTotal starts true, so a container
            // with no signers would otherwise report success with an empty result.
            if (0 == caseCount) {
                String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "emptySignerList");
                throw new IllegalStateException(lMessage);
            }

            if (signatureValidityTotal) {

                taskResult.setStatus(ETaskResultStatus.SUCCESS);
                // The encoded container, with every signer's upgrade and any content change
                // applied, is stored only when all signers are valid.
                ticketContext.getServiceDataForTask(ETaskDataType.MODIFIED_SIGNATURE).setData(sDocument.get_encoded());

            } else {

                taskResult.setStatus(ETaskResultStatus.FAILURE);

                // Both messages take the count of signers that threw; for example, 3 of 3 throwing
                // gives the all-failed message with 3. When every failure came from a false
                // verification result, the count is zero and no error description is set.
                if ((failureCaseCount > 0) && (failureCaseCount == caseCount)) {

                    String lMessage = ResourceHelper.getInstance().
                            getLocalizedString(getClass(), "allModifyCaseFailure");
                    taskResult.setErrorDescription(String.format(lMessage, failureCaseCount));

                } else if ((failureCaseCount > 0) && (failureCaseCount < caseCount)) {

                    String lMessage = ResourceHelper.getInstance().
                            getLocalizedString(getClass(), "someModifyCaseFailure");
                    taskResult.setErrorDescription(String.format(lMessage, failureCaseCount));

                }

            }

            taskResult.setData(modifyResults);

        } finally {
            // Runs on success and on any exception after checkValidity, releasing both uploads
            // acquired at the top of the try.
            ticketContext.getPayloadData().releaseData();
            ticketContext.getServiceDataForTask(ETaskDataType.SIGNATURE).releaseData();
        }

    }

}
