/*
 * Exposes certificate and CRL parsing through the JCE CertificateFactory SPI, so that code calling
 * CertificateFactory.getInstance gets this project's certificate and CRL types. A single
 * certificate is parsed by CCX509Certificate.getInstance, and a certificate list is parsed by
 * CertificateHelper.loadCertList. A single CRL is parsed as a DSTUCrl and wrapped in a HashedCrl.
 * Parse failures are rethrown as the checked JCE exceptions that the SPI declares.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.ccx509.CertificateListType;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crl.HashedCrl;
import com.lorrivel.ccx509.utils.CertificateHelper;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.util.Collection;
import java.util.Objects;

import ply.bouncycastle.asn1.dstu.DSTUCrl;

public class CipherJCECertificateFactorySpi extends CertificateFactorySpi {

    /**
     * A null stream throws NullPointerException rather than CertificateException. Only
     * IllegalArgumentException from the parser is wrapped, so other runtime exceptions reach the
     * caller unchanged.
     */
    public Certificate engineGenerateCertificate(InputStream inStream) throws CertificateException {
        Objects.requireNonNull(inStream);
        try {
            CCX509Certificate cert = CCX509Certificate.getInstance(inStream);
            return cert;
        } catch (IllegalArgumentException e) {
            throw new CertificateException("Error reading certificate from stream.", e);
        }
    }

    public Collection<? extends Certificate> engineGenerateCertificates(InputStream inStream) throws CertificateException {
        Objects.requireNonNull(inStream);
        try {
            // The list format is passed as UNKNOWN, so the caller does not fix it. The unchecked
            // cast narrows the helper's result to CCX509Certificate elements.
            Collection<? extends CCX509Certificate> certs = (Collection<? extends CCX509Certificate>) CertificateHelper.loadCertList(inStream, CertificateListType.UNKNOWN);
            return certs;
        } catch (IOException e) {
            throw new CertificateException("Error reading certificate list from stream.", e);
        }
    }

    public CRL engineGenerateCRL(InputStream inStream) throws CRLException {
        Objects.requireNonNull(inStream);
        // Every Exception from parsing or wrapping becomes a CRLException, and the cause's message
        // is appended to the text.
        try {
            DSTUCrl dstuCrl = DSTUCrl.getInstance(inStream);
            HashedCrl crl = new HashedCrl(dstuCrl);
            return crl;
        } catch (Exception e) {
            throw new CRLException("Error loading CRL from stream: " + e.getLocalizedMessage(), e);
        }
    }

    public Collection<? extends CRL> engineGenerateCRLs(InputStream inStream) throws CRLException {
        throw new CRLException("multiple CRL not supported yet.");
    }
}
