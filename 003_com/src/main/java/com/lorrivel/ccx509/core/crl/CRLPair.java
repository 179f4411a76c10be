package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.util.Date;

/**
 * Пара из полного списка CRL и дельта-списка CRL.
 */
public class CRLPair {

    protected CCX509Crl complete_crl;

    protected CCX509Crl delta_crl;

    /**
     * delta_crl may be null. complete_crl is dereferenced unconditionally by check_certificate and
     * must be set.
     */
    public CRLPair(CCX509Crl complete_crl, CCX509Crl delta_crl) {
	this.complete_crl = complete_crl;
	this.delta_crl = delta_crl;
    }

    /** Возвращает полный список CRL
     * 
     * @return список CRL
     */
    public CCX509Crl get_complete_crl() {
	return complete_crl;
    }

    /** Возвращает список дельта CRL
     * 
     * @return список CRL
     */
    public CCX509Crl get_delta_crl() {
	return delta_crl;
    }

    /** Проверка доступности сертификата по спискам отозванных. Возможны 4 состояния:
     * <dl>
     * <dt>в полном и дельта списках на сертификате вообще нет метки об отзыве
     * <dd>возвращается статус без записи об отзыве (по дельта-списку, если он есть,
     * иначе по полному списку)
     * <dt>метка об отозванности есть на дельта-списке (с какой-то причиной) 
     * и нет на полном списке
     * <dd>возвращается статус с записью об отзыве из дельта-списка
     * <dt>метка об отозванности есть на полном списке (с какой-то причиной) 
     * и нет на дельта-списке
     * <dd>возвращается статус с записью об отзыве из полного списка
     * <dt>метка об отозванности есть и на полнов списке (с какой-то причиной) 
     * и на одельта-списке
     * <dd>если причина отзыва на дельта-списке "снятие отзыва", то сертификат 
     * считается неотозванным (статус по дельта-списку), при любых других причинах 
     * отзыва используется информация об отзыве из дельта-списка.
     * </dl>
     * @param cert проверяемый сертификат
     * @param date дата проверки
     * @return статус доступности сертификата
     */
    public CCX509CertificateStatus check_certificate(CCX509Certificate cert, Date date) {
	CCX509RevokedInfo ri_delta = null;
	if (null != delta_crl) {
	    ri_delta = delta_crl.get_hashed_crl().check_certificate(cert, date);
	}

	// в любом случае полный список должен быть 
	CCX509RevokedInfo ri_complete = complete_crl.get_hashed_crl().check_certificate(cert, date);

	// The delta list wins whenever it has an entry. If the delta entry has reason 8
	// (removeFromCRL) and the complete list also has an entry, the certificate counts as not
	// revoked. If the delta has reason 8 and the complete list has nothing, the delta entry
	// itself is returned.
	if (null != ri_delta) {
	    // 8 - removeFromCRL
	    if (ri_delta.getRevocationReason() == 8 && null != ri_complete) {
		/* если сертификат удален из списка отозванных в дельта-списке и есть
		   запись об отзыве в полном списке, сертификат считается неотозванным.
		 */
		return new CCX509CertificateStatus(cert, delta_crl);
	    } else {
		return new CCX509CertificateStatus(cert, delta_crl, ri_delta.get_crl_entry());
	    }
	} else if (null != ri_complete) {
	    // информация об отзыве только в полном списке
	    return new CCX509CertificateStatus(cert, complete_crl, ri_complete.get_crl_entry());
	} else {
	    // нет записи об отзыве ни в дельта-списке, ни в полном списке
	    if (null != delta_crl) {
		// With no entry on either list, the status refers to the delta list when one exists.
		return new CCX509CertificateStatus(cert, delta_crl);
	    } else {
		return new CCX509CertificateStatus(cert, complete_crl);
	    }
	}
    }


}
