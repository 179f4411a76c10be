/*
 * Implements the NBU form of SignatureService on top of SecLibApi. Every signing method first
 * initialises the library again with the current user's id, private key store, NBU public key path
 * and password, all read from CurrentUser. Settings saved through NbuPropertiesServiceImpl
 * therefore take effect on the next signature. The SignDataInfo methods store the compressed
 * signature, mark the item with signature type 2 and status SIGNED, and log its id. They differ
 * only in whether the input bytes are cleared afterwards. Listing certificates is unsupported,
 * verify returns false, and releaseResources passes cleanup to SecLibApi.release.
 */
package com.jalrero.cloud.barscryptor.client.service.impl;

import com.jalrero.cloud.barscryptor.client.crypto.SecLibApi;
import com.jalrero.cloud.barscryptor.client.domain.CertificateInfo;
import com.jalrero.cloud.barscryptor.client.domain.CertificateTypes;
import com.jalrero.cloud.barscryptor.client.domain.CurrentUser;
import com.jalrero.cloud.barscryptor.client.domain.Message;
import com.jalrero.cloud.barscryptor.client.domain.SignDataInfo;
import com.jalrero.cloud.barscryptor.client.dto.enums.OperationStatus;
import com.jalrero.cloud.barscryptor.client.dto.form.FormData;
import com.jalrero.cloud.barscryptor.client.service.SignatureService;
import com.jalrero.cloud.barscryptor.client.utils.ByteUtils;

import java.security.PublicKey;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SecLibNbuSignatureServiceImpl implements SignatureService {

    /**
     * This value is written as the signature type of every item signed here.
     */
    private final Integer NBU_NUMBER = 2;

    private SecLibApi secLibApi;

    public SecLibNbuSignatureServiceImpl(SecLibApi secLibApi) {
        this.secLibApi = secLibApi;
    }

    @Override
    public Map<CertificateInfo, String> getCertificates() {
        // Asking this implementation for a certificate list always fails with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public Message sign(byte[] data) throws Exception {
        // Needs a user with a loaded certificate, because a null certificate makes this chain
        // throw NullPointerException before any signing.
        secLibApi.init(
                CurrentUser.INSTANCE.get().getUserId(),
                CurrentUser.INSTANCE.get().getPrivateKeyStore(),
                CurrentUser.INSTANCE.get().getCertificate().getNbuCertificate().getPublicKeyPath(),
                CurrentUser.INSTANCE.get().getPassword());
        byte[] sign = secLibApi.sign(data);
        // The raw signature is returned uncompressed, unlike in the SignDataInfo methods, and null
        // is passed as the second Message argument.
        return new Message(sign, null);
    }

    @Override
    public void signForm(SignDataInfo signDataInfo) throws Exception {
        secLibApi.init(
                CurrentUser.INSTANCE.get().getUserId(),
                CurrentUser.INSTANCE.get().getPrivateKeyStore(),
                CurrentUser.INSTANCE.get().getCertificate().getNbuCertificate().getPublicKeyPath(),
                CurrentUser.INSTANCE.get().getPassword());
        byte[] sign = secLibApi.sign(signDataInfo.getDataToSign());
        // The signature is stored compressed with ByteUtils.compress, and the input is then
        // cleared so the item carries only the signature.
        signDataInfo.setSignedData(ByteUtils.compress(sign));
        signDataInfo.setDataToSign(null);
        signDataInfo.setSignatureType(NBU_NUMBER);
        signDataInfo.setStatus(OperationStatus.SIGNED);
        log.info(String.format("Request '%s' has been successfully signed", signDataInfo.getDataId()));
    }

    @Override
    public void signFormBatch(SignDataInfo signDataInfo) throws Exception {
        secLibApi.init(CurrentUser.INSTANCE.get().getUserId(),
                CurrentUser.INSTANCE.get().getPrivateKeyStore(),
                CurrentUser.INSTANCE.get().getCertificate().getNbuCertificate().getPublicKeyPath(),
                CurrentUser.INSTANCE.get().getPassword());
        // A single init covers the whole batch, and each FormData is signed separately with the
        // same key. If signing fails on any entry, earlier entries are already signed but the
        // request's type and status stay unchanged.
        for(FormData formData: signDataInfo.getDataList()){
            byte[] sign = secLibApi.sign(formData.getDataToSign());
            formData.setSignedData(ByteUtils.compress(sign));
            // Source bytes are cleared only when isAttached() is true, and otherwise each entry
            // keeps its data next to its signature.
            if(signDataInfo.isAttached()){
                formData.setDataToSign(null);
            }
        }

        signDataInfo.setSignatureType(NBU_NUMBER);
        signDataInfo.setStatus(OperationStatus.SIGNED);
        log.info(String.format("Request '%s' has been successfully signed", signDataInfo.getDataId()));
    }

    @Override
    public void singFile(SignDataInfo signDataInfo) throws Exception {
        secLibApi.init(CurrentUser.INSTANCE.get().getUserId(),
                CurrentUser.INSTANCE.get().getPrivateKeyStore(),
                CurrentUser.INSTANCE.get().getCertificate().getNbuCertificate().getPublicKeyPath(),
                CurrentUser.INSTANCE.get().getPassword());
        // Unlike signForm and signFileHash, this method keeps the data to sign on the object after
        // signing.
        byte[] sign = secLibApi.sign(signDataInfo.getDataToSign());
        signDataInfo.setSignatureType(NBU_NUMBER);
        signDataInfo.setSignedData(ByteUtils.compress(sign));
        signDataInfo.setStatus(OperationStatus.SIGNED);
        log.info(String.format("Request '%s' has been successfully signed", signDataInfo.getDataId()));
    }

    @Override
    public void signFileHash(SignDataInfo signDataInfo) throws Exception {
        secLibApi.init(CurrentUser.INSTANCE.get().getUserId(),
                CurrentUser.INSTANCE.get().getPrivateKeyStore(),
                CurrentUser.INSTANCE.get().getCertificate().getNbuCertificate().getPublicKeyPath(),
                CurrentUser.INSTANCE.get().getPassword());
        byte[] sign = secLibApi.sign(signDataInfo.getDataToSign());
        // As in signForm, the input bytes are dropped once they are signed.
        signDataInfo.setDataToSign(null);
        signDataInfo.setSignatureType(NBU_NUMBER);
        signDataInfo.setSignedData(ByteUtils.compress(sign));
        signDataInfo.setStatus(OperationStatus.SIGNED);
        log.info(String.format("Request '%s' has been successfully signed", signDataInfo.getDataId()));
    }

    @Override
    public boolean verify(byte[] sigBytes, PublicKey publicKey, byte[] dataToSign) {
        // Returns false whatever the arguments.
        return false;
    }

    @Override
    public CertificateTypes getType() {
        return CertificateTypes.NBU;
    }

    @Override
    public void releaseResources() {
        // Cleanup is handed to SecLibApi.release.
        secLibApi.release();
    }
}
