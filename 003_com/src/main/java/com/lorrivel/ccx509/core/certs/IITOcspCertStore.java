/*
 * Fetches certificates from an OCSP responder over HTTP or HTTPS by sending a request for one
 * issuer and serial number, and keeps every certificate the responder returns in a small local
 * cache. The constructor checks the address and fixes the optional issuer filter. getCertificates
 * tries that filter first, then the cache, and only then the network. close releases the provider
 * and empties the cache. An instance is tied to one responder address for its whole life.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.config.CCX509Config;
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

import ply.bouncycastle.asn1.dstu.G34311AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class IITOcspCertStore implements ICertStore {
    private final CCX509HttpOcspProvider ocspProvider;
    private final String ocspUrl;
    /**
     * Issuers this store answers for; an empty set means no filtering, so every issuer goes on to
     * the cache and the responder.
     */
    private final Set<? extends X500Principal> supportedIssuers;
    /**
     * Upper-cased toString forms of supportedIssuers, used for the membership test so that names
     * differing only in letter case still match.
     */
    private final Set<String> supportedIssuerNames;
    private final CertificateCache cache;
    private static final AlgorithmIdentifier defaultDigestAlgId = new G34311AlgorithmIdentifier();

    /**
     * Uses the configured OCSP server with no issuer filter; a missing server address ends in the
     * IllegalArgumentException of the main constructor.
     */
    public IITOcspCertStore(CCX509Config config) throws IllegalArgumentException {
        this(config.getOcspServer(), null, config);
    }
    
    public IITOcspCertStore(String url, Set<? extends X500Principal> supportedIssuers, CCX509Config config) {
        if (null == url) {
            throw new IllegalArgumentException("Відсутній адрес сервера OCSP.");
        }
        
        int index = url.indexOf("://");
        if (index < 0) {
            throw new IllegalArgumentException("Помилка у форматі URL сервера OCSP.");
        }
        
        String scheme = url.substring(0, index);
        if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
            throw new IllegalArgumentException("Вказаний протокол сервера OCSP не може бути використаний для отримання сертифікатів.");
        }
        
        final int timeout = config.getOcspReadTimeOut();
        this.ocspUrl = url;
        this.ocspProvider = new CCX509HttpOcspProvider(config, timeout);
        this.cache = CertificateCacheFactory.createLocal(32, 128);

        // A null or empty issuer set leaves both sets empty, which getCertificates reads as
        // accepting any issuer.
        if (null != supportedIssuers && !supportedIssuers.isEmpty()) {
            this.supportedIssuers = new HashSet<>(supportedIssuers);
            
            Set<String> supportedIssuerNames = new HashSet<>();
            for (X500Principal issuer : supportedIssuers) {
                String name = issuer.toString().toUpperCase();
                supportedIssuerNames.add(name);
            }
            this.supportedIssuerNames = supportedIssuerNames;
        }
        else {
            this.supportedIssuers = Collections.emptySet();
            this.supportedIssuerNames = Collections.emptySet();
        }
    }
    
    @Override
    public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector)
            throws CCX509CertificateLoadException, IllegalArgumentException {
        X500Principal issuer = selector.getIssuer();
        BigInteger serial = selector.getSerialNumber();
        // The filter applies only when the selector names an issuer; a selector without one goes
        // straight to the cache.
        if (null != issuer && !supportedIssuers.isEmpty()) {
            String issuerNameString = issuer.toString().toUpperCase();
            if (!supportedIssuerNames.contains(issuerNameString)) {
                return Collections.emptySet();
            }
        }
        
        Set<? extends CCX509Certificate> foundCerts = cache.get(selector);
        // A cache hit returns at once only for very specific criteria; for broader ones the
        // responder may hold more matches, so the code goes on.
        if (!foundCerts.isEmpty() && selector.getCriteriaAreVerySpecific()) {
            return foundCerts;
        }
        
        // The request needs both issuer and serial; without them only cached results are returned.
        if (issuer != null && serial != null) {
            Set<CCX509Certificate> allFoundCerts = new HashSet<>(foundCerts);
            try {
                DebugHelper.println("Requesting OCSP server for certificates. url=", ocspUrl);
                CCX509OCSPRequest ocspRequest = new CCX509OCSPRequest(defaultDigestAlgId,
                        issuer, serial, null, new Date(), false);
                CCX509OCSPResponse ocspResponse = ocspProvider.transact(ocspUrl, ocspRequest);
                Collection<? extends CCX509Certificate> ocspCertList = ocspResponse.getCertificates();
                DebugHelper.println(String.format("Got %d certificates", ocspCertList.size()));
                // Every returned certificate is cached, including ones the selector rejects, so
                // later lookups for them can be answered from the cache.
                cache.addAll(ocspCertList, false);

                foundCerts = selector.getMatches(ocspCertList);
                DebugHelper.println(String.format("Matching certificates: %d", foundCerts.size()));

                // The result is the union of cached and fresh matches, with duplicates dropped by
                // the set.
                allFoundCerts.addAll(foundCerts);
                return allFoundCerts;
            }
            catch (CCX509OCSPException | CCX509UnsupportedAlgorithmException e) {
                // Protocol and algorithm failures are rewrapped as a load error that carries the
                // responder address and the original cause.
                throw new CCX509CertificateLoadException(
                    String.format("Помилка завантаження сертифіката через OCSP url=%s: %s",
                        ocspUrl, e.getLocalizedMessage()), e);
            }
        }
        
        return foundCerts;
    }

    @Override
    public void close() {
        if (null != this.ocspProvider) {
            this.ocspProvider.close();
        }
        this.cache.clear();
    }
}
