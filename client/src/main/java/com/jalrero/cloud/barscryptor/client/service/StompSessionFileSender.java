/*
 * Signing-plus-sending contract with one operation per request kind: form, form batch, file and
 * file hash.
 */
package com.jalrero.cloud.barscryptor.client.service;

import com.jalrero.cloud.barscryptor.client.domain.SignDataInfo;

public interface StompSessionFileSender {

    void signAndSendForm(SignDataInfo signDataInfo) throws Exception;

    void signAndSendFormBatch(SignDataInfo signDataInfo) throws Exception;

    void signAndSendFile(SignDataInfo signDataInfo) throws Exception;

    void signAndSendHash(SignDataInfo signDataInfo) throws Exception;
}
