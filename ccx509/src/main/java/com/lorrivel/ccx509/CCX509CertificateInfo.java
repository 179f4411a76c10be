/*
 * Declares accessors over a certificate, on top of CCX509SubjectInfo: validity dates, subject and
 * issuer key identifiers and names, and the DER encoding. It also declares qualified-certificate
 * and key-usage checks and access to the underlying X509Certificate.
 */
package com.lorrivel.ccx509;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public interface CCX509CertificateInfo extends CCX509SubjectInfo {

	Date getNotBefore();
	Date getNotAfter();
	byte[] getSubjectUserID();
	byte[] getSubjectKeyID();
	CertificateIdentifierInfo getCertificateId();

	byte[] getIssuerSubjectKeyID();
	Principal getIssuerDN();
	X500Principal getIssuerX500Principal();
	/**
	 * The only member here that declares a checked exception, raised when encoding fails.
	 */
	byte[] getDEREncoded() throws CertificateEncodingException;

	boolean isTemporary();
	boolean is_reinforced();
	boolean isQualifiedCert();
	boolean isPrivateKeyOnQSCD();
	String get_qc_limit_value();

	BigInteger get_subject_serial_number();

	boolean canSign();
	boolean canKeyAgreement();
	boolean canEncrypt();
	boolean canDecrypt();
	boolean isRoot();
	boolean isForDigitalStamping();

	Validity getValidity();
	String getIITStylePrivateKeyMediaName();
	X509Certificate getX509Certificate();
	boolean isValidNow();
}
