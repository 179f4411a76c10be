/*
 * Bean for one certificate authority entry of the CA configuration. Lombok generates its
 * accessors, equals and hashCode.
 */
package com.jalrero.cloud.barscryptor.client.crypto.domain;

import java.util.List;

import lombok.Data;

/**
 * One entry of the CA configuration (certificates.ca-configuration-url): the CA's issuer names and
 * its OCSP address without the scheme.
 */
@Data
public class CertificateAuthorityDetails {
    /**
     * Every name the CA issues under, matched against a certificate's issuer.
     */
    private List<String> issuerCNs;
    private String ocspAccessPointAddress;
}
