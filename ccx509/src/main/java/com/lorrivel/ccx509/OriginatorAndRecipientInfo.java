package com.lorrivel.ccx509;

/**
 * Пара відправник - одержувач зашифрованого документа.
 */
public interface OriginatorAndRecipientInfo {
	/**
	 * Ідентифікатор сертифіката відправника, або {@code null}, якщо його невідомо.
	 */
	CertificateIdentifierInfo getOriginatorInfo();

	/**
	 * Ідентифікатор сертифіката одержувача.
	 */
	CertificateIdentifierInfo getRecipientInfo();
}
