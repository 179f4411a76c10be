/*
 * Holds the immutable result of checking one certificate's revocation status. It can be built from
 * a CRL entry that names the certificate, from a CRL that does not list it, from an OCSP basic
 * response, or with no source at all. Each constructor assigns every final field: the outcome
 * (VALID, REVOKED or UNKNOWN), the revocation reason and date, the CRL serial, time and URL, and
 * the thisUpdate, nextUpdate and production times. Fields the chosen source cannot supply stay
 * null. Two static factories expose the private sourceless constructors, and callers read the
 * outcome through is_successful, is_revoked and is_unknown.
 */
package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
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
import ply.bouncycastle.asn1.x509.Time;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;

public class CCX509CertificateStatus
{
    /**
     * Exactly one of these outcomes is set per instance; is_successful, is_revoked and is_unknown
     * each test one of them.
     */
    enum CertResult {UNKNOWN, REVOKED, VALID};

    private final CertResult certCheckResult;
    protected final CCX509Certificate cert;
    protected final CCX509Crl crl;

    /**
     * These three CRL fields come from the CRL itself, from the OCSP id-pkix-ocsp-crl extension,
     * or stay null when neither supplies them.
     */
    private final String crl_url;
    private final BigInteger crl_serial;
    private final Date crl_time;

    private final Date revocation_date;
    /**
     * Non-null after every CRL-entry construction; in the OCSP revoked branch a missing reason
     * becomes CRLReason(0); null in all other cases.
     */
    private final CRLReason reason;

    /**
     * Set only by the OCSP constructor, and kept even when the response has no entry for this
     * certificate.
     */
    private final BasicOcspResponse basicResponse;

    /**
     * Comes from the OCSP response; every other constructor stamps the construction time instead.
     */
    private final Date producedAtTime;
    private final Date thisUpdate;
    private final Date nextUpdate;

    /**
     * Builds a new CCX509RevokedInfo on each call. For VALID and UNKNOWN results built without a
     * revocation, both reason and date are null. After an OCSP revocation whose time could not be
     * parsed, the date alone is null.
     */
    public CCX509RevokedInfo getRevokedInfo()
    {
        if (null != reason)
            return new CCX509RevokedInfo(reason, revocation_date);

        /* Причина отзыва неизвестна */
        return new CCX509RevokedInfo(null, revocation_date);
    }

    /**
     * Gives a VALID result that carries no CRL or OCSP data, so every source field is null.
     */
    public static CCX509CertificateStatus getUnverifiedButValidStatus(CCX509Certificate cert)
    {
        return new CCX509CertificateStatus(cert, true);
    }

    /**
     * Gives an UNKNOWN result with every source field null.
     */
    public static CCX509CertificateStatus getCannotDetermineStatus(CCX509Certificate cert)
    {
        return new CCX509CertificateStatus(cert);
    }

    public BasicOcspResponse getOcspResponse()
    {
        return basicResponse;
    }

    /**
     * Возвращает {@link CCX509Certificate} связанный с данным
     * {@link CCX509CertificateStatus}.
     */
    public CCX509Certificate get_cert()
    {
        return cert;
    }

    /**
     * Возвращает true, если сертификат считается действительным (не отозван).
     */
    public boolean is_successful()
    {
        return certCheckResult == CertResult.VALID;
    }

    /**
     * Возвращает true, если сертификат был отозван.
     */
    public boolean is_revoked()
    {
        return certCheckResult == CertResult.REVOKED;
    }

    public boolean is_unknown()
    {
        return certCheckResult == CertResult.UNKNOWN;
    }

    /**
     * Возвращает URL CRL, использованного для проверки.
     */
    public String get_crl_url()
    {
        return this.crl_url;
    }

    /**
     * Возвращает время отзыва сертификата, если сертификат отозван, иначе
     * возвращает null.
     */
    public Date get_revocation_date()
    {
        return this.revocation_date;
    }

    /**
     * Возвращает код причины отзыва сертификата указанный в соответствующем
     * {@link CRLReason}, если {@link CRLReason} существует, иначе
     * возвращает 0.
     */
    public int get_revocation_reason()
    {
        // After a CRL entry without a readable reason code this returns 0, because that
        // constructor stores CRLReason(0) rather than null.
        return reason != null ? this.reason.getValue().intValue() : 0;
    }

    /**
     * Порядковый номер соответствующего CRL.
     */
    public BigInteger get_crl_serial()
    {
        return this.crl_serial;
    }

    /**
     * Время соответствующего CRL.
     */
    public Date get_crl_time()
    {
        return this.crl_time;
    }

    public Date getThisUpdate() {
        return this.thisUpdate;
    }

    public Date getNextUpdate() {
        return this.nextUpdate;
    }

    public Date getProduceAt() {
        return this.producedAtTime;
    }

    /**
     * Used when the CRL lists the certificate. The reason code is read from the entry's extension,
     * the CRL's serial, time, URL and update times are copied, and the outcome is derived from the
     * reason code.
     */
    public CCX509CertificateStatus(CCX509Certificate cert, CCX509Crl crl,
                                   TBSCertList.CRLEntry crlentry)
    {
        this.cert = cert;
        this.crl = crl;

        this.basicResponse = null;

        this.revocation_date = crlentry.getRevocationDate().getDate();
        // A CRL records no production time, so the construction moment is used.
        this.producedAtTime = new Date();

        X509Extensions extensions = crlentry.getExtensions();
        int reason;

        // An entry without extensions is handled like one without a reason code.
        X509Extension ext = (null != extensions)
            ? extensions.getExtension(X509Extension.reasonCode) : null;

        if (null != ext)
        {
            try
            {
                try
                {
                    // The parsed value is normally an ASN1Enumerated. If it has another type, the
                    // ClassCastException path decodes the raw extension octets as an enumerated
                    // value instead.
                    reason = ((ASN1Enumerated)ext.getParsedValue())
                        .getValue().intValue();
                }
                catch (ClassCastException e)
                {
                    /* Разбираем значение расширения напрямую */
                    reason = new DEREnumerated(ext.getValue().getOctets())
                        .getValue().intValue();
                }
            }
            catch (NullPointerException | IllegalArgumentException e)
            {
                // A reason code that is missing or cannot be decoded falls back to 0, so parsing
                // never aborts construction.
                reason = 0;
            }
        }
        else
        {
            reason = 0;
        }

        this.reason = new CRLReason(reason);

        /* Номер CRL, из которого извлечена информация */
        this.crl_serial = crl.get_crl().get_serial();

        /* Время CRL */
        this.crl_time = crl.get_crl().getTBSCertList().getThisUpdate().getDate();

        /* URL CRL */
        this.crl_url = crl.get_url_string();

        // Holds the same value as crl_time: the CRL's own thisUpdate.
        this.thisUpdate = crl.get_crl().getTBSCertList().getThisUpdate().getDate();

        // nextUpdate is optional in a CRL and stays null when absent.
        Time derNextUpdate = crl.get_crl().getTBSCertList().getNextUpdate();
        if (null != derNextUpdate) {
            this.nextUpdate = derNextUpdate.getDate();
        } else {
            this.nextUpdate = null;
        }

        /* После всего, установим результат проверки сертификата */
        if (reason == 8) {
            // Reason code 8, the removeFromCRL value of CRLReason, treats the certificate as valid
            // again. Any other code gives REVOKED, including 0 from a missing extension.
            this.certCheckResult = CertResult.VALID;
        } else {
            this.certCheckResult = CertResult.REVOKED;
        }
    }

    /**
     * Used when the CRL was checked and does not list the certificate: the result is VALID, the
     * CRL details are recorded, and there is no reason or revocation date.
     */
    public CCX509CertificateStatus(CCX509Certificate cert, CCX509Crl crl)
    {
        this.cert = cert;
        this.crl = crl;

        /* Номер CRL, из которого извлечена информация */
        this.crl_serial = crl.get_crl().get_serial();

        /* Время CRL */
        this.crl_time = crl.get_crl().getTBSCertList().getThisUpdate().getDate();

        /* URL CRL */
        this.crl_url = crl.get_url_string();

        this.thisUpdate = crl.get_crl().getTBSCertList().getThisUpdate().getDate();

        Time derNextUpdate = crl.get_crl().getTBSCertList().getNextUpdate();
        if (null != derNextUpdate) {
            this.nextUpdate = derNextUpdate.getDate();
        } else {
            this.nextUpdate = null;
        }

        this.producedAtTime = new Date();
        this.certCheckResult = CertResult.VALID;

        this.reason = null;
        this.revocation_date = null;

        this.basicResponse = null;
    }

    private CCX509CertificateStatus(CCX509Certificate cert)
    {
        this.cert = cert;
        this.crl = null;

        this.thisUpdate = null;
        this.nextUpdate = null;
        this.producedAtTime = new Date();
        this.certCheckResult = CertResult.UNKNOWN;

        this.reason = null;
        this.crl_url = null;
        this.crl_serial = null;
        this.crl_time = null;
        this.revocation_date = null;

        this.basicResponse = null;
    }

    /**
     * Always produces VALID; the boolean only gives this constructor a signature distinct from the
     * UNKNOWN one.
     */
    private CCX509CertificateStatus(CCX509Certificate cert, boolean valid)
    {
        this.cert = cert;
        this.crl = null;

        this.thisUpdate = null;
        this.nextUpdate = null;
        this.producedAtTime = new Date();
        this.certCheckResult = CertResult.VALID;

        this.reason = null;
        this.crl_url = null;
        this.crl_serial = null;
        this.crl_time = null;
        this.revocation_date = null;

        this.basicResponse = null;
    }

    /**
     * Takes the result from the single response for this certificate. Its CertStatus tag gives the
     * outcome, and an optional id-pkix-ocsp-crl extension supplies the CRL details. Only an
     * unparseable thisUpdate or nextUpdate throws.
     */
    public CCX509CertificateStatus(CCX509Certificate cert, BasicOcspResponse basicResp)
        throws CCX509InvalidFormatException
    {
        this.cert = cert;
        this.crl = null;

        this.basicResponse = basicResp;

        // Assigned before the lookup, so even an UNKNOWN result keeps the response's production
        // time.
        this.producedAtTime = basicResp.getProducedAt();

        SingleResponse rs = null;
        try {
            // A lookup failure is treated exactly like a response that has no entry for this
            // certificate.
            rs = basicResp.getResponseForCert(cert);
        } catch (CCX509OCSPException e) {
            rs = null;
        }

        // Because the fields are final, this early return must assign every one not yet set.
        if (null == rs) {
            /* Ответ на этот сертификат отсутствует */
            this.certCheckResult = CertResult.UNKNOWN;
            this.reason = null;
            this.crl_url = null;
            this.crl_serial = null;
            this.crl_time = null;
            this.revocation_date = null;
            this.thisUpdate = null;
            this.nextUpdate = null;
            return;
        }

        CertStatus cert_status = rs.getCertStatus();

        DERGeneralizedTime derThisUpdate = rs.getThisUpdate();
        DERGeneralizedTime derNextUpdate = rs.getNextUpdate();

        try {
            // Unlike the CRL and revocation times, an unparseable thisUpdate is fatal and is
            // rethrown as CCX509InvalidFormatException.
            thisUpdate = derThisUpdate.getDate();
        } catch (ParseException e) {
            throw new CCX509InvalidFormatException(String.format(
                    "Помилка у форматі thisUpdate (%s): %s",
                    derThisUpdate.getTimeString(),
                    e.getLocalizedMessage()), e);
        }

        try {
            if (null != derNextUpdate) {
                nextUpdate = derNextUpdate.getDate();
            } else {
                nextUpdate = null;
            }
        } catch (ParseException e) {
            throw new CCX509InvalidFormatException(String.format(
                    "Помилка у форматі nextUpdate (%s): %s",
                    derNextUpdate.getTimeString(),
                    e.getLocalizedMessage()), e);
        }

        // CertStatus tag 0 means good, 1 means revoked, and any other tag is treated as unknown.
        if (0 == cert_status.getTagNo())
        {
            /* Статус корректный */

            certCheckResult = CertResult.VALID;

            this.reason = null;
            this.revocation_date = null;
        }
        else if (1 == cert_status.getTagNo())
        {
            /* Сертификат отозван */

            RevokedInfo ri = (RevokedInfo)cert_status.getStatus();

            CRLReason reason = ri.getRevocationReason();
            // A missing reason is stored as CRLReason(0), so get_revocation_reason returns 0 and
            // getRevokedInfo gets a non-null reason.
            this.reason = (reason != null) ? reason : new CRLReason(0);

            // removeFromCRL counts as VALID even though the response says revoked, yet the reason
            // and date are still recorded.
            if (get_revocation_reason() == CRLReason.removeFromCRL)
                certCheckResult = CertResult.VALID;
            else
                certCheckResult = CertResult.REVOKED;

            Date revocation_date;
            try
            {
                // A missing or unparseable revocation time is only logged and leaves the date
                // null; it does not change the outcome.
                revocation_date = ri.getRevocationTime().getDate();
            }
            catch (NullPointerException | ParseException e)
            {
                /* Форматирование времени отзыва является некритичной операцией */
                DebugHelper.println("Invalid ocsp revocation date format: " +
                    e.getLocalizedMessage());
                revocation_date = null;
            }

            this.revocation_date = revocation_date;
        }
        else
        {
            /* cert_status = unknown */

            certCheckResult = CertResult.UNKNOWN;

            this.reason = null;
            this.revocation_date = null;
        }

        CrlID crl_id = null;

        // The CRL details come from the single response's extensions and are independent of the
        // certificate outcome.
        X509Extensions extensions = rs.getSingleExtensions();

        if (null != extensions)
        {
            /* Извлечем информацию о CRL, если таковая имеется */

            X509Extension ext = extensions.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_crl);

            if (null != ext)
            {
                try
                {
                    // A malformed extension is logged and ignored, which leaves crl_id null and
                    // all three CRL fields null.
                    crl_id = new CrlID((ASN1Sequence)X509Extension.convertValueToObject(ext));
                }
                catch (IllegalArgumentException | ClassCastException | NullPointerException e)
                {
                    DebugHelper.print("Invalid id-pkix-ocsp-crl extension format: " +
                        e.getLocalizedMessage());
                }
            }
        }

        if (null != crl_id)
        {
            DERInteger crl_num = crl_id.getCrlNum();
            // Uses the positive value of the CRL number, or null when the CrlID omits it.
            this.crl_serial = (null != crl_num) ? crl_num.getPositiveValue() : null;

            Date d;

            DERGeneralizedTime crl_time = crl_id.getCrlTime();
            if (null != crl_time)
            {
                try
                {
                    d = crl_time.getDate();
                }
                catch (ParseException e)
                {
                    // An unparseable CRL time gives null instead of an exception, because CRL
                    // details are optional here.
                    d = null;
                }

                this.crl_time = d;
            }
            else
            {
                this.crl_time = null;
            }

            DERIA5String crl_url = crl_id.getCrlUrl();
            if (null != crl_url)
            {
                // Takes the URL text from the IA5String as it stands.
                this.crl_url = crl_url.getString();
            }
            else
            {
                this.crl_url = null;
            }
        }
        else
        {
            /* Информация о CRL в ответе отсутствует */
            this.crl_url = null;
            // Without a CrlID none of the CRL details exist, so all three stay null.
            this.crl_serial = null;
            this.crl_time = null;
        }
    }

}
