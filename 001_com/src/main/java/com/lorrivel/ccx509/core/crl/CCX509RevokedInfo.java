/*
 * Holds when and why one certificate was revoked. It can be built from a CRL entry, from a reason
 * and date given directly, or from an OCSP RevokedInfo. Only the CRL-entry path keeps the entry
 * itself and parses the reasonCode extension, falling back to the unspecified reason when that
 * extension is missing or cannot be read. getRevocationReason turns the stored reason into an int,
 * and toString formats the date and a Ukrainian reason text from it.
 */
package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.CCX509Exception;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import ply.bouncycastle.asn1.ASN1Enumerated;
import ply.bouncycastle.asn1.DEREnumerated;
import ply.bouncycastle.asn1.ocsp.RevokedInfo;
import ply.bouncycastle.asn1.x509.CRLReason;
import ply.bouncycastle.asn1.x509.TBSCertList;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;

/**
 * Інформація про скасування певного сертифіката
 */
public class CCX509RevokedInfo {
    private Date revocation_date;
    private CRLReason reason;

    /**
     * Set only by the CRL-entry constructor; the other two leave it null, so get_crl_entry returns
     * null for them.
     */
    protected TBSCertList.CRLEntry crl_entry;

    public CCX509RevokedInfo(TBSCertList.CRLEntry crlentry) {
        this.crl_entry = crlentry;

        this.revocation_date = crlentry.getRevocationDate().getDate();
        X509Extensions extensions = crlentry.getExtensions();
        if (extensions != null) {
            X509Extension ext = extensions.getExtension(X509Extension.reasonCode);
            if (ext != null) {
                try {
                    try {
                        // The cast throws ClassCastException when the extension value parses to
                        // some other ASN.1 type, and the inner catch then builds the enumeration
                        // from the raw octets instead.
                        ASN1Enumerated en = (ASN1Enumerated) ext.getParsedValue();
                        reason = new CRLReason(en);
                    }
                    catch (ClassCastException e) {
                        //некоректний асн1 формат вміста кода причини
                        DEREnumerated en = new DEREnumerated(ext.getValue().getOctets());
                        reason = new CRLReason(en);
                    }
                }
                catch (ClassCastException | NullPointerException | IllegalArgumentException e) {
                    // Reached when the fallback in the inner catch also fails, or a null value or
                    // illegal enumeration turns up, so these errors fall back to unspecified
                    // instead of stopping construction.
                    reason = new CRLReason(CRLReason.unspecified); //не указана причина
                }
            }
            else {
                reason = new CRLReason(CRLReason.unspecified); //не указана причина
            }
        }
        else {
            reason = new CRLReason(CRLReason.unspecified); //не указана причина
        }
    }

    public CCX509RevokedInfo(CRLReason reason, Date revocation_date) {
        this.reason = reason;
        this.revocation_date = revocation_date;
    }

    public CCX509RevokedInfo(RevokedInfo ri) throws CCX509Exception {
        try {
            revocation_date = ri.getRevocationTime().getDate();
            reason = ri.getRevocationReason();
        }
        catch (ParseException e) {
            // A ParseException from reading the revocation time becomes a CCX509Exception, so
            // callers handle a single exception type.
            throw new CCX509Exception("Неприпустимий формат дати відклику сертифіката.");
        }
    }

    public TBSCertList.CRLEntry get_crl_entry() {
        return crl_entry;
    }

    public Date getRevocationDate() {
        return revocation_date;
    }

    public int getRevocationReason() {
        // A null reason, which the reason-and-date constructor can store, yields unspecified.
        return (reason != null) ? reason.getValue().intValue() : CRLReason.unspecified;
    }

    @Override
    public String toString() {
        int reasonCode = getRevocationReason();
        String sReason;
        switch (reasonCode) {
            case CRLReason.unspecified:
                sReason = "причину відкликання не зазначено";
                break;
            case CRLReason.keyCompromise:
                sReason = "компрометація особистого ключа";
                break;
            case CRLReason.cACompromise:
                sReason = "компрометація особистого ключа ЦСК";
                break;
            case CRLReason.affiliationChanged:
                sReason = "зміна власника";
                break;
            case CRLReason.superseded:
                sReason = "сертифікат був замінений новим";
                break;
            case CRLReason.cessationOfOperation:
                sReason = "припинення операцій з сертифікатом";
                break;
            case CRLReason.certificateHold:
                sReason = "дію сертифікату призупинено";
                break;
            case CRLReason.removeFromCRL:
                sReason = "видалений із списку (розблокован)";
                break;
            case CRLReason.privilegeWithdrawn:
                sReason = "відкликання повноважень";
                break;
            case CRLReason.aACompromise:
                sReason = "компрометація";
                break;
            default:
                // Codes without a case here, such as values outside the listed CRLReason
                // constants, are shown by their number.
                sReason = "код відкликання " + reasonCode;
        }
        // Uses a short date with a medium time in the default locale, so the text differs between
        // systems; revocation_date must not be null here or format throws.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        String dateStr = df.format(revocation_date);
        String s = String.format("Використання сертифіката заборонено %s. Причина: %s.", dateStr, sReason);
        return s;
    }

}
