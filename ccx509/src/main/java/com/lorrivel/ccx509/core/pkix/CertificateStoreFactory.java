/*
 * Creates a certificate store from source settings. The only settings type handled is the OCSP
 * one, which yields an IITOcspCertStore built from its URL, the given issuer set and the
 * configuration.
 */
package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.CertificateSourceProperties;
import com.lorrivel.ccx509.IITOcspCertificateSourceProperties;
import com.lorrivel.ccx509.core.certs.ICertStore;
import com.lorrivel.ccx509.core.certs.IITOcspCertStore;
import com.lorrivel.ccx509.core.config.CCX509Config;

import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class CertificateStoreFactory {

    /**
     * Prevents instantiation; the class offers only the static getInstance.
     */
    private CertificateStoreFactory() {
    }

    /**
     * A null props throws NullPointerException naming the parameter. Any properties object that is
     * not an IITOcspCertificateSourceProperties is rejected with an IllegalArgumentException
     * naming its class, so a new source type needs its own branch here.
     */
    public static ICertStore getInstance(CertificateSourceProperties props, Set<? extends X500Principal> supportedIssuers, CCX509Config config) {
        if (props == null) {
            throw new NullPointerException("props");
        }
        if (props instanceof IITOcspCertificateSourceProperties) {
            IITOcspCertificateSourceProperties ocspProps = (IITOcspCertificateSourceProperties) props;
            String url = ocspProps.getUrl();
            ICertStore certStore = new IITOcspCertStore(url, supportedIssuers, config);
            return certStore;
        }
        throw new IllegalArgumentException("Непідтримуваний тип джерела сертифікатів: " + props.getClass().getName());
    }
}
