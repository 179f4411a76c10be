/*
 * Contract for a certificate source that returns the certificates matching a selector and is
 * closed when no longer needed.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;

import java.util.Set;

/**
 * Представляет хранилище сертификатов
 */
public  interface ICertStore {

    public Set<? extends CCX509Certificate> getCertificates(final CertificateSelector selector) throws CCX509CertificateLoadException, IllegalArgumentException;

    public void close();
}
