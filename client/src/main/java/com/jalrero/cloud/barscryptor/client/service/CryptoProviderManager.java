/*
 * Routes one signing request to the provider that suits the current certificate.
 */
package com.jalrero.cloud.barscryptor.client.service;

import com.jalrero.cloud.barscryptor.client.domain.SignDataInfo;

public interface CryptoProviderManager {
	void sign(SignDataInfo data) throws Exception;
}
