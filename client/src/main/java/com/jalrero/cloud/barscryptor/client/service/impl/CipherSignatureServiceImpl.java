/*
 * Signs forms, form batches, files and file hashes with DSTU certificates. The work is delegated
 * to SignatureContainerService, and the results are written back into the same SignDataInfo. Each
 * public signing method first makes sure the current user has a certificate, asking through a
 * dialog if not. It then checks timestamp-server reachability where that is needed. Each container
 * call gets exactly one retry after reinitializing the container, and only for specific PKCS#11
 * error codes. Outcomes are reported through SignDataInfo status values rather than return values:
 * SIGNED, ERROR, NO_TSA and CERT_NOT_SELECTED.
 */
package com.jalrero.cloud.barscryptor.client.service.impl;

import com.jalrero.cloud.barscryptor.client.config.properties.CertificatesProperties;
import com.jalrero.cloud.barscryptor.client.crypto.CryptoApi;
import com.jalrero.cloud.barscryptor.client.crypto.domain.Structures;
import com.jalrero.cloud.barscryptor.client.crypto.util.CertUtils;
import com.jalrero.cloud.barscryptor.client.crypto.util.MSCryptoAPICertUtils;
import com.jalrero.cloud.barscryptor.client.crypto.util.SignatureContainerService;
import com.jalrero.cloud.barscryptor.client.domain.CertificateInfo;
import com.jalrero.cloud.barscryptor.client.domain.CertificateTypes;
import com.jalrero.cloud.barscryptor.client.domain.CurrentUser;
import com.jalrero.cloud.barscryptor.client.domain.Message;
import com.jalrero.cloud.barscryptor.client.domain.SignDataInfo;
import com.jalrero.cloud.barscryptor.client.dto.CertOptions;
import com.jalrero.cloud.barscryptor.client.dto.enums.OperationStatus;
import com.jalrero.cloud.barscryptor.client.dto.form.FormData;
import com.jalrero.cloud.barscryptor.client.service.SignatureService;
import com.jalrero.cloud.barscryptor.client.ui.stage.CertDialogWindow;
import com.jalrero.cloud.barscryptor.client.ui.utils.DialogUtils;
import com.jalrero.cloud.barscryptor.client.utils.ByteUtils;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Map;

import javafx.application.Platform;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import sun.security.pkcs11.wrapper.PKCS11Exception;

@Slf4j
@Service
@AllArgsConstructor
public class CipherSignatureServiceImpl implements SignatureService {

    /**
     * Source of the timestamp-server list URL that checkTSA probes.
     */
    private final CertificatesProperties certificatesProperties;

    /**
     * Builds the CAdES/PKCS#7 structures and the per-form batch signatures. It is set through the
     * Lombok all-args constructor like the final field above.
     */
    private SignatureContainerService signatureService;

    @Override
    public Map<CertificateInfo, String> getCertificates() {
        return CertUtils.getAvailableCertificates();
    }

    /**
     * Asks the user to pick a certificate through the CryptoAPI selection dialog, then signs the
     * raw bytes with it. The Message carries the signature and a null second value.
     */
    @Override
    public Message sign(byte[] data) throws Exception {
        Structures.CERT_CONTEXT cert = MSCryptoAPICertUtils.selectNotNullCert("Select certificate", "Using Smart Card");
        CryptoApi cryptoApi = new CryptoApi(cert);
        byte[] sign = cryptoApi.sign(data);
        return new Message(sign, null);
    }

    @Override
    public void signForm(SignDataInfo signDataInfo) throws Exception {
        addCertificate(signDataInfo);
        if (checkTSA(signDataInfo)) {
            byte[] encodedPKCS7;
            try {
                encodedPKCS7 = signatureService.createCades(signDataInfo);
            } catch (Exception e) {
                // A failure is retried once, after reinitialize, only when isRetryRequired accepts
                // the exception. A second failure, or a non-retryable one, propagates to the
                // caller.
                if (!isRetryRequired(e)) {
                    throw e;
                }
                reinitialize();
                encodedPKCS7 = signatureService.createCades(signDataInfo);
                log.info("Sign completed after reinitialization");
            }
            // The signature is stored compressed. For an attached signature, dataToSign is
            // cleared, so signedData is the only payload left.
            signDataInfo.setSignedData(ByteUtils.compress(encodedPKCS7));
            if (signDataInfo.isAttached()) {
                signDataInfo.setDataToSign(null);
            }
            signDataInfo.setStatus(OperationStatus.SIGNED);
            log.debug("Signature (HEX): " + bytesToHex(encodedPKCS7));
            log.info(String.format("Request '%s' has been successfully signed", signDataInfo.getDataId()));
        }
    }

    /**
     * Renders each byte as two lowercase hex digits. For example, bytes 0x0A and (byte) 0xFF
     * become "0aff", because the formatter treats a negative byte as its unsigned value.
     */
    private static String bytesToHex(byte[] hashInBytes) {

        StringBuilder sb = new StringBuilder();
        for (byte b : hashInBytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();

    }

    @Override
    public void signFormBatch(SignDataInfo signDataInfo) throws Exception {
        addCertificate(signDataInfo);
        if (checkTSA(signDataInfo)) {
            int i = 0;
            // Called for its effect on the container before the loop starts. Its return value is
            // not used.
            CertUtils.getContainer();
            try {
                // Each form is signed separately, with its own single retry. One form that still
                // fails aborts the rest, and the status is then not set to SIGNED.
                for (FormData formData : signDataInfo.getDataList()) {
                    try {
                        signatureService.signBatchFormData(signDataInfo, formData);
                    } catch (Exception e) {
                        if (!isRetryRequired(e)) {
                            throw e;
                        }
                        reinitialize();
                        signatureService.signBatchFormData(signDataInfo, formData);
                        log.info("Sign completed after reinitialization");
                    }
                    // Counts forms signed so far. An empty list still ends with status SIGNED and
                    // a count of 0.
                    i++;
                }
                signDataInfo.setStatus(OperationStatus.SIGNED);
                log.info(String.format("Request '%s' has been successfully signed. Count: %s ",
                        signDataInfo.getDataId(), i));
            } finally {
                // Runs on success and on failure, so the batch state in the container is always
                // finalized.
                signatureService.finalizeBatchSign();
            }
        }
    }

    /**
     * Finalizes any open batch and then fetches the container again. This is the same
     * close-then-open pair that signFormBatch uses around its loop.
     */
    private void reinitialize() {
        log.info("Trying to reinitialize container");
        signatureService.finalizeBatchSign();
        CertUtils.getContainer();
        log.info("Reinitialized");
    }


    private boolean isRetryRequired(Exception e) {
        // Looks only two causes deep. A chain wrapper → wrapper → PKCS11Exception with code 0x30
        // qualifies. A PKCS11Exception that is the direct cause does not.
        if (e.getCause() != null && e.getCause().getCause() != null
                && e.getCause().getCause() instanceof PKCS11Exception) {
            log.warn(e.getMessage(), e);
            long errorCode = ((PKCS11Exception) e.getCause().getCause()).getErrorCode();
            // Only these two PKCS#11 error codes trigger a retry. Any other code returns false, so
            // the original exception is rethrown.
            if (errorCode == 0x90 || errorCode == 0x30) {
                log.info("Retry operation required");
                return true;
            }
        }
        return false;
    }

    @Override
    public void singFile(SignDataInfo signDataInfo) throws Exception {
        addCertificate(signDataInfo);
        switch (signDataInfo.getSignatureType()) {
            case 1:
            case 2: {
                signFile(signDataInfo);
                break;
            }
            default:
                signDataInfo.setStatus(OperationStatus.ERROR);
        }
    }

    /**
     * Same single-retry pattern as signForm. On success, postFileSignProcess writes the result
     * into the request.
     */
    private void signFile(SignDataInfo signDataInfo) throws Exception {
        try {
            postFileSignProcess(signDataInfo, signatureService.createCades(signDataInfo));
        } catch (Exception e) {
            if (!isRetryRequired(e)) {
                throw e;
            }
            reinitialize();
            postFileSignProcess(signDataInfo, signatureService.createCades(signDataInfo));
            log.info("Sign completed after reinitialization");
        }
    }

    @Override
    public void signFileHash(SignDataInfo signDataInfo) throws Exception {
        addCertificate(signDataInfo);
        switch (signDataInfo.getSignatureType()) {
            case 1:
            case 2: {
                // A failed timestamp-server check leaves status NO_TSA, which checkTSA has already
                // set, and skips signing.
                if (!checkTSA(signDataInfo)) return;
                signFile(signDataInfo);
                break;
            }
            default:
                signDataInfo.setStatus(OperationStatus.ERROR);
        }
    }

    /**
     * Shows the certificate dialog only when the current user has no certificate. showAndWait
     * blocks until the dialog closes. If the user still has none afterwards, an error dialog is
     * queued on the JavaFX thread and the request is marked CERT_NOT_SELECTED.
     */
    private void addCertificate(SignDataInfo signDataInfo) {
        if (CurrentUser.INSTANCE.get().getCertificate() == null) {
            CertDialogWindow userCertDialogWindow = new CertDialogWindow(CertUtils.getAvailableCertificates(),
                    CertOptions.ID_AND_CERT);
            userCertDialogWindow.showAndWait();
            if (CurrentUser.INSTANCE.get().getCertificate() == null) {
                Platform.runLater(() -> DialogUtils.errorDialog("Select Certificate UI failed"));
                signDataInfo.setStatus(OperationStatus.CERT_NOT_SELECTED);
            }
        }
    }

    /**
     * The check only matters for signature type 2 with a signature or content timestamp requested.
     * Type 1, or type 2 with neither flag, returns true without contacting any server.
     * getSignatureType must not be null, since equals is called on it.
     */
    private boolean checkTSA(SignDataInfo signDataInfo) {
        // Check availability of TSA
        if (signDataInfo.getSignatureType().equals(2)
                && (signDataInfo.isSignatureTimeStamp() || signDataInfo.isContentTimeStamp())
                && !(DialogUtils.checkAvailableTsa(certificatesProperties.getTsaListUrl()))) {
            DialogUtils.errorDialog("Trusted timestamp authority servers are not available");
            signDataInfo.setStatus(OperationStatus.NO_TSA);
            return false;
        }
        return true;
    }


    /**
     * An attached signature drops dataToSign. A detached one keeps the original data but replaces
     * it with its compressed form, so data and signature both leave compressed.
     */
    private void postFileSignProcess(SignDataInfo signDataInfo, byte[] encodedPKCS7) throws IOException {
        if (signDataInfo.isAttached()) {
            signDataInfo.setDataToSign(null);
        } else {
            signDataInfo.setDataToSign(ByteUtils.compress(signDataInfo.getDataToSign()));
        }

        signDataInfo.setSignedData(ByteUtils.compress(encodedPKCS7));

        signDataInfo.setStatus(OperationStatus.SIGNED);

        log.info(String.format("Request '%s' has been successfully signed", signDataInfo.getDataId()));

    }

    @Override
    public boolean verify(byte[] sigBytes, PublicKey publicKey, byte[] dataToSign) throws Exception {
        // Builds CryptoApi from a certificate the user selects, but the check itself uses the
        // supplied publicKey.
        Structures.CERT_CONTEXT cert = MSCryptoAPICertUtils.selectNotNullCert("Select certificate", "Using Smart Card");
        CryptoApi cryptoApi = new CryptoApi(cert);
        return cryptoApi.verify(sigBytes, publicKey, dataToSign);
    }

    @Override
    public CertificateTypes getType() {
        // CryptoProviderManagerImpl matches this value against the current certificate's type to
        // route requests here.
        return CertificateTypes.DSTU;
    }

    @Override
    public void releaseResources() {
        // There's no resources that should be closed
    }
}
