/*
 * Indexes the revoked entries of one DSTU CRL by serial number, so that the entry that applies to
 * a certificate at a given moment can be found. The constructor fills the map once,
 * checkCertificate only reads it, and close discards it, so close must be the last call.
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

public class CCX509CRLProvider implements ICRLProvider
{
    /**
     * Maps a serial number to its CRL entries in CRL order; one serial may carry several entries.
     */
    private Hashtable<BigInteger, Vector<CCX509RevokedInfo>> crl_entries =
        new Hashtable<BigInteger, Vector<CCX509RevokedInfo>>();

    public CCX509CRLProvider(DSTUCrl crl)
        throws CCX509CRLException
    {
        TBSCertList.CRLEntry[] revoked = crl.getRevokedCertificates();

        BigInteger revoked_serial;
        Vector<CCX509RevokedInfo> list;

        for (TBSCertList.CRLEntry entry : revoked) {
            // Keys use the entry serial's positive value.
            revoked_serial = entry.getUserCertificate().getPositiveValue();
            list = crl_entries.get(revoked_serial);

            if (null == list) {
                list = new Vector<CCX509RevokedInfo>();
                list.add(new CCX509RevokedInfo(entry));
                crl_entries.put(revoked_serial, list);
            } else {
                list.add(new CCX509RevokedInfo(entry));
            }
        }
    }

    @Override
    public CCX509RevokedInfo checkCertificate(CCX509Certificate cert, Date date)
        throws CCX509Exception
    {
        BigInteger serial = cert.getCertificate().getSerialNumber();

        Vector<CCX509RevokedInfo> list = crl_entries.get(serial);

        if (null == list || 0 == list.size())
            return null;

        ListIterator<CCX509RevokedInfo> iterator;
        // Starting at the end walks the entries backwards, so an entry that comes later in the CRL
        // is examined before an earlier one for the same serial.
        iterator = list.listIterator(list.size());
        CCX509RevokedInfo ri;

        do
        {
            ri = iterator.previous();
            int reason = ri.getRevocationReason();

            // Entries with reason code 10 or 2 are returned whatever their revocation date.
            if (reason == 10 || reason == 2) {
                return ri;
            }

            // Any other entry applies only if the certificate was revoked at or before date; a
            // query at exactly the revocation time returns the entry.
            if (!ri.getRevocationDate().after(date))
                return ri;
        } while (iterator.hasPrevious());

        // Reached when every entry is dated after date, meaning the certificate was not yet
        // revoked at that moment.
        return null;
    }

    @Override
    public void close() {
        // The null check makes a second close a no-op; calling checkCertificate after close would
        // fail on the null map.
        if (crl_entries != null) {
            this.crl_entries.clear();
            this.crl_entries = null;
        }
    }
}
