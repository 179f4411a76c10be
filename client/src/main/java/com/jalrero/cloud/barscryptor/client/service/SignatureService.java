package com.jalrero.cloud.barscryptor.client.service;

import com.jalrero.cloud.barscryptor.client.domain.CertificateInfo;
import com.jalrero.cloud.barscryptor.client.domain.CertificateTypes;
import com.jalrero.cloud.barscryptor.client.domain.Message;
import com.jalrero.cloud.barscryptor.client.domain.SignDataInfo;

import java.security.PublicKey;
import java.util.Map;

/**
 * There is one implementation per certificate type. CryptoProviderManagerImpl picks the first one
 * whose getType matches the current certificate, and ConnectionServiceImpl calls releaseResources
 * on every implementation at disconnect. The methods taking SignDataInfo report their outcome by
 * setting its status and data, not by a return value.
 */
public interface SignatureService {
    /**
     * Return available certificates on device
     *
     * @return Map of available certificates
     */
    Map<CertificateInfo, String> getCertificates() throws Exception;

    /**
     * Calculate and return DSTU4145 signature
     *
     * @param data Information to be signed
     * @return Signed data in byte array
     */
    Message sign(byte[] data) throws Exception;

    /**
     * Sign form
     *
     * @throws Exception
     */
    void signForm(SignDataInfo signDataInfo) throws Exception;

    /**
     * Sign data forms in batch
     *
     * @param signDataInfo Data forms for signing
     * @throws Exception
     */
    void signFormBatch(SignDataInfo signDataInfo) throws Exception;

    /**
     * Sign data files
     *
     * @throws Exception
     */
    void singFile(SignDataInfo signDataInfo) throws Exception;

    /**
     * Sign data files by hash
     *
     * @throws Exception
     */
    void signFileHash(SignDataInfo signDataInfo) throws Exception;

    /**
     * Verify signature by DSTU4145
     *
     * @param sigBytes   Raw signature bytes
     * @param publicKey  PublicKey used for signature verification
     * @param dataToSign Data for which signature is verified
     * @return true if verification successful
     * @throws Exception
     */
    boolean verify(byte[] sigBytes, PublicKey publicKey, byte[] dataToSign) throws Exception;

    /**
     * @return Certificate Type
     */
    CertificateTypes getType();

    /**
     * Release Container and other resources
     */
    void releaseResources();
}
