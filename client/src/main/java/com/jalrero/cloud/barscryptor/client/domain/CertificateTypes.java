/*
 * CertificateInfo reads X.509 data for RSA and DSTU, DTO data for NBU.
 */
package com.jalrero.cloud.barscryptor.client.domain;

public enum CertificateTypes {
    RSA,
    DSTU,
    NBU
}
