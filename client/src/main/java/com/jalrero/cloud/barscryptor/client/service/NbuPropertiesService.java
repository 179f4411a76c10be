/*
 * Checks for, reads and writes a stored configuration file that maps to an NbuCertificate.
 */
package com.jalrero.cloud.barscryptor.client.service;

import com.jalrero.cloud.barscryptor.client.dto.NbuCertificate;

public interface NbuPropertiesService {
	boolean isConfigFileExists();

	NbuCertificate loadProperties();

	void saveProperties(NbuCertificate nbuCertificate);
}
