/*
 * Enum with two constants, ID_AND_CERT and CERT_VIEW, carrying no fields or behaviour.
 */
package com.jalrero.cloud.barscryptor.client.dto;

public enum CertOptions {
  ID_AND_CERT,
  CERT_VIEW
}
