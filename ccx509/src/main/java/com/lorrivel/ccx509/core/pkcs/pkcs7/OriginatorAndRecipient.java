/*
 * Pairs the certificate identifiers of a message's originator and one of its recipients. The
 * originator may be null, meaning unknown, while the recipient is expected to be present.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.CertificateIdentifierInfo;
import com.lorrivel.ccx509.OriginatorAndRecipientInfo;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;

public class OriginatorAndRecipient implements OriginatorAndRecipientInfo {
	
	private final CertificateIdentifier originator;
	
	private final CertificateIdentifier recipient;

	public OriginatorAndRecipient(CertificateIdentifier originator, CertificateIdentifier recipient) {
		this.originator = originator;
		this.recipient = recipient;
		// Recipient must be non-null because toString uses it without a check. The assert runs
		// only when assertions are enabled.
		assert(recipient != null);
	}

	@Override
	public CertificateIdentifierInfo getOriginatorInfo() {
		return originator;
	}

	@Override
	public CertificateIdentifierInfo getRecipientInfo() {
		return recipient;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Відправник: ");
		// A null originator is printed as "невідомий" instead.
		if (originator != null) {
			sb.append(originator.toString());
		} else {
			sb.append("невідомий");
		}
		sb.append('\n');
		sb.append("Одержувач: ");
		sb.append(recipient.toString());
		return sb.toString();
	}
	
}
