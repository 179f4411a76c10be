package com.lorrivel.ccx509;

import java.util.Date;

/**
 * Сертифікат підписувача разом з датою підпису.
 */
public interface CCX509SignatureInfo extends CCX509CertificateInfo {
	/**
	 * Повертає дату підпису.
	 */
	Date getSignDate();
}
