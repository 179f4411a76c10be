/*
 * Holds the date and reason of one certificate revocation and renders them as a Ukrainian message.
 * Values come from a CRL entry, from a reason and date passed directly, or from an OCSP
 * RevokedInfo; only the CRL-entry constructor keeps the entry itself, which get_crl_entry returns
 * and CRLPair passes on to the certificate status. toString reads the reason through
 * getRevocationReason, so a missing reason prints as code 0.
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
 * Класс для доступа к информации об отзыве сертификата.
 */
public class CCX509RevokedInfo {

    private Date revocation_date;

    private CRLReason reason;

    protected TBSCertList.CRLEntry crl_entry;

    /**
     * DateFormat is not thread-safe, so toString formats under a lock on this per-object instance.
     */
    DateFormat dfShortShort = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

    /**
     * crlentry must not be null, since its revocation date is read first. After this constructor
     * reason is never null: a missing extension list, a missing reasonCode extension, or a
     * ClassCastException, NullPointerException or IllegalArgumentException from either decoding
     * all end as code 0.
     */
    public CCX509RevokedInfo(TBSCertList.CRLEntry crlentry) {
	crl_entry = crlentry;
	revocation_date = crlentry.getRevocationDate().getDate();
	X509Extensions extensions = crlentry.getExtensions();
	if (null != extensions) {
	    X509Extension ext = extensions.getExtension(X509Extension.reasonCode);
	    if (null != ext) {
		try {
		    try {
			ASN1Enumerated en = (ASN1Enumerated) ext.getParsedValue();
			reason = new CRLReason(en);
		    } catch (ClassCastException e) {
			// значение не разобралось как ASN1Enumerated, декодируем октеты расширения
			DEREnumerated en = new DEREnumerated(ext.getValue().getOctets());
			reason = new CRLReason(en);
		    }
		} catch (ClassCastException | NullPointerException | IllegalArgumentException e) {
		    // нераспознанная причина отзыва
		    reason = new CRLReason(0);
		}
	    } else {
		// расширение с причиной отзыва отсутствует
		reason = new CRLReason(0);
	    }
	} else {
	    // причина отзыва может отсутствовать
	    reason = new CRLReason(0);
	}
    }

    /**
     *
     * @param reason
     * @param revocation_date
     */
    public CCX509RevokedInfo(CRLReason reason, Date revocation_date) {
	this.reason = reason;
	this.revocation_date = revocation_date;
    }

    public CCX509RevokedInfo(RevokedInfo ri) throws CCX509Exception {

	try {
	    // A ParseException from the revocation time becomes CCX509Exception without its cause.
	    this.revocation_date = ri.getRevocationTime().getDate();
	    this.reason = ri.getRevocationReason();
	} catch (ParseException e) {
	    throw new CCX509Exception("Неприпустимий формат дати відклику сертифіката.");
	}
    }

    public TBSCertList.CRLEntry get_crl_entry() {
	return crl_entry;
    }

    /**
     * Возвращает дату отзыва сетрификата
     * 
     * @return дата отзыва сетрификата
     */
    public Date getRevocationDate() {
	return revocation_date;
    }

    /**
     * Возвращает код причины отзыва сетрификата.
     * 
     * @return код (0..10) причины отзыва сетрификата.
     */
    public int getRevocationReason() {
	// Returns 0 when reason is null, as the two-argument constructor allows; the CRL-entry
	// constructor always sets a reason.
	return (reason != null) ? reason.getValue().intValue() : 0;
    }

    @Override
    /**
     * Возвращает сообщение, описывающее причину и время отзыва сертификата.
     */
    public String toString() {

	int reasonCode = getRevocationReason();
	String sReason;

	// Codes without a case, such as 7 or 11, fall to the default branch and print their number,
	// giving "код відкликання 7" for 7.
	switch (reasonCode) {
	case 0:
	    sReason = "причину відкликання не зазначено";
	    break;
	case 1:
	    sReason = "компрометація особистого ключа";
	    break;
	case 2:
	    sReason = "компрометація особистого ключа ЦСК";
	    break;
	case 3:
	    sReason = "зміна власника";
	    break;
	case 4:
	    sReason = "сертифікат був замінений новим";
	    break;
	case 5:
	    sReason = "припинення операцій з сертифікатом";
	    break;
	case 6:
	    sReason = "дію сертифікату призупинено";
	    break;
	case 8:
	    sReason = "видалений із списку (розблокован)";
	    break;
	case 9:
	    sReason = "відкликання повноважень";
	    break;
	case 10:
	    sReason = "компрометація";
	    break;
	default:
	    sReason = "код відкликання " + reasonCode;
	    break;
	}

	synchronized (dfShortShort) {
	    String dateStr = dfShortShort.format(revocation_date);

	    String s = String.format("Використання сертифіката заборонено %s. Причина: %s.", dateStr, sReason);
	    return s;
	}
    }

}
