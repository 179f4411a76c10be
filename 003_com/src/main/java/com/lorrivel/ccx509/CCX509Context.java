/*
 * Acts as the library's facade. Each constructor builds the configuration, the network proxy, the
 * TSA provider, a key media provider, a certificate manager and an X509Manager, in that order.
 * Initialisation then loads the configured CA certificate source, puts pending keys into service
 * and, if configured, validates the active signing certificate's path. Almost every public method
 * delegates to the shared X509Manager or the key media provider: certificate lookup and path
 * validation, signed and enveloped CMS documents, timestamps, key generation, revocation requests
 * and ASiC containers. Most instance methods first call verify_context_state, which throws once
 * close() has run. The static initializer must succeed before any instance exists.
 */
package com.lorrivel.ccx509;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.core.KeyContainerFactory;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.ascm.AscmProviderFactory;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CCX509CertificateManager;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.certs.RegisteredCertRequest;
import com.lorrivel.ccx509.core.certs.TrustedAnchorMgr;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.config.CCX509ConfigFactory;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;
import com.lorrivel.ccx509.core.crypto.jce.CipherJCEProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;
import com.lorrivel.ccx509.core.ctx.NullKeyContainer;
import com.lorrivel.ccx509.core.gen.StartCertificateGenerator;
import com.lorrivel.ccx509.core.pkcs.asic.AsicBasics;
import com.lorrivel.ccx509.core.pkcs.asic.AsicFileImpl;
import com.lorrivel.ccx509.core.pkcs.asic.AsicInMemory;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10CertificateRequest;
import com.lorrivel.ccx509.core.pkcs.pkcs7.PKCS7EnvelopeCreator;
import com.lorrivel.ccx509.core.pkcs.pkcs7.PKCS7EnvelopedDocument;
import com.lorrivel.ccx509.core.pkcs.pkcs7.SignedDocumentImpl;
import com.lorrivel.ccx509.core.pkix.CertificateListFactory;
import com.lorrivel.ccx509.core.pkix.CertificateListUrlLoader;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator.ValidFor;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.tsa.CCX509TSAException;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.tsa.TimestampRequestOptions;
import com.lorrivel.ccx509.core.tsa.TsaProvider;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.gen.CertificateRequestParameters;
import com.lorrivel.ccx509.gen.NewKeyType;
import com.lorrivel.ccx509.proxy.CCX509ProxySpi;
import com.ixrodor.security.G28147Sblock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateParsingException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import ply.bouncycastle.asn1.dstu.DSTU4145BinaryField;
import ply.bouncycastle.asn1.dstu.DSTU4145ValidationParameters;
import ply.bouncycastle.asn1.dstu.DSTUSblockObject;
import ply.bouncycastle.asn1.dstu.G34311AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

import ua.lorrivel.scm.ScmPinCheckException;

/**
 * Контекст библиотеки криптографических X.509-операций.
 */
public class CCX509Context implements AutoCloseable
{
    protected static String version;

    /**
     * Настройка конфигурации: <code>enable_revocation_check_on_init</code>:
     * включить/выключить проверку статуса отзыва активного сертификата
     * подписи при инициализации контекста.
     */
    public static final String PROP_ENABLE_REVOCATION_CHECK_ON_INIT = "enable_revocation_check_on_init";

    /**
     * Minimum length of a new container password.
     */
    public static final int minimum_password_length = 8;

    /**
     * LDAP connection keys. Both std_init variants mask PROP_LDAP_PASSWORD as asterisks when
     * dumping the configuration to the debug log; the other keys are printed as given.
     */
    public static final String PROP_LDAP_SERVER = "LDAPServer";
    public static final String PROP_LDAP_BASEDN = "LDAPBaseDN";
    public static final String PROP_LDAP_LOGIN = "LDAPLogin";
    public static final String PROP_LDAP_PASSWORD = "LDAPPassword";
    public static final String PROP_CRL_URL = "CRL";
    public static final String PROP_OCSP_SERVER = "OCSP";
    /**
     * Read only by the two Properties-based constructors, which wrap its value in a
     * CCX509FileContainerIO. The other constructors ignore it.
     */
    public static final String PROP_CTX_FILE = "context";
    public static final String PROP_TSA_SERVER = "TSA";
    /**
     * Use proxy for LDAP.
     */
    public static final String PROP_USE_LDAP_PROXY = "Use_LDAP_proxy";
    /**
     * Use proxy for OCSP.
     */
    public static final String PROP_USE_OCSP_PROXY = "Use_OCSP_proxy";
    /**
     * Use proxy for TSA.
     */
    public static final String PROP_USE_TSA_PROXY = "Use_TSA_proxy";
    /**
     * Enable temp certificate.
     */
    public static final String PROP_ENABLE_TEMP_CERT = "EnableTempCert";

    /**
     * LDAP read timeout.
     */
    public static final String PROP_LDAP_READ_TIMEOUT = "LdapReadTimeout";
    
    /**
     * OCSP read timeout.
     */
    public static final String PROP_OCSP_READ_TIMEOUT = "OcspReadTimeout";

    /**
     * TSA read timeout.
     */
    public static final String PROP_TSA_READ_TIMEOUT = "TsaReadTimeout";

    /**
     * Whether to request timestamp certificates from TSA, or not.
     */
    public static final String PROP_TSA_REQUEST_CERTIFICATES = "TsaRequestCertificates";

    /**
     * Whether to use TSA servers taken from the certificate, or not.
     */
    public static final String PROP_TSA_USE_SERVERS_FROM_CERTIFICATE = "TsaUseServersFromCertificate";

    /**
     * Option specifying certificates for which OCSP should not be used.
     */
    public static final String PROP_IGNORE_CERTIFICATE_OCSP = "IgnoreCertificateOcsp";

    /**
     * Enables library internal debugging.
     */
    public static final String PROP_ENABLE_DEBUG = "enableDebug";

    /**
     * Specifies if Authority Information Access (AIA) attribute should be used to extract
     * issuer information, or not.
     */
    public static final String PROP_USE_ISSUER_INFO_ACCESS = "UseIssuerInfoAccess";

    /**
     * Whether to ignore options specified by system properties.
     */
    public static final String PROP_IGNORE_CONFIG_FROM_SYSTEM_PROPS = "IgnoreConfigFromSystemProperties";

    /**
     * CMP server URL.
     */
    public static final String PROP_CMP_SERVER_URL = "CMPServerUrl";

    /**
     * Property for the {@link OcspURLMapper} callback instance.
     */
    public static final String PROP_OCSP_URL_MAPPER = "OcspURLMapper";

    /**
     * Property for the {@link TsaURLMapper} callback instance.
     */
    public static final String PROP_TSA_URL_MAPPER = "TsaURLMapper";

    /**
     * List of certificates to be added. The form is a semicolon-separated list
     * of URLs or their hex-encoded representation starting with '#' (without quotes).
     */
    public static final String PROP_CERTIFICATES = "Certificates";

    public static final String PROP_CACERTIFICATE_CHAIN = "caCertificateChain";

    /**
     * Allowed OCSP content types.
     */
    public static final String PROP_OCSP_ALLOWED_CONTENT_TYPES = "OcspAllowedContentTypes";

    public static final String PROP_USE_DEFAULT_OCSP_AS_CERT_STORE = "UseDefaultOcspAsCertSource";

    /**
     * Certificate cache limit on number of objects stored.
     */
    public static final String PROP_CERTIFICATE_CACHE_LIMIT = "CertificateCacheLimit";

    /**
     * Use global static certificate cache. Recognized values are true or false.
     */
    public static final String PROP_CERTIFICATE_CACHE_USE_GLOBAL = "CertificateCacheUseGlobal";

    public static final String PROP_CERTIFICATE_AUTHORITIES = "CertificateAuthorities";

    /**
     * Whether to enable IIT-specific quirks for CA certificate references.
     */
    public static final String PROP_ENABLE_CACERT_REFS_IIT_QUIRKS = "EnableCACertRefsIITQuirks";
    public static final String PROP_QUIRKS_IIT_REVREFS_ADD_NULLS = "QuirksIITRevRefsAddNulls";

    /**
     * Do not gather certificates for signer from OCSP response. Only certificate of corresponding signer
     * (responder) should be accepted.
     */
    public static final String PROP_QUIRKS_LIMIT_OCSP_RESPONSE_CERTS_TO_SERVER_CERT = "QuirksLimitOcspResponseCertsToServerCert";

    public static final String PROP_QUIRKS_LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY = "QuirksLimitOcspResponsesToSignerOnly";

    /**
     * Specifies whether expired certificates should be renewed, or not.
     */
    public static final String PROP_RENEW_EXPIRED_CERTIFICATE = "RenewExpiredCertificates";

    /**
     * Central manager created near the end of std_init; nearly every operation delegates to it.
     * close() closes it but does not clear the reference, so getX509Mgr still returns the closed
     * manager.
     */
    private X509Manager x509Mgr;

    /**
     * Source of active key identifiers, certificates and password and flush operations. std_init
     * picks the implementation from the container IO type, or takes it from KeyMediaBase. close()
     * sets it to null.
     */
    private KeyMediaProvider media_provider;

    /**
     * Container IO given to the constructor, or taken from the KeyMediaBase.
     * changeContainerPassword reads its flags and getKeyContainerIO returns it. It may be null
     * when no container was supplied.
     */
    private CCX509KeyContainerIO keyContainerIo;

    /**
     * Built before the TSA provider, the certificate manager and the X509Manager, because each of
     * them receives it at construction.
     */
    private CCX509Proxy proxy;

    /**
     * Performs the network exchange in getTimestamp. close() closes it and then sets it to null.
     */
    private TsaProvider tsa_provider;

    /**
     * Shared by all contexts; created once in the static initializer, after the sbox check has
     * passed.
     */
    private static final DSTUSecureRandom secure_random;

    /**
     * Parsed form of the Properties given to the constructor, produced by CCX509ConfigFactory as
     * the first initialisation step that needs it.
     */
    private CCX509Config config;

    /**
     * Package-visible; close() sets it to null along with the other references.
     */
    CCX509TimeStampResponse timeStamp;

    /**
     * Sixteen-byte table compared index by index with the default table returned by G28147Sblock
     * in the static initializer. It has no other use in this class.
     */
    private static final byte[] valid_sbox_bytes = new byte[]{
        0xa, 0x9, 0xd, 0x6, 0xe, 0xb, 0x4, 0x5, 0xf, 0x1, 0x3, 0xc, 0x7, 0x0, 0x8, 0x2
    };

    /**
     * DateFormat instances are not thread-safe, so every use in the debug dumps synchronizes on
     * this shared static instance.
     */
    private static final DateFormat dfShortLong = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);

    /**
     * Package-private shortcut to the X509Manager's certificate manager. It does not check whether
     * the context is closed.
     */
    CCX509CertificateManager get_cert_manager()
    {
        CCX509CertificateManager cert_mgr = x509Mgr.getCertManager();
        return cert_mgr;
    }

    /**
     * Returns the manager without checking the closed flag; ASiC methods use it to open
     * containers.
     */
    public X509Manager getX509Mgr()
    {
        return x509Mgr;
    }

    /**
     * Package-private and unguarded. It returns null after close() because close() clears the
     * field.
     */
    KeyMediaProvider get_key_media_provider()
    {
        return this.media_provider;
    }

    /**
     * Runs once when the class loads. If any of the 16 positions of the default sbox differs from
     * valid_sbox_bytes, the CCX509RuntimeException aborts class initialisation and no context can
     * be created. The secure random and the JCE cipher provider are initialised only after all
     * positions match.
     */
    static
    {
        // check default sbox settings
        byte[] default_sbox_bytes = G28147Sblock.get_default_sbox();
        for (int i = 0; i < valid_sbox_bytes.length; i++)
        {
            if (valid_sbox_bytes[i] != default_sbox_bytes[i])
            {
                throw new CCX509RuntimeException("Непідтримувана версія бібліотеки Шифр+. Можливо вказано невірну послідовність бібліотек в CLASSPATH.");
            }
        }
        secure_random = new DSTUSecureRandom();
        CipherJCEProvider.init();
    }

    /**
     * Reads the version from the Version class; the static version field is not consulted here.
     */
    public static String get_version()
    {
        return Version.getVersion();
    }

    /**
     * Set to true by close() and never reset, so a closed context stays unusable.
     */
    private boolean context_closed = false;

    public boolean isClosed()
    {
        return this.context_closed;
    }

    /**
     * Guard called first by most public instance methods. It throws an unchecked
     * IllegalStateException when close() has already run, so stale references fail fast instead of
     * reaching nulled fields.
     */
    void verify_context_state()
        throws IllegalStateException
    {
        if (isClosed())
        {
            throw new IllegalStateException("Контекст був закритий.");
        }
    }
    
    /**
     * File-based constructor. A missing or empty context property fails here with
     * CCX509ConfigException, before any configuration or proxy is built. Otherwise it continues as
     * the stream-based variant with no proxy SPI.
     */
    public CCX509Context(Properties cfg, String sPassword)
        throws CCX509CertificateLoadException, CCX509ConfigException, CCX509Exception
    {
        String ctxFileName = cfg.getProperty(PROP_CTX_FILE);
        if (null == ctxFileName || ctxFileName.length() == 0)
        {
            throw new CCX509ConfigException("Не вказан файл ключового контейнера.");
        }
        CCX509KeyContainerIO container_io = new CCX509FileContainerIO(ctxFileName);
        std_init(cfg, container_io, sPassword, null);
    }

    /**
     * Same as the file-based constructor but with a proxy SPI. It does not check the context
     * property for null or empty before creating the file IO.
     */
    public CCX509Context(Properties cfg, String sPassword, CCX509ProxySpi proxies)
        throws CCX509CertificateLoadException, CCX509ConfigException, CCX509Exception
    {
        String ctxFileName = cfg.getProperty(PROP_CTX_FILE);
        CCX509KeyContainerIO container_io = new CCX509FileContainerIO(ctxFileName);
        std_init(cfg, container_io, sPassword, proxies);
    }

    /**
     * Caller-supplied container IO with no proxy SPI. A null IO is accepted; std_init then uses a
     * NullKeyContainer.
     */
    public CCX509Context(Properties cfg, CCX509KeyContainerIO container_io, String sPassword)
        throws CCX509CertificateLoadException, CCX509ConfigException, CCX509Exception
    {
        std_init(cfg, container_io, sPassword, null);
    }

    public CCX509Context(Properties cfg, CCX509KeyContainerIO container_io, String sPassword, CCX509ProxySpi proxies)
        throws CCX509CertificateLoadException, CCX509ConfigException, CCX509Exception
    {
        std_init(cfg, container_io, sPassword, proxies);
    }

    /**
     * Uses key media that is already open; routed to the KeyMedia variant of std_init, which never
     * receives a password.
     */
    public CCX509Context(Properties cfg, KeyMedia keyMedia, CCX509ProxySpi proxySpi)
        throws CCX509CertificateLoadException, CCX509ConfigException, CCX509Exception
    {
        std_init(cfg, keyMedia, proxySpi);
    }

    /**
     * Initialization using already loaded and created {@link KeyMedia} instance.
     * @param cfg
     * @param keyMedia
     * @param proxySpi
     * @throws CCX509CertificateLoadException
     * @throws CCX509ConfigException
     * @throws CCX509Exception
     */
    protected void std_init(Properties cfg, KeyMedia keyMedia, CCX509ProxySpi proxySpi)
        throws CCX509CertificateLoadException, CCX509ConfigException, CCX509Exception
    {
        this.config = CCX509ConfigFactory.getInstance(cfg);

        // Only KeyMediaBase exposes the container IO, key provider and bundled certificates needed
        // below. Any other KeyMedia implementation is rejected with an unchecked
        // IllegalArgumentException, after the configuration has already been parsed.
        if (!(keyMedia instanceof KeyMediaBase))
        {
            throw new IllegalArgumentException("keyMedia имеет недопустимый тип.");
        }

        KeyMediaBase keyMediaBase = (KeyMediaBase) keyMedia;
        this.keyContainerIo = keyMediaBase.getContainerIO();

        // create proxy first
        this.proxy = new CCX509Proxy(config, proxySpi);

        // Needs the proxy created just above, so the order of these two steps matters.
        this.tsa_provider = TsaProvider.getInstance(config, this.proxy);

        // Debug-only dump of library version, current time, every configuration entry with the
        // LDAP password masked, and whether each proxy kind is enabled.
        if (DebugHelper.debugging())
        {
            DebugHelper.println("CCX509 library version " + get_version());
            DebugHelper.traceln("CCX509Context: using configuration: ");
            synchronized (dfShortLong)
            {
                DebugHelper.println("Now: " + dfShortLong.format(new Date()));
            }
            for (Enumeration<?> en = cfg.keys(); en.hasMoreElements();)
            {
                String key = (String) en.nextElement();
                String value = cfg.getProperty(key);
                if (key.equalsIgnoreCase(PROP_LDAP_PASSWORD))
                {
                    value = "******";
                }
                DebugHelper.println(key + "='" + value + "'");
            }
            DebugHelper.traceln("--> End of the configuration dump <--");
            DebugHelper.println("proxy: " + (proxySpi != null ? "configured" : "NOT CONFIGURED"));
            if (null != this.proxy)
            {
                DebugHelper.println("LDAP proxy: " + (proxy.ldapProxyEnabled() ? "enabled" : "no"));
                DebugHelper.println("OCSP proxy: " + (proxy.ocspProxyEnabled() ? "enabled" : "no"));
                DebugHelper.println("TSA proxy:  " + (proxy.tsaProxyEnabled() ? "enabled" : "no"));
            }
        }

        // In this variant the key provider comes ready-made from the key media, so no password
        // handling or container type switch takes place.
        this.media_provider = keyMediaBase.getKeyProvider();

        DebugHelper.println("Initializing certificate manager...");
        CCX509CertificateManager cert_mgr = new CCX509CertificateManager(config, this.media_provider, proxy);

        // Certificates bundled with the key media go straight into the new certificate manager,
        // with the second argument set to true. This variant does not read the PROP_CERTIFICATES
        // option.
        List<? extends CCX509Certificate> extraCertificates = keyMediaBase.getCertificates();
        for (CCX509Certificate extraCertificate : extraCertificates)
        {
            cert_mgr.add_certificate(extraCertificate, true);            
        }
        DebugHelper.println("Certificate manager init done.");

        // The manager must exist before the CA chain is loaded, because initLoadCACertificateChain
        // adds certificates through addCertificate, which calls x509Mgr.
        this.x509Mgr = new X509Manager(config, this.media_provider, cert_mgr, this.proxy);

        // Load certificates from the configured certificate source.
        initLoadCACertificateChain();

        // Its boolean result is ignored: a failure to activate pending keys is only logged and
        // construction continues.
        actualizeNewKeys();

        // With revocation checking enabled, the active signing certificate's path is built and
        // validated for SIGN_VERIFY at the current time. Any validation exception propagates out
        // of the constructor, so the context is not created. A missing active key or certificate
        // skips the check silently.
        if (this.config.getRevocationCheckOnInit())
        {
            KeyIdentifier active_key_id = this.media_provider.getActiveKeyId(KeyType.SIGNATURE);

            if (null != active_key_id)
            {
                CCX509Certificate cert = this.media_provider.getCertificate(active_key_id);
                if (cert != null)
                {
                    DebugHelper.println("Verifying active key certificate...");
                    Date today = new Date();
                    CertificationPath activeCertPath = x509Mgr.getCertPathBuilder().buildPath(cert);

                    ValidFor op = ValidFor.SIGN_VERIFY;
                    CertificationPathValidator validator = x509Mgr.getCertPathValidator(op);
                    validator.validate(op, activeCertPath, today);
                    DebugHelper.println("Verifying active key certificate...done");
                }
            }
        }
        DebugHelper.println("CCX509Context: init done.");
    }

    /**
     * Loads certificates listed in the {@value #PROP_CERTIFICATES} option: hex-encoded
     * certificates prefixed with '#' or URLs to load certificates from.
     * @param cfg
     * @return loaded certificates (entries that fail to load are skipped)
     */
    protected static Collection<CCX509Certificate> loadCertificatesFromConfig(Properties cfg)
    {
        // Returned as is when nothing is configured, so callers can test isEmpty instead of
        // checking for null.
        final ArrayList<CCX509Certificate> certList = new ArrayList<>();

        CertificateListUrlLoader certListLoader = new CertificateListUrlLoader();

        String certRefs = cfg.getProperty(PROP_CERTIFICATES);
        if (null == certRefs)
        {
            return certList;
        }
        certRefs = certRefs.trim();
        if (certRefs.isEmpty())
        {
            return certList;
        }

        // Example: the value " ; #ABCD ; " is trimmed to "; #ABCD ;" and split into "" and " #ABCD
        // " (split drops the trailing empty token). The empty token is skipped, and "ABCD" is
        // decoded to two bytes. Those bytes fail certificate parsing, which is logged with
        // index=1. Indexes in log messages count empty tokens too.
        String[] tokens = certRefs.split(";");            
        for (int index = 0; index < tokens.length; index++)
        {
            String token = tokens[index].trim();
            if (token.isEmpty())
            {
                continue;
            }
            // A leading '#' marks inline hex DER. Hex or parse failures are logged and the token
            // is skipped; a '#' token never falls through to the URL loader.
            if (token.charAt(0) == '#')
            {
                try
                {
                    byte[] certBytes = DSTUUtils.hexToByteArray(token.substring(1));
                    CCX509Certificate cert = CCX509Certificate.getInstance(certBytes);
                    certList.add(cert);
                    continue;
                }
                catch (CertificateParsingException | IllegalArgumentException e)
                {
                    DebugHelper.println("Error parsing certificate at index=" + index + ": " + e.getMessage());
                    DebugHelper.println(e);
                    continue;
                }
            }
            // Load certificates from the URL
            try
            {
                // Any other token is handed to the URL loader, which may return several
                // certificates. Any exception is logged and the remaining tokens are still
                // processed.
                Collection<? extends CCX509Certificate> certs = certListLoader.load(token);
                certList.addAll(certs);
            }
            catch (Exception e)
            {
                DebugHelper.println("Error loading certificates from URL="
                        + token + " at index=" + index + ": " + e.getMessage());
                DebugHelper.println(e);
            }
        }

        return certList;
    }

    /**
     * Initialisation used by the container-IO constructors. It opens or creates the key provider
     * itself, then follows the same steps as the KeyMedia variant. Container I/O failures are also
     * mapped to numbered configuration or password exceptions.
     */
    protected void std_init(
            Properties cfg,
            CCX509KeyContainerIO container_io,
            String sPassword,
            CCX509ProxySpi proxySpi)
        throws CCX509CertificateLoadException, CCX509ConfigException, CCX509Exception
    {
        // Stored before anything can throw, so the IO is kept even when loading fails later.
        this.keyContainerIo = container_io;

        this.config = CCX509ConfigFactory.getInstance(cfg);

        // create proxy first
        this.proxy = new CCX509Proxy(config, proxySpi);

        this.tsa_provider = TsaProvider.getInstance(config, this.proxy);

        if (DebugHelper.debugging())
        {
            DebugHelper.println("CCX509 library version " + get_version());
            // The date format is shared and not thread-safe, so access is serialized across
            // contexts.
            synchronized (dfShortLong)
            {
                DebugHelper.println("Local time: " + dfShortLong.format(new Date()));
            }
            DebugHelper.traceln("CCX509Context: using configuration: ");
            for (Enumeration<?> en = cfg.keys(); en.hasMoreElements();)
            {
                String key = (String) en.nextElement();
                String value = cfg.getProperty(key);
                if (key.equalsIgnoreCase(PROP_LDAP_PASSWORD))
                {
                    value = "******";
                }
                DebugHelper.println(key + "='" + value + "'");
            }
            DebugHelper.traceln("--> End of the configuration dump <--");
            DebugHelper.println("proxy: " + (proxySpi != null ? "configured" : "NOT CONFIGURED"));
            if (null != this.proxy)
            {
                DebugHelper.println("LDAP proxy: " + (proxy.ldapProxyEnabled() ? "enabled" : "no"));
                DebugHelper.println("OCSP proxy: " + (proxy.ocspProxyEnabled() ? "enabled" : "no"));
                DebugHelper.println("TSA proxy:  " + (proxy.tsaProxyEnabled() ? "enabled" : "no"));
            }
        }
        // The try block covers provider creation and all later steps. Only IOExceptions are
        // translated below; other checked exceptions propagate unchanged.
        try
        {
            CryptoConfig cryptoConfig = config.getCryptoConfig();

            // Provider choice: active media IO goes to the ASCM factory with no password; secure
            // media IO goes to the container factory with a null password; any other IO uses
            // sPassword; a null IO yields a NullKeyContainer that holds no keys.
            if (null != container_io)
            {
                if (container_io instanceof CCX509ActiveMediaIO)
                {
                    this.media_provider = AscmProviderFactory.getInstance(cryptoConfig, (CCX509ActiveMediaIO) container_io);
                }
                else
                {
                    String password = sPassword;
                    if (container_io instanceof CCX509SecureMediaIO)
                    {
                        password = null;
                    }
                    this.media_provider = KeyContainerFactory.getInstance(cryptoConfig, container_io, password);
                }
            }
            else
            {
                this.media_provider = new NullKeyContainer(cryptoConfig);
            }

            // Certificates from the PROP_CERTIFICATES option are added to the key provider with
            // false as the second argument, before the certificate manager is built on top of that
            // provider.
            Collection<? extends CCX509Certificate> extraCertsList = loadCertificatesFromConfig(cfg);
            if (!extraCertsList.isEmpty())
            {
                for (CCX509Certificate cert : extraCertsList)
                {
                    this.media_provider.addCertificate(cert, false);
                }
            }

            DebugHelper.println("Initializing certificate manager...");
            CCX509CertificateManager cert_mgr = new CCX509CertificateManager(config, this.media_provider, this.proxy);
            DebugHelper.println("Certificate manager init done.");

            this.x509Mgr = new X509Manager(config, this.media_provider, cert_mgr, this.proxy);

            // Load certificates from the configured certificate source.
            initLoadCACertificateChain();

            // Pending keys are activated after the CA chain is loaded; a failure only yields a
            // logged false.
            actualizeNewKeys();

            // The same active-certificate check as in the KeyMedia variant. A validation failure
            // propagates as a CCX509Exception subtype, not through the IOException mapping below.
            if (this.config.getRevocationCheckOnInit())
            {
                KeyIdentifier active_key_id = this.media_provider.getActiveKeyId(KeyType.SIGNATURE);

                if (null != active_key_id)
                {
                    CCX509Certificate cert = this.media_provider.getCertificate(active_key_id);
                    if (cert != null)
                    {
                        DebugHelper.println("Verifying active key certificate...");
                        Date today = new Date();
                        CertificationPath activeCertPath = x509Mgr.getCertPathBuilder().buildPath(cert);

                        ValidFor op = ValidFor.SIGN_VERIFY;
                        CertificationPathValidator validator = x509Mgr.getCertPathValidator(op);
                        validator.validate(op, activeCertPath, today);
                        DebugHelper.println("Active key certificate status verification completed.");
                    }
                }
            }
        }
        catch (FileNotFoundException e)
        {
            throw new CCX509ConfigException(2, "Не знайден файл ключового контейнера", e);
        }
        catch (IOException e)
        {
            // A PIN check failure wrapped in an IOException becomes CCX509InvalidPasswordException
            // code 6 with the cause's localized message. Every other I/O failure becomes
            // configuration error code 3.
            if (e.getCause() != null && e.getCause() instanceof ScmPinCheckException)
            {
                ScmPinCheckException cause = (ScmPinCheckException)e.getCause();
                throw new CCX509InvalidPasswordException(6, cause.getLocalizedMessage(), e);
            }
            else
            {
                throw new CCX509ConfigException(3, "Помилка завантаження ключового контейнера", e);
            }
        }
        DebugHelper.println("CCX509Context: init done.");
    }

    /**
     * Changes the container password when the container allows it, then flushes the key provider
     * in every case.
     */
    public void changeContainerPassword(String oldPassword, String newPassword)
        throws CCX509Exception
    {
        verify_context_state();
        // Bit 0 of the IO flags blocks password changes. For example, flags 2 gives 2&1=0, so the
        // change is allowed; flags 3 gives 1, so the change is skipped.
        boolean containerChangePassEnabled = (this.keyContainerIo.get_is_flags() & 1) == 0;
        if (containerChangePassEnabled)
        {
            // Enforces minimum_password_length, which is 8 as the message states; a null new
            // password is rejected the same way.
            if (newPassword == null || newPassword.length() < minimum_password_length)
            {
                throw new CCX509ConfigException(4, "Новий пароль повинен мати довжину не менш ніж 8 символів.");
            }
            this.media_provider.changePassword(oldPassword, newPassword);
        }
        saveContainer();
    }

    /**
     * Flushes the key provider; the true argument is passed through unchanged.
     */
    protected void saveContainer()
        throws CCX509Exception
    {
        this.media_provider.flush(true);
    }

    // certificates and signatures

    public CCX509CertificateInfo getActiveCertificateInfo(KeyType keyType)
    {
        verify_context_state();

        // Returns null when no key of this type is active, or when no certification path can be
        // built for that key's subject key identifier. Otherwise it returns the path's end-entity
        // certificate.
        KeyIdentifier activeKeyId = media_provider.getActiveKeyId(keyType);
        if (null == activeKeyId)
        {
            return null;
        }
        CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
        try
        {
            CertificationPath certPath = pathBuilder.buildPath(new CertificateSelector(activeKeyId));
            CCX509Certificate cert = certPath.getUserCert();
            return cert;
        }
        catch (CCX509CertificateLoadException e)
        {
            // Certficate not found --> return null.
            DebugHelper.println("CCX509Context:getActiveCertificateInfo: cannot find certificate. keyId="
                    + activeKeyId.toString()
                    + ": " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Prepares a timestamp request context. The digest algorithm follows the active signing
     * certificate's public key, and the requestCertificates flag comes from the TSA configuration.
     */
    public TimestampContext begin_create_timestamp()
    {
        verify_context_state();

        KeyIdentifier key_id = media_provider.getActiveKeyId(KeyType.SIGNATURE);
        AlgorithmIdentifier digestAlgId = null;
        if (null != key_id)
        {
            CCX509Certificate cert = this.media_provider.getCertificate(key_id);

            if (null != cert)
            {
                try
                {
                    CryptoConfig cryptoConfig = config.getCryptoConfig();
                    // An algorithm the crypto configuration does not support for this key is
                    // rethrown as an unchecked CCX509RuntimeException rather than falling back.
                    digestAlgId = cryptoConfig.getDigestAlgFromKey(cert.getPublicKey());
                }
                catch (CCX509UnsupportedAlgorithmException e)
                {
                    throw new CCX509RuntimeException(e);
                }
            }
        }

        // Fallback when there is no active signing key or no certificate for it: the default-sbox
        // G34311 digest.
        if (null == digestAlgId)
        {
            digestAlgId = new G34311AlgorithmIdentifier(DSTUSblockObject.defaultSbox);
        }
        boolean requestCertificates = config.getTsaRequestCertificates();
        try
        {
            return new TimestampContext(digestAlgId, requestCertificates);
        }
        catch (CCX509UnsupportedAlgorithmException e)
        {
            throw new CCX509RuntimeException(e);
        }
    }

    /**
     * Checks a timestamp response in four steps: exactly one signer; a signing time from the
     * signed attribute or else the TSA response; the signer's path validated for TIMESTAMP at that
     * time rather than now; and the signature verified. Only then is the response parsed into a
     * TimestampImpl.
     */
    public synchronized TimestampContext begin_verify_timestamp(CCX509TimeStampResponse response)
        throws CCX509CertificateLoadException, CCX509TimeStampException, CCX509CertificateNotValidException, CCX509Exception
    {
        verify_context_state();

        SignedDocument sdoc = SignedDocumentImpl.open(x509Mgr, response.get_signed_data());

        if (sdoc.get_signers_count() == 0)
        {
            throw new CCX509TimeStampException("Позначка часу не містить цифрового підпису.");
        }

        if (sdoc.get_signers_count() != 1)
        {
            throw new CCX509TimeStampException("Позначка часу повинна бути підписаною лише одним цифровим підписом.");
        }

        // certificate
        CCX509SignerInfo signer = sdoc.get_signer_info(0);
        // The signer's certificate is cast to the concrete certificate class, because path
        // building needs it.
        CCX509Certificate signing_certificate = (CCX509Certificate) signer.get_signing_certificate_info();
        // time checks
        // w/o signed attribute - use tsa supplied value
        Date signingTime = signer.get_signing_time();
        if (null == signingTime)
        {
            signingTime = response.getSigningDate();
        }

        if (null == signingTime)
        {
            throw new CCX509TimeStampException("Позначка часу має невірний формат часу.");
        }

        CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
        CertificationPath signerCertPath = pathBuilder.buildPath(signing_certificate);

        // Validating at the signing time accepts a TSA certificate that was valid when the
        // timestamp was made, even if it has expired since.
        ValidFor op = CertificationPathValidator.ValidFor.TIMESTAMP;
        CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
        pathValidator.validate(op, signerCertPath, signingTime);

        // With exactly one signer guaranteed above, this is the same signer as get_signer_info(0).
        CCX509SignerInfo signerInfo = (CCX509SignerInfo) sdoc.get_signers().next();
        // Embedded certificates and embedded status data are used; a timestamp on the timestamp's
        // own signature is ignored; and the signing time may come from an unverified source, since
        // that time was already used for path validation.
        SignatureVerifyOptions sigVerifyOptions = SignatureVerifyOptions.getBuilder()
            .setEmbeddedCertStatusUsage(IgnoreUseRequire.USE)
            .setEmbeddedCertsUsage(IgnoreUseRequire.USE)
            .setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE)
            .setUseUntrustedSigTime(true)
            .build();
        if (!signerInfo.verify(sigVerifyOptions))
        {
            throw new CCX509TimeStampException("Недійсний цифровий підпис позначки часу.");
        }
        TimestampImpl timestamp = TimestampImpl.getInstance(x509Mgr, response.getEncoded());
        return new TimestampContext(timestamp);
    }

    /**
     * Obtains a timestamp over the network for a prepared request.
     */
    public CCX509TimeStampResponse getTimestamp(CCX509TimeStampRequest tsRequest)
            throws CCX509TSAException, CCX509TimeStampException
    {
        verify_context_state();
        KeyMediaProvider keyProvider = x509Mgr.getKeyMedia();
        CCX509Certificate activeCert = null;
        if (keyProvider != null)
        {
            KeyIdentifier activeKeyId = keyProvider.getActiveKeyId(KeyType.SIGNATURE);
            if (null != activeKeyId)
            {
                CCX509Certificate cert = keyProvider.getCertificate(activeKeyId);
                if (null != cert)
                {
                    activeCert = cert;
                }
            }
        }
        // The active signing certificate, or null when there is none, feeds the TSA server list.
        // Whether servers from that certificate are used depends on configuration held by the
        // manager.
        TimestampRequestOptions tsaRequestOptions = x509Mgr.creatTSARequestOptions(null, activeCert);
        Collection<? extends String> tsaServerList = tsaRequestOptions.getServerList();
        // Each returned server name is passed to the TSA provider along with the request; provider
        // errors propagate as CCX509TSAException.
        CCX509TimeStampResponse response = tsa_provider.getTimestamp(tsaServerList, tsRequest);
        return response;
    }

    public synchronized CCX509CertificateInfo loadCertificate(byte[] keyID, boolean verifyCert)
        throws CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception
    {
        verify_context_state();

        // The raw bytes are treated as a subject key identifier. Path building throws
        // CCX509CertificateLoadException when no matching certificate or chain is found.
        CertificateSelector selector = new CertificateSelector(new KeyIdentifier(keyID));
        CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
        CertificationPath certPath = pathBuilder.buildPath(selector);

        // Validation uses ValidFor.ANY at the current time; with verifyCert false the end-entity
        // certificate is returned unvalidated.
        if (verifyCert)
        {
            Date today = new Date();
            ValidFor op = CertificationPathValidator.ValidFor.ANY;
            CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
            pathValidator.validate(op, certPath, today);
        }
        return certPath.getUserCert();
    }

    /**
     * Shared lookup for the selector-based public overloads. Key identifier attributes resolve to
     * a single certificate; any other attribute returns all active matches from the certificate
     * manager.
     */
    private synchronized CCX509Certificate[] loadCertificateBySel(CCX509CertificateSelector selector, boolean verifyCert)
        throws CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception
    {
        verify_context_state();

        CCX509CertificateManager cert_mgr = x509Mgr.getCertManager();

        CCX509Certificate certs[];
        // For these two attribute names the selector's binary value is used as a key identifier,
        // so the result array always has exactly one slot.
        if ((selector.getAttrName().equals("x509subjectKeyIdentifier")) ||
            (selector.getAttrName().equals("x509authorityKeyIdentifier")))
        {
            certs = new CCX509Certificate[1];
            certs[0] = cert_mgr.loadCertificate(new KeyIdentifier(selector.getAttrBinaryValue()));
        }
        else
        {
            certs = cert_mgr.loadActiveCertificates(selector);
        }

        // Each certificate gets its own path built and validated at the current time. The first
        // invalid one throws, and later certificates are not checked.
        if (verifyCert)
        {
            Date today = new Date();
            CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
            ValidFor op = CertificationPathValidator.ValidFor.ANY;
            for (CCX509Certificate cert : certs)
            {
                CertificationPath certPath = pathBuilder.buildPath(cert);
                CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
                pathValidator.validate(op, certPath, today);
            }
        }
        return certs;
    }
    
    /**
     * Loads certificates, validating them at the given {@link Date date} rather than at the
     * current date (the current date is used if {@code date} is null).
     * @param selector
     * @param verifyCert
     * @param date
     * @return 
     */
    public synchronized CCX509Certificate[] loadCertificate(CCX509CertificateSelector selector, boolean verifyCert, Date date)
        throws CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception
    {
        verify_context_state();

        CCX509CertificateManager cert_mgr = x509Mgr.getCertManager();

        CCX509Certificate certs[];
        if ((selector.getAttrName().equals("x509subjectKeyIdentifier")) ||
            (selector.getAttrName().equals("x509authorityKeyIdentifier")))
        {
            certs = new CCX509Certificate[1];
            certs[0] = cert_mgr.loadCertificate(new KeyIdentifier(selector.getAttrBinaryValue()));
        }
        else
        {
            certs = cert_mgr.loadActiveCertificates(selector);
        }

        if (verifyCert)
        {
            if (null == date)
            {
                date = new Date();
            }
            CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
            ValidFor op = CertificationPathValidator.ValidFor.ANY;
            for (CCX509Certificate cert : certs)
            {
                CertificationPath certPath = pathBuilder.buildPath(cert);
                CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
                pathValidator.validate(op, certPath, date);
            }
        }
        return certs;
    }
    
    /**
     * Returns the selector lookup unfiltered; the array is returned as the wider info type.
     */
    public synchronized CCX509CertificateInfo[] loadCertificate(CCX509CertificateSelector selector, boolean verifyCert)
        throws CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception
    {
        verify_context_state();

        CCX509Certificate[] certs = loadCertificateBySel(selector, verifyCert);
        return certs;
    }

    /**
     * Validation, when requested, runs before the filter, so rejected certificates must still pass
     * it. For example, three matches with the filter accepting one yield an array of length 1. A
     * null filter returns all matches.
     */
    public synchronized CCX509CertificateInfo[] loadCertificate(CCX509CertificateSelector selector, boolean verifyCert,
            Predicate<CCX509CertificateInfo> filter)
        throws CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception
    {
        verify_context_state();

        CCX509Certificate[] foundCerts = loadCertificateBySel(selector, verifyCert);
        if (null != filter)
        {
            ArrayList<CCX509CertificateInfo> list = new ArrayList<>();
            for (int i = 0; i < foundCerts.length; i++)
            {
                if (filter.test(foundCerts[i]))
                {
                    list.add(foundCerts[i]);
                }
            }
            CCX509CertificateInfo[] certs = new CCX509CertificateInfo[list.size()];
            certs = list.toArray(certs);
            return certs;
        }
        return foundCerts;
    }

    /**
     * Returns the DER encoding of the first match, without validation.
     */
    public synchronized byte[] loadCertificateRaw(CCX509CertificateSelector selector)
        throws CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception
    {
        verify_context_state();

        CCX509Certificate[] certs = loadCertificateBySel(selector, false);
        if (certs != null)
        {
            return certs[0].getCertificate().getDEREncoded();
        }
        return null;
    }
    
    /**
     * Looks a certificate up by identifier without building or validating a path. The argument is
     * cast to CertificateIdentifier, so another implementation of the interface fails with
     * ClassCastException.
     */
    public CCX509CertificateInfo loadCertificate(CertificateIdentifierInfo certId)
        throws CCX509CertificateLoadException
    {
        verify_context_state();
        CCX509CertificateManager cert_mgr = x509Mgr.getCertManager();
        CCX509Certificate cert = cert_mgr.loadCertificate((CertificateIdentifier) certId);
        return cert;
    }

    /**
     * Returns the manager's current certification request for the key type.
     */
    public CCX509CertificationRequestInfo getCertificationRequest(KeyType keyType)
    {
        verify_context_state();
        return x509Mgr.getCertificationRequest(keyType);
    }
    
    /**
     * Byte-array wrapper around the stream parser; any IOException, including an ASN.1 read
     * failure, is reported as CCX509InvalidFormatException.
     */
    public static CCX509CertificationRequestInfo openCertificationRequest(byte[] requestBytes)
        throws CCX509InvalidFormatException
    {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(requestBytes);)
        {
            return openCertificationRequest(bis);
        }
        catch (IOException e)
        {
            throw new CCX509InvalidFormatException("Помилка у форматі запиту на сертифікацію: " + e.getLocalizedMessage(), e);
        }
    }

    public static CCX509CertificationRequestInfo openCertificationRequest(final InputStream is)
        throws CCX509InvalidFormatException, IOException
    {
        PKCS10CertificateRequest request;
        try (final ASN1InputStream ais = new ASN1InputStream(is);)
        {
            // Only the first ASN.1 object in the stream is read; anything after it is ignored. End
            // of stream or a non-sequence is a format error.
            final DERObject derObj = ais.readObject();
            if (null == derObj || !(derObj instanceof ASN1Sequence))
            {
                throw new CCX509InvalidFormatException("Неприпустимий формат запиту на сертифікацію.");
            }

            ASN1Sequence seq = (ASN1Sequence)derObj;
            try
            {
                // A two-element sequence starting with an object identifier is parsed as a
                // RegisteredCertRequest. Everything else is tried as PKCS#10, and its
                // IllegalArgumentException becomes a format error.
                if (seq.size() == 2 && seq.getObjectAt(0) instanceof DERObjectIdentifier)
                {
                    RegisteredCertRequest request1 = RegisteredCertRequest.getInstance(seq);
                    return request1;
                }

                request = PKCS10CertificateRequest.getInstance(seq);
            }
            catch (IllegalArgumentException e)
            {
                throw new CCX509InvalidFormatException("Неприпустимий формат запиту на сертифікацію: " + e.getLocalizedMessage(), e);
            }
        }
        return request;
    }

    /**
     * Returns every request the manager holds, not just the one for a given key type.
     */
    public Collection<CCX509CertificationRequestInfo> getCertificationRequests()
    {
        verify_context_state();
        return this.x509Mgr.getCertificationRequests();
    }

    /**
     * Проверяет, требуется ли генерация нового ключа подписи.
     * @param maxDaysTillExpiration
     */
    public synchronized boolean isKeyChangedNeeded(int maxDaysTillExpiration)
    {
        verify_context_state();
        return isKeyGenerationRequired(KeyType.SIGNATURE, maxDaysTillExpiration);
    }

    /**
     * @param forceKeyChange - зарезервировано. Пока не используется.
     */
    public synchronized byte[] changeKey(boolean forceKeyChange)
        throws CCX509Exception
    {
        verify_context_state();
        // Read-only media cannot hold a new key, so null is returned before any key is generated.
        if (this.media_provider.getFeatures().contains(KeyMediaProviderFeature.READ_ONLY))
        {
            return null;
        }

        this.generateNewKey(KeyType.SIGNATURE);

        // After generation, returns the encoded signature certification request, or null when none
        // is available. The collection returned by generateNewKey is not used here.
        CCX509CertificationRequestInfo requestInfo = this.getCertificationRequest(KeyType.SIGNATURE);
        if (null == requestInfo)
        {
            return null;
        }

        return requestInfo.get_bytes();
    }

    /**
     * Delegates to the manager; the many declared exceptions cover a missing active key and an
     * invalid or unloadable current certificate.
     */
    public Collection<? extends CCX509CertificationRequestInfo> generateNewKey(KeyType keyType)
        throws CCX509NoActiveKeyException, CCX509CertificateLoadException, CCX509CreateCertRequestException, CCX509CertificateNotYetValidException, CCX509CertificateExpiredException, CCX509Exception
    {
        verify_context_state();
        return this.x509Mgr.generateNewKey(keyType);
    }

    public boolean isKeyGenerationRequired(KeyType keyType, int maxDaysTillExpiration)
    {
        verify_context_state();
        return this.x509Mgr.isKeyGenerationRequired(keyType, maxDaysTillExpiration);
    }

    /**
     * Актуализация ключей: ввод в действие ожидающих ключей.
     * @return false - при ошибке ввода ключей в действие.
     */
    public synchronized boolean actualizeNewKeys()
    {
        verify_context_state();
        String method_name = "actualizeKeys";
        try
        {
            return this.x509Mgr.activatePendingKeys();

        } catch (CCX509Exception e)
        {
            DebugHelper.println(e);
            DebugHelper.println(method_name, "Ошибка ввода в действие ключей.");
            return false;
        }
    }

    /**
     * Enable debugging features.
     * @param enable
     * @see CCX509Context#PROP_ENABLE_DEBUG
     */
    public static boolean enableDebug(boolean enable)
    {
        return DebugHelper.enableDebug(enable);
    }

    /**
     * Enables or disables verification of DSTU 4145 algorithm parameters and public keys.
     *
     * @param enable
     */
    public void enable_crypto_parameters_verification(boolean enable)
    {
        verify_context_state();

        DSTU4145ValidationParameters.setValidateAlgorithmParameters(enable);
        DSTU4145ValidationParameters.setValidatePublicKey(enable);

        DSTU4145BinaryField.verify_parameters = enable;
    }

    /**
     * Opens a signed document from the input stream.
     * @param document
     * @return
     * @throws CCX509Exception 
     */
    public SignedDocument open_signed_document(final InputStream document)
        throws CCX509Exception
    {
        verify_context_state();
        return SignedDocumentImpl.open(x509Mgr, document);
    }
    
    public SignedDocument open_signed_document(final byte[] document_bytes)
        throws CCX509Exception
    {
        verify_context_state();
        return SignedDocumentImpl.open(x509Mgr, document_bytes);
    }

    /**
     * Starts a new signed document over the given content, bound to this context's manager.
     */
    public SignedDocument create_signed_document(byte[] content)
    {
        verify_context_state();

        return SignedDocumentImpl.create(x509Mgr, content);
    }

    public SignedDocument create_signed_document(ASN1ObjectIdentifier encap_content_type, byte[] encap_content)
    {
        verify_context_state();

        return SignedDocumentImpl.create(x509Mgr, encap_content_type, encap_content);
    }

    /**
     * Closes the manager and TSA provider, then drops the other references and sets the closed
     * flag. x509Mgr keeps its reference after being closed. This method does not call
     * verify_context_state.
     */
    @Override
    public void close()
    {
        if (this.x509Mgr != null)
        {
            this.x509Mgr.close();
        }
        if (this.tsa_provider != null)
        {
            this.tsa_provider.close();
        }
        this.tsa_provider = null;
        this.media_provider = null;
        this.proxy = null;
        this.timeStamp = null;
        this.config = null;
        this.keyContainerIo = null;
        this.context_closed = true;
    }

    /**
     * Certificates from the configured source are added for this session only (addPermanently
     * false). CA certificates also become trusted anchors. A failure on one certificate is logged
     * and the loop moves on.
     */
    private void initLoadCACertificateChain(Collection<? extends CCX509Certificate> certList)
    {
        for (CCX509Certificate cert : certList)
        {
            // add certificate, mark CA certificates as trusted anchors, do not store certificates
            boolean trustedAnchor = cert.isCA();
            try
            {
                this.addCertificate(cert, trustedAnchor, false);
            }
            catch (CCX509Exception | IOException e)
            {
                DebugHelper.println("Error adding certificate: "
                        + e.getLocalizedMessage());
                DebugHelper.println(e);
            }
        }
    }

    private void initLoadCACertificateChain(InputStream is)
    {
        // A LinkedHashSet removes duplicate certificates while keeping source order. A parse
        // failure on the stream is logged and adds none of its certificates.
        Set<CCX509Certificate> certList = new LinkedHashSet<>();
        try
        {
            certList.addAll(CertificateListFactory.getInstance(is, CertificateListType.UNKNOWN));
            initLoadCACertificateChain(certList);
        }
        catch (CertificateParsingException | IOException e)
        {
            DebugHelper.println("Error loading certificates from input stream: " + e.getLocalizedMessage());
            DebugHelper.println(e);
        }
    }

    /**
     * Accepts four forms of certificate source: a URL string, an InputStream, a byte array or a
     * Collection. Any other type, or null, is silently ignored. Every failure is logged rather
     * than thrown, so initialisation continues.
     */
    private void initLoadCACertificateChain()
    {
        Object obj = this.config.getCertificateSource();
        if (null == obj)
        {
            return;
        }

        if (obj instanceof String)
        {
            String urlStr = (String)obj;
            URL url;
            try
            {
                // The URL stream is opened and closed here. A stream object supplied directly in
                // the configuration is read but not closed in this method.
                url = new URL(urlStr);
                try (InputStream is = url.openStream();)
                {
                    initLoadCACertificateChain(is);                    
                }
                catch (IOException e)
                {
                    DebugHelper.println("Error loading certificates from certificate source URL: "
                            + e.getLocalizedMessage());
                    DebugHelper.println(e);
                }
            }
            catch (MalformedURLException e)
            {
                DebugHelper.println("Invalid certificate source URL: "
                        + e.getLocalizedMessage());
                DebugHelper.println(e);
            }
        }
        else if (obj instanceof InputStream)
        {
            InputStream is = (InputStream)obj;
            initLoadCACertificateChain(is);
        }
        else if (obj instanceof byte[])
        {
            InputStream is = new ByteArrayInputStream((byte[])obj);
            initLoadCACertificateChain(is);
        }
        else if (obj instanceof Collection)
        {
            // Elements that are not CCX509Certificate are dropped. A HashSet does not keep the
            // collection's order.
            Set<CCX509Certificate> certList = new HashSet<>();
            Collection<?> coll = (Collection<?>)obj;
            for (Object o : coll)
            {
                if (o instanceof CCX509Certificate)
                {
                    certList.add((CCX509Certificate)o);
                }
            }
            initLoadCACertificateChain(certList);
        }
    }

    /**
     * @param cert
     * @param options
     * @throws CCX509KeyContainerException
     */
    public void addCertificate(CCX509CertificateInfo cert, Set<AddCertificateOptions> options)
        throws CCX509KeyContainerException
    {
        if (null == cert)
        {
            throw new IllegalArgumentException("cert не може мати значення null.");
        }
        if (options == null)
        {
            options = Collections.emptySet();
        }
        this.x509Mgr.addCertificate((CCX509Certificate)cert, options);
    }
    
    /**
     * @param certList
     * @param options
     * @throws CCX509KeyContainerException
     */
    public void addCertificate(Collection<? extends CCX509CertificateInfo> certList, Set<AddCertificateOptions> options)
        throws CCX509KeyContainerException
    {
        if (null == certList)
        {
            throw new IllegalArgumentException("certList не може мати значення null.");
        }
        if (options == null)
        {
            options = Collections.emptySet();
        }
        this.x509Mgr.addCertificate(certList, options);
    }

    /**
     * Adds with no options, so the certificate is neither saved to the key store nor made a
     * trusted anchor.
     */
    public void addCertificate(CCX509CertificateInfo cert)
        throws CCX509KeyContainerException 
    {
        verify_context_state();
        Set<AddCertificateOptions> options = Collections.emptySet();
        this.x509Mgr.addCertificate((CCX509Certificate)cert, options);
    }

    /**
     * Parses one certificate from the stream and adds it with no options; parse errors propagate
     * as CertificateParsingException.
     */
    public CCX509CertificateInfo addCertificate(InputStream is) throws CertificateParsingException, IOException, CCX509Exception
    {
        verify_context_state();
        CCX509Certificate cert = CCX509Certificate.getInstance(is);
        Set<AddCertificateOptions> addOptions = Collections.emptySet();
        this.addCertificate(cert, addOptions);
        return cert;
    }
    
    /**
     * @param is
     * @param trustedAnchor
     * @param addPermanently
     * @throws java.io.IOException
     * @throws CCX509Exception
     * @throws java.security.cert.CertificateParsingException
     */
    public CCX509CertificateInfo addCertificate(InputStream is, boolean trustedAnchor, boolean addPermanently) throws CertificateParsingException, CCX509Exception, IOException
    {
        verify_context_state();
        CCX509Certificate cert = CCX509Certificate.getInstance(is);
        Set<AddCertificateOptions> addOptions = new HashSet<>();
        if (addPermanently)
        {
            addOptions.add(AddCertificateOptions.SAVE_TO_KEYSTORE);
        }
        x509Mgr.addCertificate(cert, addOptions);
        if (trustedAnchor)
        {
            addTrustedAnchors(() -> Collections.singleton(cert));
        }
        return cert;
    }

    /**
     * Parses every certificate in the stream, of any recognised list format, into an ordered
     * duplicate-free set. It adds them in one call and, if requested, passes the same set as
     * trusted anchors.
     */
    public Set<? extends CCX509CertificateInfo> addCertificates(InputStream is, boolean trustedAnchor, boolean addPermanently) throws IOException, CCX509Exception, CertificateParsingException
    {
        verify_context_state();
        Set<CCX509Certificate> certList = new LinkedHashSet<>();
        certList.addAll(CertificateListFactory.getInstance(is, CertificateListType.UNKNOWN));
        Set<AddCertificateOptions> addOptions = new HashSet<>();
        if (addPermanently)
        {
            addOptions.add(AddCertificateOptions.SAVE_TO_KEYSTORE);
        }
        x509Mgr.addCertificate(certList, addOptions);
        if (trustedAnchor)
        {
            addTrustedAnchors(() -> certList);
        }
        return certList;
    }

    /**
     * @param certInfo
     * @param trustedAnchor
     * @param addPermanently
     * @throws java.io.IOException
     * @throws CCX509Exception
     */
    public void addCertificate(CCX509CertificateInfo certInfo, boolean trustedAnchor, boolean addPermanently) throws IOException, CCX509Exception
    {
        verify_context_state();
        CCX509Certificate cert = (CCX509Certificate)certInfo;
        Set<AddCertificateOptions> addOptions = new HashSet<>();
        if (addPermanently)
        {
            addOptions.add(AddCertificateOptions.SAVE_TO_KEYSTORE);
        }
        x509Mgr.addCertificate(cert, addOptions);
        if (trustedAnchor)
        {
            addTrustedAnchors(() -> Collections.singleton(cert));
        }
    }

    /**
     * Static and not tied to a context: it only parses and returns the certificates without adding
     * them anywhere.
     */
    public static Set<? extends CCX509CertificateInfo> loadCertificates(InputStream is) throws IOException, CertificateParsingException
    {
        Set<CCX509Certificate> certList = new LinkedHashSet<>();
        certList.addAll(CertificateListFactory.getInstance(is, CertificateListType.UNKNOWN));
        return certList;
    }

    // <editor-fold desc="PKCS#7 CMS operations">
    /**
     * Создаёт зашифрованное сообщение (enveloped data) в формате PKCS#7 (CMS).
     * @param dataTypeOid идентификатор OID контейнера данных
     * @param plainData исходные данные, зашифровываемые на открытых ключах получателей
     * @param recipientCerts сертификаты получателей
     * @param embedCertificates option parameter: задаёт добавление сертификата получателя
     * в тело результирующей структуры.
     * @param embedCACertificates option parameter: add CA certificates
     * @return зашифрованные данные (в виде PKCS#7 структуры)
     * @throws CCX509Exception
     */
    public byte[] createEnvelopedDocument(
        String dataTypeOid,
        byte[] plainData,
        Collection<? extends CCX509CertificateInfo> recipientCerts,
        boolean embedCertificates,
        boolean embedCACertificates)
            throws CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509CipherException, CCX509Exception, IllegalArgumentException
    {
        verify_context_state();

        ASN1ObjectIdentifier contentType;
        try
        {
            // A null OID passes a null content type through to the envelope creator. A malformed
            // OID string is rethrown as IllegalArgumentException with the offending value in the
            // message.
            contentType = dataTypeOid == null ? null : new ASN1ObjectIdentifier(dataTypeOid);
        }
        catch (IllegalArgumentException e)
        {
            throw new IllegalArgumentException(
                    MessageFormat.format("Неприпустиме значення OID типу даних: {0}.", dataTypeOid),
                    e);
        }

        // Each recipient is cast to the concrete certificate class; another CCX509CertificateInfo
        // implementation fails with ClassCastException.
        ArrayList<CCX509Certificate> recipients = new ArrayList<CCX509Certificate>();
        for (CCX509CertificateInfo info : recipientCerts)
        {
            CCX509Certificate cert = (CCX509Certificate)info;
            recipients.add(cert);
        }
        PKCS7EnvelopeCreator p7 = new PKCS7EnvelopeCreator(contentType, plainData, this.x509Mgr, recipients, embedCertificates, embedCACertificates);
        return p7.getEncoded();
    }
    
    /**
     * Создаёт зашифрованное сообщение (enveloped data) в формате PKCS#7 (CMS).
     * @param dataTypeOid идентификатор OID контейнера данных (поддерживается только
     * {@link CMSObjectIdentifiers#data})
     * @param plainDataInputStream исходные данные, зашифровываемые на открытых ключах получателей
     * @param encryptedDataOutputStream поток для зашифрованных данных
     * @param recipientCerts сертификаты получателей
     * @param embedCertificates option parameter: задаёт добавление сертификата получателя
     * в тело результирующей структуры.
     * @param embedCACertificates option parameter: add CA certificates     
     * @return зашифрованные данные (в виде PKCS#7 структуры)
     * @throws CCX509Exception
     */
    public byte[] createEnvelopedDocument(
        String dataTypeOid,
        InputStream plainDataInputStream,
        OutputStream encryptedDataOutputStream,
        Collection<? extends CCX509CertificateInfo> recipientCerts,
        boolean embedCertificates,
        boolean embedCACertificates)
            throws CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509CipherException, CCX509Exception, IllegalArgumentException, IOException
    {
        verify_context_state();

        ASN1ObjectIdentifier contentType;
        try
        {
            contentType = dataTypeOid == null ? null : new ASN1ObjectIdentifier(dataTypeOid);
        }
        catch (IllegalArgumentException e)
        {
            throw new IllegalArgumentException(
                    MessageFormat.format("Неприпустиме значення OID типу даних: {0}.", dataTypeOid),
                    e);
        }

        // Only the data content type is supported for streamed content.
        if (contentType != null && !contentType.equals(CMSObjectIdentifiers.data))
        {
            throw new IllegalArgumentException("Непідтримуваний тип даних.");
        }

        ArrayList<CCX509Certificate> recipients = new ArrayList<CCX509Certificate>();
        for (CCX509CertificateInfo info : recipientCerts)
        {
            CCX509Certificate cert = (CCX509Certificate)info;
            recipients.add(cert);
        }
        // Plaintext is read from the input stream and the encrypted data goes to the output
        // stream; the returned bytes come from the creator's getEncoded.
        PKCS7EnvelopeCreator p7 = new PKCS7EnvelopeCreator(plainDataInputStream, encryptedDataOutputStream, this.x509Mgr, recipients, embedCertificates, embedCACertificates);
        return p7.getEncoded();
    }

    // Routine to open previously created encrypted documents (CMS/PKCS#7)
    public EncryptedDocument openEncryptedDocument(InputStream documentStream)
        throws CCX509InvalidFormatException
    {
        verify_context_state();
        // Passes both the manager and this context's key media provider to the enveloped-document
        // parser.
        return PKCS7EnvelopedDocument.getInstance(this.x509Mgr, get_key_media_provider(), documentStream);
    }
    // </editor-fold>

    /**
     * Generates a start certificate for a new key created on the subject key media.
     *
     * @param keyType
     * @param certRequestParams
     * @param subjectKeyMediaIo
     * @param password
     * @return
     * @throws CCX509ActionNotAllowedException
     * @throws CCX509CertificateNotValidException
     * @throws CCX509NoActiveKeyException
     * @throws CCX509Exception
     * @throws IOException
     */
    public CCX509CertificateInfo generateStartCertificate(NewKeyType keyType,
            CertificateRequestParameters certRequestParams,
            CCX509KeyContainerIO subjectKeyMediaIo, String password)
        throws CCX509ActionNotAllowedException, CCX509CertificateNotValidException, CCX509NoActiveKeyException, CCX509Exception, IOException
    {
        verify_context_state();

        CryptoConfig cryptoConfig = config.getCryptoConfig();
        // Creates new key media on the subject IO with the given password, using this context's
        // crypto configuration.
        KeyMediaBase subjectKeyMedia = (KeyMediaBase)KeyMediaFactory.createNew(cryptoConfig, subjectKeyMediaIo, password);
        KeyMediaProvider subjectKeyMediaProvider = subjectKeyMedia.getKeyProvider();
        
        // The generator receives both this context's key media provider and the new subject media
        // provider, plus the manager and request parameters; it does the key creation and
        // certificate issuing.
        StartCertificateGenerator gen = new StartCertificateGenerator(this.get_key_media_provider(),
                subjectKeyMediaProvider,
                x509Mgr,
                certRequestParams);
        CCX509CertificateInfo certInfo = gen.generateCertificate(keyType);
        return certInfo;
    }

    /**
     * Uses the CIPHER_PKCS7 request format by default.
     */
    public byte[] revokeCertificate(
            CCX509CertificateInfo certToRevoke,
            int reasonCode,
            Date invalidityTime) throws CCX509NoActiveKeyException, CCX509ActionNotAllowedException, CCX509Exception, IllegalStateException
    {
        byte[] request = revokeCertificate(certToRevoke, reasonCode, invalidityTime, CertificateRevocationRequestFormat.CIPHER_PKCS7);
        return request;
    }

    public byte[] revokeCertificate(
            CCX509CertificateInfo certToRevoke,
            int reasonCode,
            Date invalidityTime,
            CertificateRevocationRequestFormat format) throws CCX509NoActiveKeyException, CCX509ActionNotAllowedException, CCX509Exception, IllegalStateException
    {
        verify_context_state();
        // The certificate is cast to the concrete class. The manager builds the request in the
        // chosen format, and its bytes are returned to the caller.
        byte[] request =
                x509Mgr.revokeCertificate(
                        (CCX509Certificate)certToRevoke,
                        reasonCode,
                        invalidityTime,
                        format);
        return request;
    }

    public CCX509KeyContainerIO getKeyContainerIO()
    {
        verify_context_state();
        return keyContainerIo;
    }

    /**
     * Returns the certificates of private keys of the given type that the manager reports.
     */
    public Set<? extends CCX509CertificateInfo> getPrivateKeysInfo(KeyType keyType)
    {
        verify_context_state();

        return x509Mgr.getPrivateKeys(keyType);
    }

    public void selectPrivateKey(KeyType keyType, CCX509CertificateInfo keyCertInfo)
    {
        verify_context_state();

        // A null certificate passes a null key identifier, and the manager decides what that
        // selection means. Otherwise the subject key identifier of the certificate picks the key.
        KeyIdentifier keyId = keyCertInfo == null ? null :
                ((CCX509Certificate)keyCertInfo).getSubjectKeyId();

        x509Mgr.selectPrivateKey(keyType, keyId);
    }

    /**
     * Enables or disables alternative text name matching in certificate selection.
     * @param enable
     * @return the value of a setting before calling this method
     */
    public static boolean enableAltTextNameMatching(boolean enable)
    {
        // Global static switch, changed under the class lock so that reading the old value and
        // writing the new one happen together. For example, enabling while it was off returns
        // false.
        synchronized (CertificateSelector.class)
        {
            boolean orgValue = CertificateSelector.enableAltTextNameMatching;
            CertificateSelector.enableAltTextNameMatching = enable;
            return orgValue;
        }
    }

    /**
     * Returns the manager's key media as the management interface, without checking the closed
     * flag.
     */
    public KeyMediaManagement getKeyMgmt()
    {
        return x509Mgr.getKeyMedia();
    }

    public void asicsCreate(OutputStream osAsic, SignedDocument sigDoc,
            InputStream isSignedData, String signedDataFileName)
        throws IOException, IllegalArgumentException
    {
        // The signed document is cast to SignedDocumentImpl, so another SignedDocument
        // implementation fails with ClassCastException.
        AsicBasics.createNew(osAsic, (SignedDocumentImpl)sigDoc, isSignedData, signedDataFileName);
    }

    /**
     * Creates new ASiC file.
     * @param file new ASiC file
     * @param sigDoc
     * @param isSignedData signed data (if detached signature) or encapsulated data
     * @param signedDataFileName file name
     */
    public void asicsCreateFile(
            File file,
            SignedDocument sigDoc,
            InputStream isSignedData,
            String signedDataFileName)
        throws IllegalArgumentException, IOException
    {
        // File-target counterpart of asicsCreate, with the same cast requirement on the signed
        // document.
        AsicBasics.createNew(file, (SignedDocumentImpl)sigDoc, isSignedData, signedDataFileName);
    }

    
    /**
     * Opens an ASiC container from a file using this context's manager; a bad container format
     * raises CCX509InvalidSignatureFormatException.
     */
    public AsicSContainer asicOpen(File file) throws CCX509InvalidSignatureFormatException
    {
        X509Manager x509Mgr = this.getX509Mgr(); 
        AsicSContainer asic = AsicFileImpl.getInstance(x509Mgr, file);
        return asic;
    }

    /**
     * In-memory counterpart of asicOpen for a container already read into a byte array.
     */
    public AsicSContainer asicOpen(byte[] asicFileData) throws CCX509InvalidSignatureFormatException
    {
        X509Manager x509Mgr = this.getX509Mgr(); 
        AsicSContainer asic = AsicInMemory.getInstance(x509Mgr, asicFileData);
        return asic;
    }
    
    /**
     * Sets default trusted anchors.
     * @param trustedAnchorList
     */
    public static final void addTrustedAnchors(TrustedAnchorList trustedAnchorList)
    {
        // Static, so the list goes to TrustedAnchorMgr without reference to any context instance.
        // The instance methods above supply lambdas that return the certificates just added.
        TrustedAnchorMgr.setTrustedAnchors(trustedAnchorList);
    }
}
