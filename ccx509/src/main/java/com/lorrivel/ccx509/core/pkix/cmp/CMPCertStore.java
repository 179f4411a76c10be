/*
 * Certificate store backed by a remote CMP server whose address is fixed at construction.
 * Certificate lookups send the selector's subject key identifier through IITCMPCertRequestor and
 * filter the returned set with the same selector, while CRL and active-ID queries return nothing.
 */
package com.lorrivel.ccx509.core.pkix.cmp;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateSelector;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.ICertStore;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crl.CCX509CRLException;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import ply.bouncycastle.asn1.dstu.DSTUCrl;

public class CMPCertStore implements ICertStore {
    private final String cmpServerUrl;

    public CMPCertStore(String cmpServerUrl) {
        // A null address is rejected at once rather than failing later inside a lookup.
        if (cmpServerUrl == null)
            throw new NullPointerException();
        this.cmpServerUrl = cmpServerUrl;
    }

    @Override
    public Collection<KeyIdentifier> findActiveCertificateIDs(CCX509CertificateSelector sel)
            throws CCX509CertificateLoadException {
        return Collections.emptyList();
    }

    @Override
    public DSTUCrl getCRL() throws CCX509CRLException {
        return null;
    }

    @Override
    public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector)
            throws CCX509CertificateLoadException, IllegalArgumentException {
        KeyIdentifier keyId = selector.getSubjectKeyId();
        // Only lookups by subject key identifier are supported; a selector without one yields an
        // empty set without contacting the server.
        if (keyId == null)
            return Collections.emptySet();

        // ask the cmp server.
        try {
            Set<? extends CCX509Certificate> certList = IITCMPCertRequestor.loadCertificates(this.cmpServerUrl, keyId);
            // The server may return certificates that fail the selector's other criteria, so the
            // result is narrowed again here.
            Set<? extends CCX509Certificate> matches = selector.getMatches(certList);
            return matches;
        } catch (IOException e) {
            // Network and reply-format failures reach callers as a load exception wrapping the
            // IOException.
            throw new CCX509CertificateLoadException(e);
        }
    }

    @Override
    public void close() {
    }

}
