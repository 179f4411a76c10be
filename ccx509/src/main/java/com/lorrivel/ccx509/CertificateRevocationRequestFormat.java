package com.lorrivel.ccx509;

/**
 * Формат запиту на відкликання сертифіката.
 */
public enum CertificateRevocationRequestFormat {
	/** Підписаний запит PKCS#7. */
	CIPHER_PKCS7,
	/** Запис CRL (RevokedCertificate). */
	CRL_ENTRY
}
