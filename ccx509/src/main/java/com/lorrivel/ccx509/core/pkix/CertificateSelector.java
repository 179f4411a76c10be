/*
 * Holds a set of optional certificate search criteria and tests certificates against them, both as
 * a java.security.cert.CertSelector and for filtering collections. Setters fill the protected
 * fields, and matches applies each criterion that is set, rejecting on the first mismatch. A null
 * field, or an empty extended key usage set, is skipped. Identifying criteria (a subject key
 * identifier, or an issuer plus a serial) raise the criteriaAreVerySpecific flag, which makes
 * getMatches stop after the first hit. toASN1Object can also write the criteria out as a DER
 * SEQUENCE of explicitly tagged fields.
 */
package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;
import com.lorrivel.ccx509.core.certs.IssuerAndSerial;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.math.BigInteger;
import java.security.cert.CertSelector;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.Time;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Extends ASN1Encodable for the toASN1Object encoding; the CertSelector side is
 * match(Certificate), which funnels into matches(CCX509Certificate).
 */
public class CertificateSelector extends ASN1Encodable implements CertSelector {
    /** Also match a subject by the text of its name (the certificate caches keep a second index). */
    public static boolean enableAltTextNameMatching = false;

    protected X500Principal subjectName;
    protected X500Principal issuerName;
    protected BigInteger serial;
    protected KeyIdentifier subjectKeyId;
    protected KeyIdentifier authorityKeyId;
    protected X509KeyUsage keyUsage;
    protected Date certificateValid;
    protected Date privateKeyValid;
    protected DERObjectIdentifier subjectPublicKeyAlgID;
    /**
     * When true, getMatches treats the criteria as naming at most one wanted certificate and stops
     * at the first match. Apart from the constructors, only setCriteriaVerySpecific can lower it;
     * the other setters only ever raise it.
     */
    protected boolean criteriaAreVerySpecific;

    /**
     * Required extended key usage OIDs. Every setter adds to this set rather than replacing it, so
     * clearExtendedKeyUsage is the way to start over. An empty set means no extended key usage
     * check.
     */
    protected HashSet<DERObjectIdentifier> extendedKeyUsage;

    @Override
    public Object clone() {
        CertificateSelector ret;
        try {
            ret = (CertificateSelector) super.clone();
            // Gives the copy its own set, so adding purposes to the clone does not change this
            // selector's criteria.
            ret.extendedKeyUsage = new HashSet<DERObjectIdentifier>(this.extendedKeyUsage);
        } catch (CloneNotSupportedException e) {
            // This override does not declare CloneNotSupportedException, so the exception is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
        return ret;
    }

    /**
     * Starts with no criteria, so matches accepts any certificate until setters are called.
     */
    public CertificateSelector() {
        this.criteriaAreVerySpecific = false;
        extendedKeyUsage = new HashSet<DERObjectIdentifier>();
    }

    /**
     * Marks the criteria very specific even when subjectKeyId is null. setSubjectKeyId, by
     * contrast, raises the flag only for a non-null value.
     */
    public CertificateSelector(KeyIdentifier subjectKeyId) {
        this.criteriaAreVerySpecific = true;
        extendedKeyUsage = new HashSet<DERObjectIdentifier>();
        this.subjectKeyId = subjectKeyId;
    }

    /**
     * Turns a CMS SignerIdentifier into criteria. The tagged choice carries a subject key
     * identifier as an OCTET STRING; the untagged choice is an IssuerAndSerialNumber. Either path
     * raises the very-specific flag through the setter it calls.
     */
    public void setSignerIdentifier(SignerIdentifier sid) {
        DEREncodable signerId = sid.getId();
        if (sid.isTagged()) {
            if (!(signerId instanceof ASN1OctetString)) {
                throw new IllegalArgumentException("Неприпустимий формат ідентифікатора підписувача sid: " + signerId.getClass().getName());
            }
            ASN1OctetString octetString = (ASN1OctetString) signerId;
            KeyIdentifier skid = new KeyIdentifier(octetString.getOctets());
            setSubjectKeyId(skid);
        } else {
            try {
                IssuerAndSerialNumber issuerAndSerial = IssuerAndSerialNumber.getInstance(signerId);
                // getPositiveValue reads the INTEGER bytes as an unsigned magnitude, so a serial
                // whose leading bit is set does not become negative before matches compares it.
                setIssuerAndSerial(issuerAndSerial.getName(), issuerAndSerial.getSerialNumber().getPositiveValue());
            } catch (IllegalArgumentException e) {
                // Rewraps the parse failure with the signer id's class name and keeps the original
                // exception as the cause.
                throw new IllegalArgumentException("Неприпустимий формат ідентифікатора підписувача IssuerAndSerialNumber: " + signerId.getClass().getName(), e);
            }
        }

    }

    /**
     * Writes only the identifying fields for the identifier's type straight into the selector and
     * marks the criteria very specific. Any other type leaves the selector unchanged.
     */
    public void setCertificateIdentifier(CertificateIdentifier certId) {
        X500Principal issuer = certId.getIssuer();
        BigInteger serial = certId.getSerialNumber();
        KeyIdentifier skid = certId.getSubjectKeyIdentifier();

        switch (certId.getType()) {
            case ISSUER_AND_SERIAL_NUMBER:
                this.issuerName = certId.getIssuer();
                this.serial = certId.getSerial();
                setCriteriaVerySpecific(true);
                break;
            case SUBJECT_KEY_IDENTIFIER:
                this.subjectKeyId = certId.getSubjectKeyIdentifier();
                setCriteriaVerySpecific(true);
                break;
            default:
                break;
        }
    }

    public void setSubject(X500Principal subj) {
        this.subjectName = subj;
    }

    public void setSubject(X500Name subj) {
        this.subjectName = new X500Principal(subj.getDEREncoded());
    }

    public void setSubject(X509Name subj) {
        this.subjectName = new X500Principal(subj.getDEREncoded());
    }

    /**
     * Stores both values, nulls included. The very-specific flag is raised only when both are
     * present, and it is never lowered here.
     */
    public void setIssuerAndSerial(X500Principal issuerName, BigInteger serial) {
        this.issuerName = issuerName;
        this.serial = serial;
        if (this.issuerName != null && this.serial != null) {
            this.criteriaAreVerySpecific = true;
        }
    }

    /**
     * The principal is rebuilt from the name's DER encoding, so matches compares it with
     * X500Principal.equals, as in the other overloads. A newly built principal is never null, so
     * only serial decides the flag.
     */
    public void setIssuerAndSerial(X500Name issuer, BigInteger serial) {
        this.issuerName = new X500Principal(issuer.getDEREncoded());
        this.serial = serial;
        if (this.issuerName != null && this.serial != null) {
            this.criteriaAreVerySpecific = true;
        }
    }

    public void setIssuerAndSerial(X509Name issuer, BigInteger serial) {
        this.issuerName = new X500Principal(issuer.getDEREncoded());
        this.serial = serial;
        if (this.issuerName != null && this.serial != null) {
            this.criteriaAreVerySpecific = true;
        }
    }

    /**
     * Sets the issuer alone and leaves the very-specific flag untouched, because an issuer without
     * a serial can match many certificates.
     */
    public void setIssuer(X500Principal issuerName) {
        this.issuerName = issuerName;
    }

    public void setSerial(BigInteger serial) {
        this.serial = serial;
    }

    public void setSubjectKeyId(KeyIdentifier subjectKeyId) {
        this.subjectKeyId = subjectKeyId;
        if (this.subjectKeyId != null) {
            this.criteriaAreVerySpecific = true;
        }
    }

    /**
     * A freshly constructed KeyIdentifier is never null, so this overload always raises the
     * very-specific flag.
     */
    public void setSubjectKeyId(byte[] subjectKeyId) {
        this.subjectKeyId = new KeyIdentifier(subjectKeyId);
        if (this.subjectKeyId != null) {
            this.criteriaAreVerySpecific = true;
        }
    }


    public void setAuthorityKeyId(KeyIdentifier authorityKeyId) {
        this.authorityKeyId = authorityKeyId;
    }


    public void setAuthorityKeyId(byte[] authorityKeyId) {
        this.authorityKeyId = new KeyIdentifier(authorityKeyId);
    }

    public void setKeyUsage(X509KeyUsage keyUsage) {
        this.keyUsage = new X509KeyUsage(keyUsage);
    }

    public void setKeyUsage(boolean[] b) {
        this.keyUsage = new X509KeyUsage(b);
    }

    public void setKeyUsage(int... b) {
        this.keyUsage = new X509KeyUsage(b);
    }

    /**
     * Adds dotted OID strings to the existing required set, and a null set is ignored. A malformed
     * string makes the DERObjectIdentifier constructor throw partway through, leaving the earlier
     * entries already added.
     */
    public void setExtendedKeyUsage(Set<String> keyPurposeSet) {
        if (keyPurposeSet == null) {
            return;
        }
        for (String strOid : keyPurposeSet) {
            extendedKeyUsage.add(new DERObjectIdentifier(strOid));
        }
    }

    public void setExtendedKeyUsage(ASN1ObjectIdentifier... keyPurposes) {
        for (ASN1ObjectIdentifier keyPurpose : keyPurposes) {
            extendedKeyUsage.add(keyPurpose);
        }
    }

    public void setExtendedKeyUsage(KeyPurposeId... keyPurposes) {
        for (KeyPurposeId keyPurpose : keyPurposes) {
            extendedKeyUsage.add(keyPurpose);
        }
    }

    /**
     * Null is ignored. Duplicates collapse because the field is a HashSet compared by OID
     * equality.
     */
    public void setExtendedKeyUsageOidsSet(Set<? extends ASN1ObjectIdentifier> keyPurposeSet) {
        if (keyPurposeSet == null) {
            return;
        }
        extendedKeyUsage.addAll(keyPurposeSet);
    }

    public void setExtendedKeyUsageOidsList(Collection<? extends DERObjectIdentifier> keyPurposeSet) {
        if (keyPurposeSet == null) {
            return;
        }
        extendedKeyUsage.addAll(keyPurposeSet);
    }

    /**
     * Unlike the bulk setters, this one rejects a null OID instead of ignoring it.
     */
    public void addExtendedKeyUsage(DERObjectIdentifier oid) {
        if (oid == null) {
            throw new NullPointerException();
        }
        extendedKeyUsage.add(oid);
    }


    public void addExtendedKeyUsage(String oid) {
        if (oid == null) {
            throw new NullPointerException();
        }
        extendedKeyUsage.add(new ASN1ObjectIdentifier(oid));
    }

    /**
     * The only way to drop required purposes, since every other setter adds to the set.
     */
    public void clearExtendedKeyUsage() {
        extendedKeyUsage.clear();
    }

    public void setCertificateValid(Date validAt) {
        this.certificateValid = validAt;
    }


    public void setPrivateKeyValid(Date validAt) {
        this.privateKeyValid = validAt;
    }


    public void setSubjectPublicKeyAlgId(ASN1ObjectIdentifier algId) {
        this.subjectPublicKeyAlgID = algId;
    }


    public void setSubjectPublicKeyAlgId(String algId) throws IllegalArgumentException {
        this.subjectPublicKeyAlgID = new ASN1ObjectIdentifier(algId);
    }

    public X500Principal getSubject() {
        return this.subjectName;
    }

    /**
     * Returns null unless both issuer and serial are set, so a half-filled pair is not reported as
     * an identifier.
     */
    public IssuerAndSerial getIssuerAndSerial() {
        if (this.issuerName != null && this.serial != null) {
            return new IssuerAndSerial(this.issuerName, this.serial);
        }
        return null;
    }

    public X500Principal getIssuer() {
        return this.issuerName;
    }

    public BigInteger getSerialNumber() {
        return this.serial;
    }

    public KeyIdentifier getSubjectKeyId() {
        return this.subjectKeyId;
    }

    public KeyIdentifier getAuthorityKeyId() {
        return this.authorityKeyId;
    }

    public X509KeyUsage getKeyUsage() {
        return this.keyUsage;
    }

    /**
     * Returns a fresh insertion-ordered copy as dotted OID strings; editing it does not affect the
     * selector.
     */
    public Set<String> getExtendedKeyUsage() {
        if (this.extendedKeyUsage == null) {
            return null;
        }
        LinkedHashSet<String> set = new LinkedHashSet<String>(this.extendedKeyUsage.size());
        for (DERObjectIdentifier oid : extendedKeyUsage) {
            set.add(oid.getId());
        }
        return set;
    }

    public Date getCertificateValid() {
        return this.certificateValid;
    }

    public Date getPrivateKeyValid() {
        return this.privateKeyValid;
    }

    public DERObjectIdentifier getSubjectPublicKeyAlgId() {
        return this.subjectPublicKeyAlgID;
    }

    /**
     * Can lower the flag as well as raise it. With false, getMatches collects every matching
     * certificate even when identifiers are set.
     */
    public void setCriteriaVerySpecific(boolean found_very_specific) {
        this.criteriaAreVerySpecific = found_very_specific;
    }

    public boolean getCriteriaAreVerySpecific() {
        return criteriaAreVerySpecific;
    }


    /**
     * Checks the criteria in a fixed order, with the validity date first, and returns false at the
     * first one that fails. A null field skips its check.
     */
    public boolean matches(CCX509Certificate cert) {
        if (this.certificateValid != null && !cert.getCertificate().isValid(this.certificateValid)) {
            return false;
        }

        if (this.subjectKeyId != null) {
            // Wraps the certificate's key id bytes so that KeyIdentifier.equals compares them with
            // the wanted id.
            KeyIdentifier rightKeyId = new KeyIdentifier(cert.getSubjectKeyID());
            if (!this.subjectKeyId.equals(rightKeyId)) {
                return false;
            }
        }

        if (this.issuerName != null) {
            X500Principal certIssuerName = cert.getIssuerX500Principal();
            if (!this.issuerName.equals(certIssuerName)) {
                return false;
            }
        }

        if (this.serial != null) {
            BigInteger certSerial = cert.getSerialNumber();
            if (!this.serial.equals(certSerial)) {
                return false;
            }
        }

        if ((this.subjectName != null) && (!this.subjectName.equals(cert.getSubjectX500Principal()))) {
            return false;
        }

        if (this.keyUsage != null) {
            // The certificate's key usage is wrapped and asked, through enabled, whether it covers
            // the usage required by this selector.
            X509KeyUsage rightKeyUsage = new X509KeyUsage(cert.getKeyUsage());
            if (!rightKeyUsage.enabled(this.keyUsage)) {
                return false;
            }
        }

        if (this.extendedKeyUsage != null && !this.extendedKeyUsage.isEmpty()) {
            try {
                List<String> certExtendedKeyUsageList = cert.getExtendedKeyUsage();
                // A certificate without the extension, with an empty one, or whose only entry is
                // anyExtendedKeyUsage accepts any required purpose, so true is returned at once.
                // Returning early skips nothing, because this is the last check.
                if (certExtendedKeyUsageList == null /*не вимагаємо наявності розширення a priori*/
                        || certExtendedKeyUsageList.isEmpty() /*не вимагаємо a priori значень в розширенні, якщо воно визначено*/
                        /*якщо визначено значення oid = anyExtendedKeyUsage, більше нічого перевіряти не потрібно*/
                        || (certExtendedKeyUsageList.size() == 1
                        && certExtendedKeyUsageList.contains(KeyPurposeId.anyExtendedKeyUsage.getId()))
                ) {
                    return true;
                }

                // Otherwise each required OID must appear in the certificate's list. For example,
                // requiring two OIDs against a certificate that lists only the first fails on the
                // second.
                for (DERObjectIdentifier oid : extendedKeyUsage) {
                    if (!certExtendedKeyUsageList.contains(oid.getId())) {
                        return false; /*	Необхідних полів прав використання ключа немає в заданому сертифікаті: */
                    }
                }
            } catch (CertificateParsingException e) {
                // An unreadable extension is treated as a mismatch rather than passed on to the
                // caller as an error.
                if (DebugHelper.debugging()) {
                    DebugHelper.println("CertificateSelector.matches: error in extendedKeyUsage extension: " + e.getMessage());
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean match(Certificate cert) {
        if (cert instanceof CCX509Certificate) {
            return matches((CCX509Certificate) cert);
        }
        try {
            byte[] encoded = cert.getEncoded();
            CCX509Certificate cx509Cert = CCX509Certificate.getInstance(encoded);
            return matches(cx509Cert);
        } catch (Exception e) {
            if (DebugHelper.debugging()) {
                DebugHelper.println("CertificateSelector:match(): error parsing certificate: " + e.getMessage());
            }
            return false;
        }

    }

    /**
     * The result is a HashSet, so duplicates in certList collapse and the input order is not kept.
     */
    public Set<? extends CCX509Certificate> getMatches(Collection<? extends CCX509Certificate> certList) {
        HashSet<CCX509Certificate> certSet = new HashSet<CCX509Certificate>();
        getMatches(certList, certSet);
        return certSet;
    }

    /**
     * Adds matches to the caller's set. When the criteria are very specific, it stops after the
     * first match: with issuer and serial set, if the second and third of three certificates both
     * match, only the second is added and the third is never examined.
     */
    public void getMatches(Collection<? extends CCX509Certificate> certList, Set<? super CCX509Certificate> certSet) {
        for (CCX509Certificate cert : certList) {
            if (matches(cert)) {
                certSet.add(cert);
                if (this.criteriaAreVerySpecific) {
                    break;
                }
            }
        }
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String separator = ", \n";

        boolean insertSeparator = false;/*на першому елементі роздільник вставляти не треба*/

        if (this.subjectKeyId != null) {
            String s = String.format("subjectKeyId=%s", this.subjectKeyId.toString());
            sb.append(s);
            insertSeparator = true;
        }

        if (this.subjectName != null) {
            if (insertSeparator) {
                sb.append(separator);
            }

            String s = String.format("subject=\"%s\"", this.subjectName.toString());
            sb.append(s);
            insertSeparator = true;
        }

        if (this.issuerName != null) {
            if (insertSeparator) {
                sb.append(separator);
            }

            String s = String.format("issuer=\"%s\"", this.issuerName.toString());
            sb.append(s);
            insertSeparator = true;
        }

        if (this.serial != null) {
            if (insertSeparator) {
                sb.append(separator);
            }

            String s = String.format("serial=%s", this.serial.toString());
            sb.append(s);
            insertSeparator = true;
        }


        if (this.certificateValid != null) {
            if (insertSeparator) {
                sb.append(separator);
            }

            String s = String.format("valid=%s", this.certificateValid.toString());
            sb.append(s);
            insertSeparator = true;
        }

        if (!this.extendedKeyUsage.isEmpty()) {
            if (insertSeparator) {
                sb.append(separator);
            }

            sb.append("extKeyUsage: ");

            for (DERObjectIdentifier oid : extendedKeyUsage) {
                sb.append(oid.getId());
            }
            insertSeparator = true;
        }
        String s = sb.toString();
        return s;
    }

    @Override
    public DERObject toASN1Object() {
        final boolean explicitTagging = true;
        ASN1EncodableVector v = new ASN1EncodableVector();
        if (serial != null) {
            v.add(new DERTaggedObject(explicitTagging, 0, new DERInteger(serial)));
        }

        if (issuerName != null) {
            // Principals are converted back to X509Name through X509NameUtils so they encode as
            // ASN.1 names.
            v.add(new DERTaggedObject(explicitTagging, 1, X509NameUtils.toX509Name(issuerName)));
        }

        if (subjectKeyId != null) {
            v.add(new DERTaggedObject(explicitTagging, 2,
                    new DEROctetString(subjectKeyId.getBytes())));
        }
        if (authorityKeyId != null) {
            v.add(new DERTaggedObject(explicitTagging, 3,
                    new DEROctetString(authorityKeyId.getBytes())));
        }
        if (certificateValid != null) {
            // Time picks its own encoding form for the certificate validity date, whereas the
            // private key date under tag 5 always uses GeneralizedTime.
            v.add(new DERTaggedObject(explicitTagging, 4,
                    new Time(certificateValid)));
        }
        if (privateKeyValid != null) {
            v.add(new DERTaggedObject(explicitTagging, 5,
                    new DERGeneralizedTime(privateKeyValid)));
        }
        if (subjectPublicKeyAlgID != null) {
            v.add(new DERTaggedObject(explicitTagging, 6,
                    subjectPublicKeyAlgID));
        }
        if (keyUsage != null) {
            v.add(new DERTaggedObject(explicitTagging, 7,
                    keyUsage));
        }
        if (subjectName != null) {
            v.add(new DERTaggedObject(explicitTagging, 11,
                    X509NameUtils.toX509Name(subjectName)));
        }
        return new DERSequence(v);
    }
}
