/*
 * Ties a key medium, a certificate manager and timestamp and OCSP providers together to build and
 * validate certification paths, collect certificates for keys awaiting certification, activate
 * keys, produce new keys with signed certification requests, form signed revocation requests and
 * obtain timestamps. Path builders, validators and revocation checkers are created anew on each
 * call from the shared medium, certificate store and configuration, so they keep no state between
 * operations. Keys move through these steps: generateNewKey or a generate*KeyAndRequest method
 * creates a key and stores a signed request on the medium, then activatePendingKeys collects
 * certificates (from the store through path building, or from a configured CMP URL), activates
 * keys, purges temporary start keys and flushes the medium. close() must come last; it nulls the
 * medium and manager references, and only getPrivateKeys, selectPrivateKey and the data-hashing
 * createTimestamp check the medium for null before using it.
 */
package com.lorrivel.ccx509.core;

import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509ActionNotAllowedException;
import com.lorrivel.ccx509.CCX509CertificateExpiredException;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509CertificateNotYetValidException;
import com.lorrivel.ccx509.CCX509CertificateRevokedException;
import com.lorrivel.ccx509.CCX509CertificationRequestInfo;
import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509CreateCertRequestException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509TimeStampRequest;
import com.lorrivel.ccx509.CCX509TimeStampResponse;
import com.lorrivel.ccx509.CertificateListType;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CCX509CertificateManager;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.certs.RegisteredCertRequest;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.crl.CCX509CertificateStatus;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;
import com.lorrivel.ccx509.core.ctx.CryptoContext;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPException;
import com.lorrivel.ccx509.core.ocsp.OcspProvider;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10CertificateRequest;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10Generator;
import com.lorrivel.ccx509.core.pkcs.pkcs7.CipherProprietaryPKCS7Signer;
import com.lorrivel.ccx509.core.pkix.CertificateListFactory;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationChecker;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckerParameters;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilderParameters;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidatorParameters;
import com.lorrivel.ccx509.core.pkix.CertificationPathVerifier;
import com.lorrivel.ccx509.core.pkix.X509KeyUsage;
import com.lorrivel.ccx509.core.pkix.cmp.IITCMPCertRequestor;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.tsa.TsaProvider;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.Utils;
import com.lorrivel.ccx509.core.utils.X509CertHelper;
import com.lorrivel.ccx509.core.utils.X509ExtensionsHelper;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.security.G3411Hash;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.cmp.PKIFreeText;
import ply.bouncycastle.asn1.cmp.PKIStatusInfo;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.dstu.DSTUSblockObject;
import ply.bouncycastle.asn1.dstu.G34311AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.CRLReason;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.Time;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Центральний клас бібліотеки: робота з ключовим носієм, сертифікатами, запитами на сертифікацію,
 * відкликанням сертифікатів і позначками часу.
 */
public class X509Manager {

    /**
     * Holds private keys, their certificates and the stored certification requests; it is not
     * final because close() sets it to null.
     */
    protected KeyMediaProvider keyMediaProvider;
    /**
     * Supplies the certificate store used by every path builder; close() also sets it to null.
     */
    protected CCX509CertificateManager certMgr;
    /**
     * Obtained once in the constructor with the same config and proxy as the OCSP provider, then
     * used for every timestamp request.
     */
    private final TsaProvider tsaProvider;
    private final CCX509Config config;
    /**
     * The single OCSP provider handed to every revocation checker this manager creates.
     */
    private OcspProvider ocspProvider;

    /**
     * Створення обєкту для роботи з бібліотекою.<br/>
     * В кінці роботи з об'єктом необхідно завжди викликати метод close().
     */
    public X509Manager(CCX509Config config, KeyMediaProvider keyMediaProvider, CCX509CertificateManager certMgr,
                       CCX509Proxy proxy) throws CCX509ConfigException {
        this.keyMediaProvider = keyMediaProvider;
        this.certMgr = certMgr;
        this.config = config;

        // Both network-facing providers are built before the constructor returns, so a
        // configuration error here reaches the caller as CCX509ConfigException.
        this.tsaProvider = TsaProvider.getInstance(config, proxy);
        this.ocspProvider = new OcspProvider(config, proxy);
    }

    public CCX509Config getConfig() {
        return config;
    }

    public KeyMediaProvider getKeyMedia() {
        return keyMediaProvider;
    }

    public CCX509CertificateManager getCertManager() {
        return certMgr;
    }

    /**
     * Returns a new builder on each call; the certificate store goes both to the constructor and
     * into the parameters, certificate caching is always on, and following issuer URLs depends on
     * the configuration flag.
     */
    public CertificationPathBuilder getCertPathBuilder() {
        CertificationPathBuilderParameters buildParams = new CertificationPathBuilderParameters();
        buildParams.setKeyMedia(getKeyMedia());
        buildParams.setCertStore(certMgr.getCertStore());
        buildParams.setEnableCertificateCaching(true);
        buildParams.setUseIssuerCertUrl(config.getUseIssuerInfoAccess());
        return new CertificationPathBuilder(certMgr.getCertStore(), buildParams);
    }

    public CertificationPathVerifier getCertPathVerifier() {
        return new CertificationPathVerifier(keyMediaProvider);
    }

    /**
     * Chooses whether the validator skips revocation checks by operation: SIGN_CREATE, DECRYPT and
     * OCSP skip them, while any other value, such as ANY or CERT_REQUEST_SIGN, keeps them. For
     * example, op = ANY leads to skipRevocationCheck = false, so the path's end-entity status is
     * checked.
     */
    public CertificationPathValidator getCertPathValidator(CertificationPathValidator.ValidFor op) {
        boolean skipRevocationCheck;
        switch (op) {
            case SIGN_CREATE:
            case DECRYPT:
                skipRevocationCheck = true;
                break;
            // Handled as its own case, but it gives the same result as SIGN_CREATE and DECRYPT.
            case OCSP:
                skipRevocationCheck = true;
                break;
            default:
                skipRevocationCheck = false;
                break;
        }

        // Revocation parameters are built even when checking is skipped, and they limit checking
        // to the end-entity certificate, matching getDefaultRevocationCheckerParameters.
        CertificateRevocationCheckerParameters revParams = new CertificateRevocationCheckerParameters();
        revParams.setOption(CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY);

        CertificationPathValidatorParameters params = new CertificationPathValidatorParameters(skipRevocationCheck, revParams);
        CertificationPathValidator validator = new CertificationPathValidator(this, params);
        return validator;
    }

    /**
     * Supplies the same end-entity-only option that getCertPathValidator uses, so direct checker
     * calls and path validation behave alike.
     */
    public CertificateRevocationCheckerParameters getDefaultRevocationCheckerParameters() {
        CertificateRevocationCheckerParameters revParams = new CertificateRevocationCheckerParameters();
        revParams.setOption(CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY);
        return revParams;
    }

    public CertificateRevocationChecker getRevocationChecker(CertificateRevocationCheckerParameters revParams) {
        // Each checker gets this manager and the shared OCSP provider together with the caller's
        // parameters.
        CertificateRevocationChecker checker = new CertificateRevocationChecker(this, ocspProvider, revParams);
        return checker;
    }

    /**
     * Convenience overload that uses the end-entity-only defaults, as revokeCertificate does.
     */
    public CertificateRevocationChecker getRevocationChecker() {
        CertificateRevocationCheckerParameters revParams = getDefaultRevocationCheckerParameters();
        return getRevocationChecker(revParams);
    }

    /**
     * Завершення роботи з ключовим носієм і сховищем сертифікатів.<br/>
     * Після виклику посилання на ключовий носій і менеджер сертифікатів обнуляються.
     */
    public void close() {
        // The medium is closed before the certificate manager, and both references are nulled only
        // after both close calls return.
        keyMediaProvider.close();
        certMgr.close();

        keyMediaProvider = null;
        certMgr = null;
    }

    /**
     * Runs two independent phases and returns the certificates it added, keyed by subject key id.
     * The first phase looks for certificates for stored requests in the local store; the second
     * asks the configured CMP URL for certificates of pending keys. Failures are logged and never
     * thrown, so the result may be partial or empty.
     */
    public Map<KeyIdentifier, CCX509Certificate> tryToFindNewCertificates() {
        DebugHelper.println("Trying to load certificates for pending keys.");

        HashMap<KeyIdentifier, CCX509Certificate> addedCertificates = new HashMap<KeyIdentifier, CCX509Certificate>();

        // Look for certificates issued for the stored certification requests.
        Collection<CertificateRequestContainer> requestContainers = keyMediaProvider.getCertificationRequests();
        // Phase one walks every stored certification request; the request's subject key id is the
        // key the certificate has to match.
        Iterator<CertificateRequestContainer> itContainers = requestContainers.iterator();
        if (DebugHelper.debugging()) {
            DebugHelper.println(String.format("Pending certificate request count: %d", requestContainers.size()));
        }
        while (itContainers.hasNext()) {
            CertificateRequestContainer requestContainer = itContainers.next();
            KeyIdentifier requestKeyId = requestContainer.getSubjectKeyId();
            // A certificate already on the medium for this key means the request was already
            // fulfilled, so the request is skipped.
            CCX509Certificate cert = keyMediaProvider.get_certificate(requestKeyId);
            if (DebugHelper.debugging()) {
                DebugHelper.println(String.format("Pending key id: %s", requestKeyId.toString()));
                DebugHelper.println(String.format("Pending key has cert: %s", cert == null ? "no" : "yes"));
                if (cert != null) {
                    DebugHelper.println(String.format("Pending key cert notBefore: %s", X509CertHelper.getCertDateText(cert.getNotBefore())));
                }
            }

            // No certificate yet: build a path from the store for a certificate with this key id
            // and validate it for ANY, which includes the end-entity revocation check. Any failure
            // skips only this request.
            if (cert == null) {
                try {
                    CertificateSelector selector = new CertificateSelector(requestKeyId);

                    CertificationPathBuilder pathBuilder = getCertPathBuilder();
                    CertificationPath certPath = pathBuilder.buildPath(selector);
                    CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.ANY;
                    CertificationPathValidator certPathValidator = getCertPathValidator(op);
                    certPathValidator.validate(op, certPath);
                    cert = certPath.getUserCert();
                    // Only when the medium reports the user certificate as added does it go into
                    // the result and do the path's CA certificates get stored as well.
                    if (keyMediaProvider.addCertificate(cert, true)) {
                        /* Added cert successfully */
                        addedCertificates.put(requestKeyId, cert);

                        // Add also CA certificates from the certificate path to the container.
                        List<? extends CCX509Certificate> caList = certPath.getCACertList();
                        // CA certificates are added one by one without checking the results, so a
                        // certificate that is already present does not stop the loop.
                        for (CCX509Certificate caCert : caList) {
                            keyMediaProvider.add_certificate(caCert);
                        }

                        if (DebugHelper.debugging()) {
                            DebugHelper.println("******* The following pending key certificate has been added to container. ******");
                            DebugHelper.println("Issuer: " + cert.getIssuerX500Principal());
                            DebugHelper.println("Serial: " + cert.getCertificate().getSerialNumber().toString());
                            DebugHelper.println("KeyId:  " + requestKeyId);
                        }
                    }
                } catch (CCX509Exception e) {
                    // A build, validation or storage error for one request is logged and the loop
                    // moves on to the next request.
                    DebugHelper.println(e);
                }
            }
        }

        /* Check CMP certificate repository */
        String cmpServerUrl = config.getCmpServerUrl();
        // Phase two runs only when a CMP server URL is configured, and it uses the medium's
        // pending key ids rather than the request list from phase one.
        if (cmpServerUrl != null) {
            // Copied into a HashSet so that lookups and the debug listing work on a fixed snapshot
            // of the ids.
            HashSet<KeyIdentifier> pendingKeyIdList = new HashSet<KeyIdentifier>(keyMediaProvider.getPendingKeyIds());

            if (DebugHelper.debugging()) {
                DebugHelper.println("Pending key count: " + pendingKeyIdList.size());
                int index = 0;
                for (KeyIdentifier keyId : pendingKeyIdList) {
                    DebugHelper.println(String.format("Pending key id[%d]: %s", index, keyId.toString()));
                    index++;
                }
            }

            // No pending keys means no network request at all.
            if (!pendingKeyIdList.isEmpty()) {
                DebugHelper.println("Trying to acquire pending keys certificates via CMP server: " + cmpServerUrl);
                try {
                    Set<? extends CCX509Certificate> certList;
                    String urlScheme = Utils.getUrlScheme(cmpServerUrl);
                    if (urlScheme.equalsIgnoreCase("file") ||
                            urlScheme.equalsIgnoreCase("http") ||
                            urlScheme.endsWith("https")) {
                        URL url = new URL(cmpServerUrl);
                        InputStream is = url.openStream();
                        try {
                            Collection<? extends CCX509Certificate> certColl = CertificateListFactory.getInstance(is, CertificateListType.UNKNOWN);
                            // Wrapping the parsed collection in a LinkedHashSet removes duplicate
                            // certificates and keeps their received order.
                            certList = new LinkedHashSet<CCX509Certificate>(certColl);
                        } finally {
                            // The stream is closed in finally and close errors are ignored, so
                            // they never hide the parse result or a parse exception.
                            try {
                                is.close();
                            } catch (IOException e) {
                                /* Ignore */
                            }
                        }
                    } else {
                        certList = IITCMPCertRequestor.loadCertificates(cmpServerUrl, pendingKeyIdList);
                    }

                    // Diagnostic only: reports each pending key id for which no received
                    // certificate has a matching subject key id, by comparing every id with every
                    // certificate.
                    if (DebugHelper.debugging()) {
                        DebugHelper.println("Received certificates count: " + certList.size());

                        for (KeyIdentifier pendingKeyId : pendingKeyIdList) {
                            boolean found = false;
                            for (CCX509Certificate cert : certList) {
                                if (cert.getSubjectKeyId().equals(pendingKeyId)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                DebugHelper.println("Certificate not found for keyId: " + pendingKeyId);
                            }
                        }
                    }

                    // Every received certificate is added, whether or not it matches a pending
                    // key, and the add result is not checked. The map is keyed by subject key id,
                    // so a later certificate with the same id replaces an earlier one in the
                    // result.
                    for (CCX509Certificate cert : certList) {
                        keyMediaProvider.addCertificate(cert, false);

                        if (DebugHelper.debugging()) {
                            DebugHelper.println("******* The following pending key certificate has been added to container. ******");
                            DebugHelper.println(X509CertHelper.getCertNamesSerialAndKeyIdText(cert));
                        }
                        addedCertificates.put(cert.getSubjectKeyId(), cert);
                    }
                } catch (IOException e) {
                    // A network or read failure is logged. Certificates added before the failure
                    // stay on the medium and in the returned map.
                    DebugHelper.println("Error requesting CMP server for certificates: " + e.getMessage());
                    DebugHelper.println(e);
                } catch (CCX509Exception e) {
                    // A storage failure stops the loop at the failing certificate; the ones added
                    // before it are kept and still returned.
                    DebugHelper.println("Error adding certificate to container: " + e.getMessage());
                    DebugHelper.println(e);
                }
            }
        }
        // Holds certificates from both phases; keys present in both phases end up with the CMP
        // certificate, because it is put later.
        return addedCertificates;
    }

    /**
     * Пошук сертифікатів для ключів, що очікують сертифікації, активація таких ключів і вилучення
     * з ключового носія стартових ключів і їх сертифікатів, якщо діючий сертифікат не тимчасовий.
     *
     * @return true якщо активовано хоча б один ключ, інакше false.
     * @throws CCX509Exception помилка видалення або запису ключової інформації.
     */
    public boolean activatePendingKeys() throws CCX509Exception {
        DebugHelper.println("X509Manager:activatePendingKeys...");

        // Records whether the medium changed, which decides whether it is flushed at the end.
        boolean keyMediaModified = false;

        int activatedKeysCount = 0;
        // Certificates added by the search count as a change on their own, even if no key is
        // activated afterwards.
        Map<KeyIdentifier, CCX509Certificate> addedCertificates = tryToFindNewCertificates();
        if (!addedCertificates.isEmpty()) {
            /* New certificates have been added */
            keyMediaModified = true;
        }

        // Media that are a CryptoContext get explicit activation. Each pending key needs a path
        // that builds and validates, and a user certificate valid right now, before activate_key
        // is called. For other media, a newly added certificate for the current active signature
        // or agreement key counts as an activation.
        if (keyMediaProvider instanceof CryptoContext) {
            /* Activate key if it has valid certificate */
            Iterator<KeyIdentifier> itPendingKeys = keyMediaProvider.getPendingKeyIds().iterator();
            // One Date is shared so every pending key is validated against the same instant.
            Date today = new Date();
            while (itPendingKeys.hasNext()) {
                KeyIdentifier pendingKeyId = itPendingKeys.next();

                CertificationPath certPath = null;
                try {
                    CertificateSelector selector = new CertificateSelector(pendingKeyId);

                    CertificationPathBuilder pathBuilder = getCertPathBuilder();
                    certPath = pathBuilder.buildPath(selector);
                    CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.ANY;
                    CertificationPathValidator certPathValidator = getCertPathValidator(op);
                    certPathValidator.validate(op, certPath, today);
                } catch (CCX509Exception e) {
                    DebugHelper.println(e);
                    // Any build or validation error leaves certPath null, so that key is simply
                    // not activated.
                    certPath = null;
                }

                // Besides path validation, the user certificate itself must be within its validity
                // period at the time of this call.
                if (certPath != null && certPath.getUserCert().getCertificate().isValidNow()) {
                    CCX509Certificate cert = certPath.getUserCert();
                    // Only a true result from the medium counts toward the returned flag and marks
                    // the medium for flushing.
                    if (keyMediaProvider.activate_key(cert)) {
                        keyMediaModified = true;
                        ++activatedKeysCount;
                        if (DebugHelper.debugging()) {
                            DebugHelper.println("******* The following key has been activated ******");
                            DebugHelper.println(X509CertHelper.getCertNamesSerialKeyIdValidityText(cert));
                        }
                    }
                }
            }
        } else {
            // Used only so that the header line is printed once when both key types are reported.
            boolean headerPrinted = false;

            /* Check existence of the sign certificate */
            KeyIdentifier keyId = keyMediaProvider.get_active_key_id();
            // Counts as activated only if the active signature key's certificate was added in this
            // call. For example, with active key K and K in addedCertificates, the count becomes
            // 1.
            if (keyId != null && addedCertificates.containsKey(keyId)) {
                ++activatedKeysCount;
                if (DebugHelper.debugging()) {
                    if (!headerPrinted) {
                        DebugHelper.println("******* The following keys has been activated ******");
                        headerPrinted = true;
                    }
                    CCX509Certificate cert = addedCertificates.get(keyId);
                    DebugHelper.println("Key type: signature");
                    DebugHelper.println(X509CertHelper.getCertNamesSerialKeyIdValidityText(cert));
                }
            }

            /* Check existence of the key agreement certificate */
            keyId = keyMediaProvider.dstu4145dhGetActiveKeyId();
            // The key-agreement key is checked the same way and can raise the count to 2.
            if (keyId != null && addedCertificates.containsKey(keyId)) {
                ++activatedKeysCount;
                if (DebugHelper.debugging()) {
                    if (!headerPrinted) {
                        DebugHelper.println("******* The following keys has been activated ******");
                        headerPrinted = true;
                    }
                    CCX509Certificate cert = addedCertificates.get(keyId);
                    DebugHelper.println("Key type: keyAgreement");
                    DebugHelper.println(X509CertHelper.getCertNamesSerialKeyIdValidityText(cert));
                }
            }
        }

        /* Delete starter (temporary) key and certificate */
        KeyIdentifier activeKeyId = keyMediaProvider.get_active_key_id();
        // Start keys are purged only when the active signature key has a certificate that is not
        // temporary, so a medium that still relies on its temporary certificate keeps it.
        CCX509Certificate activeKeyCert = null;
        if (activeKeyId != null) {
            activeKeyCert = keyMediaProvider.get_certificate(activeKeyId);
        }

        if (activeKeyCert != null && !activeKeyCert.isTemporary()) {
            DebugHelper.println("Valid active certificate present, purging start certificates if any.");

            Set<KeyIdentifier> privateKeyIds = keyMediaProvider.getPrivateKeyIds();

            // Ids are collected first and deleted afterwards, so nothing is removed from the
            // medium while its key id set is being iterated.
            ArrayList<KeyIdentifier> keysToDelete = new ArrayList<KeyIdentifier>();
            for (KeyIdentifier priKeyId : privateKeyIds) {
                CCX509Certificate cert = keyMediaProvider.get_certificate(priKeyId);
                if (cert != null && cert.isTemporary()) {
                    // Stores the certificate's own subject key id, which is what the removal calls
                    // below are given.
                    keysToDelete.add(cert.getSubjectKeyId());
                }
            }

            if (!keysToDelete.isEmpty()) {
                DebugHelper.println(String.format("About to delete %d start keys and their certificates:", keysToDelete.size()));

                for (KeyIdentifier keyId : keysToDelete) {
                    DebugHelper.println("Deleting keyId: " + keyId);
                    // The certificate is removed before its private key, and each deletion marks
                    // the medium as modified.
                    keyMediaProvider.remove_certificate(keyId);
                    keyMediaProvider.removePrivateKey(keyId);
                    keyMediaModified = true;
                }

                DebugHelper.println("Start keys deletion completed.");
            }
        }

        DebugHelper.println("Key media needs flushing: " + keyMediaModified);
        // The flush happens only after a change; any exception, checked or not, is logged and
        // rethrown as CCX509KeyContainerException with the original message and cause.
        if (keyMediaModified) {
            DebugHelper.println("Flushing key media.");

            try {
                keyMediaProvider.flush(true);
            } catch (Exception e) {
                DebugHelper.println("Exception flushing key media:");
                DebugHelper.println(e);
                throw new CCX509KeyContainerException("Помилка запису ключового контейнера: " + e.getMessage(), e);
            }

            DebugHelper.println("Key media flushed successfully.");
        }

        // Diagnostic listing of every private key on the medium after the flush, marking keys that
        // have no certificate.
        if (DebugHelper.debugging()) {
            Set<KeyIdentifier> privateKeyIds = keyMediaProvider.getPrivateKeyIds();
            DebugHelper.println("Private keys and certificates on media: " + (privateKeyIds.isEmpty() ? "none" : ""));
            if (!privateKeyIds.isEmpty()) {
                DebugHelper.println("Total private keys: " + privateKeyIds.size());
                int index = 0;
                for (KeyIdentifier keyId : privateKeyIds) {
                    CCX509Certificate cert = keyMediaProvider.get_certificate(keyId);
                    DebugHelper.println(String.format("[%d]%s: %s", index, keyId.toString(), cert == null ? "no certificate" : ""));
                    if (cert != null) {
                        DebugHelper.println(cert.toString());
                    }
                    ++index;
                }
            }
        }

        // True means at least one key was activated (CryptoContext media) or at least one active
        // key received its certificate in this call; purges and new certificates alone give false.
        if (activatedKeysCount > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates a key of the given type on the medium and stores a signed certification request for
     * it. Subject, extended key usage and extensions are copied from baseCert; key usage is set
     * from keyType; the curve parameters come from algId, or from baseCert's public key when algId
     * is null. The PKCS#10 request is wrapped in a PKCS#7 signed with signingCert. If anything
     * fails after the key is created, the new private key is removed again.
     */
    protected CertificateRequestContainer doGenerateNextKeyAndRequest(KeyType keyType, CCX509Certificate baseCert, CCX509Certificate signingCert, DSTU4145AlgorithmIdentifier algId) throws CCX509CreateCertRequestException {
        try {
            X509Name subject = baseCert.getCertificate().getSubject();
            List<String> requestedExtendedKeyUsage = baseCert.getCertificate().getExtendedKeyUsage();
            X509Extensions requestedExtensions = baseCert.getCertificate().getTBSCert().getExtensions();

            KeyUsage keyUsage;
            // SIGNATURE maps to digitalSignature only and KEY_AGREEMENT to keyAgreement only; any
            // other type is rejected before a key is created, so nothing needs rolling back.
            switch (keyType) {
                case SIGNATURE:
                    // digital_signature
                    keyUsage = new KeyUsage(KeyUsage.digitalSignature);
                    break;
                case KEY_AGREEMENT:
                    // key_agreement
                    keyUsage = new KeyUsage(KeyUsage.keyAgreement);
                    break;
                default:
                    throw new CCX509RuntimeException("Непідтримуваний тип ключа: " + keyType);
            }

            KeyMediaProvider keyMedia = getKeyMedia();

            PublicKeyWithKeyId nextKey;
            try {
                DSTUSignParams params;
                // A null algId makes the new key reuse the base certificate's parameters, as every
                // call does except the temporary-certificate agreement case.
                if (algId == null) {
                    params = baseCert.getCertificate().getDSTUPublicKey().getParams();
                } else {
                    params = algId.get_parameters();
                }
                // A generation failure is wrapped here; no key exists yet, so there is nothing to
                // remove.
                nextKey = keyMedia.generate_next_key(params, keyType);
            } catch (CCX509Exception e) {
                throw new CCX509CreateCertRequestException("Помилка вироблення нових ключів при створенні запиту на сертифікацію.", e);
            }
            DSTUPublicKey newPubKey = nextKey.getPubKey();
            KeyIdentifier newKeyId = nextKey.getKeyId();

            try {
                // The signer certificate is embedded in the message if it is a temporary certificate.
                boolean embedSignerCert = signingCert.isTemporary();

                // The request is built from the medium and the new key id together with the new
                // public key, the copied subject and the requested usages.
                PKCS10CertificateRequest pkcs10Request = PKCS10Generator.generateRequest(
                        keyMedia,
                        subject,
                        keyUsage,
                        requestedExtendedKeyUsage,
                        requestedExtensions,
                        newKeyId,
                        newPubKey
                );

                // The outer signature is made with signingCert, which may belong to a different
                // key than baseCert when an agreement key is requested.
                DEREncodable derReq = CipherProprietaryPKCS7Signer.sign(keyMedia, signingCert, pkcs10Request, embedSignerCert);
                RegisteredCertRequest pkcs7Request = RegisteredCertRequest.getInstance(derReq);
                // The container is stamped with the creation time and stored on the medium only
                // after signing succeeds; the caller has to flush.
                CertificateRequestContainer certRequestContainer = new CertificateRequestContainer(pkcs7Request, new Date());
                keyMedia.add_certification_request(certRequestContainer);
                return certRequestContainer;
            } catch (CCX509Exception e) {
                try {
                    // Rolls back the new key; a failure while removing it is ignored so that the
                    // original error is the one reported.
                    keyMedia.removePrivateKey(newKeyId);
                } catch (CCX509KeyContainerException e1) {
                    // Ignore
                }
                throw new CCX509CreateCertRequestException("Помилка створення зареєстрованого запиту на сертифікацію ключа.", e);
            }
        } catch (CertificateParsingException e) {
            // A certificate that cannot be parsed while its fields are read is reported as a
            // request creation error.
            throw new CCX509CreateCertRequestException("Помилка у сертифікаті.", e);
        }
    }

    /**
     * Вироблення нового ключа ЦП і формування підписаного запиту на сертифікацію.
     * Якщо діючий сертифікат тимчасовий і дозволяє вироблення ключів зв'язку, також виробляється
     * ключ зв'язку і запит на його сертифікацію.
     *
     * @return контейнер запиту на сертифікацію, або null якщо ключовий носій не підтримує змін.
     */
    public CertificateRequestContainer generateNewSignatureKeyAndRequest() throws CCX509NoActiveKeyException, CCX509CertificateLoadException, CCX509CreateCertRequestException, CCX509CertificateNotValidException, CCX509OCSPException {
        // Read-only and dummy media make this method return null quietly, while generateNewKey
        // throws for the same media.
        if (keyMediaProvider.getFeatures().contains(KeyMediaProviderFeature.READ_ONLY) ||
                keyMediaProvider.getFeatures().contains(KeyMediaProviderFeature.DUMMY)) {
            return null;
        }

        // The active signature key is both the template and the signer of the new request, so it
        // must exist.
        KeyIdentifier activeKeyId = keyMediaProvider.get_active_key_id();
        if (activeKeyId == null) {
            throw new CCX509NoActiveKeyException("Відсутній діючий ключ ЦП.");
        }

        Date today = new Date();

        CertificateSelector selector = new CertificateSelector(activeKeyId);

        CertificationPathBuilder pathBuilder = getCertPathBuilder();
        CertificationPath activeCertPath = pathBuilder.buildPath(selector);

        CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.CERT_REQUEST_SIGN;
        CertificationPathValidator certPathValidator = getCertPathValidator(op);
        // CERT_REQUEST_SIGN is not among the operations that skip revocation, so an expired,
        // not-yet-valid or revoked active certificate stops the method here with the validator's
        // exception.
        certPathValidator.validate(op, activeCertPath, today);

        CCX509Certificate baseCert = activeCertPath.getUserCert();
        // The signature request is signed with the same certificate that serves as its template.
        CCX509Certificate signingCert = baseCert;

        // Only the signature request is returned; an agreement request created below is stored on
        // the medium but not returned.
        CertificateRequestContainer requestContainer = doGenerateNextKeyAndRequest(KeyType.SIGNATURE, baseCert, signingCert, null);

        // Only a temporary certificate can trigger the extra key-agreement key, and only when no
        // agreement key is active yet and the certificate's extended key usage allows it.
        if (baseCert.isTemporary()) {
            // Check if we need to generate agreement key for the temporary certificate
            KeyIdentifier agreementActiveKey = keyMediaProvider.dstu4145dhGetActiveKeyId();
            if (agreementActiveKey == null && baseCert.getCertificate().checkExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_cipher_generateDHKeys)) {

                // Stays null when the extension is missing or cannot be parsed, and then the
                // agreement key reuses the signature key's parameters.
                DSTU4145AlgorithmIdentifier agreementAlgId = null;
                X509Extensions extensions = baseCert.getCertificate().getTBSCert().getExtensions();
                if (extensions != null) {
                    X509Extension ext = extensions.getExtension(DSTUObjectIdentifiers.id_ext_cipher_DHParameters);
                    if (ext != null) {
                        try {
                            ASN1Encodable obj = ext.getParsedValue();
                            agreementAlgId = DSTU4145AlgorithmIdentifier.getInstance(obj);
                        } catch (IllegalArgumentException e) {
                            DebugHelper.println("В стартовом сертификате ЦП отсутствуют параметры алгоритма ключей связи.");
                            DebugHelper.println(e);
                        }
                    }
                }

                // Its failure propagates even though the signature request was already stored;
                // neither request is flushed by this method.
                doGenerateNextKeyAndRequest(KeyType.KEY_AGREEMENT, baseCert, signingCert, agreementAlgId);
            }
        }

        return requestContainer;
    }

    /**
     * Вироблення нового ключа зв'язку і формування підписаного запиту на сертифікацію.
     * Запит підписується діючим ключем ЦП, а якщо його сертифікат недоступний, то ключем,
     * сертифікат якого взято за основу.
     *
     * @return контейнер запиту на сертифікацію, або null якщо ключовий носій не підтримує змін.
     */
    public CertificateRequestContainer generateNewAgreementKeyAndRequest() throws CCX509NoActiveKeyException, CCX509CertificateLoadException, CCX509CreateCertRequestException, CCX509CertificateNotValidException, CCX509OCSPException {
        // Read-only and dummy media return null, as in the signature variant.
        if (keyMediaProvider.getFeatures().contains(KeyMediaProviderFeature.READ_ONLY) ||
                keyMediaProvider.getFeatures().contains(KeyMediaProviderFeature.DUMMY)) {
            return null;
        }

        // The active agreement key is the preferred template; without one, the active signature
        // key's certificate is used instead. For example, with no agreement key and signature key
        // K, K's certificate is both template and signer.
        KeyIdentifier activeKeyId = keyMediaProvider.dstu4145dhGetActiveKeyId();
        if (activeKeyId == null) {
            activeKeyId = keyMediaProvider.get_active_key_id();
            if (activeKeyId == null) {
                throw new CCX509NoActiveKeyException("Відсутній діючий ключ зв'язку.");
            }
        }

        Date today = new Date();

        CertificateSelector selector = new CertificateSelector(activeKeyId);

        CertificationPathBuilder pathBuilder = getCertPathBuilder();
        CertificationPath baseCertPath = pathBuilder.buildPath(selector);

        CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.CERT_REQUEST_SIGN;
        CertificationPathValidator certPathValidator = getCertPathValidator(op);
        // The template path must validate, including the revocation check, or the method fails
        // here.
        certPathValidator.validate(op, baseCertPath, today);

        // The signer is looked up separately as the active signature key; any build or validation
        // error there is logged and not thrown.
        KeyIdentifier signatureActiveKeyId = keyMediaProvider.get_active_key_id();
        CertificationPath signingCertPath = null;
        if (signatureActiveKeyId != null) {
            try {
                selector = new CertificateSelector(signatureActiveKeyId);

                pathBuilder = getCertPathBuilder();
                signingCertPath = pathBuilder.buildPath(selector);

                op = CertificationPathValidator.ValidFor.CERT_REQUEST_SIGN;
                certPathValidator = getCertPathValidator(op);
                certPathValidator.validate(op, signingCertPath, today);
            } catch (CCX509Exception e) {
                DebugHelper.println("Ошибка загрузки сертификата действующего ключа ЦП.");
                DebugHelper.println(e);
                signingCertPath = null;
            }
        }
        // Without a usable signature key path, the template certificate signs its own successor's
        // request.
        if (signingCertPath == null) {
            // Use base certificate for signing by default.
            signingCertPath = baseCertPath;
        }

        CCX509Certificate baseCert = baseCertPath.getUserCert();
        CCX509Certificate signingCert = signingCertPath.getUserCert();

        // Null algId: the new agreement key reuses the template certificate's parameters.
        CertificateRequestContainer requestContainer = doGenerateNextKeyAndRequest(KeyType.KEY_AGREEMENT, baseCert, signingCert, null);

        return requestContainer;
    }

    /**
     * Генерація нового ключа і запиту на його сертифікацію.
     *
     * @param keyType тип ключа.
     */
    public synchronized void generateNewKey(KeyType keyType) throws CCX509NoActiveKeyException, CCX509CertificateLoadException, CCX509CreateCertRequestException, CCX509CertificateNotYetValidException, CCX509CertificateExpiredException, CCX509ActionNotAllowedException, CCX509Exception {
        // Unlike the generate*KeyAndRequest methods, an unchangeable medium is an error here, and
        // the method is synchronized so concurrent calls cannot run generation and flush at the
        // same time.
        if (keyMediaProvider.getFeatures().contains(KeyMediaProviderFeature.READ_ONLY) ||
                keyMediaProvider.getFeatures().contains(KeyMediaProviderFeature.DUMMY)) {
            throw new CCX509ActionNotAllowedException("Неможливо виробити ключ, тому що ключовий контейнер не підтримує збереження змін.");
        }

        switch (keyType) {
            case SIGNATURE:
                // Each key type also needs its own generation feature on the medium; without it
                // the call fails before anything is created.
                if (keyMediaProvider.getFeatures().contains(KeyMediaProviderFeature.SIG_KEYGEN_SUPPORTED)) {
                    // The returned container is not needed: the request is already stored, and the
                    // guards above rule out the null return.
                    generateNewSignatureKeyAndRequest();
                } else {
                    throw new CCX509ActionNotAllowedException("Не підтримується вироблення ключів цифрового підпису.");
                }
                break;

            case KEY_AGREEMENT:
                if (keyMediaProvider.getFeatures().contains(KeyMediaProviderFeature.DH_KEYGEN_SUPPORTED)) {
                    generateNewAgreementKeyAndRequest();
                } else {
                    throw new CCX509ActionNotAllowedException("Не підтримується вироблення ключів зв'язку.");
                }
                break;

            default:
                // Any other key type is rejected before anything is generated or flushed.
                throw new IllegalArgumentException("Непідтримуваний тип ключа: " + keyType);
        }
        // Requests and keys exist only in memory until this flush; if generation throws, the flush
        // is skipped.
        getKeyMedia().flush(true);
    }

    /**
     * Перевірка, чи необхідно створити новий ключ і відправити запит на сертифікацію.
     *
     * @param keyType               тип ключа.
     * @param maxDaysTillExpiration за скільки днів до кінця дії сертифікату перевиробити ключ.
     * @return true - якщо необхідно перевиробити ключ, false - якщо ні.
     */
    public boolean isKeyGenerationRequired(KeyType keyType, int maxDaysTillExpiration) {
        // Checks are applied in this order: media that cannot change, a missing generation
        // feature, an existing request of this type, a missing active certificate, a temporary
        // certificate, and finally days left before expiry.
        KeyMediaProvider mediaProvider = getKeyMedia();
        if (mediaProvider.getFeatures().contains(KeyMediaProviderFeature.READ_ONLY) ||
                mediaProvider.getFeatures().contains(KeyMediaProviderFeature.DUMMY)) {
            return false;
        }
        // Key types other than SIGNATURE and KEY_AGREEMENT pass this switch and are rejected below
        // with IllegalArgumentException, after the request scan.
        switch (keyType) {
            case SIGNATURE:
                if (!mediaProvider.getFeatures().contains(KeyMediaProviderFeature.SIG_KEYGEN_SUPPORTED)) {
                    return false;
                }
                break;

            case KEY_AGREEMENT:
                if (!mediaProvider.getFeatures().contains(KeyMediaProviderFeature.DH_KEYGEN_SUPPORTED)) {
                    return false;
                }
                break;
        }
        // Any stored request of the same type means generation is already pending, so false is
        // returned. Key usage index 0 is taken to mark signature requests and index 4
        // key-agreement requests.
        Collection<CertificateRequestContainer> requestList = mediaProvider.getCertificationRequests();
        Iterator<CertificateRequestContainer> itRequestList = requestList.iterator();
        while (itRequestList.hasNext()) {
            CertificateRequestContainer requestContainer = itRequestList.next();
            X509KeyUsage keyUsage = new X509KeyUsage(requestContainer.getKeyUsage());
            if (keyType == KeyType.SIGNATURE && keyUsage.enabled(0)) {
                // Вже є необроблений запит для ключа цього типу
                return false;
            }
            if (keyType == KeyType.KEY_AGREEMENT && keyUsage.enabled(4)) {
                // Вже є необроблений запит для ключа цього типу
                return false;
            }
        }

        KeyIdentifier activeKeyId;
        switch (keyType) {
            case SIGNATURE:
                activeKeyId = mediaProvider.get_active_key_id();
                break;
            case KEY_AGREEMENT:
                activeKeyId = mediaProvider.dstu4145dhGetActiveKeyId();
                break;
            default:
                throw new IllegalArgumentException("Непідтримуваний тип ключа: " + keyType);
        }

        // A missing active key id and a key without a certificate are treated the same way.
        CCX509Certificate activeCert = activeKeyId == null ? null : mediaProvider.get_certificate(activeKeyId);
        if (activeCert == null) {
            if (keyType == KeyType.SIGNATURE) {
                // Відсутній сертифікат діючого ключа,
                // отже жодних дій щодо генерації ключів не проводимо.
                return false;
            } else if (keyType == KeyType.KEY_AGREEMENT) {
                // Ключ зв'язку без сертифіката: перевіряємо сертифікат діючого ключа цифрового підпису.
                KeyIdentifier activeSignKeyId = mediaProvider.get_active_key_id();
                CCX509Certificate activeSignCert = activeSignKeyId == null ? null : mediaProvider.get_certificate(activeSignKeyId);
                if (activeSignCert == null) {
                    // Відсутній сертифікат діючого ключа цифрового підпису,
                    // отже жодних дій щодо генерації ключів не проводимо.
                    return false;
                }

                // Тимчасовий сертифікат, що дозволяє вироблення ключів зв'язку?
                if (activeSignCert.isTemporary() && activeSignCert.getCertificate().checkExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_cipher_generateDHKeys)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        // A temporary certificate always calls for a new key, whatever its dates.
        if (activeCert.isTemporary()) {
            // Якщо діючий сертифікат - тимчасовий сертифікат, то формуємо
            // ключ і запит на сертифікацію.
            return true;
        }

        // Compares now plus maxDaysTillExpiration with notAfter; equal or later means a new key is
        // needed. For example, with notAfter 9 days away, maxDaysTillExpiration = 14 gives true
        // and 5 gives false; a negative value moves the point into the past.
        Date notAfter = activeCert.getNotAfter();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, maxDaysTillExpiration);
        Date date = cal.getTime();
        if (!date.before(notAfter)) {
            // Якщо поточна дата + maxDaysTillExpiration не раніше дати закінчення сертифіката, то треба перевиробити ключ.
            return true;
        }
        return false;
    }

    /**
     * Пошук необробленого запиту на сертифікацію ключа типу keyType, що зберігається в ключовому носієві.
     *
     * @param keyType тип ключа, для запиту.
     * @return зведення необробленого запиту для формування сертифіката ключа типу keyType,
     *         якщо таких запитів немає, то null
     */
    public CCX509CertificationRequestInfo getCertificationRequest(KeyType keyType) {
        // Returns the first matching request in the medium's iteration order, using the same index
        // 0 and 4 usage test as isKeyGenerationRequired; other key types always give null. The
        // container itself is returned as the request info.
        KeyMediaProvider mediaProvider = getKeyMedia();

        Collection<CertificateRequestContainer> requestList = mediaProvider.getCertificationRequests();
        Iterator<CertificateRequestContainer> itRequestList = requestList.iterator();
        while (itRequestList.hasNext()) {
            CertificateRequestContainer requestContainer = itRequestList.next();
            X509KeyUsage keyUsage = new X509KeyUsage(requestContainer.getKeyUsage());
            if (keyType == KeyType.SIGNATURE && keyUsage.enabled(0)) {
                return requestContainer;
            }
            if (keyType == KeyType.KEY_AGREEMENT && keyUsage.enabled(4)) {
                return requestContainer;
            }
        }
        return null;
    }

    /**
     * Перелік необроблених запитів на сертифікацію, що зберігаються в ключовому носієві.
     *
     * @return незмінний перелік необроблених запитів на сертифікацію,
     *         якщо таких запитів немає, то пустий перелік.
     */
    public Collection<CCX509CertificationRequestInfo> getCertificationRequests() {
        KeyMediaProvider mediaProvider = getKeyMedia();

        Collection<CertificateRequestContainer> requestList = mediaProvider.getCertificationRequests();
        // The copy is a snapshot: requests added or removed on the medium later are not reflected,
        // and callers cannot change the returned collection.
        ArrayList<CCX509CertificationRequestInfo> list = new ArrayList<CCX509CertificationRequestInfo>(requestList);
        return Collections.unmodifiableCollection(list);
    }

    /**
     * Формування запиту на відкликання сертифікату.
     *
     * @param revocationReasonCode код причини відкликання сертифікату. Має бути одним з кодів CRLReason.
     * @return підписаний діючим ключем запит на відкликання у DER-кодуванні.
     */
    public byte[] revokeCertificate(CCX509Certificate certToRevoke, int revocationReasonCode, Date invalidityDate) throws CCX509NoActiveKeyException,
            CCX509ActionNotAllowedException,
            CCX509CertificateNotValidException,
            CCX509Exception,
            IllegalStateException {

        // Both arguments are checked before any medium access, and a bare NullPointerException
        // without a message is thrown.
        if (invalidityDate == null || certToRevoke == null) {
            throw new NullPointerException();
        }

        // Only reason codes 2 and 8 are refused here; any other int goes on to CRLReason.
        switch (revocationReasonCode) {
            case 2:
            case 8:
                throw new IllegalArgumentException("Неприпустимий код причини відкликання сертифіката.");
        }

        KeyMediaProvider mediaProvider = getKeyMedia();
        // The request is always signed with the active signature key, so both the key and its
        // certificate are required.
        KeyIdentifier activeKeyId = mediaProvider.get_active_key_id();
        if (activeKeyId == null) {
            throw new CCX509NoActiveKeyException("Відсутній діючий ключ.");
        }

        CCX509Certificate activeCert = mediaProvider.get_certificate(activeKeyId);
        if (activeCert == null) {
            throw new CCX509NoActiveKeyException("Відсутній сертифікат діючого ключа.");
        }

        // Відкликати можна сертифікат того ж суб'єкта, що й діючий, або будь-який, якщо діючий
        // сертифікат має розширене використання ключа RA чи certifyRevocationRequests.
        if (!certToRevoke.getSubjectX500Principal().equals(activeCert.getSubjectX500Principal())) {
            if (!activeCert.getCertificate().checkExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_RA)) {
                if (!activeCert.getCertificate().checkExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_certifyRevocationRequests)) {
                    throw new CCX509ActionNotAllowedException("Відсутні повноваження для відклику сертифіката.");
                }
            }
        }

        CCX509CertificateStatus certStatus = null;

        // Path building is not inside the try, so a failure to build the path of the certificate
        // being revoked propagates to the caller.
        CertificationPath certPath = getCertPathBuilder().buildPath(certToRevoke);
        CertificateRevocationChecker checker = getRevocationChecker();
        try {
            List<? extends CCX509Certificate> caList = certPath.getCACertList();
            CCX509Certificate issuerCert;
            // With no CA certificates in the path, the certificate is treated as its own issuer
            // for the status lookup.
            if (caList.isEmpty()) {
                // Самопідписаний сертифікат?
                issuerCert = certPath.getUserCert();
            } else {
                issuerCert = caList.get(0);
            }
            Date today = new Date();
            // If the status cannot be determined, the exception is swallowed and certStatus stays
            // null, so the request is still formed.
            certStatus = checker.getCertStatus(certToRevoke, issuerCert, today);
        } catch (CCX509Exception e) {
            // Статус сертифіката перевірити не вдалося
        }

        // Only a confirmed revocation stops the request; the IllegalStateException carries the
        // revocation details as its cause.
        if (certStatus != null && certStatus.is_revoked()) {
            // Повторне відкликання сертифіката непотрібне.
            throw new IllegalStateException(
                    "Сертифікат вже відкликаний.",
                    new CCX509CertificateRevokedException(certToRevoke, certStatus.getRevokedInfo())
            );
        }

        // Формуємо запит на відклик сертифіката.
        X509Extensions certToRevokeExtensions = certToRevoke.getCertificate().getTBSCert().getExtensions();

        // Запис запиту: серійний номер, час формування та розширення з причиною, датою недійсності
        // та ідентифікатором ключа сертифіката.
        DERInteger certSerial = new DERInteger(certToRevoke.getSerialNumber());
        // The entry is an ASN.1 SEQUENCE of the serial number, the current time and the extensions
        // below.
        CRLReason reason = new CRLReason(revocationReasonCode);

        // A LinkedHashMap keeps the extensions in insertion order: reasonCode, invalidityDate,
        // subjectKeyIdentifier, then subjectAlternativeName if present.
        LinkedHashMap<ASN1ObjectIdentifier, X509Extension> crlEntryExtensionsMap = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>();
        // Reason and invalidity date are non-critical, each DER value wrapped in an OCTET STRING
        // as X509Extension expects.
        crlEntryExtensionsMap.put(X509Extension.reasonCode, new X509Extension(false, new DEROctetString(reason)));
        crlEntryExtensionsMap.put(X509Extension.invalidityDate, new X509Extension(false, new DEROctetString(new DERGeneralizedTime(invalidityDate))));
        // The subject key identifier extension is copied as is from the certificate being revoked.
        crlEntryExtensionsMap.put(X509Extension.subjectKeyIdentifier, certToRevokeExtensions.getExtension(X509Extension.subjectKeyIdentifier));

        // Додаємо альтернативне ім'я суб'єкта сертифіката, якщо воно є.
        X509Extension ext = certToRevokeExtensions.getExtension(X509Extension.subjectAlternativeName);
        if (ext != null) {
            crlEntryExtensionsMap.put(X509Extension.subjectAlternativeName, ext);
        }

        X509Extensions crlEntryExtensions = X509ExtensionsHelper.generateExtensions(crlEntryExtensionsMap);

        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(certSerial);
        // This time is taken when the request is formed, separately from the caller's
        // invalidityDate.
        v.add(new Time(new Date()));
        v.add(crlEntryExtensions);
        ASN1Sequence crlEntrySeq = new DERSequence(v);

        // Signed with the active certificate, which is embedded in the message (the last argument
        // is true).
        DEREncodable request = CipherProprietaryPKCS7Signer.sign(mediaProvider, activeCert, crlEntrySeq, true);
        // Returns the DER encoding of the signed message.
        return request.getDERObject().getDEREncoded();
    }

    /**
     * Отримання позначки часу для даних.
     *
     * @param data дані для створення позначки.
     * @return Позначка часу.
     */
    public TimestampImpl createTimestamp(byte[] data) throws CCX509TimeStampException {
        // Hashes the data with the S-box from the active certificate's public key parameters, or
        // with a default-constructed S-box when there is no medium, no active key or no
        // certificate. The algorithm identifier carries the same S-box, and the certificate
        // (possibly null) chooses the TSA servers.
        G28147Sblock sbox = null;
        CCX509Certificate cert = null;

        KeyMediaProvider keyProvider = this.getKeyMedia();
        if (keyProvider != null) {
            KeyIdentifier key_id = keyProvider.get_active_key_id();
            if (key_id != null) {
                cert = keyProvider.get_certificate(key_id);
                if (cert != null) {
                    sbox = cert.getCertificate().getDSTUPublicKey().getParams().getSblock();
                }
            }
        }
        if (sbox == null) {
            sbox = new G28147Sblock();
        }
        DSTUSblockObject sboxObj = new DSTUSblockObject(sbox);

        G34311AlgorithmIdentifier hashAlgId = new G34311AlgorithmIdentifier(sboxObj);
        G3411Hash hasher = new G3411Hash(sbox);
        hasher.update(data);
        // Final() must come after all update() calls and before GetHash(), which reads the
        // finished digest.
        hasher.Final();
        byte[] hash = hasher.GetHash();

        return createTimestamp(hashAlgId, hash, cert);
    }

    /**
     * TSA server addresses come from the certificate; without a certificate, or when it lists
     * none, an empty list is handed to the provider.
     */
    public TimestampImpl createTimestamp(CCX509TimeStampRequest tsRequest, CCX509Certificate cert) throws CCX509TimeStampException {
        Collection<String> tsaServerList = null;
        if (cert != null) {
            tsaServerList = cert.getCertificate().getTimestampAuthorities();
        }
        if (tsaServerList == null) {
            tsaServerList = Collections.emptyList();
        }
        if (DebugHelper.debugging()) {
            StringBuilder sb = new StringBuilder();
            boolean needPrefix = false;
            for (String serverUrl : tsaServerList) {
                if (needPrefix) {
                    sb.append("; ");
                }
                sb.append(serverUrl);
                needPrefix = true;
            }
            DebugHelper.println("TSA servers: " + sb.toString());
        }

        // The provider receives the whole server list together with the request.
        CCX509TimeStampResponse tsResponse = tsaProvider.getTimestamp(tsaServerList, tsRequest);
        // Any status other than 0 is a failure; the message joins every free-text string from the
        // status info with "; ", or leaves that part empty when there is none.
        if (tsResponse.getStatus() != 0) {
            if (DebugHelper.debugging()) {
                DebugHelper.println(String.format("TSA marked response as unsuccessful with status=%d PKIStatusInfo: %s",
                        tsResponse.getStatus(),
                        DSTUUtils.toHex(tsResponse.getPKIStatusInfo().getDEREncoded())));
            }
            PKIStatusInfo pkiStatus = tsResponse.getPKIStatusInfo();
            PKIFreeText pkiText = pkiStatus.getStatusString();
            String text;
            if (pkiText != null) {
                StringBuilder sbText = new StringBuilder();
                for (int index = 0; index < pkiText.size(); ++index) {
                    if (index != 0) {
                        sbText.append("; ");
                    }
                    sbText.append(pkiText.getStringAt(index).getString());
                }
                text = sbText.toString();
            } else {
                text = "";
            }
            String msg = String.format(
                    "Помилка отримання позначки часу. Сервер повернул статус %d (%s).",
                    tsResponse.getStatus(),
                    text
            );
            throw new CCX509TimeStampException(msg);
        }

        try {
            // The token is parsed with this manager before the nonce check, so the nonce is read
            // from the parsed token.
            TimestampImpl timestampToken = TimestampImpl.getInstance(this, tsResponse.getEncoded());
            BigInteger requestNonce = tsRequest.getNonce();
            // Nonces are compared only when the request had one; then a missing or different
            // response nonce is rejected.
            if (requestNonce != null) {
                BigInteger responseNonce = timestampToken.getNonce();
                if (responseNonce == null) {
                    throw new CCX509TimeStampException(
                            "У повернутій сервером позначці часу відсутній випадковий параметр 'nonce'."
                    );
                }

                if (!requestNonce.equals(responseNonce)) {
                    throw new CCX509TimeStampException(
                            "Неспівпадання випадкового параметра 'nonce' у запиты та повернутій сервером позначці часу."
                    );
                }
            }
            return timestampToken;
        } catch (IllegalArgumentException e) {
            // A malformed token is reported as a timestamp error; the parse exception is not
            // attached as the cause.
            throw new CCX509TimeStampException("Помилка у форматі отриманої позначки часу.");
        }
    }

    public TimestampImpl createTimestamp(AlgorithmIdentifier hashAlgId, byte[] messageHashBytes, CCX509Certificate cert) throws CCX509TimeStampException {
        // The configuration decides whether the TSA is asked to include its certificates in the
        // response.
        boolean requestCertificates = config.getTsaRequestCertificates();

        CCX509TimeStampRequest tsRequest = new CCX509TimeStampRequest(hashAlgId, messageHashBytes, requestCertificates);
        return createTimestamp(tsRequest, cert);
    }

    /**
     * After close() an empty set is returned. Keys without a certificate are left out, and a
     * certificate that can both sign and do key agreement appears in the results for both types.
     * The HashSet gives no order.
     */
    public Set<CCX509Certificate> getPrivateKeys(KeyType keyType) {
        if (keyMediaProvider == null) {
            return Collections.emptySet();
        }

        Set<KeyIdentifier> privateKeyIds = keyMediaProvider.getPrivateKeyIds();

        HashSet<CCX509Certificate> list = new HashSet<CCX509Certificate>();
        for (KeyIdentifier keyId : privateKeyIds) {
            CCX509Certificate cert = keyMediaProvider.get_certificate(keyId);
            if (cert != null) {
                if (keyType == KeyType.SIGNATURE && cert.canSign()) {
                    list.add(cert);
                } else if (keyType == KeyType.KEY_AGREEMENT && cert.canKeyAgreement()) {
                    list.add(cert);
                }
            }
        }
        return list;
    }

    /**
     * Does nothing after close(); otherwise the medium selects the key for the given type.
     */
    public void selectPrivateKey(KeyType keyType, KeyIdentifier keyId) {
        if (keyMediaProvider != null) {
            keyMediaProvider.selectKey(keyType, keyId);
        }
    }
}
