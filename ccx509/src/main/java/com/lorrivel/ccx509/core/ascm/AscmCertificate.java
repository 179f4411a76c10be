/*
 * Pairs a parsed certificate with a long handle and sets its key identifier from the certificate's
 * subject key ID.
 */
package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;

import java.security.cert.CertificateParsingException;

public class AscmCertificate extends AscmKeyInfo
{
	public CCX509Certificate get_cert()
	{
		return cert;
	}

	CCX509Certificate cert;
	
	public AscmCertificate(long handle, byte[] cert_bytes) throws CertificateParsingException
	{
		// The key identifier only exists after the bytes are parsed, so super gets null for it and
		// keyId is assigned once cert is built.
		super(null, null, handle);
		this.cert = new CCX509Certificate(cert_bytes);
		this.keyId = new KeyIdentifier(cert.getSubjectKeyID());
	}
	
	public AscmCertificate(long handle, CCX509Certificate cert)
	{
		super(null, new KeyIdentifier(cert.getSubjectKeyID()), handle);
		this.cert = cert;
	}
}
