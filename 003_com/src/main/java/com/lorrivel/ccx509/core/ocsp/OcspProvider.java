/*
 * Looks up a certificate's revocation status by sending OCSP requests. The constructor reads the
 * configuration, normalises the default server address and registers transports by scheme: http
 * and https share one HTTP transport, and tcp and ocsp share one TCP transport.
 * getCertificateStatus builds a request and passes it to get_certificate_status, which chooses the
 * servers and calls dispatch_request for each one. dispatch_request calls transact_ocsp, which
 * maps the URL, picks a transport or the proxy tunnel, and checks the nonce and freshness. After
 * close empties the transport map, every later transact_ocsp call fails as an unsupported scheme.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.crl.CCX509CertificateStatus;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.proxy.CCX509ProxyRequest;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.utils.URLMapperSpi;

import java.io.IOException;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import ply.bouncycastle.asn1.ocsp.CertID;
import ply.bouncycastle.asn1.ocsp.SingleResponse;

public class OcspProvider {
	
	public OcspProvider(CCX509Config config, CCX509Proxy proxy) throws CCX509ConfigException {
		this.config = config;
		this.urlMapper = config.getOcspURLMapper();
		final String default_ocsp_address = config.getOcspServer();
		int ocsp_timeout = config.getOcspReadTimeOut();
		this.ignoreCertificateOcspServers = config.getIgnoreCertificateOcsp();
		
		this.proxy = proxy;

		ocsp_providers = new HashMap<String, OcspTransport>();
		
		// negative or zero timeout falls back to the default of 30 seconds
		if (ocsp_timeout < 0) {
			ocsp_timeout = 30000;
		} else if (ocsp_timeout == 0) {
			ocsp_timeout = 30000;
		}
		
		
		// add the default protocol when the ocsp-server option is given without a scheme, so it is accessed by TCP
		if (null != default_ocsp_address) {
			String scheme = null;
			final int scheme_end_index = default_ocsp_address.indexOf("://");
			if (scheme_end_index >= 0) {
				scheme = default_ocsp_address.substring(0, scheme_end_index).toLowerCase();
				if (!scheme.equalsIgnoreCase(DEFAULT_SCHEME) && 
					!scheme.equalsIgnoreCase("http") && 
					!scheme.equalsIgnoreCase("https") && 
					!scheme.equalsIgnoreCase("ocsp")) {
					throw new CCX509ConfigException(MessageFormat.format("Непідтримуваний протокол доступу до OCSP: {0}.", default_ocsp_address));
				}
				// An address that has a scheme is kept as written; transact_ocsp lowercases the
				// scheme again when it looks up the transport.
				this.default_ocsp_url_str = default_ocsp_address;
			} else {
				this.default_ocsp_url_str = (DEFAULT_SCHEME + "://" + default_ocsp_address);
			}
		} else {
			this.default_ocsp_url_str = null;
		}
		
		final CCX509HttpOcspProvider http_provider = new CCX509HttpOcspProvider(config, ocsp_timeout);
		final CCX509TcpOcspProvider tcpProvider = new CCX509TcpOcspProvider(null, ocsp_timeout);
		
		ocsp_providers.put("http", http_provider);
		ocsp_providers.put("https", http_provider);
		ocsp_providers.put("tcp", tcpProvider);
		ocsp_providers.put("ocsp", tcpProvider);
	}
	
	/**
	 * Synchronized, so each provider runs one transaction at a time.
	 */
	public synchronized CCX509OCSPResponse transact_ocsp(final CCX509OCSPRequest ocsp_request, final String ocspServerUrl) throws CCX509OCSPException {
		CCX509OCSPResponse ocsp_response = null;

		// An explicit server URL overrides the configured default, and the default may itself be
		// null.
		String ocsp_url_str = ocspServerUrl == null ? default_ocsp_url_str : ocspServerUrl;
		if (null == ocsp_url_str) {
			throw new CCX509OCSPException("Відсутня адреса серверу OCSP.");
		}

		// Карта URL
		ocsp_url_str = urlMapper.map(ocsp_url_str);

		// Визначити спосіб доступу до OCSP
		boolean useProxy = proxy.ocspProxyEnabled();
		
		String scheme = null;
		// A URL with no "://", or one that starts with it, falls back to the tcp scheme.
		int scheme_end_index = ocsp_url_str.indexOf("://");
		if (scheme_end_index > 0) {
			scheme = ocsp_url_str.substring(0, scheme_end_index).toLowerCase();
		} else {
			scheme = DEFAULT_SCHEME;
		}

		// Отримати транспорт для протоколу
		final OcspTransport transport = ocsp_providers.get(scheme);
		if (null == transport) {
			throw new CCX509OCSPException(MessageFormat.format("Непідтримуваний протокол доступу до OCSP: {0}.", ocsp_url_str));
		}

		if (DebugHelper.debugging()) {
			DebugHelper.println("OCSP request: " + DSTUUtils.toHex(ocsp_request.getDEREncoded()));
		}
		
		// Only non-HTTP transports use the tunnel; with the proxy enabled, http and https URLs
		// still go through transport.transact.
		if (useProxy && !(transport instanceof CCX509HttpOcspProvider)) {
			// відправити запит через тунель, якщо це не HTTP
			final byte[] requestBytes = ocsp_request.getDEREncoded();

			// Побудувати об'єкт запиту до тунелю
			final OcspProxyRequest ocsp_proxy_request = new OcspProxyRequest(ocsp_url_str, requestBytes);
			// The target URL and the raw request bytes are wrapped in a proxy envelope, and it is
			// the envelope's DER that is sent.
			final CCX509ProxyRequest proxy_request = new CCX509ProxyRequest(ocsp_proxy_request);
			// Отримати подання запиту у форматі DER.
			final byte[] proxy_request_bytes = proxy_request.getDEREncoded();
			// Видати запит , отримати DER - відповідь
			byte[] proxy_response_bytes = null;
			try {
				long startTime = System.currentTimeMillis();
				DebugHelper.println("OCSP: dispatching request through the tunnel...");
				proxy_response_bytes = proxy.dispatch_request(proxy_request_bytes);
				DebugHelper.println(String.format("OCSP: got response in %d ms.", System.currentTimeMillis() - startTime));
				// A null reply from the proxy is treated as a format error rather than an empty
				// response.
				if (null == proxy_response_bytes) {
					throw new CCX509OCSPException("Проксі повернув відповідь сервера OCSP у неприпустимому форматі.");
				}
			} catch (IOException e) {
				throw new CCX509OCSPException("Помилка при взаємодії с сервером OCSP через тунель.", e);
			}

			// The proxy reply carries its own success flag and error text, and these are checked
			// before the OCSP bytes are parsed.
			final OcspProxyResponse proxy_response = OcspProxyResponse.getInstance(proxy_response_bytes);
			if (!proxy_response.succeeded()) {
				throw new CCX509OCSPException("Помилка отримання відповіді від сервера OCSP: " + proxy_response.get_error_msg());
			}

			final byte[] responseBytes = proxy_response.get_response_bytes();
			try {	
				DebugHelper.println("OCSP: resp size: " + responseBytes.length);
				// Parsing failures surface as IllegalArgumentException and are rethrown as
				// CCX509OCSPException with the URL.
				ocsp_response = CCX509OCSPResponse.getInstance(responseBytes);
				DebugHelper.println("OCSP: resp status: " + ocsp_response.get_status());
			} catch (IllegalArgumentException e) {
				if (DebugHelper.debugging()) {
					DebugHelper.println("Invalid OCSP response format: " + e.getMessage());
					DebugHelper.println(e);
					DebugHelper.println("OCSP response bytes: " + DSTUUtils.toHex(responseBytes, " "));
				}
				throw new CCX509OCSPException("Неприпустимий формат відповіді сервера OCSP. URL=" + ocsp_url_str, e);
			}
		} else {
			ocsp_response = transport.transact(ocsp_url_str, ocsp_request);
		}
		
		if (DebugHelper.debugging()) {
			DebugHelper.println("OCSP reply: " + DSTUUtils.toHex(ocsp_response.getDEREncoded()));
		}

		final byte[] reqNonce = ocsp_request.getNonce();
		final byte[] respNonce = ocsp_response.getNonce();
		// Mismatched nonces are rejected only when both the request and the response carry one.
		if (reqNonce != null && respNonce != null && !Arrays.equals(reqNonce, respNonce)) {
			if (DebugHelper.debugging()) {
				DebugHelper.println("OCSP server: "+ocsp_url_str);
				DebugHelper.println("request: "+DSTUUtils.toHex(ocsp_request.getDEREncoded(), " "));
				DebugHelper.println("response: "+DSTUUtils.toHex(ocsp_response.getDEREncoded(), " "));
				DebugHelper.println("request nonce: "+DSTUUtils.toHex(reqNonce, " "));
				DebugHelper.println("response nonce: "+DSTUUtils.toHex(respNonce, " "));
			}
			throw new CCX509OCSPException("Неспівпадання випадкового параметра 'nonce' у відповіді сервера OCSP. URL=" + ocsp_url_str);
		}
		
		// If the request had a nonce but the server left it out, freshness is checked through
		// producedAt instead. With tolerance 120 and period 600 at now=10000 s, producedAt is
		// accepted from 9280 to 10120: 10121 fails as a future time, and 9279 fails as stale. A
		// request without a nonce gets neither check.
		if (reqNonce != null && respNonce == null) {
			final Date producedAtDate = ocsp_response.getProducedAt();
			// Both times are cut to whole seconds so they match the units of the tolerance fields.
			final long producedAt = producedAtDate.getTime() / 1000;
			final long now = (new Date()).getTime() / 1000;
			// must be during request validity period plus/minus tolerance
			if (((now + responseTimeTolerance) < producedAt)) {
				throw new CCX509OCSPException("Час формування відповіді сервера OCSP пізніший за поточний (відповідь із майбутнього): " + producedAtDate);
			}
			if (((now - responseTimeValidPeriod - responseTimeTolerance) > producedAt)) {
				throw new CCX509OCSPException("Сервера OCSP повернув застарілу відповідь про сертифікат: " + producedAtDate);
			}
		}


		return ocsp_response;
	}

	public CCX509CertificateStatus dispatch_request(CCX509Certificate cert, String ocsp_url_str, final CCX509OCSPRequest ocsp_request) throws CCX509OCSPException {
		final CCX509OCSPResponse ocsp_response = transact_ocsp(ocsp_request, ocsp_url_str);
		final SingleResponse[] responses = ocsp_response.getResponses();

		SingleResponse rs = null;
		final BigInteger cert_serial = cert.getCertificate().getSerial();
		// There is no break, so if several entries share the serial, the last one wins; only the
		// serial is compared, not the issuer.
		for (int i = 0; i < responses.length ; i++) {
			final CertID respCertId = responses[i].getCertID();
			if (respCertId.getSerialNumber().getPositiveValue().equals(cert_serial)) {
				rs = responses[i];
			}
		}

		if (rs == null) {
			throw new CCX509OCSPException("Не знайдено запис про запитуваний сертифікат у відповіді сервера OCSP.");
		}

		// Перевірити статус відповіді сервера OCSP.
		if (ocsp_response.get_status() != 0) {
			// The error status is checked only after a matching entry is found, so a response with
			// no matching entry reports "not found" instead.
			throw new CCX509OCSPException(String.format("Сервер OCSP повернув статус помилки %d. URL=%s", ocsp_response.get_status(), ocsp_url_str));
		}

		// Визначити причину анулювання якщо є
		try {
			// The status is derived from the basic response, and format errors in it are rethrown
			// as OCSP errors.
			CCX509CertificateStatus cert_status = new CCX509CertificateStatus(cert, ocsp_response.getBasicOcspResponse());
			return cert_status;
		} catch (CCX509InvalidFormatException e) {
			throw new CCX509OCSPException("Помилка у форматі відповіді OCSP: " + e.getLocalizedMessage(), e);
		}
	}


	public CCX509CertificateStatus get_certificate_status(CCX509Certificate cert, final CCX509OCSPRequest ocsp_request) throws CCX509OCSPException {
		if (DebugHelper.debugging()) {
			DebugHelper.println("Checking cert status via OCSP.");
			DebugHelper.println("Issuer: " + cert.getIssuerX500Principal().toString());
			DebugHelper.println("Serial: " + cert.getSerialNumber());
			DebugHelper.println("skid: " + cert.getSubjectKeyId());
		}
		
		// skip OCSP check for OCSP certs
		if (cert.getCertificate().canOCSPSigning()) {
			DebugHelper.println("Skipping OCSP status check for OCSP cert.");
			// A certificate that can sign OCSP responses gets an unverified-but-valid status
			// without any network request.
			return CCX509CertificateStatus.getUnverifiedButValidStatus(cert);
		}
		
		final Collection<String> ocspServersList = cert.getCertificate().getIssuerOcspUrls();
		if (DebugHelper.debugging()) {
			DebugHelper.println("ignoreCertificateOcspServers=" + ignoreCertificateOcspServers);
			String ocspServersString;
			if (! ocspServersList.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (Iterator<String> it = ocspServersList.iterator(); it.hasNext(); ) {
					sb.append(it.next());
					if (it.hasNext()) {
						sb.append(';');
					}
				}
				ocspServersString = sb.toString();
			} else {
				ocspServersString = "<not specified>";
			}
			DebugHelper.println("OCSP servers in cert: " + ocspServersString);
		}
		
		// The default server is used when the configuration says to ignore the certificate's
		// servers or the certificate lists none; if no default is configured, transact_ocsp throws
		// for the missing address.
		if (ignoreCertificateOcspServers || ocspServersList.isEmpty()) {
			return dispatch_request(cert, default_ocsp_url_str, ocsp_request);
		} else {
			// try all OCSP servers, return first successful result
			CCX509OCSPException last_ocsp_exception = null;
			// Servers are tried in list order and the first success is returned; each failure
			// replaces the one before, so only the last failure is thrown.
			for (String ocsp_url_str : ocspServersList) {
				try {
					return dispatch_request(cert, ocsp_url_str, ocsp_request);
				} catch (CCX509OCSPException e) {
					// will try next ocsp server in the list
					last_ocsp_exception = e;
				}
			}
			if (null != last_ocsp_exception) {
				throw last_ocsp_exception;
			}
		}
		throw new CCX509OCSPException("Помилка OCSP.");
	}

	
	/**
	 * useNonce decides whether the request carries a nonce, and that in turn enables the nonce and
	 * freshness checks in transact_ocsp.
	 */
	public CCX509CertificateStatus getCertificateStatus(CCX509Certificate cert, CCX509Certificate issuerCert, Date date, boolean useNonce) throws CCX509OCSPException, CCX509UnsupportedAlgorithmException {
		final CCX509OCSPRequest ocsp_request = new CCX509OCSPRequest(cert, issuerCert, date, useNonce); 
		return get_certificate_status(cert, ocsp_request);
	}
	
	
	public void close() {
		// Because two schemes share each transport instance, every transport's close is called
		// twice.
		for (Iterator<OcspTransport> it = ocsp_providers.values().iterator(); it.hasNext(); ) {
			final OcspTransport provider = it.next();
			provider.close();
		}
		ocsp_providers.clear();
	}
	
	/**
	 * Allowed clock difference in seconds, used on both sides of the producedAt window.
	 */
	private int responseTimeTolerance = 120; // seconds
	/**
	 * How old, in seconds beyond the tolerance, a nonce-less response may be.
	 */
	private int responseTimeValidPeriod = 600; // seconds
	
	private static final int DEFAULT_RESPONSE_TIME_TOLERANCE = 120;
	private static final int DEFAULT_RESPONSE_TIME_VALIDITY_PERIOD = 600;
	
	/**
	 * Consulted on every transaction through ocspProxyEnabled.
	 */
	private final CCX509Proxy proxy;
	private final CCX509Config config;
	/**
	 * Applied to every URL before its scheme is parsed, so a mapping can change which transport is
	 * used.
	 */
	private URLMapperSpi urlMapper;

	/**
	 * Set from the configuration in the constructor; when true, the certificate's own OCSP URLs
	 * are skipped.
	 */
	public boolean ignoreCertificateOcspServers = false;

	/** Настроенный сервер OCSP */
	protected final String default_ocsp_url_str;

	/**
	 * Used both to complete a scheme-less configured address and for URLs that lack "://".
	 */
	public static final String DEFAULT_SCHEME = "tcp";

	/**
	 * Keyed by lowercase scheme; cleared by close.
	 */
	protected HashMap<String, OcspTransport> ocsp_providers;
}
