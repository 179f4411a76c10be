/*
 * Certificate list formats; UNKNOWN asks CertificateListFactory to detect the format from the
 * content.
 */
package com.lorrivel.ccx509;

/**
 * Перечисление, вмещающее типы списков сертификатов.
 */
public enum CertificateListType
{
	PkiCertPath,
	PKCS7c,
	CER,
	UNKNOWN
}
