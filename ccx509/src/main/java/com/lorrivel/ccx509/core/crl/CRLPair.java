package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.util.Date;

import ply.bouncycastle.asn1.x509.CRLReason;

/**
 * Пара повного та дельта crl
 */
public class CRLPair {

    protected CCX509Crl complete_crl;
    protected CCX509Crl delta_crl;

    public CRLPair(CCX509Crl complete_crl, CCX509Crl delta_crl) {
        this.complete_crl = complete_crl;
        this.delta_crl = delta_crl;
    }

    public CCX509Crl get_complete_crl() {
        return complete_crl;
    }

    public CCX509Crl get_delta_crl() {
        return delta_crl;
    }

    /**
     * Проверяет статус сертификата в полном и дельта crl
     *
     * @param cert           сертификат
     * @param verify_date    дата, на которую проверяется валидность сертификата
     * @return статус сертификата
     */
    public CCX509CertificateStatus check_certificate(CCX509Certificate cert, Date verify_date) {

        CCX509RevokedInfo ri_delta = null;
        if (null != delta_crl) ri_delta = delta_crl.get_hashed_crl().check_certificate(cert, verify_date);
        CCX509RevokedInfo ri_complete = complete_crl.get_hashed_crl().check_certificate(cert, verify_date);

        // An entry in the delta CRL takes precedence over the complete CRL.
        if (ri_delta != null) { //в дельта crl сертифікат відкликаний
            // A removal in the delta with no entry in the complete CRL falls through and returns
            // the delta entry itself.
            if (ri_delta.getRevocationReason() == CRLReason.removeFromCRL && ri_complete != null) {
                // сертифікат вилучено із списку відкликаних у дельта crl,
                // тому сертифікат вважається невідкликаним
                return new CCX509CertificateStatus(cert, delta_crl);
            }
            return new CCX509CertificateStatus(cert, delta_crl, ri_delta.get_crl_entry());
        }
        else if (ri_complete != null) { //в полном crl сертификат отозван
            return new CCX509CertificateStatus(cert, complete_crl, ri_complete.get_crl_entry());
        }
        else if (null != delta_crl) {
            return new CCX509CertificateStatus(cert, delta_crl);
        }
        else {
            return new CCX509CertificateStatus(cert, complete_crl);
        }

    }

}
