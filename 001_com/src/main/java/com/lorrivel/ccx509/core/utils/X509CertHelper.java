/*
 * Builds readable text about certificates and finds a certificate's issuer within a certification
 * path. The text methods fill Ukrainian-labelled templates with the subject, issuer and serial
 * number, each rendered by toString. The longer variants also add the subject key id and the
 * validity. getIssuerCert matches the subject's issuer key id against the subject key ids in the
 * path.
 */
package com.lorrivel.ccx509.core.utils;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.pkix.CertificationPath;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class X509CertHelper {
	
	private X509CertHelper() {
	}
	
    public static String getCertNamesAndSerialText(CCX509Certificate subjectCert) {
        String msg = String.format(
        		"Власник: %s,\nВидавець: %s,\nСерійний номер: %s.", 
        		subjectCert.getSubjectX500Principal().toString(),
        		subjectCert.getIssuerX500Principal().toString(),
        		subjectCert.getSerialNumber().toString()
        		);

        return msg;
    }
    
    public static String getCertNamesSerialAndKeyIdText(CCX509Certificate subjectCert) {
        String msg = String.format(
        		"Власник: %s,\nВидавець: %s,\nСерійний номер: %s,\nІд. ключа: %s.", 
        		subjectCert.getSubjectX500Principal().toString(),
        		subjectCert.getIssuerX500Principal().toString(),
        		subjectCert.getSerialNumber().toString(),
        		subjectCert.getSubjectKeyId().toString()
        		);

        return msg;
    }
    
    public static String getCertNamesSerialKeyIdValidityText(CCX509Certificate subjectCert) {
        String msg = String.format(
        		"Власник: %s,\nВидавець: %s,\nСерійний номер: %s,\nІд. ключа: %s,\nТермін дії: %s", 
        		subjectCert.getSubjectX500Principal().toString(),
        		subjectCert.getIssuerX500Principal().toString(),
        		subjectCert.getSerialNumber().toString(),
        		subjectCert.getSubjectKeyId().toString(),
        		subjectCert.getValidity().toString()
        		);

        return msg;
    }
    
    /**
     * Long date style with short time style, in the default locale.
     */
    public static String getCertDateText(Date date) {
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        return df.format(date);
    }
    
	/**
	 * A root certificate is returned as its own issuer. Otherwise the next certificate in the list
	 * is tried first, and for the last entry the candidate is the subject itself. If the key ids
	 * differ, the whole list is scanned in order and the first match wins. Returns null when
	 * nothing matches, and an index outside the list makes list.get throw.
	 */
	public static final CCX509Certificate getIssuerCert(CertificationPath certPath, int subjectIndex) {
		List<? extends CCX509Certificate> list = certPath.getCertificates();
		
		CCX509Certificate subjCert = list.get(subjectIndex);
		if (subjCert.isRoot()) {
			return subjCert;
		}
		
        CCX509Certificate issuerCert = list.get(subjectIndex + 1 < list.size() ? subjectIndex + 1 : subjectIndex);
        
        if (subjCert.getIssuerKeyId().equals(issuerCert.getSubjectKeyId())) {
        	return issuerCert;
        }
        
        for (CCX509Certificate cert : list) {
        	if (subjCert.getIssuerKeyId().equals(cert.getSubjectKeyId())) {
        		return cert;
        	}
        }
        
        return null;
	}
    
}
