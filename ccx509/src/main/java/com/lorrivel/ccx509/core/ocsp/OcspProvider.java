package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509ConfigException;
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

/**
 * This class acts as the main mediator between clients that need to check certificate status and OCSP responders.
 * This class provides methods for clients to request specified certificate status from an OCSP responder using 
 * the transports provided.
 * 
 * <p>The provides methods to send and receive an OCSP request to/from the server.
 *
 */
public class OcspProvider {

	/**
	 * This is null when no server is configured. Otherwise it always carries one of tcp, http,
	 * https or ocsp as its scheme.
	 */
	protected final String default_ocsp_url_str; // may come from an external source, if configured
	
	// This flag is false by default, which means that a cert will be checked 
	// using the OCSP response endpoints specified in the certificate, not the
	// configured default OCSP server.
	public boolean ignoreCertificateOcspServers = false;
	
	// configurable constraints for OCSP response times validation:
	private int responseTimeTolerance = DEFAULT_RESPONSE_TIME_TOLERANCE;
	private int responseTimeValidPeriod = DEFAULT_RESPONSE_TIME_VALIDITY_PERIOD;

	/**
	 * These are in seconds, because transact_ocsp compares them with getTime() / 1000. A response
	 * may be up to 120 s ahead of the local clock and at most 600 + 120 = 720 s old.
	 */
	private final static int DEFAULT_RESPONSE_TIME_TOLERANCE = 2*60;
	private final static int DEFAULT_RESPONSE_TIME_VALIDITY_PERIOD = 10*60;
	
	protected HashMap<String, OcspTransport> ocsp_providers;
	private final CCX509Proxy proxy;
	private URLMapperSpi urlMapper;	 
	
	public static final String DEFAULT_SCHEME = "tcp";

	/**
	 * The only public constructor of this class.
	 * 
	 * @param config
	 * @throws CCX509ConfigException
	 */
	public OcspProvider(CCX509Config config, CCX509Proxy proxy)
			throws CCX509ConfigException {
		// The configuration has already built the mapper from the OcspURLMapper parameter.
		this.urlMapper = config.getOcspURLMapper();
		String default_ocsp_address = config.getOcspServer();
		int ocsp_timeout = config.getOcspReadTimeOut();
		this.ignoreCertificateOcspServers = config.getIgnoreCertificateOcsp();
		
		this.proxy = proxy;
		this.ocsp_providers = new HashMap<String, OcspTransport>();
		// A negative or zero read timeout is replaced with 30000.
		if (ocsp_timeout < 0)
			ocsp_timeout = 30000;
		else if (ocsp_timeout == 0)
			ocsp_timeout = 30000;
		
		if (default_ocsp_address != null) {
			String scheme = null;
	        int scheme_end_index = default_ocsp_address.indexOf("://");
	        if (scheme_end_index >= 0) {
	            scheme = default_ocsp_address.substring(0, scheme_end_index).toLowerCase();
	            if (!(scheme.equalsIgnoreCase("tcp") || scheme.equalsIgnoreCase("http") ||
		           scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("ocsp"))) 
	        	{
	                throw new CCX509ConfigException(MessageFormat.format("Непідтримуваний протокол доступу до OCSP: {0}.", default_ocsp_address));
	            }
	            this.default_ocsp_url_str = default_ocsp_address;
	        }
	        else { // если схемы нет, считаем по умолчанию, что это tcp
	            this.default_ocsp_url_str = "tcp" + "://" + default_ocsp_address;
	        }
		}
		else
			this.default_ocsp_url_str = null;
		
		// prepare the supported HTTP OCSP providers
		CCX509HttpOcspProvider http_provider = new CCX509HttpOcspProvider(config, ocsp_timeout);

		// prepare the supported TCP OCSP providers
		CCX509TcpOcspProvider tcpProvider = new CCX509TcpOcspProvider(null, ocsp_timeout);
		
		// The keys must be lowercase, because transact_ocsp lowercases the scheme before lookup.
		// http/https share one transport instance, and tcp/ocsp share another.
		this.ocsp_providers.put("http", http_provider);
		this.ocsp_providers.put("https", http_provider);
		this.ocsp_providers.put("tcp", tcpProvider);
		this.ocsp_providers.put("ocsp", tcpProvider);
	}

	/**
	 * Отправка OCSP-запроса серверу для получения OCSP-ответа (транспортный слой)
	 */
	public synchronized CCX509OCSPResponse transact_ocsp(CCX509OCSPRequest ocsp_request, String ocspServerUrl) throws CCX509OCSPException 
	{
		// The method is synchronized, so one provider performs a single transaction at a time,
		// proxied or not.
		CCX509OCSPResponse ocsp_response=null;
		String ocsp_url_str;
		// need to use given nondefault url if present
		ocsp_url_str = (ocspServerUrl == null) ? this.default_ocsp_url_str : ocspServerUrl;
		
		if (ocsp_url_str == null)
			throw new CCX509OCSPException("Відсутня адреса серверу OCSP.");
		
		// Mapping happens after the default is chosen and before the scheme is parsed. So the
		// mapped URL picks the transport and is also the address sent to the proxy.
		ocsp_url_str = urlMapper.map(ocsp_url_str);
		
		boolean useProxy = proxy.ocspProxyEnabled();
		String scheme = null;
		OcspTransport transport = null;
        // A URL with no "://", or one that starts with it, is routed to the tcp transport.
        int scheme_end_index = ocsp_url_str.indexOf("://");
        if (scheme_end_index > 0) 
            scheme = ocsp_url_str.substring(0, scheme_end_index).toLowerCase();
        else 
            scheme = DEFAULT_SCHEME;
            
        transport = ocsp_providers.get(scheme);
        if (transport == null) {
            throw new CCX509OCSPException(MessageFormat.format("Непідтримуваний протокол доступу до OCSP: {0}.", ocsp_url_str));
        }
        
        if (DebugHelper.debugging()) {
            DebugHelper.println("OCSP request: " + DSTUUtils.toHex(ocsp_request.getDEREncoded()));
        }
        
		// the proxy is not used for the HTTP transport
		if (useProxy && !(transport instanceof CCX509HttpOcspProvider))
		{
			// далее запросы вкладываются друг в друга: OCSP-запрос (вместе с адресом сервера) в запрос к прокси
			byte[] request_bytes = ocsp_request.getDEREncoded();
			// When the proxy is enabled, only tcp/ocsp requests are tunnelled; http/https go
			// direct even then. The DER request and the target URL are wrapped in an
			// OcspProxyRequest, which is then wrapped in a proxy request.
			OcspProxyRequest ocsp_proxy_request = new OcspProxyRequest(ocsp_url_str, request_bytes);
			CCX509ProxyRequest proxy_request = new CCX509ProxyRequest(ocsp_proxy_request);
			byte[] proxy_request_bytes = proxy_request.getDEREncoded();
			byte[] proxy_response_bytes;
			try {
				long startTime = System.currentTimeMillis();
				DebugHelper.println("OCSP: dispatching request through the tunnel...");
				proxy_response_bytes = this.proxy.dispatch_request(proxy_request_bytes);
				DebugHelper.println(String.format("OCSP: got response in %d ms.", System.currentTimeMillis() - startTime));
				// A null reply is thrown as CCX509OCSPException. That is not an IOException, so
				// the catch below does not rewrap it.
				if (proxy_response_bytes == null)
					throw new CCX509OCSPException("Проксі повернув відповідь сервера OCSP у неприпустимому форматі.");
			} catch (IOException e) {
				throw new CCX509OCSPException("Помилка при взаємодії с сервером OCSP через тунель.", e);
			}
			OcspProxyResponse proxy_response = OcspProxyResponse.getInstance(proxy_response_bytes);
			if (!proxy_response.succeeded())
				throw new CCX509OCSPException("Помилка отримання відповіді від серверу OCSP: " + proxy_response.get_error_msg());
			byte[] responseBytes = proxy_response.get_response_bytes();
			try {
				DebugHelper.println("OCSP: resp size: " + responseBytes.length);
				ocsp_response = CCX509OCSPResponse.getInstance(responseBytes);
				DebugHelper.println("OCSP: resp status: " + ocsp_response.get_status());
			} catch (IllegalArgumentException e) {
				if (DebugHelper.debugging()) {
					DebugHelper.println("Invalid OCSP response format: " + e.getMessage());
					DebugHelper.println(e);
					DebugHelper.println("OCSP response bytes: " + DSTUUtils.toHex(responseBytes, " "));
				}
				throw new CCX509OCSPException("Неприпустимий формат відповіді сервера OCSP. URL=", e);
			}
			
		} else {
			// the transport's "transact" method throws CCX509OCSPException 
			// if it fails to get a meaningful response for any reason
			ocsp_response = transport.transact(ocsp_url_str, ocsp_request);
		}

		if (DebugHelper.debugging()) {
            DebugHelper.println("OCSP reply: " + DSTUUtils.toHex(ocsp_response.getDEREncoded()));
        }
		
		// Verify that nonce from request corresponds to the one from the response
		byte[] reqNonce = ocsp_request.getNonce();
		byte[] respNonce = ocsp_response.getNonce();
		// A mismatch is an error only when both nonces are present. A missing response nonce is
		// handled by the freshness check below.
		if (reqNonce != null && respNonce != null && ! Arrays.equals(reqNonce, respNonce)) {
			if (DebugHelper.debugging()) {
				DebugHelper.println("OCSP server: " + ocsp_url_str);
				DebugHelper.println("request: " + DSTUUtils.toHex(ocsp_request.getDEREncoded(), " "));
				DebugHelper.println("response: " + DSTUUtils.toHex(ocsp_response.getDEREncoded(), " "));
				DebugHelper.println("request nonce: " + DSTUUtils.toHex(reqNonce, " "));
				if (respNonce == null)
					DebugHelper.println("response nonce: null");
				else
					DebugHelper.println("response nonce: " + DSTUUtils.toHex(respNonce, " "));
			}
			throw new CCX509OCSPException("Неспівпадання випадкового параметра 'nonce' у відповіді сервера OCSP. URL=" + ocsp_url_str);
		}
		
		// If the request carried a nonce but the response did not,
		// verify that the OCSP response is recent enough, according to
		// current policy. 
		// Otherwise we have no way of protecting ourselves from reuse of
		// old OCSP replies.
		
		if ((reqNonce != null) && (respNonce == null)) {
			Date producedAtDate = ocsp_response.getProducedAt();
			long producedAt = producedAtDate.getTime() / 1000; // timeMillis / 1000 = seconds
			long now = (new Date()).getTime() / 1000; // timeMillis / 1000 = seconds 
			// A response without a nonce must be neither too new nor too old. With the defaults
			// and now = 1000 s, producedAt = 1121 is rejected as future, because 1000 + 120 <
			// 1121. producedAt = 279 is rejected as stale, because 1000 − 600 − 120 = 280 > 279.
			if ((now + responseTimeTolerance) < producedAt) {
				throw new CCX509OCSPException("Час формування відповіді сервера OCSP пізніший за поточний (відповідь із майбутнього): " + producedAtDate);
			}
			if (now - responseTimeValidPeriod - responseTimeTolerance > producedAt) {
				throw new CCX509OCSPException("Сервера OCSP повернув застарілу відповідь про сертифікат: " + producedAtDate);
			}
		}
		
		return ocsp_response;
	}

	/**
	 * Отправка OCSP-запроса серверу для получения OCSP-ответа (уровень контроля логики)
	 */
	public CCX509CertificateStatus dispatch_request(CCX509Certificate cert, String ocsp_url_str, CCX509OCSPRequest ocsp_request) throws CCX509OCSPException
	{
		CCX509OCSPResponse ocsp_response = transact_ocsp(ocsp_request, ocsp_url_str);
		
    	// Разбираем ответ OCSP...
		SingleResponse[] responses = ocsp_response.getResponses();
	    SingleResponse rs = null;
	    // Ищем ответ по серийному номеру запрошенного сертификата...
    	BigInteger cert_serial = cert.getCertificate().getSerial();
	    // The serial is compared by positive value. If several entries match, the last one wins.
	    for (int i = 0; i < responses.length; i++) {
	    	CertID respCertId = responses[i].getCertID();
	    	if (respCertId.getSerialNumber().getPositiveValue().equals(cert_serial))
	    		rs = responses[i];
	    }
	    if (rs == null)
	        throw new CCX509OCSPException("Не знайдено запис про запитуваний сертифікат у відповіді сервера OCSP.");
	    
    	// The status is checked only after a matching entry has been found, so a missing entry is
    	// reported first.
    	if (ocsp_response.get_status() != 0)
    		throw new CCX509OCSPException(String.format("Сервер OCSP повернув статус помилки %d. URL=%s", ocsp_response.get_status(), ocsp_url_str));
	    
	    // Создаем результат...
	    CCX509CertificateStatus cert_status = new CCX509CertificateStatus(cert, ocsp_response.getBasicOcspResponse());
	    return cert_status;
	}
	
	/**
	 * Это основной метод проверки статуса сертифика, используя специфицированную OCSP-точку.
	 * 
	 * @param cert	The Certificate to be checked. Its corresponding inner Java Certificate instance 
	 * will be used to get the issuer data;
	 * @param ocsp_request	The OCSP request for the certificate being checked
	 * @return the status of the certificate
	 * @throws CCX509OCSPException
	 */
	public CCX509CertificateStatus get_certificate_status(CCX509Certificate cert, CCX509OCSPRequest ocsp_request) throws CCX509OCSPException {
		if (DebugHelper.debugging())
		{
			DebugHelper.println("Checking cert status via OCSP.");
			DebugHelper.println("Issuer: " + cert.getIssuerX500Principal().toString());
			DebugHelper.println("Serial: " + cert.getSerialNumber());
	        DebugHelper.println("skid: " + cert.getSubjectKeyId());
		}
		
		// Certificates that can sign OCSP responses get an unverified-but-valid status without any
		// network call.
		if (cert.getCertificate().canOCSPSigning()) {
			DebugHelper.println("Skipping OCSP status check for OCSP cert.");
			// do not check OCSP certs
			return CCX509CertificateStatus.getUnverifiedButValidStatus(cert);
		}
		
        // получаем адреса OCSP из сертификата
		Collection<String> ocspServersList = cert.getCertificate().getIssuerOcspUrls();
		
		if (DebugHelper.debugging())
		{
			DebugHelper.println("ignoreCertificateOcspServers=" + this.ignoreCertificateOcspServers);
			String ocspServersString;
			if (!ocspServersList.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				Iterator<String> it = ocspServersList.iterator();
				while (it.hasNext()) {
					sb.append(it.next());
					if (it.hasNext())
						sb.append(';');
				}
				ocspServersString = sb.toString();
			} else {
				ocspServersString = "<not specified>";
			}
			DebugHelper.println("OCSP servers in cert: " + ocspServersString);
		}
		
		// The certificate's URLs are tried in order, and the first success is returned. If all of
		// them fail, the last error is rethrown.
		if ((!this.ignoreCertificateOcspServers) && (!ocspServersList.isEmpty())) {
			CCX509OCSPException last_ocsp_exception = null;
			// проверяем на каждом из серверов, пока не кончатся сервера или не получим удачный результат
			for (String ocsp_url_str : ocspServersList) {		
				try {
					CCX509CertificateStatus cert_status = dispatch_request(cert, ocsp_url_str, ocsp_request);
					// на первом удачном запросе прекращаем дальнейшие запросы
					return cert_status;
				} catch (CCX509OCSPException ex) {
				    // храним последнюю ошибку 
					last_ocsp_exception = ex;
				}
			}
			if (last_ocsp_exception != null)
				throw last_ocsp_exception;
			else
				throw new CCX509OCSPException("Помилка OCSP.");
		} else {
			// This path is used when the flag is set or the certificate lists no URLs. If no
			// default is configured, the URL is null and transact_ocsp throws "missing address".
			CCX509CertificateStatus cert_status = dispatch_request(cert, this.default_ocsp_url_str, ocsp_request);
			return cert_status;
		}
	}

	/**
	 * Returns the status of the speciffied certificate by sending a request to the OCSP responders
	 * available for the cert being chacked.
	 * 
	 * @param cert The certificate to be checked
	 * @param issuerCert the certificate of the issuer for the cert being checked, 
	 * will be used in OCSP request routine.
	 * @return {@link CCX509CertificateStatus} value determining the validity of the specified cert.
	 * @throws CCX509OCSPException In case of any OCSP-related error or failure
	 */
	public CCX509CertificateStatus getCertificateStatus(CCX509Certificate cert, CCX509Certificate issuerCert, Date date, boolean useNonce) throws CCX509OCSPException {
		// useNonce and date are passed only into the request. The nonce it produces controls the
		// checks in transact_ocsp.
		CCX509OCSPRequest ocsp_request = new CCX509OCSPRequest(cert, issuerCert, date, useNonce);
		return get_certificate_status(cert, ocsp_request);
	}

	public void close()
	{
		Iterator<OcspTransport> iterator = this.ocsp_providers.values().iterator();
		while (iterator.hasNext())
		{
			OcspTransport provider = iterator.next();
			provider.close();
		}
		// After clearing, every later transact_ocsp call fails with "unsupported protocol".
		this.ocsp_providers.clear();
	}
}
