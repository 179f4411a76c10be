/*
 * Indexes a DSTU CRL's revoked entries by certificate serial number and answers whether a given
 * certificate counts as revoked at a given date. The constructor walks the CRL once to fill the
 * table, checkCertificate only reads it, and close empties and drops it, so lookups belong before
 * close.
 */
package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.math.BigInteger;
import java.util.Date;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Vector;

import ply.bouncycastle.asn1.dstu.DSTUCrl;
import ply.bouncycastle.asn1.x509.TBSCertList;

public class CCX509CRLProvider implements ICRLProvider {

    /**
     * Maps each serial to every entry listed for it, kept in CRL order; a serial listed more than
     * once gets several entries.
     */
    private Hashtable<BigInteger, Vector<CCX509RevokedInfo>> crl_entries = new Hashtable<BigInteger, Vector<CCX509RevokedInfo>>();

    public CCX509CRLProvider(DSTUCrl crl) throws CCX509CRLException {
        TBSCertList.CRLEntry[] revoked = crl.getRevokedCertificates();

        for(TBSCertList.CRLEntry entry: revoked) {
            BigInteger revoked_serial = entry.getUserCertificate().getPositiveValue();

            Vector<CCX509RevokedInfo> list = crl_entries.get(revoked_serial);

            if(list == null) {
                list = new Vector<CCX509RevokedInfo>();
                list.add(new CCX509RevokedInfo(entry));
                crl_entries.put(revoked_serial, list);
            } else {
                list.add(new CCX509RevokedInfo(entry));
            }
        }
    }


    @Override
    public CCX509RevokedInfo checkCertificate(CCX509Certificate cert, Date date) throws CCX509Exception {
        BigInteger serial = cert.getCertificate().getSerialNumber();

        Vector<CCX509RevokedInfo> list = crl_entries.get(serial);
        if(list == null || list.size() == 0) return null;

        // Walks the last-listed entry first. Example: entries A (reason 1, dated t=3) then B
        // (reason 0, t=9), checked at t=5: B is later than 5 so it is skipped, A is not, so A is
        // returned; with no match the result is null.
        for(ListIterator<CCX509RevokedInfo> en = list.listIterator(list.size()); en.hasPrevious(); ) {
            CCX509RevokedInfo r = en.previous();

            int reason = r.getRevocationReason();

            // aACompromise (10) and cACompromise (2) count regardless of revocation date
            if(reason == 10
                    || reason == 2)
                return r;

            if (!r.getRevocationDate().after(date)) return r;
        }
        return null;
    }

    @Override
    public void close() {
        if(crl_entries != null) {
            crl_entries.clear();
            crl_entries = null;
        }
    }
}
