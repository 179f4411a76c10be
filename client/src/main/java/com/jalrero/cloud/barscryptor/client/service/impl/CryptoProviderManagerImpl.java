/*
 * Dispatches a signing request to the first SignatureService whose type equals the current user's
 * certificate type. The request's kind picks the method: form, form batch, file or file hash.
 * After a matched dispatch the PKCS#11 libraries are unloaded. A missing native library is
 * reported in a dialog instead of being thrown.
 */
package com.jalrero.cloud.barscryptor.client.service.impl;

import com.jalrero.cloud.barscryptor.client.crypto.util.CertUtils;
import com.jalrero.cloud.barscryptor.client.domain.CurrentUser;
import com.jalrero.cloud.barscryptor.client.domain.SignDataInfo;
import com.jalrero.cloud.barscryptor.client.service.CryptoProviderManager;
import com.jalrero.cloud.barscryptor.client.service.SignatureService;
import com.jalrero.cloud.barscryptor.client.ui.utils.DialogUtils;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class CryptoProviderManagerImpl implements CryptoProviderManager {

    private final List<SignatureService> serviceList;

    public CryptoProviderManagerImpl(List<SignatureService> serviceList) {
        this.serviceList = serviceList;
    }

    @Override
    public void sign(SignDataInfo data) throws Exception {
        // Requires the current user to have a certificate. When no provider's type matches, the
        // method returns without touching the request or throwing.
        Optional<SignatureService> optionalSignatureService = serviceList.stream()
                .filter(service -> service.getType()
                        .equals(CurrentUser.INSTANCE.get().getCertificate().getCertificateType()))
                .findFirst();
        try {
            if (optionalSignatureService.isPresent()) {
                SignatureService signatureService = optionalSignatureService.get();
                switch (data.getType()) {
                    case FORM:
                        signatureService.signForm(data);
                        break;
                    case FORM_BATCH:
                        signatureService.signFormBatch(data);
                        break;
                    case FILE:
                        signatureService.singFile(data);
                        break;
                    case FILE_HASH:
                        signatureService.signFileHash(data);
                    default:
                        break;
                }
                // Reached only after the signing call returns normally. An exception from the
                // provider skips the unload and propagates, unless it is UnsatisfiedLinkError.
                CertUtils.unloadPkcs11Libs();
            }

        } catch (UnsatisfiedLinkError error) {
            log.error(error.getMessage(), error);
            DialogUtils.errorDialog("Для підпису НБУ потрібно використовувати х86 версію додатку");
        }
    }
}
