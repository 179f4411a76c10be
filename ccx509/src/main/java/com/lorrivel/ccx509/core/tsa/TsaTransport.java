package com.lorrivel.ccx509.core.tsa;

/**
 * Транспорт запитів до сервера позначок часу для певних схем URL.
 */
public interface TsaTransport {

	/**
	 * Надсилає запит на позначку часу і повертає відповідь сервера.
	 *
	 * @param url URL сервера TSA
	 * @param requestBytes DER-кодування TimeStampReq
	 * @return DER-кодування TimeStampResp
	 * @throws CCX509TSAException помилка адреси, зв'язку або протоколу
	 */
	byte[] transact(String url, byte[] requestBytes) throws CCX509TSAException;

	/**
	 * Звільняє ресурси транспорту.
	 */
	void close();

	/**
	 * Повертає схеми URL, які обслуговує транспорт.
	 */
	String[] getSupportedSchemes();

	/**
	 * Перевіряє, чи обслуговує транспорт схему URL (без урахування регістру).
	 */
	boolean isSchemeSupported(String scheme);
}
