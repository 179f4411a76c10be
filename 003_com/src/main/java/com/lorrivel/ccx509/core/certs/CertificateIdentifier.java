/*
 * Identifies the certificate behind a CMS signer identifier by holding either an
 * issuer-and-serial-number pair or a subject key identifier, and compares identifiers by that
 * value. The constructors decide which form is held and fix the hash code at that moment; the
 * methods only read the two forms afterwards. The issuer principal and serial number are derived
 * lazily from the issuer-and-serial structure and cached in the issuer and serial fields. equals,
 * toString and getType all read through those cached values.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CertificateIdentifierInfo;

import java.math.BigInteger;
import java.text.MessageFormat;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Класс для представления {@link SignerIdentifier},
 * когда он используется как SignerInfo.sid
 * Автоматически выбирается тип идентификатора сертификата:
 *  по SerialNumber и Issuer (IssuerAndSerialNumber) или по SubjectKeyId
 */
public class CertificateIdentifier implements CertificateIdentifierInfo {
    protected IssuerAndSerialNumber issuerAndSerial;

    protected KeyIdentifier subjectKeyId;

    /**
     * Computed once in each constructor from the primary form; when both forms are given, it comes
     * from the issuer-and-serial part.
     */
    protected final int hashCodeValue;

    // generated on demand
    protected X500Principal issuer;
    /**
     * Filled by getSerialNumber on first use, just as issuer is filled by getIssuer; both stay
     * null for a key-identifier-only identifier.
     */
    protected BigInteger serial;

    public CertificateIdentifier(final SignerIdentifier sid) {

        DEREncodable sid_obj = sid.getId();

        // A tagged SignerIdentifier is the SubjectKeyIdentifier choice, so its payload must be an
        // octet string; an untagged one is parsed as IssuerAndSerialNumber.
        if (sid.isTagged()) {
            if (!(sid_obj instanceof ASN1OctetString)) {
                throw new IllegalArgumentException("Неприпустимий формат ідентифікатора підписувача sid: "
                        + sid_obj.getClass().getName());
            }
            // sid имеет формат SubjectKeyIdentifier
            ASN1OctetString skid_ostr = (ASN1OctetString) sid_obj;
            subjectKeyId = new KeyIdentifier(skid_ostr.getOctets());
            issuerAndSerial = null;
            hashCodeValue = subjectKeyId.hashCode();
            return;
        } else {

            try {
                // getInstance signals an unparsable structure with IllegalArgumentException, which
                // is rethrown here with the payload's class name and the original cause.
                issuerAndSerial = IssuerAndSerialNumber.getInstance(sid_obj);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Неприпустимий формат ідентифікатора підписувача IssuerAndSerialNumber: "
                        + sid_obj.getClass().getName(), e);
            }
            subjectKeyId = null;
            hashCodeValue = issuerAndSerial.hashCode();
            return;
        }
    }

    public CertificateIdentifier(final IssuerAndSerialNumber issuerAndSerial) {
        this.issuerAndSerial = issuerAndSerial;
        this.subjectKeyId = null;
        hashCodeValue = issuerAndSerial.hashCode();
    }

    public CertificateIdentifier(final KeyIdentifier subjectKeyId) {
        this.issuerAndSerial = null;
        this.subjectKeyId = subjectKeyId;
        hashCodeValue = subjectKeyId.hashCode();
    }

    /**
     * issuerAndSerial must not be null, since the hash is taken from it. With both forms set,
     * getType reports issuer-and-serial, and equals uses the key identifier only when the other
     * side lacks issuer-and-serial.
     */
    public CertificateIdentifier(final IssuerAndSerialNumber issuerAndSerial, final KeyIdentifier subjectKeyId) {
        this.issuerAndSerial = issuerAndSerial;
        this.subjectKeyId = subjectKeyId;
        hashCodeValue = issuerAndSerial.hashCode();
    }

    // SubjectKeyIdentifier - octet string
    public CertificateIdentifier(final byte[] subjectKeyId) {
        this(new KeyIdentifier(subjectKeyId));
    }

    public CertificateIdentifier(final CCX509Certificate cert) {
        this(cert.get_issuer_and_serial_number());
    }

    public CertificateIdentifier(final X509Name name, final BigInteger serial) {
        this(new IssuerAndSerialNumber(name, serial));
    }

    public CertificateIdentifier(final X500Name name, final BigInteger serial) {
        this(new IssuerAndSerialNumber(name, serial));
    }


    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        return issuerAndSerial;
    }

    public X500Name getName() {
        if (null != issuerAndSerial) {
            return issuerAndSerial.getName();
        } else {
            return null;
        }
    }

    /**
     * Converts the ASN.1 name to an X500Principal through its DER encoding and keeps the result,
     * so later calls and equals reuse it; returns null for key-identifier identifiers.
     */
    public X500Principal getIssuer() {
        if (issuer != null) {
            return issuer;
        }
        X500Name x500Issuer = getName();
        if (null == x500Issuer) {
            return null;
        } else {
            X500Principal issuerX500Principal = new X500Principal(x500Issuer.getDEREncoded());
            issuer = issuerX500Principal;
            return issuerX500Principal;
        }
    }
    /**
     * Synonym for {@link #getSerialNumber()}
     */
    
  
    public BigInteger getSerial() {
            return  getSerialNumber();
    }

    public KeyIdentifier getSubjectKeyIdentifier() {
        return subjectKeyId;
    }

    /**
     * Precondition: the identifier holds a subject key identifier; otherwise subjectKeyId is null
     * and the call throws NullPointerException.
     */
    public byte[] getSubjectKeyIdBytes() {
        return subjectKeyId.getBytes();
    }
    

    @Override
    public boolean equals(Object o) {
        if (null == o) {
            return false;
        }

        // If both sides carry issuer-and-serial, the issuer principal and the serial alone decide.
        // Otherwise the key identifiers are compared when both sides have one. An identifier with
        // only issuer-and-serial never equals one with only a key identifier.
        if (o instanceof CertificateIdentifier) {
            CertificateIdentifier right = (CertificateIdentifier) o;

            if (null != issuerAndSerial && null != right.issuerAndSerial) {
                if (getIssuer().equals(right.getIssuer()) && getSerialNumber().equals(right.getSerialNumber())) {
                    return true;
                }
            } else if (null != subjectKeyId && null != right.subjectKeyId) {
                return subjectKeyId.equals(right.subjectKeyId);
            }

        }
        return false;
    }

    @Override
    public int hashCode() {
        return hashCodeValue;
    }

   
 
    /**
     * Issuer-and-serial is checked first, so an identifier built with both forms reports
     * ISSUER_AND_SERIAL_NUMBER; the throw covers an identifier with neither form.
     */
    public CertificateIdentifierType getType() {
        if (null != issuerAndSerial) {
            return CertificateIdentifierType.ISSUER_AND_SERIAL_NUMBER;
        }
        if (null != subjectKeyId) {
            return CertificateIdentifierType.SUBJECT_KEY_IDENTIFIER;
        }
        // Недостижимый кейс
        throw new IllegalStateException();
    }

  
    public BigInteger getSerialNumber() {
        if (serial != null) {
            return serial;
        } else if (null != issuerAndSerial) {
            // getPositiveValue reads the encoded integer as an unsigned magnitude; the result is
            // cached so the conversion runs once.
            serial = issuerAndSerial.getSerialNumber().getPositiveValue();
            return serial;
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        if (null != issuerAndSerial) {
            return MessageFormat.format("Видавець: {0}, серійний номер: {1}", getIssuer().toString(), getSerialNumber().toString());
        }
        if (null != subjectKeyId) {
            return MessageFormat.format("subjectKeyId: {0}", subjectKeyId.toString());
        }
        return "неприпустиме значення";
    }
          
}
