/*
 * Formats certificate names, serial numbers and dates as readable text and finds the issuer of a
 * certificate inside a certification path. oid2NameMap supplies keywords for name attributes that
 * X500Principal prints as dotted OIDs by default, and principalToString passes it to getName, so
 * every text helper shares that naming. getIssuerCert matches certificates by comparing the
 * subject's issuer key identifier with each candidate's subject key identifier.
 */
package com.lorrivel.ccx509.core.utils;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.pkix.CertificationPath;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public class X509CertHelper {

    /**
     * Shared DateFormat instance; because DateFormat is not thread-safe, every use synchronizes on
     * it.
     */
    private final static DateFormat dfShortShort = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    /**
     * Given to X500Principal.getName as the OID-to-keyword map for RFC 2253 output; name2oidMap is
     * its reverse, keyed by upper-cased keyword.
     */
    private static final Map<String, String> oid2NameMap = new HashMap<>();
    private static final Map<String, String> name2oidMap = new HashMap<>();
    static {
        oid2NameMap.put("2.5.4.42", "GIVENNAME");
        oid2NameMap.put("2.5.4.4", "SURNAME");
        oid2NameMap.put("2.5.4.12", "T");
        oid2NameMap.put("2.5.4.13", "description");
        oid2NameMap.put("2.5.4.16", "PostalAddress");
        oid2NameMap.put("2.5.4.17", "PostalCode");
        oid2NameMap.put("2.5.4.18", "postOfficeBox");
        oid2NameMap.put("2.5.4.20", "telephoneNumber");
        
        oid2NameMap.put("2.5.4.43", "initials");
        oid2NameMap.put("2.5.4.45", "uniqueIdentifier");
        oid2NameMap.put("2.5.4.97", "organizationIdentifier");
        oid2NameMap.put("2.5.4.5", "SERIALNUMBER");
        
        oid2NameMap.put("1.2.840.113549.1.9.1", "EmailAddress");
        oid2NameMap.put("2.5.4.5", "SERIALNUMBER");
        oid2NameMap.put("1.3.6.1.5.5.7.9.5", "CountryOfResidence");
        oid2NameMap.put("1.3.6.1.5.5.7.9.4", "CountryOfCitizenship");
        
        oid2NameMap.put("2.5.4.5", "SERIALNUMBER");
        oid2NameMap.put("2.5.4.64", "familyInformation");
        oid2NameMap.put("2.5.4.62", "attributeDescriptorCertificate");
        oid2NameMap.put("2.5.4.61", "aACertificate");
        
        for (String oid : oid2NameMap.keySet()) {
            final String name = oid2NameMap.get(oid).toUpperCase();
            name2oidMap.put(name, oid);
        }
    }
    
    private X509CertHelper() {}

    public final static String principalToString(X500Principal principal) {
        return principal.getName(X500Principal.RFC2253, oid2NameMap);
    }

    /**
     * The labels are Ukrainian for owner, issuer and serial number; the two following methods add
     * the key identifier and the validity period.
     */
    public static String getCertNamesAndSerialText(CCX509Certificate subjectCert) {
        final String msg = String.format("Владник: %s,\nВидавець: %s,\nСерійний номер: %s.", 
                principalToString(subjectCert.getSubjectX500Principal()),
                principalToString(subjectCert.getIssuerX500Principal()),
                subjectCert.getSerialNumber().toString());
        return msg;
    }
    
    public static String getCertNamesSerialAndKeyIdText(CCX509Certificate subjectCert) {
        final String msg = String.format("Владник: %s,\nВидавець: %s,\nСерійний номер: %s,\nІд. ключа: %s.", 
                principalToString(subjectCert.getSubjectX500Principal()),
                principalToString(subjectCert.getIssuerX500Principal()),
                subjectCert.getSerialNumber().toString(),
                subjectCert.getSubjectKeyId().toString());
        return msg;
    }
    
    public static String getCertNamesSerialKeyIdValidityText(CCX509Certificate subjectCert) {
        final String msg = String.format("Владник: %s,\nВидавець: %s,\nСерійний номер: %s,\nІд. ключа: %s,\nТермін дії: %s",
                principalToString(subjectCert.getSubjectX500Principal()),
                principalToString(subjectCert.getIssuerX500Principal()),
                subjectCert.getSerialNumber().toString(),
                subjectCert.getSubjectKeyId().toString(),
                subjectCert.getValidity().toString());
        return msg;
    }

    public static String getCertDateText(Date date) {
        synchronized (dfShortShort) {
            return dfShortShort.format(date);
        }
    }
    
    /**
     * A root certificate is returned as its own issuer; otherwise the match is by key identifier,
     * and null means no certificate in the path issued the one at subjectIndex.
     */
    public final static CCX509Certificate getIssuerCert(CertificationPath certPath, int subjectIndex) {
        final List<? extends CCX509Certificate>  list = certPath.getCertificates();
        CCX509Certificate subjCert = list.get(subjectIndex);
        if (subjCert.isRoot()) {
            return subjCert;
        }
        // The next entry is checked first; for the last index the subject itself is the candidate,
        // which matches only if its issuer key ID equals its own subject key ID.
        CCX509Certificate issuerCert = list.get(subjectIndex+1 < list.size() ? subjectIndex+1 : subjectIndex);
        if (subjCert.getIssuerKeyId().equals(issuerCert.getSubjectKeyId())) {
            return issuerCert;
        }
        // Fallback scan of the whole path from its start, returning the first certificate whose
        // subject key ID matches.
        for (CCX509Certificate cert : list) {
            if (subjCert.getIssuerKeyId().equals(cert.getSubjectKeyId())) {
                return cert;
            }
        }
        return null;
    }
}
