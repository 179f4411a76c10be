package com.lorrivel.ccx509.proxy;

import java.io.IOException;

/**
 * Канал до проксі, через який бібліотека звертається до серверів LDAP, OCSP і TSA, коли це
 * дозволено параметрами Use_LDAP_proxy, Use_OCSP_proxy, Use_TSA_proxy. Запит - DER-кодування
 * CCX509ProxyRequest; на стороні проксі його обробляє
 * {@link CCX509ProxyRequestHandler#dispatch_proxy_request(byte[])}.
 */
public interface CCX509ProxySpi {

	/**
	 * Передає запит до проксі і повертає його відповідь.
	 *
	 * @param proxy_request_bytes кодований запит
	 * @return кодована відповідь проксі
	 * @throws IOException помилка зв'язку з проксі
	 */
	byte[] dispatch_request(byte[] proxy_request_bytes) throws IOException;
}
