package com.lorrivel.ccx509.core.policy;

import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.util.Date;

/**
 * Интерфейс для проверки сертификата.
 * 
 * 
 */
public interface ICertificateVerifyPolicy {

	/**
	 * Проверка сертификата.
	 * 
	 * @param cert
	 *            Сертификат.
	 * @param date
	 *            Дата на которую проверяется сертификат.
	 * @throws CCX509Exception
	 *             Сертификат имеет ошибки.
	 */
	public void verify(CCX509Certificate cert, Date date) throws CCX509Exception;
}
