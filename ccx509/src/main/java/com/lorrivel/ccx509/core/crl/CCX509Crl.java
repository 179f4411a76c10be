/*
 * Wraps a DSTU CRL with the URL it came from and a HashedCrl built from it for revocation lookups.
 * Identity rests on the CRL's issuer and serial, so equals and hashCode let two copies of the same
 * CRL, even from different URLs, act as one key.
 */
package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.util.Date;

import ply.bouncycastle.asn1.dstu.DSTUCrl;

public class CCX509Crl {

    private int hash_code;

    private HashedCrl hashed_crl;
    private DSTUCrl crl;
    private String url;

    public CCX509Crl(String url, DSTUCrl crl) {
        this.url  = url;
        this.crl  = crl;
        this.hashed_crl = new HashedCrl(crl);

        // Computed once from the same issuer and serial that equals compares; for example, issuer
        // hash 7 and serial hash 3 give 220.
        hash_code = crl.getTBSCertList().getIssuer().hashCode() * 31
                + crl.get_serial().hashCode();
    }

    public DSTUCrl get_crl() {
        return crl;
    }
    public HashedCrl get_hashed_crl() {
        return hashed_crl;
    }

    public String get_url_string() {
        return url;
    }

    public CCX509RevokedInfo check_certificate(CCX509Certificate cert, Date date) {
        return hashed_crl.check_certificate(cert, date);
    }

    @Override
    public boolean equals(Object obj) {
        DSTUCrl rh_crl;

        if (obj instanceof CCX509Crl) {
            rh_crl = ((CCX509Crl) obj).get_crl();
        } else if (obj instanceof DSTUCrl) {
            rh_crl = (DSTUCrl) obj;
        } else return false;

        if (crl.getTBSCertList().getIssuer().equals(rh_crl.getTBSCertList().getIssuer())
                && crl.get_serial().equals(rh_crl.get_serial())) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return hash_code;
    }
}
