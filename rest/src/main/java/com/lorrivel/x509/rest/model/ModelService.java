/*
 * Holds the service's shared state: settings read from config.properties and overridden by
 * command-line pairs, the named CA configurations with the active one, tickets, access tokens and
 * a scheduled watchdog that expires tickets. start() loads settings once, then the CA configs. It
 * then normalizes numeric options, loads trusted anchors, applies stored user preferences and
 * schedules the watchdog. stop() cancels the watchdog and drops tickets and tokens. Numeric
 * options are kept as strings in settings, and each getter parses them again, falling back to a
 * default. Crypto contexts get their options from getOptionsForX509CryptoContext, which merges the
 * chosen CA config with settings and with issuer certificates and OCSP-backed CA entries that are
 * fetched on first use and then cached.
 */
package com.lorrivel.x509.rest.model;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CertificateAuthorityConfig;
import com.lorrivel.ccx509.CertificateListType;
import com.lorrivel.ccx509.IITOcspCertificateSourceProperties;
import com.lorrivel.ccx509.TrustedAnchorListFactory;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.pkix.CertificateListFactory;
import com.lorrivel.x509.rest.common.core.EApplicationFeature;
import com.lorrivel.x509.rest.common.core.IAccessToken;
import com.lorrivel.x509.rest.common.core.IAccessTokenDescription;
import com.lorrivel.x509.rest.common.core.ICryptoContextFactory;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.INamedConfig;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.impl.AService;
import com.lorrivel.x509.rest.common.impl.Ticket;
import com.lorrivel.x509.rest.common.impl.X509CryptoContextFactory;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.OcspUrlMapper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.security.auth.x500.X500Principal;

/**
 * State lives in concurrent containers, atomics or volatile fields because it may be reached from
 * several threads while the watchdog runs on its own scheduler thread. start, stop, reinitWatchDog
 * and setWorkerThreadNumber(int) also synchronize on the instance.
 */
public class ModelService extends AService implements IModel
{
    
    /**
     * INSTANCE is built when getInstance1 first touches this class, and JVM class initialization
     * makes that construction happen once, even with concurrent callers.
     */
    private static class InstanceHolder
    {
        static final ModelService INSTANCE = new ModelService();
    }
    
    /**
     * Classpath resource read by start() through this class's own class loader.
     */
    final static String CONFIG_FILE = "config.properties";
    
    /**
     * Конфигурация ЦС для режима работы без ключей.
     */
    final static AtomicReference<INamedConfig> KEYLESS_CA_CONFIG = new AtomicReference<>();
    /**
     * Путь к пользовательским настройкам приложения.
     */
    final static String PREFERENCE_NODE = "/com/ciper/x509/sjwsa";
    /**
     * Время жизни Access-токена по умолчанию.
     */
    final static Integer ACCESS_TOKEN_UPTIME_DEFAULT = 180;
    /**
     * Минимально возможное время жизни Access-токена.
     */
    final static Integer MIN_ACCESS_TOKEN_UPTIME = 10;
    /**
     * Максимально возможное время жизни Access-токена.
     */
    final static Integer MAX_ACCESS_TOKEN_UPTIME = 1800;
    /**
     * Порт для запуска сервиса (по умолчанию).
     */
    final static Integer HTTPS_PORT_DEFAULT = 8081;
    /**
     * Количество рабочих потоков для обработки задач (по умолчанию).
     */
    final static Integer WORKER_THREAD_NUMBER_DEFAULT = 1;
    /**
     * Минимальное количество рабочих потоков для обработки задач.
     */
    final static Integer MIN_WORKER_THREAD_NUMBER = 1;
    /**
     * Максимальное количество рабочих потоков для обработки задач.
     */
    final static Integer MAX_WORKER_THREAD_NUMBER = 100;
    
    /**
     * Период запуска watchdog по умолчанию (в секундах).
     */
    public final static Integer WATCHDOG_PERIOD_DEFAULT          = 1800;
    
    /**
     * Количество обработанных билетов из коллекции tickets в рамках одной итерации (по умолчанию).
     */
    public final static Integer WATCHDOG_TICKET_PER_ITERATION_DEFAULT          = 1000;
    
    /**
     * Тайм-аут между итерациями обработки билетов WatchDog'ом (по умолчанию, в мс).
     */
    public final static Integer WATCHDOG_INTER_ITERATION_DELAY_DEFAULT          = 100;
    /**
     * Максимальное время жизни билета (по умолчанию, в сек.)
     */
    public final static Integer TICKET_TIME_TO_LIVE_DEFAULT = 3600;
    
    /**
     * Карта Билет ID => объект Билет.
     */
    final Map<String, ITicket> tickets = new ConcurrentHashMap<>();
    
    /**
     * Коллекция ID билетов, помеченных для удаления.
     */
    final Set<String> ticketsMarkedToBeDeleted = ConcurrentHashMap.newKeySet();
    
    /**
     * Настройки приложения.
     */
    final Properties settings = new Properties();
    
    /**
     * Хранилище Access-токенов.
     */
    final AccessTokenStore accessTokenStore = new AccessTokenStore();
    
    /**
     * Теневой поток для обработки билетов.
     */
    private final ScheduledExecutorService watchDogScheduler;
    /**
     * Handle of the scheduled watchdog task; replaced by reinitWatchDog and cancelled by stop,
     * both synchronized on the instance.
     */
    ScheduledFuture watchDogFuture;
    
    /**
     * Each lazy loader below has its own lock, so one slow network load does not block the others
     * or the instance monitor used by start and stop.
     */
    private final Object lockForIitCaCommonNameToOcsp = new Object();
    private final Object lockForCertificateAuthorityConfigs = new Object();
    private final Object lockForIssuerCertificates = new Object();
    private final Object lockForTrustedAnchorListLoading = new Object();
    
    /**
     * Карта ID конфигурации ЦС => конфигурация ЦС.
     */
    private final Map<String, INamedConfig> caConfigs = Collections.synchronizedMap(new LinkedHashMap<>());
    
    /**
     * ID текущей конфигурации ЦС (по умолчанию она берётся из настроек конфигурационного файла, которые переданы в приложение).
     */
    private final AtomicReference<String> activeCaConfigId = new AtomicReference<>();
    
    /**
     * Предикат, определяющий, имеет ли право запрос получить access-токен.
     */
    private final AtomicReference<Predicate<IAccessTokenDescription>> accessTokenApprover = new AtomicReference<>();
    
    /**
     * Запрещённые для использования опции приложения.
     */
    private final AtomicReference<Set<EApplicationFeature>> deniedApplicationFeatures = new AtomicReference<>(Collections.unmodifiableSet(Collections.emptySet()));
    
    /**
     * Флаг работы с пустым выделенным контекстом КС (при истине используется конфигурация ЦС без ключей).
     */
    private final AtomicBoolean emptyCryptoContextFlag = new AtomicBoolean(false);
    
    /**
     * Пароль доступа к хранилищу ключей.
     */
    private volatile String keyStorePassword = "";
    /**
     * Путь к хранилищу ключей.
     */
    private volatile String keyStore = "";
    
    /**
     * Путь к пользовательскому сертификату (для работы со сменными носителями)
     */
    private volatile String keyCertificate = "";
    
    /**
     * Параметры, переданные в командной строке.
     * Имеют приоритет перед параметрами из файла конфигурации.
     */
    private volatile Map<String, String> commandLineProperties = new HashMap<>();
    
    private volatile Map<String, String> iitCaCommonNameToOcsp;
    
    /**
     * Сертификаты ЦС, составляющие цепочку доверия.
     */
    private volatile Collection<? extends CCX509Certificate> issuerCertificates;
    
    /**
     * Сетевые данные центров сертификации.
     */
    private volatile Collection<CertificateAuthorityConfig> certificateAuthorityConfigs;
    
    public static ModelService getInstance1()
    {
        return InstanceHolder.INSTANCE;
    }
    
    /**
     * Sets up only what does not depend on config.properties, so it can run before start().
     */
    protected ModelService()
    {
        super("modelService");
        CaConfig keyLessCaConfig = new CaConfig();
        // The result of load is ignored, so KEYLESS_CA_CONFIG is set even if the resource cannot
        // be read.
        keyLessCaConfig.load("ca/ca-keyless.properties");
        this.setKeylessCaConfig(keyLessCaConfig);
        // When ResourceHelper invokes this listener, the new language is written to user
        // preferences so the next start can restore it.
        ResourceHelper.getInstance().addLocaleChangeListener(e -> this.localizationRoutine());
        // A single-thread scheduler means watchdog runs never overlap.
        this.watchDogScheduler = Executors.newSingleThreadScheduledExecutor();
    }
    
    
    /**
     * Must run after settings are loaded. caConfigList holds comma-separated resource names, and a
     * config is added only if its load returns true. The first one added becomes active, because
     * addCaConfig sets the active id only while it is null. Names are not trimmed, so
     * "a.properties, b.properties" passes " b.properties" with a leading space.
     */
    private void loadCaConfigs() {
        String caConfigListStr = settings.getProperty("caConfigList", "");
        List<String> caConfigList = Arrays.asList(caConfigListStr.split(","));
        for (String config : caConfigList) {
            CaConfig cc = new CaConfig();
            if (cc.load(config)) {
                this.addCaConfig(cc);
            }
        }
    }
    
    /**
     * Stores only the language code; applyUserPreferences later pairs it with the UA country.
     */
    private void localizationRoutine()
    {
        Locale locale = ResourceHelper.getInstance().getLocale();
        Preferences pref = Preferences.userRoot().node(PREFERENCE_NODE);
        pref.put("language", locale.getLanguage());
    }
    
    
    private void loadIitCaCommonNameToOcspMap() {
        
        synchronized (lockForIitCaCommonNameToOcsp) {
        
            try {
                URL url = new URL(settings.getProperty("iitCaConfigUrl"));
                URLConnection urlConnection = url.openConnection();
                // Timeouts are in milliseconds: 10 s to connect and 30 s between reads.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(30000);
                InputStream is = urlConnection.getInputStream();
                JsonReader jr = Json.createReader(is);
                JsonArray iitCa = jr.readArray();
                Map<String, String> caToOcspMap = new HashMap<>();
                iitCa.forEach(s -> {
                    JsonObject job = (JsonObject) s;
                    JsonArray commonNames = job.getJsonArray("issuerCNs");
                    String ocspUrl = "http://" + job.getString("ocspAccessPointAddress");
                    // toString of a JSON string value keeps its surrounding quotes, which is why
                    // getCertificateAuthorityConfigs wraps names in quotes before looking them up.
                    commonNames.forEach(s1 -> caToOcspMap.put(s1.toString(), ocspUrl));
                });
                this.iitCaCommonNameToOcsp = Collections.unmodifiableMap(caToOcspMap);
            }
            catch (Exception e) {
                this.iitCaCommonNameToOcsp = Collections.unmodifiableMap(Collections.emptyMap());
                // A stack trace is printed only for an exception without a message; the logged
                // error itself carries no exception details.
                if (e.getMessage() == null) {
                    e.printStackTrace();
                }
                LoggerHelper.getLogger().error("Помилка читання налаштувань АЦСК/КНЕДП ІТТ. Перевірка електронних підписів без сертифіката підписанта недоступна.");
            }
            
        }
        
    }
    
    /**
     * Вызывается однократно при старте приложения.
     */
    private void applyUserPreferences()
    {
        Preferences pref = getUserPreferencesNode();
        // A language stored in user preferences overrides the language setting, which defaults to
        // uk; the country is always UA.
        String language = settings.getProperty("language", "uk");
        language = pref.get("language", language);
        Locale locale = new Locale(language,"UA");
        ResourceHelper.getInstance().setLocale(locale);
        
        String currentActiveConfigId = this.activeCaConfigId.get();
        // A stored caConfigId is applied only if loadCaConfigs loaded that id; otherwise the first
        // loaded config stays active. This check depends on loadCaConfigs having run first.
        String configId = pref.get("caConfigId", currentActiveConfigId);
        if (caConfigs.containsKey(configId)) {
            this.activeCaConfigId.set(pref.get("caConfigId", currentActiveConfigId));
        }

    }
    
    /**
     * Применяет отдельные параметры конфигурационного файла.
     */
    protected void applyConfigFileProperties()
    {
        // The string setters parse and clamp, so afterwards settings hold normalized numbers. For
        // example, a workerThreadNumber of 500 is stored as 100, and a missing httpsPort as 8081.
        this.setAccessTokenUptime(this.settings.getProperty("accessTokenUptime", ""));
        this.setHttpsPort(this.settings.getProperty("httpsPort", ""));
        this.setWorkerThreadNumber(this.settings.getProperty("workerThreadNumber", ""));
        // Network fetch of the trusted anchors; see loadTrustedAnchorList.
        this.loadTrustedAnchorList();
    }
    
    /**
     * Starts from four features that are always offered. It adds key-change features when the key
     * generation proxy parses as a URL, and the proxy feature when the current CA config enables a
     * proxy. It adds signing or encryption features when the crypto context reports the matching
     * certificate feature. Denied features are removed last, so a denial overrides every grant.
     * Example: with no proxies and only CERT_SIGNATURE_INFO_OPT passed in, the result is the four
     * base features plus DS_CREATE_OPT and CERT_SIGNATURE_INFO_OPT.
     */
    @Override
    public Set<? extends EApplicationFeature> getApplicationFeatures(Set<? extends EApplicationFeature> aCryptoContextFeatures)
    {
        Set<EApplicationFeature> features = EnumSet.of(EApplicationFeature.DS_VERIFY_OPT,
                                                        EApplicationFeature.TS_CREATE_OPT,
                                                        EApplicationFeature.TS_VERIFY_OPT,
                                                        EApplicationFeature.IIT_KEYS_OPT);
        
        if (this.getKeyGenerationProxy().isPresent()) {
            features.add(EApplicationFeature.START_KEYS_CHANGE_OPT);
            features.add(EApplicationFeature.KEYS_CHANGE_OPT);
            features.add(EApplicationFeature.KEYS_GENERATION_OPT);
        }
        if (this.getProxy().isPresent()) {
            features.add(EApplicationFeature.HTTP_PROXY_OPT);
        }
        if (aCryptoContextFeatures.contains(EApplicationFeature.CERT_SIGNATURE_INFO_OPT)) {
            features.add(EApplicationFeature.DS_CREATE_OPT);
            features.add(EApplicationFeature.CERT_SIGNATURE_INFO_OPT);
        }
        if (aCryptoContextFeatures.contains(EApplicationFeature.CERT_KEYAGREEMENT_INFO_OPT)) {
            features.add(EApplicationFeature.CERT_KEYAGREEMENT_INFO_OPT);
            features.add(EApplicationFeature.DECRYPT);
            features.add(EApplicationFeature.ENCRYPT);
        }
        features.removeAll(this.getDeniedApplicationFeatures());
        return features;
    }
    
    @Override
    public Preferences getUserPreferencesNode()
    {
        return Preferences.userRoot().node(PREFERENCE_NODE);
    }
    
    /**
     * The ticket is keyed by the string form of its context id; saving under an existing id
     * replaces the earlier entry.
     */
    @Override
    public void saveTicket(ITicket aTicket)
    {
        this.checkInternalState();
        tickets.put(aTicket.getContext().getId().toString(), aTicket);
    }
    
    /**
     * Если WatchDog включен, то дополнительно проверяется TTL билета;
     * просроченный билет в этом случае не возвращается.
     * @param aUuid ID запрашиваемого Билета.
     * @return Билет, либо null, если билет не найден или просрочен.
     */
    @Override
    public ITicket getTicket(String aUuid)
    {
        this.checkInternalState();
        ITicket t = tickets.getOrDefault(aUuid, null);
        // An outdated ticket is only hidden here and stays in the map until a watchdog run removes
        // it.
        if (t != null && this.isWatchDogEnabled() && Ticket.isOutdated(t, this.getTicketToLive())) {
            return null;
        }
        return t;
    }
    
    /**
     * Runs cleanUp on the ticket's context before removing it. Returns the removed ticket, or null
     * for an unknown id; the watchdog deletes through this method too.
     */
    @Override
    public ITicket deleteTicket(String aUuid)
    {
        this.checkInternalState();
        if (tickets.containsKey(aUuid)) {
            tickets.get(aUuid).getContext().cleanUp();
            return tickets.remove(aUuid);
        }
        return null;
    }
    
    /**
     * Returns null in two cases: no approver has been registered (logged as a warning), or the
     * approver rejects the description. Otherwise the store receives the caller's limit and the
     * uptime currently held in settings.
     */
    @Override
    public String createAccessToken(int aLimit, IAccessTokenDescription aAccessTokenDescription)
    {
        this.checkInternalState();
        if (accessTokenApprover.get() == null) {
            String message = ResourceHelper.getInstance().getLocalizedString(ModelService.class, "dsHandlerDontSet");
            LoggerHelper.getLogger().warn(message);
            return null;
        }
        if (!accessTokenApprover.get().test(aAccessTokenDescription)) {
            return null;
        }
        return this.accessTokenStore.createAccessToken(aLimit, getAccessTokenUptime());
    }
    
    @Override
    public IAccessToken getAccessToken(String aUuid)
    {
        this.checkInternalState();
        return this.accessTokenStore.getAccessToken(aUuid);
    }

    /**
     * Builds a new factory on each call from the current CA config, which is the keyless one while
     * the empty-context flag is set, plus the key store path and password given through the
     * setters. With the flag off and no config ever added, getCurrentCaConfig returns null and
     * getId throws NullPointerException.
     */
    @Override
    public ICryptoContextFactory getCryptoContextFactory()
    {
        return X509CryptoContextFactory.createInstance(this.getOptionsForX509CryptoContext(this.getCurrentCaConfig().getId()), this.keyStore, this.keyStorePassword);
    }
    
    /**
     * Translates one CA config into the option names the X509 crypto context uses, then adds
     * options driven by settings and fixed ones. An id not in caConfigs, such as the keyless
     * config's id unless it was also added, falls back to KEYLESS_CA_CONFIG. Copied keys are
     * skipped when absent, except IgnoreCertificateOcsp (default false),
     * enable_revocation_check_on_init (default true) and useProxyServer (default false), which are
     * always set.
     */
    @Override
    public Properties getOptionsForX509CryptoContext(String aCaConfigId) {
        Properties optionsForX509 = new Properties();
        INamedConfig caConfig
                = caConfigs.getOrDefault(aCaConfigId, KEYLESS_CA_CONFIG.get());
        Properties caConfigProp = caConfig.getConfig();
        
        //берём данные для подключения к ldap и добавляем в общий список параметров
        if (caConfigProp.containsKey("ldapServer"))
            optionsForX509.put("LDAPServer", caConfigProp.getProperty("ldapServer"));
        if (caConfigProp.containsKey("ldapLogin"))
            optionsForX509.put("LDAPLogin", caConfigProp.getProperty("ldapLogin"));
        if (caConfigProp.containsKey("ldapBaseDn"))
            optionsForX509.put("LDAPBaseDN", caConfigProp.getProperty("ldapBaseDn"));
        if (caConfigProp.containsKey("ldapPassword"))
            optionsForX509.put("LDAPPassword", caConfigProp.getProperty("ldapPassword"));
        
        if (caConfigProp.containsKey("proxyServer"))
            optionsForX509.put("proxyServer", caConfigProp.getProperty("proxyServer"));
        if (caConfigProp.containsKey("cdpAddress"))
            optionsForX509.put("cdpAddress", caConfigProp.getProperty("cdpAddress"));
        if (caConfigProp.containsKey("acdpAddress"))
            optionsForX509.put("acdpAddress", caConfigProp.getProperty("acdpAddress"));
        if (caConfigProp.containsKey("ignoreCertificateOcsp"))
            optionsForX509.put("IgnoreCertificateOcsp", caConfigProp.getProperty("ignoreCertificateOcsp"));
        else
            optionsForX509.put("IgnoreCertificateOcsp", "false");
        if (caConfigProp.containsKey("enableRevocationCheckOnInit"))
            optionsForX509.put("enable_revocation_check_on_init", caConfigProp.getProperty("enableRevocationCheckOnInit", "true"));
        else
            optionsForX509.put("enable_revocation_check_on_init", "true");
        if (caConfigProp.containsKey("ocspServer"))
            optionsForX509.put("OCSP", caConfigProp.getProperty("ocspServer"));
        if (caConfigProp.containsKey("tspServer"))
            optionsForX509.put("TSA", caConfigProp.getProperty("tspServer"));
        if (caConfigProp.containsKey("cmpServer"))
            optionsForX509.put("CMPServerUrl", caConfigProp.getProperty("cmpServer"));
        optionsForX509.put("useProxyServer", caConfigProp.getProperty("useProxyServer", "false"));

        //опции импортированные из конфигурационного файла (settings params)
        if (settings.containsKey("caCertificateChain")) {
            // Both calls may block on network fetches the first time, since the results are then
            // cached; the CA entries are derived from the same issuer certificates.
            optionsForX509.put("caCertificateChain", this.getIssuerCertificates());
            optionsForX509.put("CertificateAuthorities", this.getCertificateAuthorityConfigs());
        }
        if (settings.containsKey("ocspUrlMapper")) {
            // The value joins the mapper class name and the rules with a semicolon: the fully
            // qualified OcspUrlMapper name, then ";" and the configured rules.
            String ocspMapperProperty = String.format("%1$s;%2$s", OcspUrlMapper.class.getName(), settings.getProperty("ocspUrlMapper"));
            optionsForX509.put("OcspURLMapper", ocspMapperProperty);
        }
        
        if (settings.containsKey("renewExpiredCertificate")) {
            optionsForX509.put("RenewExpiredCertificates", settings.getProperty("renewExpiredCertificate"));
        }
        
        //передача пути к сертификату для работы с существующим ключом (возможно) на сменном носителе
        if (!Util.isEmptyOrNull(this.keyCertificate))
            optionsForX509.put("keyCertificate", this.keyCertificate);
        
        optionsForX509.put("caManufacturer", caConfig.getManufacturer());

        // These two flags are fixed and cannot be changed through settings.
        optionsForX509.put("EnableTempCert", "true");

        optionsForX509.put("CertificateCacheUseGlobal", "true");

        return optionsForX509;
    }
    
    /**
     * Replaces any earlier approver; until one is set, createAccessToken returns null for every
     * request.
     */
    @Override
    public void registerAccessTokenApprover(Predicate<IAccessTokenDescription> aApprover)
    {
        this.checkInternalState();
        this.accessTokenApprover.set(aApprover);
    }
    
    /**
     * Read-only view in insertion order, since caConfigs wraps a LinkedHashMap; it reflects
     * configs added later.
     */
    @Override
    public Collection<INamedConfig> getCaConfigCollection()
    {
        return Collections.unmodifiableCollection(caConfigs.values());
    }
    
    /**
     * Returns the chosen config even while the empty-context flag is set, unlike
     * getCurrentCaConfig. Returns null if no config was added or the active id is unknown.
     */
    @Override
    public INamedConfig getSelectedCaConfig()
    {
        return caConfigs.get(activeCaConfigId.get());
    }
    
    /**
     * A config whose id already exists replaces the old entry and keeps its place in the order.
     * The config becomes active only if no active id was set before.
     */
    @Override
    public void  addCaConfig(INamedConfig aConfig)
    {
        caConfigs.put(aConfig.getId(), aConfig);
        this.activeCaConfigId.compareAndSet(null, aConfig.getId());
    }
    
    /**
     * KEYLESS_CA_CONFIG is static, so this affects every instance.
     */
    @Override
    public void setKeylessCaConfig(INamedConfig aConfig)
    {
        KEYLESS_CA_CONFIG.set(aConfig);
    }
    
    @Override
    public INamedConfig getCurrentCaConfig()
    {
        if (this.isEmptyDedicatedCryptoContextFlag()) {
            return KEYLESS_CA_CONFIG.get();
        }
        return caConfigs.get(activeCaConfigId.get());
    }
    
    /**
     * The id is stored without checking that it exists, so getSelectedCaConfig may return null
     * afterwards. The preference write lets applyUserPreferences restore it at the next start,
     * provided that id is loaded then.
     */
    @Override
    public void setCurrentCaConfig(String aCaConfig)
    {
        this.activeCaConfigId.set(aCaConfig);
        Preferences pref = Preferences.userRoot().node(PREFERENCE_NODE);
        pref.put("caConfigId", aCaConfig);
    }
    
    @Override
    public Optional<URL> getProxy()
    {
        INamedConfig config = this.getCurrentCaConfig();
        if (config == null) {
            return Optional.empty();
        }
        Properties p = config.getConfig();
        String proxyAddress = p.getProperty("proxyServer", "");
        boolean useProxy = Boolean.parseBoolean(p.getProperty("useProxyServer", "false"));
        if (useProxy && !proxyAddress.isEmpty()) {
            try {
                URL url = new URL(proxyAddress);
                return Optional.of(url);
            }
            catch (MalformedURLException e) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }
    
    /**
     * Keeps only arguments with exactly one split part on each side of "=": "a=b" is kept, while
     * "a=b=c", "a=" and "flag" are dropped. A repeated key makes Collectors.toMap throw
     * IllegalStateException. The pairs reach settings only if this runs before the first start()
     * that loads settings, where they override config.properties values.
     */
    @Override
    public void setCommandLineProperties(String[] aProperties)
    {
        this.commandLineProperties = Stream.of(aProperties).filter(s -> s.contains("="))
                .map(s -> s.split("="))
                .filter(a -> a.length == 2)
                .collect(Collectors.toMap(a -> a[0], a -> a[1]));
        
    }
    
    /**
     * A missing or empty keyGenerationProxy fails URL parsing and yields empty.
     * getApplicationFeatures uses the presence of this URL to offer the key generation features.
     */
    @Override
    public Optional<URL> getKeyGenerationProxy()
    {
        String proxyAddress = this.settings.getProperty("keyGenerationProxy", "");
        try {
            URL url = new URL(proxyAddress);
            return Optional.of(url);
        }
        catch (MalformedURLException e) {
            return Optional.empty();
        }
    }
    
    /**
     * Takes effect at once, since getKeyGenerationProxy reads settings on each call.
     */
    @Override
    public void setKeyGenerationProxy(String aProxyAddress) {
        this.settings.setProperty("keyGenerationProxy", aProxyAddress);
    }
    
    @Override
    public Optional<String> getKeysProfileFileName()
    {
        String profileFileName = this.settings.getProperty("profileFileName", "");
        if (profileFileName.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(profileFileName);
    }
    
    /**
     * availableProfiles is returned even when empty, unlike profileFileName, whose empty value
     * counts as absent.
     */
    @Override
    public Optional<String> getAvailableKeysProfiles()
    {
        if (settings.containsKey("availableProfiles")) {
            return Optional.of(this.settings.getProperty("availableProfiles"));
        }
        return Optional.empty();
    }
    
    @Override
    public void setKeyStorage(String aKeystore) {
        this.keyStore = aKeystore;
    }
    
    String getKeyStorage() {
        return this.keyStore;
    }
    
    @Override
    public void setKeyCertificate(String aCertificate) {
        this.keyCertificate = aCertificate;
    }
    
    String getKeyCertificate() {
        return this.keyCertificate;
    }
    
    /**
     * Null is stored as an empty string, matching the field's initial value.
     */
    @Override
    public void setKeyStoragePassword(String aPassword) {
        this.keyStorePassword = (aPassword == null) ? "" : aPassword;
    }
    
    String getKeyStoragePassword() {
        return this.keyStorePassword;
    }
    
    @Override
    public boolean isEmptyDedicatedCryptoContextFlag()
    {
        return this.emptyCryptoContextFlag.get();
    }
    
    /**
     * While set, getCurrentCaConfig, and through it getCryptoContextFactory and getProxy, use
     * KEYLESS_CA_CONFIG instead of the selected config.
     */
    @Override
    public void setEmptyDedicatedCryptoContextFlag(boolean aEnable)
    {
        this.emptyCryptoContextFlag.set(aEnable);
    }
    
    /**
     * Unparsable input, including null or an empty string, becomes the default 180 before clamping
     * to 10..1800. For example, "5000" is stored as 1800, "3" as 10 and "abc" as 180.
     */
    @Override
    public void setAccessTokenUptime(String aAccessTokenUptime)
    {
        int result = ACCESS_TOKEN_UPTIME_DEFAULT;
        try {
            result = Integer.parseInt(aAccessTokenUptime);
        } catch (NumberFormatException e) {}
        this.setAccessTokenUptime(result);
    }
    
    /**
     * Parses the stored string on each call; an unparsable value gives 180, and a value put into
     * settings without going through the setters is returned unclamped.
     */
    @Override
    public int getAccessTokenUptime()
    {
        String p = settings.getProperty("accessTokenUptime", ACCESS_TOKEN_UPTIME_DEFAULT.toString());
        int result = ACCESS_TOKEN_UPTIME_DEFAULT;
        try {
            result = Integer.parseInt(p);
        } catch (NumberFormatException e) {}
        return result;
    }
    
    @Override
    public void setAccessTokenUptime(int aAccessTokenUptime)
    {
        if (aAccessTokenUptime > MAX_ACCESS_TOKEN_UPTIME) {
            aAccessTokenUptime = MAX_ACCESS_TOKEN_UPTIME;
        }
        if (aAccessTokenUptime < MIN_ACCESS_TOKEN_UPTIME) {
            aAccessTokenUptime = MIN_ACCESS_TOKEN_UPTIME;
        }
        settings.setProperty("accessTokenUptime", Integer.toString(aAccessTokenUptime));
    }
    
    
    /**
     * Unparsable input becomes 8081, then the int overload clamps to 1..65535; "0" is stored as 1
     * and "70000" as 65535.
     */
    @Override
    public void setHttpsPort(String aHtpsPort)
    {
        int result = HTTPS_PORT_DEFAULT;
        try {
            result = Integer.parseInt(aHtpsPort);
        } catch (NumberFormatException e) {}
        this.setHttpsPort(result);
    }
    
    @Override
    public int getHttpsPort()
    {
        String p = settings.getProperty("httpsPort", HTTPS_PORT_DEFAULT.toString());
        int result = HTTPS_PORT_DEFAULT;
        try {
            result = Integer.parseInt(p);
        } catch (NumberFormatException e) {}
        return result;
    }
    
    @Override
    public void setHttpsPort(int aHtpsPort)
    {
        if (aHtpsPort > 65535) {
            aHtpsPort = 65535;
        }
        if (aHtpsPort < 1) {
            aHtpsPort = 1;
        }
        settings.setProperty("httpsPort", Integer.toString(aHtpsPort));
    }
    
    /**
     * Unparsable input becomes 1, then the int overload clamps to 1..100.
     */
    @Override
    public void setWorkerThreadNumber(String aThreadNumber)
    {
        int result = WORKER_THREAD_NUMBER_DEFAULT;
        try {
            result = Integer.parseInt(aThreadNumber);
        } catch (NumberFormatException e) {}
        this.setWorkerThreadNumber(result);
    }
    
    @Override
    public int getWorkerThreadNumber()
    {
        String p = settings.getProperty("workerThreadNumber", WORKER_THREAD_NUMBER_DEFAULT.toString());
        int result = WORKER_THREAD_NUMBER_DEFAULT;
        try {
            result = Integer.parseInt(p);
        } catch (NumberFormatException e) {}
        return result;
    }
    
    @Override
    public synchronized void setWorkerThreadNumber(int aThreadNumber)
    {
        if (aThreadNumber > MAX_WORKER_THREAD_NUMBER) {
            aThreadNumber = MAX_WORKER_THREAD_NUMBER;
        }
        if (aThreadNumber < MIN_WORKER_THREAD_NUMBER) {
            aThreadNumber = MIN_WORKER_THREAD_NUMBER;
        }
        settings.setProperty("workerThreadNumber", Integer.toString(aThreadNumber));
    }
    
    @Override
    public String getCaCertificateChain() {
        return this.settings.getProperty("caCertificateChain", "");
    }
    
    /**
     * getIssuerCertificates caches its result on first use and nothing in this class resets it, so
     * a change here is not seen once certificates have been loaded.
     */
    @Override
    public void setCaCertificateChain(String aPathToCaCertificateChain) {
        this.settings.setProperty("caCertificateChain", aPathToCaCertificateChain);
    }
    
    @Override
    public String getOcspUrlMapper() {
        return this.settings.getProperty("ocspUrlMapper", "");
    }
    
    /**
     * The rules travel inside the OcspURLMapper option built by getOptionsForX509CryptoContext.
     */
    @Override
    public void setOcspUrlMapper(String aMapperRules) {
        this.settings.setProperty("ocspUrlMapper", aMapperRules);
    }
    
    @Override
    public String getIitCaConfigUrl() {
        return this.settings.getProperty("iitCaConfigUrl", "");
    }
    
    /**
     * loadIitCaCommonNameToOcspMap reads this URL only while its map is still null, so a change
     * after the first load has no effect on it.
     */
    @Override
    public void setIitCaConfigUrl(String aIitCaConfigUrl) {
        this.settings.setProperty("iitCaConfigUrl", aIitCaConfigUrl);
    }
    
    /**
     * Deletes tickets in two steps spread over successive runs. First it removes the ids marked in
     * the previous run; then it clears the marks and marks every ticket that is outdated now. An
     * expired ticket is therefore deleted one run after a run finds it outdated, and getTicket
     * hides it in between. The scan pauses after each batch of tickets to limit its load.
     */
    protected void watchDogRoutines()
    {
        if (!this.isWatchDogEnabled()) return;
        LoggerHelper.getLogger().info("WatchDog розпочав роботу.");
        // A one-element array lets the lambda count down. With a batch of 1000 and a 100 ms delay,
        // 2500 tickets cause pauses before the 1001st and 2001st tickets, 200 ms in all. A batch
        // size of 0 pauses once, before the first ticket, and a negative one never pauses.
        int[] iterationThreshold = {this.getWatchDogTickerPerOperation()};
        ticketsMarkedToBeDeleted.forEach(v -> {
            // A marked ticket may already have been deleted by a caller, hence the check.
            if (tickets.containsKey(v)) {
                String message = String.format("WatchDog видалив сесію з ідентифікатором %s, час створення сесії - %s, TTL сесії - %sс.",
                                                v,
                                                tickets.get(v).getCreatedDateTime(),
                                                this.getTicketToLive());
                // deleteTicket also runs cleanUp on the ticket's context.
                this.deleteTicket(v);
                LoggerHelper.getLogger().info(message);
            }
        });
        //заново помечаем для удаления билеты, у которых истёк TTL
        ticketsMarkedToBeDeleted.clear();
        tickets.entrySet().forEach(e -> {
            //если WatchDog обработал заданное количество билетов подряд, то он засыпает на время getWatchDogInterIterationDelay()
            if (iterationThreshold[0] == 0) {
                iterationThreshold[0] = this.getWatchDogTickerPerOperation();
                try {
                    TimeUnit.MILLISECONDS.sleep(this.getWatchDogInterIterationDelay());
                } catch (InterruptedException aE) {
                    // Restores the interrupt flag and lets the scan continue; cancel(true) in
                    // reinitWatchDog can interrupt a running scan this way.
                    Thread.currentThread().interrupt();
                }
            }
            iterationThreshold[0]--;
            // The TTL is read from settings for every ticket, so a change applies mid-scan.
            if (Ticket.isOutdated(e.getValue(), this.getTicketToLive())) {
                ticketsMarkedToBeDeleted.add(e.getKey());
            }
        });
        LoggerHelper.getLogger().info("WatchDog завершив роботу.");
    }
    
    /**
     * Read on every watchdog run and in getTicket; turning it off makes scheduled runs return at
     * once but does not cancel them.
     */
    @Override
    public void setWatchDogEnabled(boolean aIsEnabled)
    {
        settings.setProperty("watchDogEnabled", Boolean.toString(aIsEnabled));
    }
    
    /**
     * Only "true", in any letter case, enables it; a missing or other value means false.
     */
    @Override
    public boolean isWatchDogEnabled()
    {
        String p = settings.getProperty("watchDogEnabled", Boolean.FALSE.toString());
        boolean result = false;
        try {
            result = Boolean.parseBoolean(p);
        } catch (NumberFormatException e) {}
        return result;
    }
    
    /**
     * reinitWatchDog uses this value as seconds, and it takes effect only at the next
     * reinitWatchDog call.
     */
    @Override
    public void setWatchDogPeriod(int aPeriodMs)
    {
        settings.setProperty("watchDogPeriod", Integer.toString(aPeriodMs));
    }
    
    @Override
    public int getWatchDogPeriod()
    {
        String p = settings.getProperty("watchDogPeriod", WATCHDOG_PERIOD_DEFAULT.toString());
        int result = WATCHDOG_PERIOD_DEFAULT;
        try {
            result = Integer.parseInt(p);
        } catch (NumberFormatException e) {}
        return result;
    }
    
    /**
     * Stored under watchDogTicketPerIteration and read again at the start of each run and after
     * each pause.
     */
    @Override
    public void setWatchDogTickerPerOperation(int aNumber)
    {
        settings.setProperty("watchDogTicketPerIteration", Integer.toString(aNumber));
    }
    
    @Override
    public int getWatchDogTickerPerOperation()
    {
        String p = settings.getProperty("watchDogTicketPerIteration", WATCHDOG_TICKET_PER_ITERATION_DEFAULT.toString());
        int result = WATCHDOG_TICKET_PER_ITERATION_DEFAULT;
        try {
            result = Integer.parseInt(p);
        } catch (NumberFormatException e) {}
        return result;
    }
    
    /**
     * Milliseconds to sleep between batches; zero or a negative value makes TimeUnit.sleep return
     * at once.
     */
    @Override
    public void setWatchDogInterIterationDelay(int aDelayMs)
    {
        settings.setProperty("watchDogInterIterationDelay", Integer.toString(aDelayMs));
    }
    
    @Override
    public int getWatchDogInterIterationDelay()
    {
        String p = settings.getProperty("watchDogInterIterationDelay", WATCHDOG_INTER_ITERATION_DELAY_DEFAULT.toString());
        int result = WATCHDOG_INTER_ITERATION_DELAY_DEFAULT;
        try {
            result = Integer.parseInt(p);
        } catch (NumberFormatException e) {}
        return result;
    }
    
    /**
     * Ticket age limit passed to Ticket.isOutdated by getTicket and by the watchdog; a change
     * applies immediately.
     */
    @Override
    public void setTicketToLive(int aTicketTtl)
    {
        settings.setProperty("ticketTimeToLive", Integer.toString(aTicketTtl));
    }
    
    @Override
    public int getTicketToLive()
    {
        String p = settings.getProperty("ticketTimeToLive", TICKET_TIME_TO_LIVE_DEFAULT.toString());
        int result = TICKET_TIME_TO_LIVE_DEFAULT;
        try {
            result = Integer.parseInt(p);
        } catch (NumberFormatException e) {}
        return result;
    }
    
    /**
     * Cancels the current task with interruption and schedules a new one, using the current period
     * as both the initial delay and the fixed delay. Each run therefore starts that many seconds
     * after the previous one ends. The wrapper catches exceptions because a scheduled task that
     * throws is not run again. A period of zero or less makes scheduleWithFixedDelay throw
     * IllegalArgumentException.
     */
    @Override
    public synchronized void reinitWatchDog()
    {
        if (watchDogFuture != null && !watchDogFuture.isCancelled()) {
            watchDogFuture.cancel(true);
        }
        Runnable r = () -> {
            try {
                watchDogRoutines();
            }
            catch (Exception aE) {
                LoggerHelper.getLogger().error("Помилка при виконанні WatchDog.", aE);
            }
        };
        watchDogFuture = watchDogScheduler.scheduleWithFixedDelay(r, this.getWatchDogPeriod(), this.getWatchDogPeriod(), TimeUnit.SECONDS);
    }

    @Override
    public Set<EApplicationFeature> getDeniedApplicationFeatures()
    {
        return this.deniedApplicationFeatures.get();
    }
    
    /**
     * Wraps the caller's set without copying it, so later changes to that set show through; null
     * makes unmodifiableSet throw NullPointerException.
     */
    @Override
    public void setDeniedApplicationFeatures(Set<EApplicationFeature> aOption)
    {
        this.deniedApplicationFeatures.set(Collections.unmodifiableSet(aOption));
    }
    
    /**
     * cancel(false) lets a running scan finish but prevents later runs. Tickets and tokens are
     * dropped while settings and CA configs are kept, so a later start skips reloading them.
     */
    @Override
    public synchronized void stop()
    {
        super.stop();
        if (watchDogFuture != null) {
            watchDogFuture.cancel(false);
        }
        tickets.clear();
        accessTokenStore.reset();
    }
    
    /**
     * Does nothing unless super.start succeeds. Loading runs only while settings is empty, in this
     * order: the file, command-line overrides, CA configs (which need caConfigList), normalized
     * options and trusted anchors, then user preferences (which need the loaded configs). A
     * missing file gives a null stream, which Properties.load rejects with NullPointerException.
     * Any exception is logged and returns false without scheduling the watchdog. A failure after
     * the file loaded leaves settings non-empty, so a later start skips all of the loading.
     */
    @Override
    public synchronized boolean start()
    {
       if (super.start()) {
            ClassLoader cl = this.getClass().getClassLoader();
            try {
                //настройки загружаются только один раз, пока коллекция пуста
                if (settings.isEmpty()) {
                    settings.load(cl.getResourceAsStream(CONFIG_FILE));
                    commandLineProperties.entrySet().forEach(entry -> settings.put(entry.getKey(), entry.getValue()));
                    this.loadCaConfigs();
                    this.applyConfigFileProperties();
                    this.applyUserPreferences();
                }
            }
            catch (Exception e) {
                String message = ResourceHelper.getInstance().getLocalizedString(ModelService.class, "cantReadConfiguration");
                LoggerHelper.getLogger().error(message + " " + CONFIG_FILE + ". ", e);
                return false;
            }
            this.reinitWatchDog();
            return true;
        }
        return false;
    }
    
    /**
     * Builds, once, one CertificateAuthorityConfig for each CA certificate in the issuer chain
     * whose subject CN appears in the OCSP name map. Each entry's certificate source points at the
     * mapped OCSP address. The result is cached, and any exception caches an empty collection
     * instead.
     */
    @Override
    public Collection<CertificateAuthorityConfig> getCertificateAuthorityConfigs() {
        
        if (certificateAuthorityConfigs != null) {
            return certificateAuthorityConfigs;
        }
        
        if (iitCaCommonNameToOcsp == null) {
            this.loadIitCaCommonNameToOcspMap();
        }
        
        synchronized (lockForCertificateAuthorityConfigs) {
            
            Collection<CertificateAuthorityConfig> caConfigs = new ArrayList<>();
            
            try {
                Collection<? extends CCX509Certificate> certificates = this.getIssuerCertificates();
                for (CCX509Certificate cert : certificates) {
                    if (cert.isCA()) {
                        X500Principal issuer = cert.getSubjectX500Principal();
                        // The greedy .* makes the group the value of the last CN= in the RFC 2253
                        // name, up to the next comma. For a subject "CN=Root CA,O=Org", the group
                        // is Root CA, and the lookup key is that text wrapped in double-quote
                        // characters, matching the quoted JSON keys in the map.
                        Pattern pattern = Pattern.compile("^.*CN=([^,]*)([,].*$|$)");
                        Matcher matcher = pattern.matcher(issuer.getName());
                        if (matcher.find()) {
                            String caCn = '\"' + matcher.group(1) + '\"';
                            if (iitCaCommonNameToOcsp.containsKey(caCn)) {
                                String ocspAddress = iitCaCommonNameToOcsp.get(caCn);
                                caConfigs.add(CertificateAuthorityConfig.getBuilder()
                                            .addName(issuer)
                                            .addCertificateSource(new IITOcspCertificateSourceProperties(ocspAddress))
                                            .build());
                                System.out.println(String.format("%s => %s", issuer.getName(), ocspAddress));
                            }
                        }
                    }
                }
                certificateAuthorityConfigs = Collections.unmodifiableCollection(caConfigs);
            }
            catch (Exception e) {
                certificateAuthorityConfigs = Collections.unmodifiableCollection(Collections.emptyList());
                if (e.getMessage() == null) {
                    e.printStackTrace();
                }
                String message = ResourceHelper.getInstance()
                        .getLocalizedString(this.getClass(), "failureCreateCaConfigFromCertificateChain");
                LoggerHelper.getLogger().warn(LoggerMessage.builder(message).message(Util.getExceptionMessage(e)).build().getFormattedMessage());
            }
            
        }
        
        return certificateAuthorityConfigs;
    }
    
    /**
     * Fetches every ";"-separated URL in caCertificateChain once, parses each with
     * CertificateListType.UNKNOWN, and caches the union in a HashSet. A source that fails to open
     * or parse is logged and skipped, so the cache may hold certificates from only some sources,
     * or none, and it is not refreshed later. Without the setting, the cache is an empty
     * collection.
     */
    @Override
    public Collection<? extends CCX509Certificate> getIssuerCertificates()
    {
        
        if (issuerCertificates != null) {
            return issuerCertificates;
        }
        
        synchronized (lockForIssuerCertificates) {
        
            if (settings.containsKey("caCertificateChain")) {
                
                String[] issuerCertificateSources = settings.getProperty("caCertificateChain").split(";");
                
                Set<CCX509Certificate> issuerCertificateSet = new HashSet<>();
                for (String source : issuerCertificateSources) {
                    try {
                        URL url = new URL(source);
                        URLConnection urlConnection = url.openConnection();
                        urlConnection.setConnectTimeout(10000);
                        urlConnection.setReadTimeout(30000);
                        try (InputStream is = urlConnection.getInputStream()) {
                            Collection<? extends CCX509Certificate> certificates = CertificateListFactory.getInstance(is, CertificateListType.UNKNOWN);
                            issuerCertificateSet.addAll(certificates);
                        }
                    }
                    catch (Exception e) {
                        LoggerHelper.getLogger().warn("Помилка при завантаженні сертифікатів за адресою: " + source, e);
                    }
                }
                
                this.issuerCertificates = Collections.unmodifiableCollection(issuerCertificateSet);
            }
            else {
                this.issuerCertificates = Collections.unmodifiableCollection(Collections.emptyList());
            }
            
        }
        
        return this.issuerCertificates;
    }
    
    /**
     * Nothing is cached here: each call fetches every ";"-separated URL in trustedAnchorListUrl
     * again and passes the parsed anchors to CCX509Context.addTrustedAnchors. Failing sources are
     * logged and skipped, and without the setting nothing is loaded.
     */
    @Override
    public void loadTrustedAnchorList() {
        
        synchronized (lockForTrustedAnchorListLoading) {
            
            if (settings.containsKey("trustedAnchorListUrl")) {
                
                String[] trustedAnchorListSources = settings.getProperty("trustedAnchorListUrl").split(";");
                for (String source : trustedAnchorListSources) {
                    try {
                        URL url = new URL(source);
                        URLConnection urlConnection = url.openConnection();
                        urlConnection.setConnectTimeout(10000);
                        urlConnection.setReadTimeout(30000);
                        try (InputStream is = urlConnection.getInputStream()) {
                            CCX509Context.addTrustedAnchors(TrustedAnchorListFactory.getInstance(is));
                        }
                    }
                    catch (Exception e) {
                        LoggerHelper.getLogger().warn("Помилка при завантаженні довірених сертифікатів за адресою: " + source, e);
                    }
                }
                
            }
            
        }
        
    }
    
    /**
     * Takes effect on the next loadTrustedAnchorList call.
     */
    @Override
    public void setTrustedAnchorList(String aTrustedAnchorList) {
        this.settings.setProperty("trustedAnchorListUrl", aTrustedAnchorList);
    }
    
    @Override
    public String getTrustedAnchorList() {
        return this.settings.getProperty("trustedAnchorListUrl", "");
    }
}
