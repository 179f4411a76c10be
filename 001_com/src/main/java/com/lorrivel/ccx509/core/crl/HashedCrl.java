package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import ply.bouncycastle.asn1.dstu.DSTUCrl;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x509.TBSCertList;
import ply.bouncycastle.asn1.x509.Time;

/**
 * Indexes one CRL's entries by serial number, keeping the issuer and update times read at
 * construction.
 */
public class HashedCrl
{
    private HashMap<BigInteger, ArrayList<com.lorrivel.ccx509.core.crl.CCX509RevokedInfo>> crl_entries;
    protected X500Name x500_name;
    protected Time this_update;
    protected Time next_update;
	
	public HashedCrl(DSTUCrl crl)
	{
		TBSCertList tbs_cert_list = crl.getTBSCertList();
		
		x500_name = X500Name.getInstance(tbs_cert_list.getIssuer());
		this_update = tbs_cert_list.getThisUpdate();
		next_update = tbs_cert_list.getNextUpdate();
		
		crl_entries = new HashMap<BigInteger, ArrayList<CCX509RevokedInfo>>();
		for (TBSCertList.CRLEntry entry : crl.getRevokedCertificates()) {
			BigInteger revoked_serial = entry.getUserCertificate().getPositiveValue();
			
			ArrayList<CCX509RevokedInfo> list = crl_entries.get(revoked_serial);
			if(list == null) {
                list = new ArrayList<CCX509RevokedInfo>();
                // Duplicate serials are appended in CRL order, so the last element of a list is
                // the last entry listed and is examined first.
                list.add(new CCX509RevokedInfo(entry));
                crl_entries.put(revoked_serial, list);
            } else {
                // Несколько записей с одним серийным номером сохраняются
                // в порядке следования в списке.
                list.add(new CCX509RevokedInfo(entry));
            }
		}
	}
	
	public X500Name get_issuer() {
        return this.x500_name;
    }

	public Time get_this_update() {
        return this.this_update;
    }
	
	public Time get_next_update() {
        return this.next_update;
    }
	
	public CCX509RevokedInfo check_certificate(CCX509Certificate cert, Date date) {
		BigInteger serial = cert.getCertificate().getSerialNumber();
		
		List<CCX509RevokedInfo> list = crl_entries.get(serial);
		
		if((list == null) || (list.size() == 0)) {
			// Если информация об отзыве не найдена
            return null;
        }

        // Записи просматриваются с конца списка.
        ListIterator<CCX509RevokedInfo> en = list.listIterator(
                list.size());

        // The list is non-empty here, so the first previous() always succeeds. The loop ends on a
        // match, or when hasPrevious() is false.
        while (true) {
            CCX509RevokedInfo ri = en.previous();

            // Reason codes 10 and 2 match at any check date, even when their revocation date is
            // later than it.
            int reason = ri.getRevocationReason();
            // Причины отзыва с кодами 10 и 2 действуют независимо от даты
            if(reason == 10 || reason == 2) {
                return ri;
            }
            // With no check date, the last-listed entry is returned without any date comparison.
            if(date == null) {
                // Дата проверки не указана - запись об отзыве действует
                return ri;
            }

            // Сравнить время отзыва с датой проверки
            if(!ri.getRevocationDate().after(date)) {
                // Отзыв был произведен не позже даты проверки
                return ri;
            }
            // Only entries revoked after the check date get here and are skipped. For example, an
            // entry revoked at T+1 day, checked at T, does not count, and the scan moves to the
            // earlier entry.
            if(!en.hasPrevious()) {
                // Больше нет вариантов. Ничего не найдено.
                return null;
            }
            // Продолжить поиск
        }
	}
	
	/**
	 * After close the map is null; a second close does nothing.
	 */
	public void close() {
        if(this.crl_entries != null) {
            this.crl_entries.clear();
            this.crl_entries = null;
        }
    }
}
