/*
 * Holds one certificate, either an X.509 certificate for RSA and DSTU types or an NBU DTO, and
 * reports its subject and issuer names by switching on certificateType. Only the field matching
 * the type is read, so the other may stay null. A null certificateType makes either getter throw
 * NullPointerException.
 */
package com.jalrero.cloud.barscryptor.client.domain;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.jalrero.cloud.barscryptor.client.crypto.util.CertUtils;
import com.jalrero.cloud.barscryptor.client.dto.NbuCertificate;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import sun.security.x509.X500Name;

@Builder
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class CertificateInfo {

    private CertificateTypes certificateType;
    private CCX509Certificate ccx509Certificate;
    private NbuCertificate nbuCertificate;

    /**
     * RSA and DSTU render the X.500 subject to a string and pass it through CertUtils.getCertInfo.
     * NBU returns the DTO's private key name instead.
     */
    public String getSubjectName() {

        String usedAlgo = null;
        switch (certificateType) {

            case RSA:
            case DSTU:
                X500Name issuerString = X500Name.asX500Name(ccx509Certificate.getSubjectX500Principal());
                usedAlgo = CertUtils.getCertInfo( issuerString.toString() );
                break;

            case NBU:
                usedAlgo = nbuCertificate.getPrivateKeyName();
                break;
        }

        return usedAlgo;
    }

    /**
     * Same dispatch as getSubjectName, but reads the issuer principal or the NBU issuer name.
     */
    public String getIssuerName() {

        String usedAlgo = null;
        switch (certificateType) {

            case RSA:
            case DSTU:
                X500Name issuerString = X500Name.asX500Name(ccx509Certificate.getIssuerX500Principal());
                usedAlgo = CertUtils.getCertInfo( issuerString.toString() );
                break;

            case NBU:
                usedAlgo = nbuCertificate.getIssuerName();
                break;
        }

        return usedAlgo;
    }
}
