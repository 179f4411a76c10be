/*
 * Identifies a certificate by its issuer name and serial number, so the pair can act as a key in
 * hash-based and sorted collections. Every constructor reduces its input to an X500Principal and a
 * BigInteger and computes the hash once. equals and compareTo both honour the alternate text name
 * matching switch in CertificateSelector, which lets issuers whose string forms differ only in
 * letter case count as equal.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.core.pkix.CertificateSelector;

import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x509.X509Name;

public class IssuerAndSerial implements Comparable<IssuerAndSerial> {
    /**
     * Hashes the issuer's string form with each character case-folded, so names equal under
     * equalsIgnoreCase hash alike and equals stays consistent when text matching is on. For the
     * name "A", h becomes 97 ('a') and the result is 31*97 + serial.hashCode().
     */
    private static final int calcHashCode(X500Principal issuer, BigInteger serial) {
        String name = issuer.toString();
        int h = 0;
        for (int i = 0; i < name.length(); ++i) {
            h = 31*h + Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
        }
        return 31*h + serial.hashCode();
    }

    private final X500Principal issuer;
    private final BigInteger serial;
    private final int hashCode;

    public IssuerAndSerial(CCX509Certificate cert) {
        this.issuer = cert.getIssuerX500Principal();
        this.serial = cert.getSerialNumber();
        this.hashCode = calcHashCode(this.issuer, this.serial);
    }
    
    public IssuerAndSerial(X500Principal issuer, BigInteger serial) {
        this.issuer = issuer;
        this.serial = serial;
        this.hashCode = calcHashCode(this.issuer, this.serial);
    }

    /**
     * ASN.1 names are turned into principals through their DER encoding, so every constructor
     * compares by the same representation.
     */
    public IssuerAndSerial(X500Name issuer, BigInteger serial) {
        this.issuer = new X500Principal(issuer.getDEREncoded());
        this.serial = serial;
        this.hashCode = calcHashCode(this.issuer, this.serial);
    }

    public IssuerAndSerial(X509Name issuer, BigInteger serial) {
        this.issuer = new X500Principal(issuer.getDEREncoded());
        this.serial = serial;
        this.hashCode = calcHashCode(this.issuer, this.serial);
    }

    public IssuerAndSerial(IssuerAndSerialNumber issuerAndSerial) {
        this.issuer = new X500Principal(issuerAndSerial.getName().getDEREncoded());
        this.serial = issuerAndSerial.getSerialNumber().getPositiveValue();
        this.hashCode = calcHashCode(this.issuer, this.serial);
    }

    public final X500Principal getIssuer() {
        return this.issuer;
    }

    public final BigInteger getSerial() {
        return this.serial;
    }

    @Override public final int hashCode() {
        return this.hashCode;
    }

    @Override public int compareTo(IssuerAndSerial obj) {
        if (this == obj) {
            return 0;
        }

        IssuerAndSerial right = obj;

        // When issuers differ, the text check may still treat them as equal; otherwise the order
        // is decided by the encoded bytes and the serial is never looked at.
        if (!issuer.equals(right.getIssuer())) {
            boolean eq = false;
            if (CertificateSelector.enableAltTextNameMatching) {
                String leftIssuerStr = this.getIssuer().toString();
                String rightIssuerStr = right.getIssuer().toString();
                eq = leftIssuerStr.equalsIgnoreCase(rightIssuerStr);
            }
            if (!eq) {
                byte[] leftBytes = this.getIssuer().getEncoded();
                byte[] rightBytes = right.getIssuer().getEncoded();
                if (leftBytes.length != rightBytes.length) {
                    // Shorter encodings sort first; lengths 10 and 12 give -2.
                    return leftBytes.length - rightBytes.length;
                }
                for (int i = 0; i < leftBytes.length; ++i) {
                    if (leftBytes[i] != rightBytes[i]) {
                        // Bytes compare unsigned: 0x80 against 0x01 gives 128 - 1 = 127, not a
                        // negative value.
                        return (leftBytes[i] & 0xFF) - (rightBytes[i] & 0xFF);
                    }
                }
            }
        }


        int result = serial.compareTo(right.getSerial());
        return result;
    }
    
    @Override public boolean equals(Object obj) {
        if (null != obj && obj instanceof IssuerAndSerial) {
            if (this == obj) {
                return true;
            }
            IssuerAndSerial right = (IssuerAndSerial)obj;
            // Differing cached hashes rule out equality at once; this holds because calcHashCode
            // folds case the same way the text match does.
            if (hashCode != right.hashCode)
                return false;
            // With the switch off, only principal equality counts; with it on, string forms equal
            // ignoring case are also accepted.
            if (!issuer.equals(right.issuer)) {
                if (!CertificateSelector.enableAltTextNameMatching)
                    return false;
                String leftIssuerStr = this.getIssuer().toString();
                String rightIssuerStr = right.getIssuer().toString();
                if (!leftIssuerStr.equalsIgnoreCase(rightIssuerStr))
                    return false;
            }
            if (!serial.equals(right.serial))
                return false;
            
            return true;
        }
        return false;
    }

    @Override public String toString() {
        return issuer.toString() + " #" + this.serial.toString();
    }
}
