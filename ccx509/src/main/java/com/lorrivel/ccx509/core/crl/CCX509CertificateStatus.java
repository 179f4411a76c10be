/*
 * Holds the revocation verdict for one certificate, built from a CRL entry, from a CRL without an
 * entry for it, from a parsed OCSP response, or from none of these. Each constructor assigns every
 * final field exactly once: the verdict, the revocation reason and date, and the serial, issue
 * time and URL of the CRL behind it. Callers read the verdict through is_successful, is_revoked
 * and is_unknown and the details through the getters. The two static factories give statuses with
 * no source data.
 */
package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPException;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import ply.bouncycastle.asn1.ASN1Enumerated;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREnumerated;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERIA5String;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.ocsp.CertStatus;
import ply.bouncycastle.asn1.ocsp.CrlID;
import ply.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import ply.bouncycastle.asn1.ocsp.RevokedInfo;
import ply.bouncycastle.asn1.ocsp.SingleResponse;
import ply.bouncycastle.asn1.x509.CRLReason;
import ply.bouncycastle.asn1.x509.TBSCertList;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;

public class CCX509CertificateStatus {

    protected final CCX509Certificate cert;
    protected final CCX509Crl crl;

    /**
     * UNKNOWN when no source gave an answer, REVOKED for a revocation, VALID otherwise, including
     * removeFromCRL entries.
     */
    enum CertResult {UNKNOWN, REVOKED, VALID}

    private final CertResult certCheckResult;
    /**
     * Null when the source gave no reason; the CRL-entry path always stores one, using 0 when the
     * entry has none.
     */
    private final CRLReason reason;
    private final String crl_url;
    /**
     * Serial of the CRL consulted, taken from the CRL itself or from the CRL number in the OCSP
     * id-pkix-ocsp-crl extension.
     */
    private final BigInteger crl_serial;
    private final Date crl_time;
    private final Date revocation_date;
    private final BasicOcspResponse basicResponse;

    /**
     * Builds a fresh object on each call from the stored reason and date; either may be null, for
     * example for a VALID status from a CRL without an entry for the certificate.
     */
    public CCX509RevokedInfo getRevokedInfo() {
        if (reason != null) {
            return new CCX509RevokedInfo(reason, revocation_date);
        } else {
            return new CCX509RevokedInfo(null, revocation_date);
        }
    }

    /**
     * VALID with no CRL, OCSP or revocation data, for when no check was run.
     */
    public static CCX509CertificateStatus getUnverifiedButValidStatus(CCX509Certificate cert) {
        return new CCX509CertificateStatus(cert, true);
    }

    /**
     * UNKNOWN with every source field null.
     */
    public static CCX509CertificateStatus getCannotDetermineStatus(CCX509Certificate cert) {
        return new CCX509CertificateStatus(cert);
    }

    public BasicOcspResponse getOcspResponse() {
        return basicResponse;
    }

    public CCX509Certificate get_cert() {
        return cert;
    }

    public boolean is_successful() {
        if (certCheckResult == CertResult.VALID) {
            return true;
        }
        return false;
    }

    public boolean is_revoked() {
        if (certCheckResult == CertResult.REVOKED) {
            return true;
        }
        return false;
    }

    public boolean is_unknown() {
        if (certCheckResult == CertResult.UNKNOWN) {
            return true;
        }
        return false;
    }

    public String get_crl_url() {
        return crl_url;
    }

    public Date get_revocation_date() {
        return revocation_date;
    }

    /**
     * Returns 0 both when no reason is stored and when the stored code is 0.
     */
    public int get_revocation_reason() {
        return reason != null ? reason.getValue().intValue(): 0;
    }

    public BigInteger get_crl_serial() {
        return crl_serial;
    }

    public Date get_crl_time() {
        return crl_time;
    }

    /**
     * For CRL check
     */
    public CCX509CertificateStatus(CCX509Certificate cert, CCX509Crl crl, TBSCertList.CRLEntry crlentry) {
        this.cert = cert;
        this.crl = crl;
        this.basicResponse = null;

        // Taken from the entry before the reason is known, so a removeFromCRL entry keeps its date
        // too.
        revocation_date = crlentry.getRevocationDate().getDate();

        X509Extensions extensions = crlentry.getExtensions();
        // A missing extension block or reasonCode extension leaves the reason at 0.
        X509Extension ext = extensions != null ? extensions.getExtension(X509Extension.reasonCode) : null;

        int reason = 0;
        if (ext != null) {
            try {
                try {
                    // The parsed form is tried first; if it isn't an ASN1Enumerated, the raw
                    // extension octets are decoded as a DEREnumerated instead.
                    reason = ((ASN1Enumerated)ext.getParsedValue()).getValue().intValue();
                } catch(ClassCastException e) {
                    DEREnumerated codeval = new DEREnumerated(ext.getValue().getOctets());
                    reason = codeval.getValue().intValue();
                }
            } catch (NullPointerException | IllegalArgumentException e) {
                // leave 0
            }
        }
        // Always set on this path, so getRevokedInfo passes a non-null reason.
        this.reason = new CRLReason(reason);
        // The CRL's serial, thisUpdate time and source URL identify which CRL produced the
        // verdict.
        crl_serial  = crl.get_crl().get_serial();
        crl_time = crl.get_crl().getTBSCertList().getThisUpdate().getDate();
        crl_url = crl.get_url_string();

        // 8 = removeFromCRL
        if (reason == 8) { // CRL entry of revoked status is removed from CRL
            // The stored reason and revocation date stay set alongside this VALID result.
            certCheckResult = CertResult.VALID;
        } else {
            certCheckResult =  CertResult.REVOKED;
        }
    }

    /**
     * For CRL check (valid cert)
     *
     * @param cert
     * @param crl
     */
    public CCX509CertificateStatus(CCX509Certificate cert, CCX509Crl crl) {
        this.cert = cert;
        this.crl = crl;

        // No entry was given, so only the CRL's identity is recorded and the verdict is VALID.
        crl_serial = crl.get_crl().get_serial();
        crl_time = crl.get_crl().getTBSCertList().getThisUpdate().getDate();
        crl_url = crl.get_url_string();

        certCheckResult = CertResult.VALID;
        reason = null;
        revocation_date = null;
        basicResponse = null;
    }
    /**
     * Default
     */
    private CCX509CertificateStatus(CCX509Certificate cert) {
        this.cert = cert;
        this.crl = null;

        certCheckResult = CertResult.UNKNOWN;
        reason = null;

        crl_url = null;
        crl_serial = null;
        crl_time = null;

        revocation_date = null;
        basicResponse   = null;
    }
    private CCX509CertificateStatus(CCX509Certificate cert, boolean valid) {
        this.cert = cert;
        this.crl = null;

        certCheckResult = CertResult.VALID;
        reason = null;

        crl_url = null;
        crl_serial = null;
        crl_time = null;

        revocation_date = null;
        basicResponse   = null;
    }

    /**
     * For OCSP check
     */
    public CCX509CertificateStatus(CCX509Certificate certData, BasicOcspResponse sresp)   {
        this.cert = certData;
        this.crl = null;
        this.basicResponse = sresp;

        SingleResponse rs = null;
        try {
            // A lookup failure is treated like a response with no entry for this certificate.
            rs = sresp.getResponseForCert(certData);
        } catch (CCX509OCSPException e) {
            rs = null;
        }

        // Every final field must be assigned before returning, hence the explicit nulls;
        // basicResponse is kept even here.
        if (rs == null) {
            certCheckResult = CertResult.UNKNOWN;
            reason = null;

            crl_url = null;
            crl_serial = null;
            crl_time = null;
            revocation_date = null;
            return;
        }

        CertStatus cert_status = rs.getCertStatus();

        // OCSP CertStatus tags are 0 for good and 1 for revoked; anything else, such as 2 for
        // unknown, yields UNKNOWN.
        if(cert_status.getTagNo() == 0) {
            certCheckResult = CertResult.VALID;
            reason = null;
            revocation_date = null;
        } else if(1 == cert_status.getTagNo()) {
            RevokedInfo ri = (RevokedInfo)cert_status.getStatus();
            CRLReason reason = ri.getRevocationReason();

            // A revoked answer without a reason becomes code 0, and this must be assigned before
            // get_revocation_reason is called on the next line.
            this.reason = reason != null? reason: new CRLReason(0);
            if (get_revocation_reason() == 8) { // CRL entry of revoked status is removed from CRL
                certCheckResult = CertResult.VALID;
            } else {
                certCheckResult =  CertResult.REVOKED;
            }

            // A missing or unparsable time is logged and leaves the date null; the local variable
            // lets the final field be assigned once after the try.
            Date revocation_date = null;
            try {
                revocation_date = ri.getRevocationTime().getDate();
            } catch (NullPointerException | ParseException e) {
                DebugHelper.println("Invalid ocsp revocation date format: " + e.getLocalizedMessage());
            }
            this.revocation_date = revocation_date;
        } else {
            certCheckResult = CertResult.UNKNOWN;
            reason = null;
            revocation_date = null;
        }

        CrlID crl_id = null;
        X509Extensions extensions = rs.getSingleExtensions();
        if (extensions != null) {
            // Optional CrlID naming the CRL the responder used; a malformed value is logged and
            // treated as absent.
            X509Extension ext = extensions.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_crl);
            if (ext != null) {
                try {
                    crl_id = new CrlID((ASN1Sequence)X509Extension.convertValueToObject(ext));
                } catch (IllegalArgumentException | ClassCastException | NullPointerException e) {
                    DebugHelper.print("Invalid id-pkix-ocsp-crl extension format: " + e.getLocalizedMessage());
                }
            }
        }

        if (crl_id != null) {
            // Each CrlID part is copied on its own and set to null when absent.
            DERInteger crl_num = crl_id.getCrlNum();
            if (crl_num != null) {
                crl_serial = crl_num.getPositiveValue();
            } else {
                crl_serial = null;
            }

            DERGeneralizedTime crl_time = crl_id.getCrlTime();
            if (crl_time != null) {
                Date d = null;
                try {
                   // An unparsable time leaves crl_time null without logging.
                   d = crl_time.getDate();
                } catch (ParseException e) {
                    d = null;
                }
                this.crl_time = d;
            } else {
                this.crl_time = null;
            }

            DERIA5String crl_url = crl_id.getCrlUrl();
            if (crl_url != null) {
                this.crl_url = crl_url.getString();
            } else {
                this.crl_url = null;
            }
        } else {
            // No CrlID, so no CRL details.
            crl_url = null;
            crl_serial = null;
            crl_time = null;
        }
    }

}
