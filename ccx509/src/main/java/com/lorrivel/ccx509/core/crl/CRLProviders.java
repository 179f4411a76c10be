/*
 * Asks each provider in the list, in order, whether a certificate is revoked, and itself acts as
 * one provider. An answer with any reason other than certificateHold or removeFromCRL is returned
 * at once. Hold and removal answers are kept, and the one with the latest revocation date decides:
 * a hold is returned, while a removal means null.
 */
package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.util.Date;
import java.util.Vector;

import ply.bouncycastle.asn1.x509.CRLReason;

/**
 * Перелік провайдерів актуальних CRL
 */
public class CRLProviders extends Vector<ICRLProvider> implements ICRLProvider {

    @Override
    public void close() {
    }

    @Override
    public CCX509RevokedInfo checkCertificate(CCX509Certificate cert, Date verify_date) throws CCX509Exception {
        CCX509RevokedInfo latest = null;
        for (int index = 0; index < this.elementCount; index++) {
            ICRLProvider provider = elementAt(index);
            // An exception from any provider ends the loop and propagates.
            CCX509RevokedInfo ri = provider.checkCertificate(cert, verify_date);
            if (ri != null) {
                switch (ri.getRevocationReason()) {
                    case CRLReason.certificateHold: //действие сертификата приостановлено
                    case CRLReason.removeFromCRL: //сертификат удалён из списка отозванных
                        if (latest != null) {
                            //берётся более поздняя информация
                            if (ri.getRevocationDate().after(latest.getRevocationDate())) {
                                latest = ri;
                            }
                        } else {
                            latest = ri;
                        }
                        continue;
                    default:
                        //сертификат отозван
                        return ri;
                }
            }
        }
        //Последняя информация о приостановке, если сертификат не был удалён из списка
        if (latest != null && latest.getRevocationReason() != CRLReason.removeFromCRL) {
            return latest;
        }
        return null;
    }
}
