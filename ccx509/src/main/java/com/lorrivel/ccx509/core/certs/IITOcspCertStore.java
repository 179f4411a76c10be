/*
 * Answers certificate lookups by asking an HTTP or HTTPS OCSP server for certificates, and keeps
 * the returned certificates in a local cache. The constructor checks the URL scheme and sets up
 * the OCSP provider with the configured read timeout. It also records an optional set of supported
 * issuers. getCertificates first drops requests for unsupported issuers, then consults the cache.
 * It contacts the server only when the cache gives nothing or the selector is not very specific,
 * and only when both issuer and serial are known. close shuts the provider and empties the cache.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateSelector;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.crl.CCX509CRLException;
import com.lorrivel.ccx509.core.ocsp.CCX509HttpOcspProvider;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPException;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPRequest;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPResponse;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.dstu.DSTUCrl;

public class IITOcspCertStore implements ICertStore {

	private final CertificateCache cache;
	private final CCX509HttpOcspProvider ocspProvider;
	private final String ocspUrl;
	private final Set<? extends X500Principal> supportedIssuers;
	private final Set<String> supportedIssuerNames;

	public IITOcspCertStore(CCX509Config config) throws IllegalArgumentException {
		// Passing null for issuers means no issuer restriction.
		this(config.getOcspServer(), null, config);
	}

	/**
	 * Ініціалізує хранилище сертифікатів для OCSP сервера ІІТ
	 * 
	 * @param url
	 *            URL сервера
	 * @param supportedIssuers
	 *            Список емітентів, сертифікати яких можуть тимчасово бути
	 *            доступні через сервер OCSP; можливо {@code null}, що означає
	 *            що будь-який емітент може бути в сертифікатах
	 * @param config
	 *            Конфіг для OCSP-з'єднань
	 */
	public IITOcspCertStore(String url, Set<? extends X500Principal> supportedIssuers, CCX509Config config) {
		if (url == null) {
			throw new IllegalArgumentException("Відсутній адреса сервера OCSP.");
		}
		int index = url.indexOf("://");
		if (index < 0) {
			throw new IllegalArgumentException("Помилка у форматі URL сервера OCSP.");
		} else {
			String scheme = url.substring(0, index);
			if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
				throw new IllegalArgumentException(
						"Вказаний протокол сервера OCSP не може бути використаний для отримання сертифікатів.");
			}
		}
		final int timeout = config.getOcspReadTimeOut();
		this.ocspUrl = url;
		ocspProvider = new CCX509HttpOcspProvider(config, timeout);
		cache = new CertificateCache(32, 128);

		// An empty set turns off issuer filtering, because getCertificates filters only when the
		// set is non-empty.
		if (supportedIssuers == null || supportedIssuers.isEmpty()) {
			this.supportedIssuers = Collections.emptySet();
			this.supportedIssuerNames = Collections.emptySet();
		} else {
			this.supportedIssuers = new HashSet<X500Principal>(supportedIssuers);
			final Set<String> supportedIssuerNames = new HashSet<String>();
			for (X500Principal issuer : supportedIssuers) {
				// Names are stored upper-cased so lookups compare the principal's string form
				// without regard to letter case.
				String name = issuer.toString().toUpperCase();
				supportedIssuerNames.add(name);
			}
			this.supportedIssuerNames = supportedIssuerNames;
		}
	}

	@Override
	public Collection<KeyIdentifier> findActiveCertificateIDs(CCX509CertificateSelector sel)
			throws CCX509CertificateLoadException {
		return Collections.emptyList();
	}

	@Override
	public DSTUCrl getCRL() throws CCX509CRLException {

		return null;
	}

	@Override
	public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector)
			throws CCX509CertificateLoadException, IllegalArgumentException {

		final X500Principal issuer = selector.getIssuer();
		final BigInteger serial = selector.getSerialNumber();
		// A selector without an issuer bypasses the filter.
		if (issuer != null && !supportedIssuers.isEmpty()) {
			final String issuerNameString = issuer.toString().toUpperCase();
			if (!supportedIssuerNames.contains(issuerNameString)) {
				// Конкретный issuer запрашивается, но он
				// не поддерживается сервером ИИТ
				return Collections.emptySet();
			}
		}

		Set<? extends CCX509Certificate> foundCerts = cache.get(selector);

		// A very specific selector with a cache hit returns the cached set without contacting the
		// server.
		if (foundCerts.isEmpty() || !selector.getCriteriaAreVerySpecific()) {

			// Without both issuer and serial no OCSP request can be formed, and the cached result,
			// possibly empty, is returned.
			if (issuer != null && serial != null) {
				final Set<CCX509Certificate> allFoundCerts = new HashSet<CCX509Certificate>(foundCerts);

				try {
					DebugHelper.println("Requesting OCSP server for certificates. url=", ocspUrl);

					final CCX509OCSPRequest ocspRequest = new CCX509OCSPRequest(
							issuer, serial, null, new Date(), false);
					final CCX509OCSPResponse ocspResponse = ocspProvider.transact(ocspUrl, ocspRequest);
					final Collection<? extends CCX509Certificate> ocspCertList = ocspResponse.getCertificates();
					DebugHelper.println(String.format("Got %d certificates", ocspCertList.size()));

					// Every certificate in the response is cached, not only the matches, so later
					// selectors can find them without another request.
					cache.addAll(ocspCertList);
					foundCerts = selector.getMatches(ocspCertList);
					DebugHelper.println(String.format("Matching certificates: %d", foundCerts.size()));

					// The result is the union of earlier cache matches and the selector's matches
					// from the response.
					allFoundCerts.addAll(foundCerts);
					return allFoundCerts;
				} catch (CCX509OCSPException e) {
					// OCSP failures are rethrown as load failures with the original exception as
					// cause.
					throw new CCX509CertificateLoadException(
							"Помилка завантаження сертифіката через OCSP: " + e.getLocalizedMessage(), e);
				}
			}
		}
		return foundCerts;
	}

	@Override
	public void close() {
		if (ocspProvider != null) {
			ocspProvider.close();
		}
		// The cache is cleared so that no certificates remain after close.
		cache.clear();
	}
}
