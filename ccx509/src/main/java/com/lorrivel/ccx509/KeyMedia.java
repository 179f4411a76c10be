package com.lorrivel.ccx509;

import java.io.InputStream;
import java.security.cert.CertificateParsingException;

/**
 * Носій ключової інформації користувача (див. {@link KeyMediaFactory}).
 */
public interface KeyMedia {
	/**
	 * Повертає формат ключового контейнера носія.
	 */
	KeyContainerType getContainerType();

	/**
	 * Додає сертифікат, прочитаний з потоку.
	 *
	 * @param is потік із сертифікатом
	 * @param addPermanently {@code true} - зберегти сертифікат у контейнері, інакше тільки на час роботи
	 * @return доданий сертифікат
	 */
	CCX509CertificateInfo addCertificate(InputStream is, boolean addPermanently)
			throws CertificateParsingException, CCX509Exception;

	/**
	 * Додає сертифікат.
	 *
	 * @param certInfo сертифікат
	 * @param addPermanently {@code true} - зберегти сертифікат у контейнері, інакше тільки на час роботи
	 */
	void addCertificate(CCX509CertificateInfo certInfo, boolean addPermanently) throws CCX509Exception;
}
