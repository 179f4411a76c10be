package com.lorrivel.ccx509;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * Зашифрований документ (CMS EnvelopedData), відкритий для розшифрування.
 */
public interface EncryptedDocument {
	/**
	 * Розшифровує вбудовані у документ дані.
	 *
	 * @return розшифровані дані: для типу data - як є, для інших типів - ContentInfo
	 */
	byte[] decrypt() throws CCX509CipherException, CCX509InvalidFormatException,
			CCX509CertificateNotValidException, CCX509Exception;

	/**
	 * Розшифровує дані, які передаються окремо від документа.
	 *
	 * @param encryptedDataStream потік зашифрованих даних
	 * @param decryptedDataStream потік для розшифрованих даних
	 */
	void decrypt(InputStream encryptedDataStream, OutputStream decryptedDataStream)
			throws CCX509CipherException, CCX509InvalidFormatException,
			CCX509CertificateNotValidException, CCX509Exception, IOException;

	/**
	 * Шукає сертифікат за ідентифікатором.
	 */
	CCX509CertificateInfo findCertificate(CertificateIdentifierInfo certId) throws CCX509CertificateLoadException;

	/**
	 * Повертає OID типу зашифрованих даних.
	 */
	String getEncryptedContentType();

	/**
	 * Повертає {@code true}, якщо зашифровані дані вбудовані у документ.
	 */
	boolean isEncryptedContentEmbedded();

	/**
	 * Перелічує всіх відправників та одержувачів документа.
	 */
	Iterator<OriginatorAndRecipientInfo> getOriginatorAndRecipientInfos();
}
