package com.lorrivel.ccx509;

import java.security.Principal;
import java.security.cert.CertificateParsingException;
import java.util.List;
import java.util.Set;

/**
 * The key usage constants are indices into the boolean[] returned by getKeyUsage. They follow the
 * bit order of X.509 KeyUsage, so getKeyUsage()[keyCertSign] is the keyCertSign bit.
 */
public interface CCX509SubjectInfo
{
    /**
     * (0) digitalSignature
     *
     * @see java.security.cert.X509Certificate#getKeyUsage()
     */
    public static final int   digitalSignature = 0;
    /**
     * (1) nonRepudiation
     */
    public static final int   nonRepudiation = 1;
    /**
     * (2) keyEncipherment
     */
    public static final int   keyEncipherment = 2;
    /**
     * (3) dataEncipherment
     */
    public static final int   dataEncipherment = 3;
    /**
     * (4) keyAgreement
     */
    public static final int   keyAgreement = 4;
    /**
     * (5) keyCertSign
     */
    public static final int   keyCertSign = 5;
    /**
     * (6) cRLSign
     */
    public static final int   cRLSign = 6;
    /**
     * (7) encipherOnly
     */
    public static final int   encipherOnly = 7;
    /**
     * (8) decipherOnly
     */
    public static final int   decipherOnly = 8;

    /**
     * Raw key identifier bytes. Compare them by content, because array equals() compares
     * references.
     */
    byte[] getSubjectKeyID();

    String getCustomId();

    Principal getSubjectDN();

    Principal getSubjectX500Principal();

    String getSubjectName();

    String getCN();

    String getEDRPOU();

    String getDRFOU();

    String getEDDRUN();

    String getPassport();

    Set<String> getSubjectTelephoneNumbers();

    /**
     * Get the public key for this certificate
     */
    byte[] getPublicKeyBytes();

    /**
     * Gets the extension value for the specified OID
     *
     * @param oid
     * @return The extension value, as a byte array.
     */
    byte[] getExtension(String oid);

    String toHTML();

    String getEmail();

    /**
     * The only getter here in underscore style. Keep the name as is for callers.
     */
    String get_profile_id();

    /**
     *
     * @see java.security.cert.X509Certificate#getKeyUsage()
     */
    boolean[] getKeyUsage();

    /**
     *
     * @see java.security.cert.X509Certificate#getExtendedKeyUsage()
     *
     */
    List<String> getExtendedKeyUsage() throws CertificateParsingException;
}
