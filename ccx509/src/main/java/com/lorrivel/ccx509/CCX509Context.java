package com.lorrivel.ccx509;

import com.lorrivel.DSTU4145Core.DSTUDHProtocol;
import com.lorrivel.DSTU4145Core.DSTUDHPublicKey;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.core.KeyContainerFactory;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.ascm.AscmProviderFactory;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CCX509CertificateManager;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.certs.RegisteredCertRequest;
import com.lorrivel.ccx509.core.certs.TrustedAnchorMgr;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.config.CCX509ConfigFactory;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;
import com.lorrivel.ccx509.core.crypto.ciphers.g28147.G28147MacSpi;
import com.lorrivel.ccx509.core.crypto.ciphers.g28147.G28147ParameterSpec;
import com.lorrivel.ccx509.core.ctx.CtxUtils;
import com.lorrivel.ccx509.core.ctx.KeyMediaBase;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;
import com.lorrivel.ccx509.core.ctx.NullKeyContainer;
import com.lorrivel.ccx509.core.gen.StartCertificateGenerator;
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
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.tsa.CCX509TSAException;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.tsa.TsaProvider;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.Utils;
import com.lorrivel.ccx509.core.utils.X509CertHelper;
import com.lorrivel.ccx509.gen.CertificateRequestParameters;
import com.lorrivel.ccx509.gen.NewKeyType;
import com.lorrivel.ccx509.proxy.CCX509ProxySpi;
import com.ixrodor.security.G28147;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147KeyGenerator;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.security.G3411Hash;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.cert.CertificateParsingException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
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
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import ply.bouncycastle.asn1.dstu.DSTU4145BinaryField;
import ply.bouncycastle.asn1.dstu.DSTU4145ValidationParameters;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.dstu.DSTUSblockObject;
import ply.bouncycastle.asn1.tsp.MessageImprint;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

import ua.lorrivel.scm.ScmPinCheckException;

/**
 * Контекст для роботи з бібліотекою.
 */
public class CCX509Context implements AutoCloseable {

    protected static String version;

    /**
     * Параметр конфігурації: визначає, чи перевіряється сертифікат діючого
     * ключа під час ініціалізації контексту.
     */
    public static final String PROP_ENABLE_REVOCATION_CHECK_ON_INIT = "enable_revocation_check_on_init";

    /**
     * Мінімальна довжина паролю
     */
    public static final int minimum_password_length = 8;

    /**
     * Рядок підключення до LDAP-сервера.
     */
    public static final String PROP_LDAP_SERVER = "LDAPServer";

    /**
     * LDAP BaseDN
     */
    public static final String PROP_LDAP_BASEDN = "LDAPBaseDN";

    /**
     * Логін користувача, під яким виконується підключення до LDAP-сервера.
     */
    public static final String PROP_LDAP_LOGIN = "LDAPLogin";

    /**
     * Пароль користувача, під яким виконується підключення до LDAP-сервера.
     */
    public static final String PROP_LDAP_PASSWORD = "LDAPPassword";

    /**
     * Рядок підключення до сервера списків відкликаних сертифікатів.
     */
    public static final String PROP_CRL_URL = "CRL";

    /**
     * Рядок підключення до сервера онлайн-статусів серитфікатів.
     */
    public static final String PROP_OCSP_SERVER = "OCSP";

    /**
     * Ім'я файлу з контейнером особистих ключів.
     */
    public static final String PROP_CTX_FILE = "context";

    /**
     * Рядок підключення до сервера позначок часу.
     */
    public static final String PROP_TSA_SERVER = "TSA";

    /**
     * Чи вмикати проксі для LDAP-запитів.
     */
    public static final String PROP_USE_LDAP_PROXY = "Use_LDAP_proxy";

    /**
     * Чи вмикати проксі для OCSP-запитів.
     */
    public static final String PROP_USE_OCSP_PROXY = "Use_OCSP_proxy";

    /**
     * Чи вмикати проксі для TSA-запитів.
     */
    public static final String PROP_USE_TSA_PROXY = "Use_TSA_proxy";

    /**
     * Дозволити використання стартових (тимчасових) сертифікатів.
     */
    public static final String PROP_ENABLE_TEMP_CERT = "EnableTempCert";

    /**
     * Таймаут читання даних з LDAP-сервера.
     */
    public static final String PROP_LDAP_READ_TIMEOUT = "LdapReadTimeout";

    /**
     * Таймаут читання даних з OCSP-сервера.
     */
    public static final String PROP_OCSP_READ_TIMEOUT = "OcspReadTimeout";

    /**
     * Таймаут читання даних з TSA-сервера.
     */
    public static final String PROP_TSA_READ_TIMEOUT = "TsaReadTimeout";

    /**
     * Чи потрібно вимагати сертифікати у відповіді TSA.
     */
    public static final String PROP_TSA_REQUEST_CERTIFICATES = "TsaRequestCertificates";

    /**
     * Чи потрібно ігнорувати URL OCSP-серверів, що вказані у сертифікатах.
     */
    public static final String PROP_IGNORE_CERTIFICATE_OCSP = "IgnoreCertificateOcsp";

    /**
     * Чи вмикати режим логування.
     */
    public static final String PROP_ENABLE_DEBUG = "enableDebug";

    /**
     * Чи використовувати інформацію про доступ до видавця з сертифіката.
     */
    public static final String PROP_USE_ISSUER_INFO_ACCESS = "UseIssuerInfoAccess";

    /**
     * Чи потрібно ігнорувати конфігурацію з системних (JVM) властивостей.
     */
    public static final String PROP_IGNORE_CONFIG_FROM_SYSTEM_PROPS = "IgnoreConfigFromSystemProperties";

    /**
     * URL сервера обробки запитів протоколу CMP.
     */
    public static final String PROP_CMP_SERVER_URL = "CMPServerUrl";

    /**
     * Відображення URL OCSP-серверів.
     */
    public static final String PROP_OCSP_URL_MAPPER = "OcspURLMapper";

    /**
     *  Сертифікати, що використовуються системою.
     *  Формат - розділений символами ';' список, кожен елемент якого є або
     *  DER-кодуванням сертифіката у вигляді шістнадцяткових цифр з символом '#'
     *  попереду, або URL для завантаження списку сертифікатів.
     */
    public static final String PROP_CERTIFICATES = "Certificates";

    /**
     *	Дозволяє явно вказати сертифікати, що використовуються системою.
     *	Значення цієї опції описує джерело сертифікатів:
     *	 - рядок з URL;
     *	 - java.io.InputStream;
     *	 - масив байтів (byte[]);
     *	 - колекція (Collection<CCX509Certificate>): безпосередньо список сертифікатів.
     */
    public static final String PROP_CACERTIFICATE_CHAIN = "caCertificateChain";

    /**
     * Дозволені типи змісту для відповідей OCSP від сервера
     */
    public static final String PROP_OCSP_ALLOWED_CONTENT_TYPES = "OcspAllowedContentTypes";

    /**
     * Використовувати OCSP-сервер за замовчуванням як джерело сертифікатів.
     */
    public static final String PROP_USE_DEFAULT_OCSP_AS_CERT_STORE = "UseDefaultOcspAsCertSource";

    /**
     * Ограничить размер кеша сертификатов
     */
    public static final String PROP_CERTIFICATE_CACHE_LIMIT = "CertificateCacheLimit";

    /**
     * Центри сертифікації.
     */
    public static final String PROP_CERTIFICATE_AUTHORITIES = "CertificateAuthorities";

    /**
     * Дозволити сумісний спосіб внесення посилань на CA-сертифікати.
     */
    public static final String PROP_ENABLE_CACERT_REFS_IIT_QUIRKS = "EnableCACertRefsIITQuirks";

    /**
     * Дозволяти створення revocationRefs з "порожніми" значеннями.
     */
    public static final String PROP_QUIRKS_IIT_REVREFS_ADD_NULLS = "QuirksIITRevRefsAddNulls";
    
    /**
     * Обмежити список сертифікатів, отриманих з OCSP-відповіди лише сертифікатом сервера.
     */
    public static final String PROP_QUIRKS_LIMIT_OCSP_RESPONSE_CERTS_TO_SERVER_CERT = "QuirksLimitOcspResponseCertsToServerCert";
    
    /**
     * В CAdES-C включати у список revocationValues лише ті значення, що отримані для сертифікату підписувача.
     */
    public static final String PROP_QUIRKS_LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY = "QuirksLimitOcspResponsesToSignerOnly";
    

    private X509Manager x509Mgr;
    private KeyMediaProvider media_provider;
    private CCX509KeyContainerIO keyContainerIo;
    private CCX509CertificateManager cert_mgr;
    private CCX509Proxy proxy;
    TsaProvider tsa_provider;
    DSTUSecureRandom secure_random;

    private CCX509Config config;

    /**
     * These modes gate which update and finalize calls are accepted. The begin methods set them,
     * and there is one mode per context, so only one stateful operation can run at a time. The
     * begin_* variants that return their own context objects do not change the mode.
     */
    private static final int mode_none = 0;
    private static final int mode_signing = 1;
    private static final int mode_verifying = 2;
    private static final int mode_encrypting = 3;
    private static final int mode_decrypting = 4;
    private static final int mode_verifying_ts = 6;
    private int activeMode;

    private SignatureProvider sign_engine;
    private CCX509Certificate active_certificate;
    private G3411Hash hasher;
    private G28147KeyGenerator cipherKeyGen;
    private G28147Key cipherSessionKey;
    private G28147Sblock cipherSblock;
    private G28147MacSpi cipherMac;
    /**
     * The running gamma state for updateCipher. It is seeded from the 8-byte sync value in
     * beginEncryption and beginDecryption.
     */
    private int[] cipherGamma;
    CCX509TimeStampResponse timeStamp;

    /**
     * The expected first 16 entries of the library's default S-box table. They are compared entry
     * by entry in the static initializer below, so they must stay exactly as they are.
     */
    private static final byte[] valid_sbox_bytes = {10, 9, 13, 6, 14, 11, 4, 5,
        15, 1, 3, 12, 7, 0, 8, 2};

    private boolean context_closed = false;

    static {
        // Таблиця замін за замовчуванням підключеної бібліотеки має збігатися з очікуваною
        byte[] default_sbox_bytes = G28147Sblock.get_default_sbox();
        // Runs once when the class loads. If the S-box table built into the linked G28147 library
        // differs from valid_sbox_bytes in any of its 16 entries, class initialization fails, and
        // no context can be created in this JVM.
        for (int i = 0; i < valid_sbox_bytes.length; i++) {
            if (valid_sbox_bytes[i] != default_sbox_bytes[i]) {
                throw new CCX509RuntimeException("Непідтримувана версія бібліотеки Шифр+. Можливо вказано невірну послідовність бібліотек в CLASSPATH.");
            }
        }
    }

    /**
     *
     * @return Менеджер сертификатов контекста
     */
    CCX509CertificateManager get_cert_manager() {
        return cert_mgr;
    }
    
    public X509Manager getX509Mgr() {
        return x509Mgr;
    }

    /**
     *
     * @return Провайдер носителей-ключей
     */
    KeyMediaProvider get_key_media_provider() {
        return media_provider;
    }
    

    /**
     * <p>
     * Возвращает номер версии библиотеки CCX509.
     * </p>
     *
     * @return номер версии библиотеки CCX509.
     */
    public static String get_version() {
        return Version.getVersion();
    }

    /**
     * <p>
     * Проверяет, закрыт ли данный контекст.
     * </p>
     *
     * @see #close()
     * @return Возвращает true, если контекст закрыт и false - если не закрыт.
     */
    public boolean isClosed() {
        return context_closed;
    }

    /**
     * Every public instance method calls this first. After close() the fields it relies on are
     * null, so this check turns a later call into IllegalStateException instead of a
     * NullPointerException.
     */
    void verify_context_state() throws IllegalStateException {
        if (isClosed()) {
            throw new IllegalStateException("Контекст був закритий.");
        }
    }

    /**
     * @param cfg Конфиг.</br> Обязательные ключи: context
     * @param sPassword Пароль.
     */
    public CCX509Context(Properties cfg,
            String sPassword
    ) throws CCX509CertificateLoadException,
            CCX509ConfigException, CCX509Exception {
        String ctxFileName;
        ctxFileName = cfg.getProperty(PROP_CTX_FILE);
        // Only this constructor rejects a missing or empty "context" property. The constructor
        // taking a proxy passes the value on unchecked.
        if (ctxFileName == null || ctxFileName.length() == 0) {
            throw new CCX509ConfigException("Не вказан файл ключового контейнера.");
        }

        CCX509KeyContainerIO container_io = new CCX509FileContainerIO(ctxFileName);
        std_init(cfg, container_io, sPassword, null);
    }

    /**
     * <p>
     * Створює контекст для роботи з бібліотекою.
     * </p>
     *
     * @param cfg Конфіг.</br> Обязательные ключи: context
     * @param sPassword Пароль.
     * @param proxies Налаштування проксі.
     */
    public CCX509Context(Properties cfg,
            String sPassword,
            CCX509ProxySpi proxies
    ) throws CCX509CertificateLoadException,
            CCX509ConfigException, CCX509Exception {
        String ctxFileName
                = cfg.getProperty(PROP_CTX_FILE);

        CCX509KeyContainerIO container_io
                = new CCX509FileContainerIO(ctxFileName);

        std_init(cfg, container_io, sPassword, proxies);
    }

    /**
     *
     * @param cfg Config
     * @param container_io Ввод-вывод файлового контейнера ключей
     * @param sPassword Пароль
     * @throws CCX509CertificateLoadException
     * @throws CCX509ConfigException
     * @throws CCX509Exception
     */
    public CCX509Context(Properties cfg,
            CCX509KeyContainerIO container_io,
            String sPassword
    ) throws CCX509CertificateLoadException,
            CCX509ConfigException, CCX509Exception {
        std_init(cfg, container_io, sPassword, null);
    }

    /**
     *
     * @param cfg Config
     * @param container_io Ввод-вывод файлового контейнера ключей
     * @param sPassword Пароль
     * @param proxies Налаштування проксі.
     * @throws CCX509CertificateLoadException
     * @throws CCX509ConfigException
     * @throws CCX509Exception
     */
    public CCX509Context(Properties cfg,
            CCX509KeyContainerIO container_io,
            String sPassword, /*@Nullable*/ CCX509ProxySpi proxies
    ) throws CCX509CertificateLoadException,
            CCX509ConfigException, CCX509Exception {
        std_init(cfg, container_io, sPassword, proxies);
    }

    /**
     * 
     * @param cfg Конфигурационные свойства
     * @param keyMedia Носитель ключей
     * @param proxySpi Прокси
     * @throws CCX509CertificateLoadException
     * @throws CCX509ConfigException
     * @throws CCX509Exception 
     */
    public CCX509Context(Properties cfg,
            KeyMedia keyMedia, /*@Nullable*/ CCX509ProxySpi proxySpi
    ) throws CCX509CertificateLoadException,
            CCX509ConfigException, CCX509Exception {
        std_init(cfg, keyMedia, proxySpi);
    }
    
    /**
     * Инициализация контекста с носителем ключей.
     *
     * @param cfg Конфигурационные свойства
     * @param keyMedia Носитель ключей
     * @param proxySpi Прокси
     * @throws CCX509CertificateLoadException
     * @throws CCX509ConfigException
     * @throws CCX509Exception 
     */
    protected void std_init(Properties cfg,
            KeyMedia keyMedia, /*@Nullable*/ CCX509ProxySpi proxySpi
    ) throws CCX509CertificateLoadException,
            CCX509ConfigException, CCX509Exception {
        
        config = CCX509ConfigFactory.getInstance(cfg);
        
        // Only KeyMediaBase instances carry the container IO, key provider and certificates read
        // below, so any other KeyMedia is refused before any state is set.
        if (!(keyMedia instanceof KeyMediaBase)) {
            throw new IllegalArgumentException("keyMedia имеет недопустимый тип.");
        }
        
        KeyMediaBase keyMediaBase = (KeyMediaBase) keyMedia;
        keyContainerIo = keyMediaBase.getContainerIO();

        secure_random = new DSTUSecureRandom();

        proxy = new CCX509Proxy(config, proxySpi);
        tsa_provider = TsaProvider.getInstance(config, proxy);

        if (DebugHelper.debugging()) {

            DebugHelper.println("CCX509 library version " + get_version());
            DebugHelper.traceln("CCX509Context: using configuration: ");
            DebugHelper.println("Now: "
                    + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(new Date()));

            String key, value;
            // Every configuration key is cast to String, so a Properties object with a non-String
            // key fails here when debugging is on.
            java.util.Enumeration en = cfg.keys();
            while (en.hasMoreElements()) {
                key = (String) en.nextElement();
                value = cfg.getProperty(key);
                // Only the LDAP password value is masked in the dump, matched case-insensitively.
                // Every other property is printed as is.
                if (key.equalsIgnoreCase(PROP_LDAP_PASSWORD)) {
                    value = "******";
                }
                DebugHelper.println(key + "='" + value + "'");
            }

            DebugHelper.traceln("--> End of the configuration dump <--");
            DebugHelper.println("proxy: "
                    + (proxySpi != null ? "configured" : "NOT CONFIGURED"));
            if (proxy != null) {
                DebugHelper.println("LDAP proxy: "
                        + (proxy.ldapProxyEnabled() ? "enabled" : "no"));
                DebugHelper.println("OCSP proxy: "
                        + (proxy.ocspProxyEnabled() ? "enabled" : "no"));
                DebugHelper.println("TSA proxy:  "
                        + (proxy.tsaProxyEnabled() ? "enabled" : "no"));
            }
        }

        media_provider = keyMediaBase.getKeyProvider();
        
        DebugHelper.println("Initializing certificate manager...");
        cert_mgr = new CCX509CertificateManager(config, media_provider, proxy);                
        // Certificates held by the key media go straight into the certificate manager before
        // X509Manager is built, so path building can use them from the start.
        List<? extends CCX509Certificate> extraCertificates = keyMediaBase.getCertificates();
        for (CCX509Certificate extraCertificate : extraCertificates) {
            cert_mgr.add_certificate(extraCertificate);
        }
        DebugHelper.println("Certificate manager init done.");

        DebugHelper.println("Initializing random...");
        cipherKeyGen = new G28147KeyGenerator(new DSTUSecureRandom());
        DebugHelper.println("done.");

        // X509Manager must exist before initLoadCACertificateChain and actualizeNewKeys, since
        // both of them go through x509Mgr.
        x509Mgr = new X509Manager(config, media_provider, cert_mgr, proxy);
        
        // load certificates & certificate chain
        initLoadCACertificateChain();

        actualizeNewKeys();

        boolean revcheck_on_init = config.getRevocationCheckOnInit();
        // When enabled, the active key's certificate is validated for signature verification at
        // the current time. A failure throws out of the constructor, and no context is created.
        if (revcheck_on_init) {
            // Перевірка сертифіката діючого ключа
            KeyIdentifier active_key_id = media_provider.get_active_key_id();
            if (active_key_id != null) {
                CCX509Certificate cert = media_provider.get_certificate(active_key_id);
                if (cert != null) {
                    DebugHelper.println("Verifying active key certificate...");
                    Date today = new Date();
                    CertificationPath activeCertPath = x509Mgr.getCertPathBuilder().buildPath(cert);
                    CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.SIGN_VERIFY;
                    CertificationPathValidator validator = x509Mgr.getCertPathValidator(op);
                    validator.validate(op, activeCertPath, today);
                    DebugHelper.println("Verifying active key certificate...done");
                }
            }
        }

        DebugHelper.println("CCX509Context: init done.");

    }
    
    /**
     * Loads certificates from "Certificates" property in config.
     * "Certificates" property is a ';'-delimited list of certificates or certificate URLs.
     * A certificate may be specified explicitly as its DER encoding in hex digits,
     * prefixed with '#', i.e. #010203040506...
     * 
     * Other than beginning with '#', it is assumed that url to load certificate bundle from is specified.
     * 
     * @param cfg Конфигурационные свойства
     * @return Коллекция сертификатов
     */
    protected static Collection<CCX509Certificate> loadCertificatesFromConfig(Properties cfg) {
        ArrayList<CCX509Certificate> certList = new ArrayList<>();
        CertificateListUrlLoader certListLoader = new CertificateListUrlLoader(); 
        // The literal "Certificates" is the same key as PROP_CERTIFICATES.
        String certRefs = cfg.getProperty("Certificates");
        // A missing or blank property yields an empty, modifiable list, never null.
        if (certRefs == null) {
            return certList;
        }
        certRefs = certRefs.trim();
        if (certRefs.isEmpty()) {
            return certList;
        }
        // Entries are separated by ';' and trimmed, and empty entries are skipped. For example, "
        // #AB12 ; ; x " yields "#AB12", decoded as hex DER, and "x", handed to the URL loader.
        String[] tokens = certRefs.split(";");
        for (int index = 0; index < tokens.length; index++) {
            String token = tokens[index].trim();
            if (token.isEmpty()) {
                continue;
            }
            if (token.charAt(0) == '#') {
                // A bad entry is logged and skipped and never aborts the others. In the hex branch
                // only IllegalArgumentException is caught, while the URL branch catches any
                // Exception.
                try {
                    byte[] certBytes = DSTUUtils.hexToByteArray(token.substring(1));
                    CCX509Certificate cert = CCX509Certificate.getInstance(certBytes);
                    certList.add(cert);
                } catch (IllegalArgumentException e) {
                    DebugHelper.println("Error parsing certificate at index=" + index + ": "
                         + e.getMessage());
                    DebugHelper.println(e);
                }
            } else {
                try {
                    Collection<? extends CCX509Certificate> certs = certListLoader
                                .load(token);
                    certList.addAll(certs);
                } catch (Exception e) {
                    DebugHelper.println("Error loading certificates from URL=" + token
                         + " at index=" + index + ": "
                         + e.getMessage());
                    DebugHelper.println(e);
                }
            }
        }
        return certList;
    }

    /**
     * Инициализация контекста с контейнером ключей.
     *
     * @param cfg Конфигурационные свойства
     * @param container_io Ввод-вывод контейнера ключей
     * @param sPassword Пароль
     * @param proxies Прокси
     * @throws CCX509CertificateLoadException
     * @throws CCX509ConfigException
     * @throws CCX509Exception
     */
    protected void std_init(Properties cfg,
            CCX509KeyContainerIO container_io,
            String sPassword,
            /*@Nullable*/
            CCX509ProxySpi proxies
    ) throws CCX509CertificateLoadException,
            CCX509ConfigException, CCX509Exception {

        keyContainerIo = container_io;
        config = CCX509ConfigFactory.getInstance(cfg);
        secure_random = new DSTUSecureRandom();

        // Like the KeyMedia initializer, this path also creates the shared tsa_provider used by
        // getTimestamp(request).
        proxy = new CCX509Proxy(config, proxies);
        tsa_provider = TsaProvider.getInstance(config, proxy);

        if (DebugHelper.debugging()) {

            DebugHelper.println("CCX509 library version " + get_version());

            DateFormat df = DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.LONG);
            DebugHelper.println("Local time: " + df.format(new Date()));

            DebugHelper.traceln("CCX509Context: using configuration: ");

            String key, value;
            java.util.Enumeration en = cfg.keys();
            while (en.hasMoreElements()) {
                key = (String) en.nextElement();
                value = cfg.getProperty(key);
                if (key.equalsIgnoreCase(PROP_LDAP_PASSWORD)) {
                    value = "******";
                }
                DebugHelper.println(key + "='" + value + "'");
            }

            DebugHelper.traceln("--> End of the configuration dump <--");
            DebugHelper.println("proxy: "
                    + (proxies != null ? "configured" : "NOT CONFIGURED"));
            if (proxy != null) {
                DebugHelper.println("LDAP proxy: "
                        + (proxy.ldapProxyEnabled() ? "enabled" : "no"));
                DebugHelper.println("OCSP proxy: "
                        + (proxy.ocspProxyEnabled() ? "enabled" : "no"));
                DebugHelper.println("TSA proxy:  "
                        + (proxy.tsaProxyEnabled() ? "enabled" : "no"));
            }

        }

        try {
            if (container_io != null) {
                // Active media go to the ASCM provider without a password. Secure media get a null
                // password. Any other IO opens a key container with sPassword. A null container_io
                // yields a NullKeyContainer with no keys.
                if (container_io instanceof CCX509ActiveMediaIO) {
                    media_provider = AscmProviderFactory.getInstance(
                            (CCX509ActiveMediaIO) container_io);
                } else {
                    String password = sPassword;
                    if (container_io instanceof CCX509SecureMediaIO) {
                        password = null;
                    }
                    media_provider = KeyContainerFactory.getInstance(
                            container_io, password);
                }
            } else {
                media_provider = new NullKeyContainer();
            }
            
            Collection<? extends CCX509Certificate> extraCertsList = loadCertificatesFromConfig(cfg);
            if (!extraCertsList.isEmpty()) {
                for (CCX509Certificate cert : extraCertsList) {
                    // Certificates from the "Certificates" property are added to the key media
                    // with false as the second argument, the same flag addCertificate passes as
                    // addPermanently.
                    media_provider.addCertificate(cert, false);
                }
            }

            DebugHelper.println("Initializing certificate manager...");
            cert_mgr = new CCX509CertificateManager(config, media_provider, proxy);
            DebugHelper.println("Certificate manager init done.");

            DebugHelper.println("Initializing random...");
            cipherKeyGen = new G28147KeyGenerator(new DSTUSecureRandom());
            DebugHelper.println("done.");

            x509Mgr = new X509Manager(config, media_provider, cert_mgr, proxy);

            // load certificates & certificate chain
            initLoadCACertificateChain();

            // Pending keys are activated during construction. actualizeNewKeys only logs errors
            // and returns false, so construction does not fail because of them.
            actualizeNewKeys();

            boolean revcheck_on_init = config.getRevocationCheckOnInit();
            if (revcheck_on_init) {
                // Перевірка сертифіката діючого ключа
                KeyIdentifier active_key_id = media_provider.get_active_key_id();
                if (active_key_id != null) {
                    CCX509Certificate cert = media_provider.get_certificate(active_key_id);
                    if (cert != null) {
                        DebugHelper.println("Verifying active key certificate...");
                        Date today = new Date();
                        CertificationPath activeCertPath = x509Mgr.getCertPathBuilder().buildPath(cert);
                        CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.SIGN_VERIFY;
                        CertificationPathValidator validator = x509Mgr.getCertPathValidator(op);
                        validator.validate(op, activeCertPath, today);
                        DebugHelper.println("Active key certificate status verification completed.");
                    }
                }
            }
        } catch (FileNotFoundException e) {
            throw new CCX509ConfigException(2,
                    "Не знайден файл ключового контейнера", e);
        } catch (IOException e) {
            // A PIN check failure reported inside the IOException becomes an invalid-password
            // error with code 6. Any other IO failure maps to configuration error code 3.
            if (e.getCause() != null && e.getCause() instanceof ScmPinCheckException) {
                ScmPinCheckException cause = (ScmPinCheckException) e.getCause();
                throw new CCX509InvalidPasswordException(6, cause.getLocalizedMessage(), e);
            }
            throw new CCX509ConfigException(3,
                    "Помилка завантаження ключового контейнера", e);
        }

        DebugHelper.println("CCX509Context: init done.");

    }

    /**
     * Змінити пароль на контейнер особистих ключів.
     *
     * @param oldPassword Поточний пароль.
     * @param newPassword Новий пароль. Довжина не менша за 8 символів.
     * @throws CCX509Exception Помилка зміни паролю або збереження контейнера.
     */
    public void changeContainerPassword(String oldPassword, String newPassword) throws CCX509Exception {
        verify_context_state();

        // Біт 1 прапорців: контейнер без паролю
        if ((keyContainerIo.get_is_flags() & 1) == 0) {
            // Only a password-protected container reaches this branch. A null new password, or one
            // shorter than minimum_password_length (8), is refused. The message text repeats the
            // 8.
            if (newPassword == null || newPassword.length() < minimum_password_length) {
                throw new CCX509ConfigException(4,
                        "Новий пароль повинен мати довжину не менш ніж 8 символів.");
            }
            media_provider.change_password(oldPassword, newPassword);
        }

        // The container is flushed in both branches, so a container without a password is saved
        // even though its password is not changed.
        saveContainer();
    }

    protected void saveContainer() throws CCX509Exception {
        // flush(true) writes the media provider's state back to the container.
        media_provider.flush(true);
    }

    /**
     * <p>
     * Получает информацию о текущем действующем сертификате.
     * </p>
     *
     * <p>
     * Отличается от
     * {@link CCX509Context#getActiveCertificateInfo(KeyType)} тем, что данный
     * метод не выполняет проверку сертификата.
     * </p>
     *
     * @return Действующий сертификат. Значение null возвращается в случае
     * отсутствия действующего ключа.
     * @see #getActiveCertificateInfo(KeyType)
     */
    public CCX509CertificateInfo getActiveCertInfo() {
        verify_context_state();
        KeyIdentifier key_id = media_provider.get_active_key_id();
        if (key_id == null) {
            return null;
        }
        CCX509CertificateInfo cert = media_provider.get_certificate(key_id);
        return cert;
    }

    /**
     * <p>
     * Получает информацию о текущем действующем сертификате ключей шифрования.
     * </p>
     *
     * <p>
     * Отличается от {@link CCX509Context#getActiveCertificateInfo(KeyType)}
     * тем, что данный метод не выполняет проверку сертификата.
     * </p>
     *
     * @return Действующий сертификат. Значение null возвращается в случае
     * отсутствия действующего ключа.
     * @see #getActiveCertificateInfo(KeyType)
     */
    public CCX509CertificateInfo getActiveEncryptionCertInfo() {
        verify_context_state();
        // The encryption key is looked up through dstu4145dhGetActiveKeyId, while the signing
        // methods use get_active_key_id.
        KeyIdentifier key_id = media_provider.dstu4145dhGetActiveKeyId();
        if (key_id == null) {
            return null;
        }
        CCX509CertificateInfo cert = media_provider.get_certificate(key_id);
        return cert;
    }

    /**
     *
     * @param keyType Тип актуального ключа.
     * @return Сертифкат актуального ключа. Значение null возвращается в случае
     * отсутствия действующего ключа.
     */
    public CCX509CertificateInfo getActiveCertificateInfo(KeyType keyType) {
        verify_context_state();
        KeyIdentifier activeKeyId;
        // A null keyType throws NullPointerException from the switch. Any key type other than
        // SIGNATURE and KEY_AGREEMENT returns null.
        switch (keyType) {
            case SIGNATURE:
                activeKeyId = media_provider.get_active_key_id();
                break;
            case KEY_AGREEMENT:
                activeKeyId = media_provider.dstu4145dhGetActiveKeyId();
                break;
            default:
                // Invalid argument
                return null;
        }

        if (activeKeyId == null) {
            return null;
        }

        // The path is only built here, never validated. If no path can be built, the error is
        // logged and null is returned rather than thrown.
        CCX509CertificateInfo cert;
        CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
        try {
            CertificationPath certPath = pathBuilder.buildPath(new CertificateSelector(activeKeyId));
            cert = certPath.getUserCert();
        } catch (CCX509CertificateLoadException e) {
            DebugHelper.println("Cannot find certificate. keyId=" + activeKeyId.toString() + ": " + e.getLocalizedMessage());
            cert = null;
        }
        return cert;
    }

    /**
     * <p>
     * Получает информацию о текущем действующем сертификате.
     * </p>
     *
     * <p>
     * Отличается от {@link CCX509Context#getActiveCertificateInfo(KeyType)}
     * тем, что данный метод не выполняет проверку сертификата.
     * </p>
     *
     * @return Действующий сертификат. Значение null возвращается в случае
     * отсутствия действующего ключа.
     * @see #getActiveCertificateInfo(KeyType)
     */
    public CCX509CertificateInfo getActiveDHCertInfo() {
        verify_context_state();
        // This reads get_active_key_id, the same lookup as getActiveCertInfo, and does no
        // validation.
        KeyIdentifier key_id = media_provider.get_active_key_id();
        if (key_id == null) {
            return null;
        }
        CCX509CertificateInfo cert = media_provider.get_certificate(key_id);
        return cert;
    }

    /**
     *
     * @throws CCX509NoActiveKeyException Действующий ключ отсутствует
     * @throws CCX509CertificateLoadException Ошибка при анализе сертификатов
     * @throws CCX509CertificateNotValidException Действующий сертификат не
     * предназначен для подписания документов.
     * @throws CCX509Exception Общая ошибка
     * @return Префикс цифровой подписи
     */
    public CCX509SignaturePrefix beginProduceSign() throws CCX509CertificateLoadException,
            CCX509CertificateNotValidException, CCX509Exception {
        verify_context_state();

        // The date is taken before path validation, so the prefix can record a slightly earlier
        // time than the one the path was validated at.
        Date date = new Date();
        KeyIdentifier key_id;
        key_id = media_provider.get_active_key_id();
        if (key_id == null) {
            throw new CCX509NoActiveKeyException("Відсутній діючий ключ.");
        }

        active_certificate = media_provider.get_certificate(key_id);
        if (active_certificate == null) {
            throw new CCX509NoActiveKeyException("Відсутній діючий ключ.");
        }
        // Temporary (start) certificates may not sign. They are refused before any path is built.
        if (active_certificate.isTemporary()) {
            throw new CCX509NoActiveKeyException("Діючий ключ не може бути використаний для цифрового підпису.");
        }

        CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
        CertificationPath activeCertPath = pathBuilder.buildPath(active_certificate);

        CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.SIGN_CREATE;
        CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
        pathValidator.validate(op, activeCertPath, new Date());

        CCX509SignaturePrefix prefix = new CCX509SignaturePrefix(active_certificate, date);
        sign_engine = media_provider.init_sign_active_key();        
        byte[] byPrefix = prefix.getEncoded();
        
        // The encoded prefix is fed to the engine before any document data, so the signature
        // covers the prefix (certificate and date) as well as the data. The verifying side must
        // feed the same prefix first.
        sign_engine.update(byPrefix);
        // The mode is set last. If validation or engine setup fails, updateSign and
        // finalizeProduceSign keep their earlier state.
        activeMode = mode_signing;

        return prefix;
        
    }

    /**
     * Вибрати діючий ключ і ініціювати цифровий підпис. Цей метод зручніше
     * використовувати при паралельному підписуванні двома і більше ключами.
     *
     * @return Контекст створення цифрового підпису
     * @throws CCX509CertificateLoadException Ошибка загрузки сертификата
     * @throws CCX509CertificateNotValidException Ошибка проверки валидности
     * сертификата
     * @throws CCX509Exception Общая ошибка
     */
    public synchronized SignatureContext begin_create_sign()
            throws CCX509CertificateLoadException,
            CCX509CertificateNotValidException,
            CCX509Exception {
        verify_context_state();

        Date date = new Date();
        KeyIdentifier key_id;
        key_id = media_provider.get_active_key_id();
        if (key_id == null) {
            // Unlike beginProduceSign, a missing key id here raises
            // CCX509CertificateLoadException, while a missing or temporary certificate raises
            // CCX509NoActiveKeyException.
            throw new CCX509CertificateLoadException("Відсутній діючий ключ.");
        }

        active_certificate = media_provider.get_certificate(key_id);
        if (active_certificate != null && !active_certificate.isTemporary()) {
            CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
            CertificationPath activeCertPath = pathBuilder.buildPath(active_certificate);

            CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.SIGN_CREATE;
            CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
            pathValidator.validate(op, activeCertPath, new Date());

            CCX509SignaturePrefix prefix = new CCX509SignaturePrefix(active_certificate, date);
            SignatureProvider sp = media_provider.init_sign_active_key();
            // The engine and prefix live in the returned SignatureContext, so parallel signings do
            // not share sign_engine. active_certificate is still overwritten.
            SignatureContext sign_context = new SignatureContext(true, active_certificate, sp, prefix);
            return sign_context;
        } else {
            throw new CCX509NoActiveKeyException("Відсутній діючий ключ.");
        }

    }

    /**
     * Начать проверку цифрового подписи
     *
     * @param prefix Префикс подписи
     * @throws CCX509CertificateLoadException Ошибка загрузки сертификата
     * @throws CCX509CertificateNotValidException Ошибка проверки валидности
     * сертификата
     * @throws CCX509Exception Общая ошибка
     */
    public void beginVerifySign(CCX509SignaturePrefix prefix)
            throws CCX509CertificateLoadException,
            CCX509CertificateNotValidException,
            CCX509Exception {
        verify_context_state();

        // The signer's certificate is found by the subject key ID carried in the prefix, not by
        // any local active key.
        CertificateSelector selector
                = new CertificateSelector(
                        prefix.getSubjectKeyID());
        CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
        CertificationPath activeCertPath = pathBuilder.buildPath(selector);

        CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.SIGN_VERIFY;
        CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
        // The path is validated at the signing date stated in the prefix, not the current time.
        pathValidator.validate(op, activeCertPath, prefix.getSignDate());

        active_certificate = activeCertPath.getUserCert();

        sign_engine = media_provider.init_verify(active_certificate);
        byte[] encodedPrefix=prefix.getEncoded();
        
        // The encoded prefix is fed first, matching the order used when the signature was
        // produced.
        sign_engine.update(encodedPrefix);
        activeMode = mode_verifying;

    }

    /**
     * Вибрати цифровий підпис і ініціювати перевірку сигнатури. Цей метод
     * зручніше використовувати при паралельній перевірці двома і більше
     * підписами.
     *
     * @param prefix Префикс цифровой подписи
     * @return Контекст проверки цифровой подписи
     * @throws CCX509CertificateLoadException Ошибка загрузки сертификата
     * @throws CCX509CertificateNotValidException Ошибка проверки валидности
     * сертификата
     * @throws CCX509Exception Общая ошибка
     */
    public synchronized SignatureContext begin_verify_sign(CCX509SignaturePrefix prefix)
            throws CCX509CertificateLoadException,
            CCX509CertificateNotValidException,
            CCX509Exception {
        verify_context_state();

        CertificateSelector selector
                = new CertificateSelector(
                        prefix.getSubjectKeyID());
        CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
        CertificationPath activeCertPath = pathBuilder.buildPath(selector);

        CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.SIGN_VERIFY;
        CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
        pathValidator.validate(op, activeCertPath, prefix.getSignDate());

        active_certificate = activeCertPath.getUserCert();

        // The verifier is kept in the returned SignatureContext, so this context's sign_engine and
        // activeMode are not changed.
        SignatureProvider sp = media_provider.init_verify(active_certificate);
        SignatureContext sign_context
                = new SignatureContext(false,
                        active_certificate, sp, prefix);
        return sign_context;
    }

    /**
     * <p>
     * Обновить вычисляемую подпись новыми данными.
     * </p>
     *
     * <p>
     * Данный метод можно вызывать многократно для вычисления хеш-функции
     * документа, имеющего большой объем данных.
     * </p>
     *
     * @param data Массив, содержащий данные.
     * @param nOffset Начало данных.
     * @param nLength Размер данных в байтах.
     */
    public synchronized void updateSign(byte[] data, int nOffset, int nLength) {
        verify_context_state();
        // Both signing and verifying share sign_engine, so either mode accepts data here. Only one
        // sign or verify operation can be in progress per context.
        if (activeMode != mode_signing && activeMode != mode_verifying) {
            throw new IllegalStateException("Контекст не було ініалізовано для выроблання або перевірки цифрового підпису.");
        }
        sign_engine.update(data, nOffset, nLength);
    }

    /**
     * <p>
     * Завершить формирование цифровой подписи и вернуть полученное значение.
     * </p>
     *
     * @return Суффикс цифрового подписа.
     * @throws CCX509Exception Общая ошибка
     */
    public synchronized /*@Nullable*/ CCX509SignatureSuffix finalizeProduceSign()
            throws CCX509Exception {
        verify_context_state();
        if (activeMode != mode_signing) {
            throw new IllegalStateException("Контекст не було ініціалізовано для вироблення цифрового підпису.");
        }
        byte[] sign = sign_engine.generate_signature();
        // The engine's signature bytes are reversed before they are stored in the suffix.
        // finalizeVerifySign reverses them back, so the two must stay in step.
        sign = DSTUUtils.reverseArray(sign);
        CCX509SignatureSuffix suffix = CCX509SignatureSuffix.from_signature(sign);
        // activeMode is left as mode_signing, so the same engine still accepts updateSign calls
        // after this.
        return suffix;
    }

    /**
     * <p>
     * Завершить проверку цифровой подписи.
     * </p>
     *
     * @param suffix Суффикс цифрового подписи.
     * @return Признак корректности подписи. true - подпись верна, false - нет.
     */
    public synchronized boolean finalizeVerifySign(CCX509SignatureSuffix suffix) {
        verify_context_state();
        try {
            if (activeMode != mode_verifying) {
                throw new IllegalStateException("Контекс не було ініціалізовано для перевірки цифрового підпису.");
            }
            byte[] signature = suffix.getSignature();
            // This undoes the byte reversal applied by finalizeProduceSign before the engine
            // checks the signature.
            signature = DSTUUtils.reverseArray(signature);
            boolean result = sign_engine.verify_signature(signature);
            return result;
        } catch (CCX509Exception e) {
            // Checked engine errors become CCX509RuntimeException, so callers see either a boolean
            // or an unchecked exception. A mode mismatch still surfaces as IllegalStateException.
            throw new CCX509RuntimeException(e);
        }
    }

    /**
     * Инициализация шифрования
     *
     * @param certInfo Информация о сертификате адресата
     * @throws CCX509CipherException Ошибка шифрования
     * @throws CCX509CertificateLoadException Ошибка загрузки сертификата
     * @throws CCX509CertificateNotValidException Ошибка проверки валидности
     * сертификата
     * @throws CCX509Exception Общая ошибка
     */
    public synchronized void beginEncryption(CCX509CertificateInfo certInfo)
            throws CCX509CipherException,
            CCX509CertificateLoadException,
            CCX509CertificateNotValidException,
            CCX509Exception {
        // A single recipient is wrapped in a one-element array, and the prefix from the array
        // version is discarded.
        CCX509CertificateInfo[] list = new CCX509CertificateInfo[1];
        list[0] = certInfo;
        beginEncryption(list);
    }

    /**
     * <p>
     * Ініціювати процес шифрування повідомлення за протоколом Діффі-Хеллмана.
     * </p>
     *
     * <p>
     * Шифрування повідомлення відбудеться для можливого декількох
     * адресатів.
     * </p>
     *
     * @param certInfo Список сертифікатів одержувачів повідомлення.
     * @return Префікс зашифрованих даних. Значення null не повертається.
     * @throws CCX509CipherException Загальна помилка шифрування даних за
     * протоколом Діффі-Хеллмана.
     * @throws CCX509CertificateLoadException Помилка завантаження
     * сертифікатів.
     * @throws CCX509CertificateNotValidException Діючий сертифікат не
     * придатний для шифрування даних.
     * @throws CCX509Exception Загальна помилка контекста.
     */
    public synchronized /*@Nullable*/ CCX509EncryptedDataPrefix beginEncryption(CCX509CertificateInfo[] certInfo)
            throws CCX509CipherException,
            CCX509CertificateLoadException,
            CCX509CertificateNotValidException,
            CCX509Exception {
        verify_context_state();

        try {
            Date today = new Date();
            // The sender's DH key is looked up through get_active_key_id, the same active key that
            // signing uses.
            KeyIdentifier key_id = media_provider.get_active_key_id();
            if (key_id == null) {
                throw new CCX509CertificateLoadException("Відсутній діючий ключ.");
            }

            active_certificate = media_provider.get_certificate(key_id);
            if (active_certificate == null) {
                throw new CCX509CertificateLoadException("Відсутній діючий ключ з повноваженнями шифрування.");
            }
            if (active_certificate.isTemporary()) {
                throw new CCX509CertificateLoadException("Відсутній діючий ключ.");
            }

            CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
            CertificationPath activeCertPath = pathBuilder.buildPath(active_certificate);

            CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.ANY;
            CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
            pathValidator.validate(op, activeCertPath, today);

            DSTUSecureRandom rnd = new DSTUSecureRandom();
            // An 8-byte random sync value for each message. It is stored in the prefix so the
            // receiving side can set up the same gamma.
            byte[] sync = new byte[8];
            rnd.nextBytes(sync);

            DSTUDHProtocol dh;
            dh = media_provider.get_dh_protocol(key_id);

            // A new session key is generated for every message. It is shared by all recipients and
            // is also the MAC key.
            cipherSessionKey = cipherKeyGen.generate();

            DSTUDHPublicKey dhPubKey = active_certificate.getCertificate().getEncryptionPublicKey();
            if (dhPubKey == null) {
                throw new CCX509CertificateNotValidException(active_certificate,
                        "Сертифікат не може бути використаний для шифрування.");
            }
            // The S-box comes from the sender's own encryption key parameters. It is used for the
            // MAC, for wrapping the session key and for the data itself.
            cipherSblock = dhPubKey.getParams().getSblock();

            CCX509EncryptedDataPrefix prefix = new CCX509EncryptedDataPrefix(sync, active_certificate, null);

            byte[] session_key_bytes = cipherSessionKey.getEncoded();

            cipherGamma = Utils.bytesToInts(sync, 0, sync.length);

            G28147ParameterSpec macSpec = new G28147ParameterSpec(cipherSblock);
            cipherMac = new G28147MacSpi();
            cipherMac.engineInit(cipherSessionKey, macSpec);

            // Every recipient is checked before its key is wrapped. An element that is not a
            // CCX509Certificate, a path that fails validation, or a missing DH key aborts the
            // whole call. The prefix built so far is then not returned, and activeMode is not
            // switched to encrypting. An empty array still succeeds and yields a prefix with no
            // recipients.
            for (int recpIndex = 0; recpIndex < certInfo.length; recpIndex++) {
                if (!(certInfo[recpIndex] instanceof CCX509Certificate)) {
                    throw new CCX509CipherException("Неприпустимий об'єкт с інтерфейсом CCX509CertificateInfo.");
                }
                CCX509Certificate cert = (CCX509Certificate) certInfo[recpIndex];

                pathBuilder = x509Mgr.getCertPathBuilder();
                CertificationPath recipientCertPath = pathBuilder.buildPath(cert);

                op = CertificationPathValidator.ValidFor.ANY;
                pathValidator = x509Mgr.getCertPathValidator(op);
                pathValidator.validate(op, recipientCertPath, today);

                DSTUDHPublicKey pubKey = cert.getCertificate().getEncryptionPublicKey();
                if (pubKey == null) {
                    throw new CCX509CertificateNotValidException(cert,
                            "Сертифікат отримувача не може бути використаний для шифрування.");
                }

                G28147Key secretKey = dh.getSharedKey(pubKey);

                // Зашифрування сесійного ключа спільним ключем одержувача (режим 0)
                byte[] encryptedKey = new byte[32];
                // Mode 0 encrypts. The 32-byte session key is wrapped as encryptedKey.length / 8 =
                // 4 blocks under the key shared with this recipient. Each recipient gets its own
                // copy of the same session key.
                G28147.CoderSS(0, session_key_bytes, encryptedKey, 0, encryptedKey.length / 8, 0,
                        secretKey, cipherSblock);
                prefix.addRecipient(cert, encryptedKey);
            }
            // The mode is set only after every recipient is done, so a failure earlier in this
            // method never enables updateCipher for encryption.
            activeMode = mode_encrypting;
            return prefix;

        } catch (InvalidKeyException e) {
            throw new CCX509CipherException("Неприпустимий ключ шифрування.");
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException("Неочікувана помилка: " + e, e);
        }
    }

    /**
     * Инициализация шифрования
     *
     * @param certInfo Информация о сертификате адресата
     * @return Контекст шифрования
     * @throws CCX509CipherException Ошибка шифрования
     * @throws CCX509CertificateLoadException Ошибка загрузки сертификата
     * @throws CCX509CertificateNotValidException Ошибка проверки валидности
     * сертификата
     * @throws CCX509Exception Общая ошибка
     */
    public synchronized CipherContext begin_encryption(CCX509CertificateInfo[] certInfo)
            throws CCX509CipherException,
            CCX509CertificateLoadException,
            CCX509CertificateNotValidException,
            CCX509Exception {
        verify_context_state();
        try {
            Date today = new Date();
            KeyIdentifier key_id = media_provider.get_active_key_id();
            if (key_id == null) {
                throw new CCX509NoActiveKeyException("Відсутній діючий ключ.");
            }

            CCX509Certificate certificate = media_provider.get_certificate(key_id);
            // The certificate is rejected before the temporary check when it has no encryption
            // public key, so either case fails with "no active key".
            if (certificate == null || certificate.getCertificate().getEncryptionPublicKey() == null) {
                throw new CCX509NoActiveKeyException("Відсутній діючий ключ з повноваженнями шифрування.");
            }
            if (certificate.isTemporary()) {
                throw new CCX509NoActiveKeyException("Шифрування з використанням стартового сертифікату не дозволяється.");
            }

            CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
            CertificationPath activeCertPath = pathBuilder.buildPath(certificate);

            CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.ANY;
            CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
            pathValidator.validate(op, activeCertPath, today);

            DSTUDHProtocol dh = media_provider.get_dh_protocol(key_id);

            G28147Key session_key = cipherKeyGen.generate();

            G28147Sblock sblock = certificate.getCertificate().getEncryptionPublicKey().getParams().getSblock();

            DSTUSecureRandom rnd = new DSTUSecureRandom();
            byte[] sync = new byte[8];
            rnd.nextBytes(sync);

            CCX509EncryptedDataPrefix prefix = new CCX509EncryptedDataPrefix(sync, certificate, null);

            byte[] session_key_bytes = session_key.getEncoded();

            // The same recipient loop as beginEncryption. Here the results are kept only in the
            // returned CipherContext, so this context's cipher fields and activeMode are left
            // untouched. Several encryptions can therefore run side by side.
            for (int recpIndex = 0; recpIndex < certInfo.length; recpIndex++) {
                if (!(certInfo[recpIndex] instanceof CCX509Certificate)) {
                    throw new CCX509CipherException("Неприпустимий об'єкт с інтерфейсом CCX509CertificateInfo.");
                }
                CCX509Certificate cert = (CCX509Certificate) certInfo[recpIndex];

                pathBuilder = x509Mgr.getCertPathBuilder();
                CertificationPath recipientCertPath = pathBuilder.buildPath(cert);

                op = CertificationPathValidator.ValidFor.ANY;
                pathValidator = x509Mgr.getCertPathValidator(op);
                pathValidator.validate(op, recipientCertPath, today);

                DSTUDHPublicKey pubKey = cert.getCertificate().getEncryptionPublicKey();
                if (pubKey == null) {
                    throw new CCX509CertificateNotValidException(cert,
                            "Сертифікат отримувача не може бути використаний для шифрування.");
                }

                G28147Key secretKey = dh.getSharedKey(pubKey);

                // Зашифрування сесійного ключа спільним ключем одержувача (режим 0)
                byte[] encryptedKey = new byte[32];
                G28147.CoderSS(0, session_key_bytes, encryptedKey, 0, encryptedKey.length / 8, 0,
                        secretKey, sblock);
                prefix.addRecipient(cert, encryptedKey);
            }

            CipherContext cipher_context
                    = new CipherContext(session_key,
                            sblock, sync, prefix);

            return cipher_context;

        } catch (InvalidKeyException e) {
            throw new CCX509CipherException("Неприпустимий ключ шифрування.");
        } catch (InvalidAlgorithmParameterException e) {
            DebugHelper.println(e);
            throw new RuntimeException("Неочікувана помилка: " + e, e);
        }
    }

    /**
     * <p>
     * Ініціювати процес розшифрування повідомлення за протоколом
     * Діффі-Хеллмана.
     * </p>
     *
     * @param prefix Префікс зашифрованих даних.
     * @return Сертфікат відправника повідомлення.
     * @throws CCX509CertificateLoadException Помилка завантаження
     * сертифікатів.
     * @throws CCX509CipherException Загальна помилка розшифрування даних.
     * @throws CCX509CertificateNotValidException Помилка перевірки валідності
     * сертифікатів.
     * @throws CCX509Exception Загальна помилка контекста.
     */
    public synchronized CCX509CertificateInfo beginDecryption(CCX509EncryptedDataPrefix prefix)
            throws CCX509CertificateLoadException,
            CCX509CipherException,
            CCX509CertificateNotValidException,
            CCX509Exception {
        verify_context_state();

        try {
            active_certificate = null;
            KeyIdentifier active_key_id = media_provider.get_active_key_id();
            if (active_key_id != null) {
                active_certificate = media_provider.get_certificate(active_key_id);
            }
            if (active_certificate == null) {
                throw new CCX509NoActiveKeyException("Відсутній діючий ключ.");
            }
            if (active_certificate.isTemporary()) {
                throw new CCX509NoActiveKeyException("Відсутній діючий ключ.");
            }

            byte[] user_id_bytes;
            user_id_bytes = active_certificate.getSubjectUserID();

            if (user_id_bytes == null) {
                throw new CCX509CertificateNotValidException(active_certificate,
                        "У сертифікаті діючих ключів відсутній ідентифікатор користувача.");
            }
            KeyIdentifier ownUserID = new KeyIdentifier(user_id_bytes);

            /*
             * Пошук запису одержувача для поточного користувача
             */
            Enumeration<CCX509EncryptedDataPrefix.Recipient> recipients
                    = prefix.getRecipients();

            CCX509EncryptedDataPrefix.Recipient r = null;
            boolean found = false;
            // The recipient entry is matched by the user ID in this user's active certificate, and
            // the first match wins. If nothing matches, r still holds the last entry, so only
            // `found` tells whether a match exists.
            while (recipients.hasMoreElements()) {
                r = recipients.nextElement();
                if (ownUserID.equals(r.getSubjectUserID())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                throw new CCX509CipherException("Повідомлення не призначене для поточного користувача.");
            }

            KeyIdentifier senderKeyID = prefix.getSenderSubjectKeyID();
            // The key identifier in the matched entry, not the active key, chooses which private
            // DH key opens the session key.
            KeyIdentifier recpKeyID = r.getSubjectKeyID();

            CertificateSelector selector
                    = new CertificateSelector(recpKeyID);
            CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
            CertificationPath recpCertPath = pathBuilder.buildPath(selector);

            CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.ANY;
            CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
            // The recipient path is validated as of the encryption date recorded in the prefix,
            // not the current time.
            pathValidator.validate(op, recpCertPath, prefix.getEncryptionDate());

            // active_certificate now holds the recipient certificate found through the path,
            // replacing the active certificate read above.
            active_certificate = recpCertPath.getUserCert();
            DSTUDHProtocol dh_protocol;
            dh_protocol = media_provider.get_dh_protocol(recpKeyID);

            // The media may hold no private key for the key identifier named in the message. The
            // hex key identifier in the message helps match it up.
            if (dh_protocol == null) {
                throw new CCX509CipherException("Не знайден особистий ключ для розшифрування повідомлення."
                        + " subjecyKeyID=" + DSTUUtils.toHex(recpKeyID.getBytes()));
            }

            selector = new CertificateSelector(senderKeyID);
            CertificationPath senderCertPath = pathBuilder.buildPath(selector);

            pathValidator = x509Mgr.getCertPathValidator(op);
            // The sender's path is validated at the same encryption date, but through the overload
            // without a ValidFor purpose, unlike the recipient's path above.
            pathValidator.validate(senderCertPath, prefix.getEncryptionDate());

            CCX509Certificate senderCert = senderCertPath.getUserCert();
            DSTUDHPublicKey pubKey = cert_mgr.getEncryptionPublicKey(senderCert);
            if (pubKey == null) {
                throw new CCX509CertificateNotValidException(senderCert,
                        "Сертифікат відправника не може бути використаний для шифрування.");
            }

            G28147Key secretKey = dh_protocol.getSharedKey(pubKey);

            cipherSblock
                    = active_certificate.getCertificate().getEncryptionPublicKey().getParams().getSblock();

            // The gamma starts from the sync value stored in the prefix, mirroring the encrypting
            // side.
            cipherGamma = Utils.bytesToInts(prefix.getSync(), 0, 8);

            // Розшифрування сесійного ключа спільним ключем (режим 1)
            byte[] key = new byte[32];
            // Mode 1 decrypts. The 4 blocks (32 bytes) of this recipient's wrapped session key
            // become the session key for the data. The S-box comes from the recipient's own
            // certificate.
            G28147.CoderSS(1, r.getSessionKey(), key, 0, 4, 0,
                    secretKey, cipherSblock);
            // Ключ-сессия
            cipherSessionKey = new G28147Key(key);

            G28147ParameterSpec spec
                    = new G28147ParameterSpec(cipherSblock);
            cipherMac = new G28147MacSpi();
            cipherMac.engineInit(cipherSessionKey, spec);

            activeMode = mode_decrypting;

            return senderCert;

        } catch (InvalidKeyException e) {
            DebugHelper.println(e);
            throw new CCX509RuntimeException("Неочікувана помилка: " + e, e);
        } catch (InvalidAlgorithmParameterException e) {
            DebugHelper.println(e);
            throw new CCX509RuntimeException("Неочікувана помилка: " + e, e);
        }
    }

    /**
     * Начать расшифрование данных
     *
     * @param prefix Префикс зашифрованных данных
     * @return Контекст дешифрирования
     * @throws CCX509CertificateLoadException Ошибка загрузки сертификата
     * @throws CCX509CipherException Ошибка дешифрирования
     * @throws CCX509CertificateNotValidException Ошибка проверки валидности
     * сертификата
     * @throws CCX509Exception Общая ошибка
     */
    public synchronized CipherContext begin_decryption(CCX509EncryptedDataPrefix prefix)
            throws CCX509CertificateLoadException,
            CCX509CipherException,
            CCX509CertificateNotValidException,
            CCX509Exception {

        verify_context_state();

        try {
            CCX509Certificate certificate = null;
            KeyIdentifier active_key_id = media_provider.get_active_key_id();
            if (active_key_id != null) {
                certificate = media_provider.get_certificate(active_key_id);
            }
            if (certificate == null) {
                throw new CCX509NoActiveKeyException("Відсутній діючий ключ.");
            }
            if (certificate.isTemporary()) {
                throw new CCX509NoActiveKeyException("Шифрування з використанням стартового сертифікату не дозволяєьтся.");
            }

            byte[] user_id_bytes
                    = certificate.getSubjectUserID();

            if (user_id_bytes == null) {
                throw new CCX509CertificateNotValidException(certificate,
                        "У сертифікаті діючих ключів відсутеій ідентифікатор користувача.");
            }
            KeyIdentifier ownUserID
                    = new KeyIdentifier(user_id_bytes);

            /*
             * Пошук запису одержувача для поточного користувача
             */
            Enumeration<CCX509EncryptedDataPrefix.Recipient> recipients
                    = prefix.getRecipients();

            CCX509EncryptedDataPrefix.Recipient r = null;
            boolean found = false;
            while (recipients.hasMoreElements()) {
                r = recipients.nextElement();
                if (ownUserID.equals(r.getSubjectUserID())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                throw new CCX509CipherException("Повідомлення не призначене для поточного користувача.");
            }

            // The same lookup as beginDecryption. The session key, S-box, sync and sender
            // certificate go into the returned CipherContext, and this context's own state is left
            // as it was.
            KeyIdentifier senderKeyID
                    = prefix.getSenderSubjectKeyID();
            KeyIdentifier recpKeyID
                    = r.getSubjectKeyID();

            CertificateSelector selector
                    = new CertificateSelector(recpKeyID);
            CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
            CertificationPath recpCertPath = pathBuilder.buildPath(selector);

            CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.ANY;
            CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
            pathValidator.validate(op, recpCertPath, prefix.getEncryptionDate());

            certificate = recpCertPath.getUserCert();
            DSTUDHProtocol dh_protocol;
            dh_protocol = media_provider.get_dh_protocol(recpKeyID);

            if (dh_protocol == null) {
                throw new CCX509CipherException("Не знайден особистий ключ для"
                        + " розшифрування повідомлення."
                        + " subjectKeyID="
                        + DSTUUtils.toHex(recpKeyID.getBytes()));
            }

            selector = new CertificateSelector(senderKeyID);
            CertificationPath senderCertPath = pathBuilder.buildPath(selector);

            pathValidator = x509Mgr.getCertPathValidator(op);
            pathValidator.validate(senderCertPath, prefix.getEncryptionDate());

            CCX509Certificate senderCert = senderCertPath.getUserCert();
            DSTUDHPublicKey pubKey = cert_mgr.getEncryptionPublicKey(senderCert);
            // A sender certificate without a DH key is reported here as a load exception, not as
            // the not-valid exception that beginDecryption throws.
            if (pubKey == null) {
                throw new CCX509CertificateLoadException("Сертифікат відправника не містить відкритий ключ Діффі-Геллмана.");
            }

            G28147Key secretKey
                    = dh_protocol.getSharedKey(pubKey);

            DSTUDHPublicKey ownDHPubKey = certificate.getCertificate().getEncryptionPublicKey();
            if (ownDHPubKey == null) {
                throw new CCX509CertificateLoadException("Сертифікат не містить відкритий ключ Діффі-Геллмана.");
            }
            G28147Sblock sblock = ownDHPubKey.getParams().getSblock();
            
            byte[] sync = prefix.getSync();
            // Розшифрування сесійного ключа спільним ключем (режим 1)
            byte[] key = new byte[32];
            G28147.CoderSS(1, r.getSessionKey(), key, 0, 4,
                    0, secretKey, sblock);
            G28147Key session_key = new G28147Key(key);

            CipherContext cipher_context
                    = new CipherContext(session_key, sblock, sync, senderCert);

            return cipher_context;

        } catch (InvalidKeyException e) {
            DebugHelper.println(e);
            throw new CCX509RuntimeException("Неочікувана помилка: " + e, e);
        } catch (InvalidAlgorithmParameterException e) {
            DebugHelper.println(e);
            throw new CCX509RuntimeException("Неочікувана помилка: " + e, e);
        }
    }

    /**
     * Продолжить шифрование(расшифрование) данных
     *
     * @param byData Массив, содержащий данные
     * @param nInOffset Начало данных
     * @param nLength Размер данных в байтах
     * @param byOutput Массив, в который будут записаны данные
     * @param nOutOffset Позиция, с которой нужно записать данные
     * @throws CCX509CipherException Ошибка шифрования/расшифрования
     */
    public void updateCipher(
            byte[] byData, int nInOffset, int nLength,
            byte[] byOutput, int nOutOffset)
            throws CCX509CipherException {
        verify_context_state();

        if (activeMode != mode_encrypting && activeMode != mode_decrypting) {
            throw new CCX509CipherException("Режим шифрування не був ініціалізований.");
        }

        int nMode;

        // Імітовставка обчислюється над відкритими даними:
        // до зашифрування або після розшифрування
        if (activeMode == mode_encrypting) {
            // On encryption the MAC is fed the input before it is encrypted, so both sides compute
            // the MAC over plaintext.
            cipherMac.engineUpdate(byData, nInOffset, nLength);
            nMode = 0;
        } else {
            nMode = 1;
        }

        // The data is processed as whole 8-byte blocks plus a tail. For example, nLength = 20
        // gives nFullBlocks = 2 (16 bytes) and nRemainderSize = 20 & 7 = 4.
        int nFullBlocks = nLength / 8;
        int nRemainderSize = nLength & 7;
        G28147.CoderGammaFB(nMode, byData, byOutput, nInOffset, nFullBlocks,
                nOutOffset, cipherGamma, cipherSessionKey, cipherSblock);
        byte[] block = new byte[8];
        // The tail is copied into a zeroed 8-byte block and processed as one full block. Only its
        // first nRemainderSize bytes are copied to byOutput, so byOutput needs room for exactly
        // nLength bytes from nOutOffset.
        if (nRemainderSize > 0) {
            Utils.fillArray(block, 0, block.length, (byte) 0);
            System.arraycopy(byData, nInOffset + nFullBlocks * 8, block,
                    0, nRemainderSize);
            G28147.CoderGammaFB(nMode, block, block, 0, 1, 0, cipherGamma,
                    cipherSessionKey, cipherSblock);
            System.arraycopy(block, 0, byOutput, nOutOffset + nFullBlocks * 8,
                    nRemainderSize);
        }

        // On decryption the MAC is fed the plaintext this call has just written, so it covers the
        // same bytes as the MAC on the encrypting side.
        if (activeMode == mode_decrypting) {
            cipherMac.engineUpdate(byOutput, nOutOffset, nLength);
        }
    }

    /**
     * Завершить шифрование и вернуть полученное значение
     *
     * @return Суффикс зашифрованных данных
     * @throws CCX509CipherException Ошибка шифрования
     */
    public CCX509EncryptedDataSuffix finalizeEncryption() throws CCX509CipherException {
        verify_context_state();

        if (activeMode != mode_encrypting) {
            throw new CCX509CipherException("Режим зашифрування не був ініціалізований.");
        }

        byte[] imit = cipherMac.engineDoFinal();
        CCX509EncryptedDataSuffix suffix
                = new CCX509EncryptedDataSuffix(imit);
        return suffix;
    }

    /**
     * Завершить расшифрование и проверить целостность данных
     *
     * @param suffix Суффикс зашифрованных данных
     * @throws CCX509CipherException Ошибка шифрования
     */
    public void finalizeDecryption(CCX509EncryptedDataSuffix suffix) throws CCX509CipherException {
        verify_context_state();

        if (activeMode != mode_decrypting) {
            throw new CCX509CipherException("Режим розшифрування не був ініціалізований.");
        }

        byte[] imit = cipherMac.engineDoFinal();
        byte[] imitHdr = suffix.getImit();

        // updateCipher has already handed every decrypted byte to the caller before this check. If
        // this throws, the caller must discard that output.
        if (!CtxUtils.equals(imit, imitHdr)) {
            throw new CCX509CipherDataIntegrityException("Порушено цілістність даних.");
        }
    }

    /**
     * Приготовить данные для последующего создания позначки часа
     *
     * @return Контекст создателя позначки часа
     */
    public TimestampContext begin_create_timestamp() {
        verify_context_state();
        G28147Sblock sbox = null;

        KeyIdentifier key_id = media_provider.get_active_key_id();
        if (key_id != null) {
            CCX509Certificate cert = media_provider.get_certificate(key_id);
            if (cert != null) {
                // The S-box comes from the active certificate's signature key parameters. Without
                // an active key or certificate the default table is used.
                sbox = cert.getCertificate().getDSTUPublicKey().getParams().getSblock();
            }
        }
        if (sbox == null) {
            sbox = new G28147Sblock();
        }

        boolean requestCertificates = config.getTsaRequestCertificates();

        return new TimestampContext(sbox, requestCertificates);
    }

    /**
     * Начать проверку позначки часа.
     *
     * @param response Ответ сервера позначок часа
     * @return Контекст проверки позначки часа
     * @throws CCX509CertificateLoadException
     * @throws CCX509TimeStampException
     * @throws CCX509CertificateNotValidException
     * @throws CCX509Exception
     */
    public synchronized TimestampContext begin_verify_timestamp(CCX509TimeStampResponse response)
            throws CCX509CertificateLoadException,
            CCX509TimeStampException,
            CCX509CertificateNotValidException,
            CCX509Exception {
        verify_context_state();

        SignedDocument sdoc
                = SignedDocumentImpl.open(
                        x509Mgr, response.get_signed_data());
        // A timestamp must carry exactly one signer. No signers and several signers are reported
        // with different messages.
        if (sdoc.get_signers_count() == 0) {
            throw new CCX509TimeStampException("Позначка часу не містить цифрового підпису.");
        }
        if (sdoc.get_signers_count() != 1) {
            throw new CCX509TimeStampException("Позначка часу повинна бути"
                    + " підписаною лише одним цифровим підписом.");
        }

        CCX509SignerInfo signer = sdoc.get_signer_info(0);
        CCX509Certificate signing_certificate
                = (CCX509Certificate) signer.get_signing_certificate_info();

        // The signing time from the signer's attributes takes priority. The response's own signing
        // date is used only when that attribute is absent, and having neither is an error.
        Date signingTime = signer.get_signing_time();
        if (signingTime == null) {
            signingTime = response.getSigningDate();
        }

        if (signingTime == null) {
            throw new CCX509TimeStampException("Позначка часу має невірний"
                    + " формат часу.");
        }

        CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
        CertificationPath signerCertPath = pathBuilder.buildPath(signing_certificate);

        CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.TIMESTAMP;
        CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
        // The TSA signer's path is validated for the TIMESTAMP purpose at the signing time, not
        // the current time.
        pathValidator.validate(op, signerCertPath, signingTime);

        boolean verify_signature = sdoc.verify_signature(0);
        if (!verify_signature) {
            throw new CCX509TimeStampException("Недійсний цифровий підпис"
                    + " позначки часу.");
        }

        MessageImprint msgImprint = response.getMessageImprint();
        AlgorithmIdentifier hashAlgID = msgImprint.getHashAlgorithm();

        // Only the GOST 34.311 hash identifier is accepted for the message imprint.
        if (!hashAlgID.getAlgorithm().equals(DSTUObjectIdentifiers.gost34311hash)) {
            throw new CCX509TimeStampException("Непідтримуваний алгоритм"
                    + " геш-функції позначки часу: " + hashAlgID.getAlgorithm());
        }

        DSTUSblockObject sblockObj
                = DSTUSblockObject.getInstance(
                        (ASN1OctetString) hashAlgID.getParameters());
        G28147Sblock sbox;
        // When no S-box object is obtained from the hash parameters, the default G28147Sblock
        // table is used. The parameters are cast to ASN1OctetString, so parameters of any other
        // ASN.1 type fail here.
        if (sblockObj == null) {
            sbox = new G28147Sblock();
        } else {
            sbox = sblockObj.getSblock();
        }

        TimestampImpl timestamp = TimestampImpl.getInstance(x509Mgr, response.getEncoded());
        return new TimestampContext(sbox, timestamp);
    }

    /**
     * Завершить проверку позначки часа
     *
     * @return Признак совпадения хеша данных с хешем в позначке часа
     * @throws CCX509TimeStampException
     */
    public boolean finalizeVerifyTimestamp()
            throws CCX509TimeStampException {
        verify_context_state();

        if (activeMode != mode_verifying_ts) {
            throw new CCX509TimeStampException("Не був ініціалізований режим"
                    + " перевірки позначок часу.");
        }
        hasher.Final();
        // The hasher's output is reversed before comparing it with the imprint, matching the byte
        // order used elsewhere for hashes and signatures.
        byte[] hash = DSTUUtils.reverseArray(hasher.GetHash());
        byte[] msgHash = timeStamp.getMessageImprint().getHashedMessage();
        // The mode is reset before the result is returned, so each verification needs a fresh
        // begin call, whether the hashes match or not.
        activeMode = mode_none;
        if (DSTUUtils.equals(hash, msgHash)) {
            return true;
        }
        return false;
    }

    /**
     * Получить позначку часа у указанного сервера.
     *
     * @param tsaServer Сервер позначок часа
     * @param tsRequest Запрос
     * @return Ответ сервера
     * @throws CCX509TSAException Помилка сервера
     * @throws CCX509TimeStampException Помилка обробки запиту
     */
    public CCX509TimeStampResponse getTimestamp(String tsaServer,
            CCX509TimeStampRequest tsRequest)
            throws CCX509TSAException, CCX509TimeStampException {
        verify_context_state();
        // Для каждого запроса создается отдельный TsaProvider
        TsaProvider tsa = null;
        try {
            // Each call gets its own TsaProvider, which is closed in the finally block even when
            // the request fails. The shared tsa_provider is not used here.
            tsa = TsaProvider.getInstance(this.config, proxy);
            CCX509TimeStampResponse response = tsa.getTimestamp(tsaServer, tsRequest);
            return response;
        } finally {
            if (tsa != null) {
                tsa.close();
            }
        }
    }

    /**
     * <p>
     * Получить позначку часа у серверов, указанных в сертификате действующего
     * ключа.
     * </p>
     *
     * @param tsRequest запрос на получение таймстамп
     * @return таймстамп
     * @throws CCX509TSAException Помилка сервера
     * @throws CCX509TimeStampException Помилка обробки запиту
     */
    public CCX509TimeStampResponse getTimestamp(CCX509TimeStampRequest tsRequest)
            throws CCX509TSAException, CCX509TimeStampException {
        verify_context_state();

        Collection<String> tsaServerList = null;
        KeyMediaProvider keyProvider = x509Mgr.getKeyMedia();
        if (keyProvider != null) {
            KeyIdentifier activeKeyId = keyProvider.get_active_key_id();
            if (activeKeyId != null) {
                CCX509CertificateInfo cert = keyProvider.get_certificate(activeKeyId);
                if (cert != null) {
                    tsaServerList = ((CCX509Certificate) cert).getCertificate().getTimestampAuthorities();
                }
            }
        }

        // Without an active certificate listing TSA servers, an empty list is passed on to the
        // shared tsa_provider.
        if (tsaServerList == null) {
            tsaServerList = new ArrayList<String>();
        }

        CCX509TimeStampResponse response
                = tsa_provider.getTimestamp(tsaServerList, tsRequest);

        return response;
    }

    /**
     * <p>
     * Загрузить сертификат по идентификатору ключа.
     * </p>
     *
     * @param keyID Идентификатор ключа, по которому нужно найти сертификат.
     * @param verifyCert Признак необходимости проверки сертификата.
     * @return Сертификат.
     * @throws CCX509CertificateLoadException
     * @throws CCX509CertificateNotValidException
     * @throws CCX509Exception
     *
     */
    public synchronized CCX509CertificateInfo loadCertificate(byte[] keyID, boolean verifyCert)
            throws CCX509CertificateLoadException,
            CCX509CertificateNotValidException,
            CCX509Exception {
        verify_context_state();

        CertificateSelector selector
                = new CertificateSelector(
                        new KeyIdentifier(keyID));
        CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
        // The path is built even when verifyCert is false, so a certificate that cannot be located
        // throws instead of returning null.
        CertificationPath certPath = pathBuilder.buildPath(selector);

        if (verifyCert) {
            Date today = new Date();
            CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.ANY;
            CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
            pathValidator.validate(op, certPath, today);
        }

        return certPath.getUserCert();
    }

    /**
     * Шукати і завантажити сертифікати за селектором.
     *
     * @param selector Селектор для пошука сертифікатів, getAttrName() повинен
     * повертати назву властивості сертифіката, по якій потрібно шукати.
     * @param verifyCert Ознака необхідності перевірки сертифікатів.
     * @return Масив сертифікатів.
     * @throws CCX509CertificateLoadException
     * @throws CCX509CertificateNotValidException
     * @throws CCX509Exception
     */
    private synchronized CCX509Certificate[] loadCertificateBySel(
            CCX509CertificateSelector selector,
            boolean verifyCert)
            throws CCX509CertificateLoadException,
            CCX509CertificateNotValidException,
            CCX509Exception {
        verify_context_state();

        CCX509Certificate certs[];
        // Selectors on subject or authority key identifiers load exactly one certificate by that
        // identifier. All other attributes go through loadActiveCertificates.
        if (selector.getAttrName().equals("x509subjectKeyIdentifier")
                || selector.getAttrName().equals("x509authorityKeyIdentifier")) {
            certs = new CCX509Certificate[1];
            certs[0] = cert_mgr.loadCertificate(
                    new KeyIdentifier(selector.getAttrBinaryValue()));
        } else {
            certs = cert_mgr.loadActiveCertificates(selector);
        }

        if (verifyCert) {
            Date today = new Date();
            CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
            CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.ANY;
            // Every certificate is validated at the current time. The first failure throws, so no
            // partial array is returned.
            for (CCX509Certificate cert : certs) {
                CertificationPath certPath = pathBuilder.buildPath(cert);
                CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
                pathValidator.validate(op, certPath, today);
            }
            return certs;
        } else {
            return certs;
        }
    }

    /**
     * Шукати і завантажити сертифікати за селектором з перевіркою на дату.
     *
     * @param selector Селектор
     * @param verifyCert Ознака необхідності перевірки сертифікатів
     * @param date Дата перевірки; null - поточна дата
     * @return Масив сертифікатів
     * @throws CCX509CertificateLoadException
     * @throws CCX509CertificateNotValidException
     * @throws CCX509Exception
     */
    public synchronized CCX509Certificate[] loadCertificate(
            CCX509CertificateSelector selector,
            boolean verifyCert,
            Date date)
            throws CCX509CertificateLoadException,
            CCX509CertificateNotValidException,
            CCX509Exception {
        verify_context_state();

        CCX509Certificate certs[];
        if (selector.getAttrName().equals("x509subjectKeyIdentifier")
                || selector.getAttrName().equals("x509authorityKeyIdentifier")) {
            certs = new CCX509Certificate[1];
            certs[0] = cert_mgr.loadCertificate(
                    new KeyIdentifier(selector.getAttrBinaryValue()));
        } else {
            certs = cert_mgr.loadActiveCertificates(selector);
        }

        if (verifyCert) {
            // The date is used only when verifyCert is true. A null date means now.
            if (date == null) {
                // Сегодня
                date = new Date();
            }
            CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
            CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.ANY;
            for (CCX509Certificate cert : certs) {
                CertificationPath certPath = pathBuilder.buildPath(cert);
                CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
                pathValidator.validate(op, certPath, date);
            }
            return certs;
        } else {
            return certs;
        }
    }

    /**
     * Шукати і завантажити сертифікати за селектором.
     *
     * @param selector Селектор
     * @param verifyCert Ознака необхідності перевірки сертифікатів
     * @return Масив сертифікатів
     * @throws CCX509CertificateLoadException
     * @throws CCX509CertificateNotValidException
     * @throws CCX509Exception
     */
    public synchronized CCX509CertificateInfo[] loadCertificate(
            CCX509CertificateSelector selector,
            boolean verifyCert)
            throws CCX509CertificateLoadException,
            CCX509CertificateNotValidException,
            CCX509Exception {
        verify_context_state();

        CCX509Certificate[] certs;
        certs = loadCertificateBySel(selector, verifyCert);

        return certs;
    }

    /**
     * Шукати і завантажити сертифікати за селектором з фільтрацією.
     *
     * @param selector Селектор
     * @param verifyCert Ознака необхідності перевірки сертифікатів
     * @param filter Фільтр; null - без фільтрації
     * @return Масив сертифікатів
     * @throws CCX509CertificateLoadException
     * @throws CCX509CertificateNotValidException
     * @throws CCX509Exception
     */
    public synchronized CCX509CertificateInfo[] loadCertificate(
            CCX509CertificateSelector selector,
            boolean verifyCert,
            /*@Nullable*/
            Predicate<CCX509CertificateInfo> filter)
            throws CCX509CertificateLoadException,
            CCX509CertificateNotValidException,
            CCX509Exception {
        verify_context_state();

        CCX509Certificate[] foundCerts;
        foundCerts = loadCertificateBySel(selector, verifyCert);

        CCX509CertificateInfo[] certs;
        // Filtering keeps the order of the found certificates. A null filter returns the array
        // found by the selector as is.
        if (filter != null) {
            ArrayList<CCX509CertificateInfo> list = new ArrayList<>();
            for (int i = 0; i < foundCerts.length; i++) {
                if (filter.test(foundCerts[i])) {
                    list.add(foundCerts[i]);
                }
            }
            certs = new CCX509CertificateInfo[list.size()];
            certs = list.toArray(certs);
            return certs;
        } else {
            return foundCerts;
        }
    }

    /**
     * Шукати і завантажити сертифікат у DER-кодуванні.
     *
     * @param selector Селектор для пошуку сертифікатів.
     * @return DER-кодування першого знайденого сертифіката.
     * @throws CCX509CertificateLoadException
     * @throws CCX509CertificateNotValidException
     * @throws CCX509Exception
     */
    public synchronized byte[] loadCertificateRaw(
            CCX509CertificateSelector selector)
            throws CCX509CertificateLoadException,
            CCX509CertificateNotValidException,
            CCX509Exception {
        verify_context_state();

        CCX509Certificate certs[];
        certs = loadCertificateBySel(selector, false);
        if (certs != null) {
            // Only the first certificate found is returned.
            return certs[0].getCertificate().getDEREncoded();
        } else {
            return null;
        }
    }

    /**
     * Загрузить сертификат по идентификатору сертификата.
     *
     * @param certId Идентификатор сертификата
     * @return Сертификат
     * @throws CCX509CertificateLoadException
     */
    public CCX509CertificateInfo loadCertificate(
            CertificateIdentifierInfo certId)
            throws CCX509CertificateLoadException {
        verify_context_state();
        CCX509Certificate cert = cert_mgr.loadCertificate(
                (CertificateIdentifier) certId);
        return cert;
    }

    /**
     * Получить данные запроса на сертификат (в DER)
     *
     * @return Запрос на сертификат
     */
    public byte[] getCertificationRequest() {
        verify_context_state();
        CCX509CertificationRequestInfo info
                = media_provider.get_certification_request(KeyType.SIGNATURE);
        if (info == null) {
            return null;
        }
        return info.get_bytes();
    }

    /**
     * <p>
     * Получить запрос на сертификат ключа цифровой подписи.
     * </p>
     *
     * @return Запрос на сертификат
     */
    public CCX509CertificationRequestInfo get_certification_request() {
        verify_context_state();
        return media_provider.get_certification_request(KeyType.SIGNATURE);
    }

    /**
     * <p>
     * Получить запрос на сертификат.
     * </p>
     *
     * @param keyType Тип действующего ключа.
     * @return Запрос на сертификат.
     */
    public CCX509CertificationRequestInfo getCertificationRequest(KeyType keyType) {
        verify_context_state();
        return x509Mgr.getCertificationRequest(keyType);
    }

    /**
     * <p>
     * Обработать запрос на сертификат.
     * </p>
     *
     * @param requestBytes Массив DER-байт, содержащий запрос на сертификат.
     * @return Запрос на сертификат ключа цифрового подписи или протокола обмена
     * ключами Диффи-Хеллмана.
     * @throws CCX509InvalidFormatException Неверный формат запроса.
     */
    public static CCX509CertificationRequestInfo openCertificationRequest(byte[] requestBytes)
            throws CCX509InvalidFormatException {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(requestBytes)) {
            return openCertificationRequest(bis);
        } catch (IOException e) {
            throw new CCX509InvalidFormatException("Помилка у форматі запиту на сертифікацію: "
                    + e.getLocalizedMessage(), e);
        }

    }

    /**
     * <p>
     * Обработать запрос на сертификат.
     * </p>
     *
     * @param is Входящий поток байт, содержащий запрос на сертификат.
     * @return Запрос на сертификат ключа цифрового подписи или протокола обмена
     * ключами Диффи-Хеллмана.
     * @throws CCX509InvalidFormatException
     * @throws java.io.IOException
     */
    public static CCX509CertificationRequestInfo openCertificationRequest(InputStream is)
            throws CCX509InvalidFormatException, IOException {
        try (ASN1InputStream ais = new ASN1InputStream(is)) {
            ASN1Sequence seq;
            DERObject derObj = ais.readObject();
            // The top-level object must be an ASN.1 SEQUENCE. An empty stream (readObject returns
            // null) is refused the same way.
            if (derObj == null || !(derObj instanceof ASN1Sequence)) {
                throw new CCX509InvalidFormatException("Неприпустимий формат запиту на сертифікацію.");
            }
            seq = (ASN1Sequence) derObj;
            try {
                // A two-element SEQUENCE starting with an OID is read as RegisteredCertRequest.
                // Any other SEQUENCE is parsed as PKCS#10, and parser IllegalArgumentException
                // becomes a format exception.
                if (seq.size() == 2 && seq.getObjectAt(0) instanceof DERObjectIdentifier) {
                    return RegisteredCertRequest.getInstance(seq);
                } else {
                    return PKCS10CertificateRequest.getInstance(seq);
                }
            } catch (IllegalArgumentException ex) {
                throw new CCX509InvalidFormatException(
                        "Неприпустимий формат запиту на сертифікацію: " + ex.getLocalizedMessage(), ex);
            }
        }
    }

    /**
     * <p>
     * Получить запросы на выпуск сертификатов.
     * </p>
     *
     * @return Набор запросов на выпуск сертификатов.
     */
    public Collection<CCX509CertificationRequestInfo> getCertificationRequests() {
        verify_context_state();
        return x509Mgr.getCertificationRequests();
    }

    /**
     * <p>
     * Проверить, необходимо ли менять действующие ключи.
     * </p>
     *
     * @param maxDaysTillExpiration Количество дней до окончания срока действия
     * @return True - если нужна генерация нового ключа подписи, иначе False
     */
    public synchronized boolean isKeyChangedNeeded(int maxDaysTillExpiration) {
        verify_context_state();
        // Only the signing key is checked, with no look at the key agreement key.
        return isKeyGenerationRequired(KeyType.SIGNATURE, maxDaysTillExpiration);
    }

    /**
     * Сменить действующие ключи
     *
     * @param forceKeyChange Примусовая смена ключей.
     * @return Запрос на сертификат
     * @throws CCX509Exception Общая ошибка
     */
    public synchronized byte[] changeKey(boolean forceKeyChange)
            throws CCX509Exception {
        verify_context_state();

        // Если носитель только для чтения
        if (media_provider.getFeatures().contains(KeyMediaProviderFeature.READ_ONLY)) {
            return null;
        }

        generateNewKey(KeyType.SIGNATURE);
        CCX509CertificationRequestInfo requestInfo = getCertificationRequest(KeyType.SIGNATURE);
        if (requestInfo == null) {
            return null;
        }
        return requestInfo.get_bytes();
    }

    /**
     * <p>
     * Сгенерировать новый действующий ключ подписи или протокола
     * Диффи-Хеллмана.
     * </p>
     *
     * @param keyType - Тип ключа
     * @throws CCX509NoActiveKeyException
     * @throws CCX509CertificateLoadException
     * @throws CCX509CreateCertRequestException
     * @throws CCX509CertificateNotYetValidException
     * @throws CCX509CertificateExpiredException
     * @throws CCX509Exception
     */
    public void generateNewKey(KeyType keyType)
            throws CCX509NoActiveKeyException,
            CCX509CertificateLoadException,
            CCX509CreateCertRequestException,
            CCX509CertificateNotYetValidException,
            CCX509CertificateExpiredException,
            CCX509Exception {
        verify_context_state();
        x509Mgr.generateNewKey(keyType);
    }

    /**
     * <p>
     * Проверить, необходима ли генерация ключа.
     * </p>
     *
     * @param keyType Тип ключа
     * @param maxDaysTillExpiration Количество дней до окончания срока действия
     * @return True - если нужна генерация нового ключа, иначе False
     */
    public boolean isKeyGenerationRequired(KeyType keyType, int maxDaysTillExpiration) {
        verify_context_state();
        return x509Mgr.isKeyGenerationRequired(keyType, maxDaysTillExpiration);
    }

    /**
     * <p>
     * Ввести в действие ожидающие ключи.
     * </p>
     *
     * @return Результат выполнения.
     */
    public synchronized boolean actualizeNewKeys() {
        verify_context_state();
        String method_name = "actualizeKeys";
        boolean result;
        try {
            // Failures are logged and reported as false, never thrown, because this also runs
            // during construction.
            result = x509Mgr.activatePendingKeys();
        } catch (CCX509Exception e) {
            DebugHelper.println(e);
            DebugHelper.println(method_name, "Ошибка ввода в действие ключей.");
            result = false;
        }
        return result;
    }

    /**
     * Включить режим регистрации
     *
     * @param enable Признак включения режима регистрации
     * @return Признак включения режима регистрации
     */
    public static boolean enableDebug(boolean enable) {
        return DebugHelper.enableDebug(enable);
    }

    /**
     * Включить или выключить проверку параметров алгоритма цифровой подписи
     * и открытого ключа.
     *
     * @param enable Признак включения режима проверки.
     */
    public void enable_crypto_parameters_verification(boolean enable) {
        verify_context_state();
        // These settings are static, so they apply to every context in the JVM, not just this one.
        DSTU4145ValidationParameters.setValidateAlgorithmParameters(enable);
        DSTU4145ValidationParameters.setValidatePublicKey(enable);
        DSTU4145BinaryField.verify_parameters = enable;
    }

    /**
     * Читання підписаного цифровим підписом документу.
     *
     * @param document Потік з документом.
     * @throws CCX509Exception
     * @return Підписаний документ
     */
    public SignedDocument open_signed_document(InputStream document) throws CCX509Exception {
        verify_context_state();
        return SignedDocumentImpl.open(x509Mgr, document);
    }

    /**
     * Читання підписаного цифровим підписом документу.
     *
     * @param document_bytes Документ.
     * @throws CCX509Exception
     * @return Підписаний документ
     */
    public SignedDocument open_signed_document(byte[] document_bytes) throws CCX509Exception {
        verify_context_state();
        return SignedDocumentImpl.open(x509Mgr, document_bytes);
    }

    /**
     * Создать документ для подписания.
     *
     * @param content Документ.
     * @return Начатый подписанный документ.
     */
    public SignedDocument create_signed_document(byte[] content) {
        verify_context_state();
        return SignedDocumentImpl.create(x509Mgr, content);
    }

    /**
     * Создать документ для подписания.
     *
     * @param encap_content_type Тип содержимого.
     * @param encap_content Содержимое.
     * @return Начатый подписанный документ.
     */
    public SignedDocument create_signed_document(
            ASN1ObjectIdentifier encap_content_type,
            byte[] encap_content) {
        verify_context_state();
        return SignedDocumentImpl.create(
                x509Mgr, encap_content_type, encap_content);
    }

    /**
     * Закрыть контекст. После вызова этого метода данный контекст нельзя
     * использовать.
     */
    @Override
    public void close() {
        // x509Mgr is closed but not set to null, so a second close calls its close again. Every
        // other field is cleared, and context_closed makes later calls fail through
        // verify_context_state.
        if (x509Mgr != null) {
            x509Mgr.close();
        }
        if (tsa_provider != null) {
            tsa_provider.close();
        }

        cert_mgr = null;
        tsa_provider = null;
        active_certificate = null;
        cipherGamma = null;
        cipherKeyGen = null;
        cipherMac = null;
        cipherSblock = null;
        cipherSessionKey = null;
        hasher = null;
        media_provider = null;
        proxy = null;
        secure_random = null;
        sign_engine = null;
        timeStamp = null;
        config = null;
        keyContainerIo = null;
        context_closed = true;
    }
    
    /**
     * Adds certificates to context; CA certificates are added as trusted anchors.
     *
     * @param certList Certificates
     */
    private void initLoadCACertificateChain(Collection<? extends CCX509Certificate> certList) {
        for (CCX509Certificate cert : certList) {
            // CA certificates are added as trusted anchors and all others as ordinary
            // certificates. In both cases nothing is added permanently, and a failure on one
            // certificate is logged without stopping the rest.
            boolean trustedAnchor = cert.isCA();
            try {
                addCertificate(cert, trustedAnchor, false);
            } catch (CCX509Exception | IOException e) {
                DebugHelper.println("Error adding certificate: " + e.getLocalizedMessage());
                DebugHelper.println(e);
            }
        }
    }

    /**
     * Loads certificates from input stream and adds them to context.
     *
     * @param is Input stream
     */
    private void initLoadCACertificateChain(InputStream is) {
        // A LinkedHashSet drops duplicates while keeping the order in which the stream listed
        // them.
        Set<CCX509Certificate> certList = new LinkedHashSet<>();
        try {
            certList.addAll(CertificateListFactory.getInstance(is, CertificateListType.UNKNOWN));
            initLoadCACertificateChain(certList);
        } catch (IOException e) {
            DebugHelper.println("Error loading certificates from input stream: " + e.getLocalizedMessage());
            DebugHelper.println(e);
        }
    }

    /**
     * Loads certificate chain from certificate source. See {@link CCX509Config#getCertificateSource() }.
     */
    private void initLoadCACertificateChain() {
        // Accepted sources are a URL string, an InputStream, a byte array or a Collection.
        // Elements of a Collection that are not CCX509Certificate are skipped, and a source of any
        // other type is ignored without a message.
        Object obj = config.getCertificateSource();
        if (obj == null) {
            return;
        }
        if (obj instanceof String) {
            String urlStr = (String) obj;
            try {
                URL url = new URL(urlStr);
                // A stream opened from a URL is closed here. A stream supplied directly as the
                // source is read but left open for its owner to close.
                try (InputStream is = url.openStream()) {
                    initLoadCACertificateChain(is);
                } catch (IOException e) {
                    DebugHelper.println("Error loading certificates from certificate source URL: " + e.getLocalizedMessage());
                    DebugHelper.println(e);
                }
            } catch (MalformedURLException e) {
                DebugHelper.println("Invalid certificate source URL: " + e.getLocalizedMessage());
                DebugHelper.println(e);
            }
        } else if (obj instanceof InputStream) {
            InputStream is = (InputStream) obj;
            initLoadCACertificateChain(is);
        } else if (obj instanceof byte[]) {
            InputStream is = new ByteArrayInputStream((byte[]) obj);
            initLoadCACertificateChain(is);
        } else if (obj instanceof Collection) {
            // A HashSet drops duplicate certificates but does not keep the collection's order.
            Set<CCX509Certificate> certList = new HashSet<>();
            Collection<?> coll = (Collection<?>) obj;
            for (Object o : coll) {
                if (o instanceof CCX509Certificate) {
                    certList.add((CCX509Certificate) o);
                }
            }
            initLoadCACertificateChain(certList);
        }
    }

    /**
     * Добавление сертификата в список загруженных сертификатов.
     *
     * @param cert Новый сертификат.
     */
    public void addCertificate(CCX509CertificateInfo cert) {
        verify_context_state();
        // The argument must be a CCX509Certificate. It is added as an ordinary, non-anchor
        // certificate.
        cert_mgr.add_certificate((CCX509Certificate) cert);
    }

    /**
     * Adds certificate from input stream to context.
     * @param is Поток с сертификатом
     * @return Определенный сертификат.
     * @throws java.security.cert.CertificateParsingException Ошибка разбора сертификата.
     */
    public CCX509CertificateInfo addCertificate(InputStream is)
            throws CertificateParsingException {
        verify_context_state();

        CCX509Certificate cert = CCX509Certificate.getInstance(is);

        if (DebugHelper.debugging()) {
            DebugHelper.println(X509CertHelper.getCertNamesSerialKeyIdValidityText(cert));
            DebugHelper.println("--------------------------");
        }
        cert_mgr.add_certificate(cert);

        return cert;
    }

    /**
     * Adds certificate from input stream to context.
     * @param is Поток с сертификатом
     * @param trustedAnchor Если true, то добавляемый сертификат
     * является доверенным сертификатом CA.
     * @param addPermanently Добавить сертификат в постоянное хранилище.
     * @return Определенный сертификат.
     * @throws java.security.cert.CertificateParsingException
     * @throws CCX509Exception
     */
    public CCX509CertificateInfo addCertificate(InputStream is, boolean trustedAnchor, boolean addPermanently)
            throws CertificateParsingException, CCX509Exception {
        verify_context_state();

        CCX509Certificate cert = CCX509Certificate.getInstance(is);

        if (DebugHelper.debugging()) {
            DebugHelper.println(String.format("Adding %s certificate:", trustedAnchor ? "trustedAnchor" : ""));
            DebugHelper.println(X509CertHelper.getCertNamesSerialKeyIdValidityText(cert));
            DebugHelper.println("--------------------------");
        }
        // Trusted anchors go to the key media, where addPermanently decides whether they are
        // stored. For ordinary certificates addPermanently is ignored.
        if (trustedAnchor) {
            get_key_media_provider().addCertificate(cert, addPermanently);
        } else {
            cert_mgr.add_certificate(cert);
        }
        return cert;
    }

    /**
     * Adds certificates from input stream to context.
     * The stream may be in any format supported by {@link CertificateListFactory}.
     * @param is Поток с сертификатами
     * @param trustedAnchor Если true, то добавляемые сертификаты
     * являются доверенными сертификатами CA.
     * @param addPermanently Добавить сертификаты в постоянное хранилище.
     * @return Список загруженных сертификатов
     * @throws IOException
     * @throws CCX509Exception
     */
    public Set<? extends CCX509CertificateInfo> addCertificates(InputStream is, boolean trustedAnchor, boolean addPermanently)
            throws IOException, CCX509Exception {
        verify_context_state();

        // Duplicates in the stream are dropped while their order is kept. The returned set holds
        // what was added.
        Set<CCX509Certificate> certList = new LinkedHashSet<>();
        certList.addAll(CertificateListFactory.getInstance(is, CertificateListType.UNKNOWN));
        for (CCX509Certificate cert : certList) {
            if (DebugHelper.debugging()) {
                DebugHelper.println(String.format("Adding %s certificate:", trustedAnchor ? "trustedAnchor" : ""));
                DebugHelper.println(X509CertHelper.getCertNamesSerialKeyIdValidityText(cert));
                DebugHelper.println("--------------------------");
            }
            if (trustedAnchor) {
                x509Mgr.getKeyMedia().addCertificate(cert, addPermanently);
            } else {
                x509Mgr.getCertManager().add_certificate(cert);
            }
        }
        return certList;
    }

    /**
     * Добавляет сертификат в контекст.
     *
     * @param certInfo Информация о сертификате
     * @param trustedAnchor Если true, то добавляемый сертификат
     * является доверенным сертификатом CA.
     * @param addPermanently Добавить сертификат в постоянное хранилище.
     * @throws IOException
     * @throws CCX509Exception Ошибка добавления сертификата.
     */
    public void addCertificate(CCX509CertificateInfo certInfo, boolean trustedAnchor, boolean addPermanently)
            throws IOException, CCX509Exception {
        verify_context_state();
        CCX509Certificate cert = (CCX509Certificate) certInfo;

        if (DebugHelper.debugging()) {
            DebugHelper.println(String.format("Adding %s certificate:", trustedAnchor ? "trustedAnchor" : ""));
            DebugHelper.println(X509CertHelper.getCertNamesSerialKeyIdValidityText(cert));
            DebugHelper.println("--------------------------");
        }
        if (trustedAnchor) {
            // Without key media a trusted anchor is added to the certificate manager as an
            // ordinary certificate, and addPermanently has no effect.
            KeyMediaProvider keyMedia = x509Mgr.getKeyMedia();
            if (keyMedia != null) {
                keyMedia.addCertificate(cert, addPermanently);
            } else {
                x509Mgr.getCertManager().add_certificate(cert);
            }
        } else {
            x509Mgr.getCertManager().add_certificate(cert);
        }
    }

    /**
     * Загрузка сертификатов из потока
     *
     * @param is Поток, содержащий сертификаты
     *
     * @return Коллекция сертификатов
     * @throws IOException
     */
    public static Set<? extends CCX509CertificateInfo> loadCertificates(InputStream is) throws IOException {
        // This needs no context, parses the stream in whatever format CertificateListFactory
        // detects, and drops duplicates while keeping order.
        Set<CCX509Certificate> certList = new LinkedHashSet<>();
        certList.addAll(CertificateListFactory.getInstance(is, CertificateListType.UNKNOWN));
        return certList;
    }
    
    /**
     * Создание зашифрированного конверта PKCS7EnvelopedData.
     * 
     * @param dataTypeOid OID, описывающий тип данных
     * @param plainData Данные для шифрования
     * @param recipientCerts Список сертификатов получателей
     * @param embedCertificates Нужно ли добавить сертификаты
     * @param embedCACertificates Нужно ли добавить сертификаты центров сертификации
     * @return Зашифрованный конверт
     * @throws CCX509CertificateLoadException
     * @throws CCX509CertificateNotValidException
     * @throws CCX509CipherException
     * @throws CCX509Exception
     * @throws java.lang.IllegalArgumentException
     */
    public byte[] createEnvelopedDocument(
            String dataTypeOid,
            byte[] plainData,
            Collection<? extends CCX509CertificateInfo> recipientCerts,
            boolean embedCertificates,
            boolean embedCACertificates
    ) throws CCX509CertificateLoadException,
            CCX509CertificateNotValidException,
            CCX509CipherException,
            CCX509Exception,
            IllegalArgumentException {
        verify_context_state();
        
        ASN1ObjectIdentifier contentType;
        try {
            // A null OID is passed on as a null content type. A malformed OID string raises
            // IllegalArgumentException naming the value.
            contentType = dataTypeOid == null ? null : new ASN1ObjectIdentifier(dataTypeOid);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(MessageFormat.format("Неприпустиме значення OID типу даних: {0}.", dataTypeOid), e);
        }

        ArrayList<CCX509Certificate> recipients = new ArrayList<>();
        // Each recipient is cast to CCX509Certificate, so any other CCX509CertificateInfo
        // implementation throws ClassCastException.
        for (CCX509CertificateInfo info : recipientCerts) {
            CCX509Certificate cert = (CCX509Certificate) info;
            recipients.add(cert);
        }

        PKCS7EnvelopeCreator p7;
        p7 = new PKCS7EnvelopeCreator(contentType, plainData,
                 x509Mgr, media_provider, recipients, embedCertificates, embedCACertificates);

        return p7.getEncoded();

    }

    /**
     * Создание зашифрованного конверта PKCS7EnvelopedData из потоков ввода и вывода.  Используется только для типа содержимого "data".
     *
     * @param dataTypeOid OID, описывающий тип данных
     * @param plainDataInputStream Open InputStream for plain data to be enrypted
     * @param encryptedDataOutputStream Open OutputStream for writing encrypted data
     * @param recipientCerts Список сертификатов получателей
     * @param embedCertificates Нужно ли добавить сертификаты
     * @param embedCACertificates Нужно ли добавить сертификаты центров сертификации
     * @return Зашифрованный конверт
     * @throws CCX509CertificateLoadException
     * @throws CCX509CertificateNotValidException
     * @throws CCX509CipherException
     * @throws CCX509Exception
     * @throws java.lang.IllegalArgumentException
     * @throws java.io.IOException
     */
    public byte[] createEnvelopedDocument(
            String dataTypeOid,
            InputStream plainDataInputStream,
            OutputStream encryptedDataOutputStream,
            Collection<? extends CCX509CertificateInfo> recipientCerts,
            boolean embedCertificates,
            boolean embedCACertificates
    ) throws CCX509CertificateLoadException,
            CCX509CertificateNotValidException,
            CCX509CipherException,
            CCX509Exception,
            IllegalArgumentException, IOException {

        verify_context_state();
        ASN1ObjectIdentifier contentType;
        try {
            contentType = dataTypeOid == null ? null : new ASN1ObjectIdentifier(dataTypeOid);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(MessageFormat.format("Неприпустиме значення OID типу даних: {0}.", dataTypeOid), e);
        }
        // The streaming form accepts only the CMS data type or null. Every recipient must be a
        // CCX509Certificate.
        if (contentType != null && !contentType.equals(CMSObjectIdentifiers.data)) {
            throw new IllegalArgumentException("Непідтримуваний тип даних.");
        }

        ArrayList<CCX509Certificate> recipients = new ArrayList<>();
        for (CCX509CertificateInfo info : recipientCerts) {
            CCX509Certificate cert = (CCX509Certificate) info;
            recipients.add(cert);
        }

        PKCS7EnvelopeCreator p7;
        p7 = new PKCS7EnvelopeCreator(plainDataInputStream, encryptedDataOutputStream,
                 x509Mgr, media_provider, recipients, embedCertificates, embedCACertificates);

        return p7.getEncoded();

    }

    /**
     * Открыть зашифрованный документ.
     *
     * @param documentStream Поток с документом
     * @return Зашифрованный документ
     * @throws CCX509InvalidFormatException
     */
    public EncryptedDocument openEncryptedDocument(
            /*@Nullable*/ InputStream documentStream)
            throws CCX509InvalidFormatException {

        verify_context_state();

        return PKCS7EnvelopedDocument.getInstance(
                x509Mgr, get_key_media_provider(), documentStream);
    }

    /**
     * Сгенерировать стартовый сертификат.
     *
     * @param keyType Тип ключа
     * @param certRequestParams Параметры сертификата
     * @param subjectKeyMediaIo Поток для хранения начального контейнера
     * @param password Пароль
     * @return Информация о сертификате
     * @throws CCX509ActionNotAllowedException
     * @throws CCX509CertificateNotValidException
     * @throws CCX509NoActiveKeyException
     * @throws CCX509Exception
     * @throws IOException
     */
    public CCX509CertificateInfo generateStartCertificate(
            final NewKeyType keyType,
            CertificateRequestParameters certRequestParams,
            /*@Nullable*/ CCX509KeyContainerIO subjectKeyMediaIo,
            /*@Nullable*/ String password
    ) throws CCX509ActionNotAllowedException,
            CCX509CertificateNotValidException,
            CCX509NoActiveKeyException,
            CCX509Exception,
            IOException {
        verify_context_state();

        // A new key media is created on subjectKeyMediaIo with the given password. This context's
        // key media and the new one are both handed to the generator.
        KeyMediaBase subjectKeyMedia
                = (KeyMediaBase) KeyMediaFactory.createNew(subjectKeyMediaIo, password);
        KeyMediaProvider subjectKeyMediaProvider = subjectKeyMedia.getKeyProvider();

        StartCertificateGenerator gen = new StartCertificateGenerator(
                get_key_media_provider(), subjectKeyMediaProvider,
                x509Mgr, certRequestParams);
        final CCX509CertificateInfo certInfo = gen.generateCertificate(keyType);
        // The new key and its certificates are written to subjectKeyMediaIo.
        subjectKeyMediaProvider.flush(true);

        return certInfo;
    }

    /**
     * Сформировать запрос на отзыв сертификата.
     *
     * @param certToRevoke Отзываемый сертификат
     * @param reasonCode Код причины отзыва
     * @param invalidityTime Время компрометации
     * @return Запрос на отзыв
     * @throws CCX509NoActiveKeyException
     * @throws CCX509ActionNotAllowedException
     * @throws CCX509Exception
     * @throws IllegalStateException
     */
    public byte[] revokeCertificate(CCX509CertificateInfo certToRevoke, int reasonCode,
            /*@Nullable*/ Date invalidityTime)
            throws CCX509NoActiveKeyException, CCX509ActionNotAllowedException, CCX509Exception, IllegalStateException {
        verify_context_state();

        byte[] request = x509Mgr.revokeCertificate(
                (CCX509Certificate) certToRevoke,
                reasonCode, invalidityTime);

        return request;
    }

    /**
     *
     * @return Ввод-вывод контейнера ключей
     */
    public CCX509KeyContainerIO getKeyContainerIO() {
        verify_context_state();
        return keyContainerIo;
    }

    /**
     *
     * @param keyType Тип ключа
     * @return Сертификаты личных ключей
     */
    /*@Nonnull*/
    public Set<? extends CCX509CertificateInfo> getPrivateKeysInfo(KeyType keyType) {
        verify_context_state();
        return x509Mgr.getPrivateKeys(keyType);
    }

    /**
     * Выбрать личный ключ.
     *
     * @param keyType Тип ключа
     * @param keyCertInfo Сертификат ключа
     */
    public void selectPrivateKey(KeyType keyType, /*@Nullable*/ CCX509CertificateInfo keyCertInfo) {
        verify_context_state();
        // A null certificate passes a null key identifier through to x509Mgr.
        KeyIdentifier keyId = keyCertInfo == null
                ? null
                : ((CCX509Certificate) keyCertInfo).getSubjectKeyId();
        x509Mgr.selectPrivateKey(keyType, keyId);
    }

    /**
     * Sets default trusted anchors.
     * @param trustedAnchorList
     */
    public static final void addTrustedAnchors(TrustedAnchorList trustedAnchorList)
    {
        // Static and process-wide: the anchors apply to every context, not only this one.
        TrustedAnchorMgr.setTrustedAnchors(trustedAnchorList);
    }
    
 
}
