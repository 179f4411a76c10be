/*
 * Signals that a certificate failed validation, carrying the certificate and, for a revocation,
 * the revocation record. Only the constructor taking CCX509RevokedInfo fills that record, so the
 * reason code and revocation date are available only for revocations.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crl.CCX509RevokedInfo;
import com.lorrivel.ccx509.core.utils.X509CertHelper;

import java.util.Date;

public class CCX509CertificateNotValidException extends CCX509Exception implements RevocationReasonCodes {
	private static final long serialVersionUID = 1L;
		
	protected CCX509RevokedInfo info;
	protected CCX509Certificate certificate;
	
	public CCX509CertificateNotValidException(CCX509Certificate certificate, String reason) {
		super(reason);
		this.certificate = certificate;
	}
	
	public CCX509CertificateNotValidException(CCX509Certificate certificate, CCX509RevokedInfo info) {
		// The message joins the revocation text and the certificate's names and serial on two
		// lines; a null info throws NullPointerException here.
		super(info.toString() + "\n" + X509CertHelper.getCertNamesAndSerialText(certificate));
		this.info = info;
		this.certificate = certificate;
	}
	
	public CCX509CertificateNotValidException(CCX509Certificate certificate, String reason, Throwable cause) {
		super(reason, cause);
		this.certificate = certificate;
	}

	public CCX509CertificateNotValidException(CCX509Certificate certificate, Throwable cause) {
		super(cause);
		this.certificate = certificate;
	}
	
	public CCX509CertificateInfo get_certificate_info() {
		return certificate;
	}
	
	public int get_reason_code() {		
		// Without revocation info the reason code is 0, and get_revocation_date returns null.
		if (info == null)
			return 0;
		
		return info.getRevocationReason();
	}
	
	public Date get_revocation_date() {
		if (info == null)
			return null;		
		return info.getRevocationDate();
	}
}
