/*
 * Read-only view of a certificate: validity dates, subject and issuer key identifiers, issuer
 * names, the DER encoding, and flags for signing, key agreement, encryption, decryption, root and
 * stamping use. It extends the subject description also used by certification requests, and
 * CCX509CertificateNotValidException hands its certificate back through this type.
 */
package com.lorrivel.ccx509;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public interface CCX509CertificateInfo extends CCX509SubjectInfo {
	public abstract Date getNotBefore();
	public abstract Date getNotAfter();
	public abstract byte[] getSubjectUserID();
	public abstract byte[] getSubjectKeyID();
	public abstract CertificateIdentifierInfo getCertificateId();
	
	public abstract byte[] getIssuerSubjectKeyID();

	public abstract Principal getIssuerDN();

	public abstract X500Principal getIssuerX500Principal();
	
	public abstract byte[] getDEREncoded() throws CertificateEncodingException;
	
	public abstract boolean isTemporary();
	
	public abstract boolean is_reinforced();
	
	public abstract String get_qc_limit_value();
	
	public abstract BigInteger get_subject_serial_number();

	public abstract boolean canSign();

	public abstract boolean canKeyAgreement();

	public abstract boolean canEncrypt();

	public abstract boolean canDecrypt();

	public abstract boolean isRoot();

	public abstract boolean isForDigitalStamping();

	public abstract Validity getValidity();
}
