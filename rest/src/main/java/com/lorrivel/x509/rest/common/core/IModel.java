/*
 * Declares the model behind the REST service as an IService: string constants that name
 * configuration entries, and methods that read and change those settings, keep tickets, issue and
 * look up access tokens, and manage CA configurations and trust material. Values that may be
 * absent, such as the proxy, the key generation proxy and key profile data, come back as Optional
 * rather than as nullable references. Several numeric settings have two setters, one taking a
 * String and one an int, so a value can be set either from raw text or from an already parsed
 * number.
 */
package com.lorrivel.x509.rest.common.core;

import com.lorrivel.ccx509.CertificateAuthorityConfig;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;

import java.net.URL;
import java.util.Collection;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

public interface IModel extends IService {

    /**
     * These constants are compile-time String values, so Java inlines their text into any class
     * that uses them; changing a value means recompiling every user, not just this interface.
     */
    String CA_CONFIG_LIST = "caConfigList";
    String CA_CONFIG_NAME = "caConfigName";
    String CA_CONFIG_ID = "caConfigId";
    String CA_MANUFACTURER = "caManufacturer";
    String LDAP_SERVER = "ldapServer";
    String LDAP_BASE_DN = "ldapBaseDn";
    String LDAP_LOGIN = "ldapLogin";
    String LDAP_PASSWORD = "ldapPassword";
    String TSP_SERVER = "tspServer";
    String OCSP_SERVER = "ocspServer";
    String USE_PROXY = "useProxyServer";
    String PROXY_SERVER = "proxyServer";
    String KEY_GENERATION_PROXY = "keyGenerationProxy";
    String KEY_PROFILE_FILE_NAME = "profileFileName";
    String AVAILABLE_KEY_PROFILES = "availableProfiles";

    String WORKER_THREAD_NUMBER = "workerThreadNumber";
    String HTTPS_PORT = "httpsPort";
    String ACCESS_TOKEN_UPTIME = "accessTokenUptime";
    String SERVICE_UPTIME = "serviceUptime";
    String CDP_ADDRESS = "cdpAddress";
    String ACDP_ADDRESS = "acdpAddress";
    String CMP_SERVER = "cmpServer";
    String CA_CERTIFICATE_CHAIN = "caCertificateChain";
    String IIT_CA_CONFIG_URL = "iitCaConfigUrl";
    String KEY_CERTIFICATE = "keyCertificate";
    String IGNORE_CERTIFICATE_OCSP = "ignoreCertificateOcsp";
    String ENABLE_REVOCATION_CHECK_ON_INIT = "enableRevocationCheckOnInit";
    String RENEW_EXPIRED_CERTIFICATE = "renewExpiredCertificate";

    String OCSP_URL_MAPPER = "ocspUrlMapper";
    String SERVICE_UPTIME_EXPIRED_PROP = "serviceUptimeExpiredProp";
    String TERMINATE_USING_PERSONAL_KEYS_PROP = "terminateUsingPersonalKeysProp";
    String START_USING_PERSONAL_KEYS_PROP = "startUsingPersonalKeysProp";

    String TMP_FOLDER_NAME = "sjwsa";

    String WATCHDOG_ENABLED = "watchDogEnabled";
    String WATCHDOG_PERIOD = "watchDogPeriod";
    String WATCHDOG_TICKET_PER_ITERATION = "watchDogTicketPerIteration";
    String WATCHDOG_INTER_ITERATION_DELAY = "watchDogInterIterationDelay";

    String TICKET_TIME_TO_LIVE = "ticketTimeToLive";
    
    String TRUSTED_ANCHOR_LIST_URL = "trustedAnchorListUrl";

    String LANGUAGE = "language";

    /**
     * Takes a set of features and returns a set with the same element bound, so the result is
     * typed like the argument the caller passed in.
     */
    Set<? extends EApplicationFeature> getApplicationFeatures(Set<? extends EApplicationFeature> aFeatures);

    Set<EApplicationFeature> getDeniedApplicationFeatures();

    void setDeniedApplicationFeatures(Set<EApplicationFeature> aDenied);

    void saveTicket(ITicket aTicket);

    ITicket getTicket(String aTicketId);

    /**
     * Unlike saveTicket, which returns nothing, this returns an ITicket, so the caller of a delete
     * still gets a ticket object back to work with.
     */
    ITicket deleteTicket(String aTicketId);

    IAccessToken getAccessToken(String aTokenValue);

    /**
     * The lifetime is given in whole hours. The String that comes back is the kind of value
     * getAccessToken takes when it looks up the IAccessToken.
     */
    String createAccessToken(int aHoursTimeToLive, IAccessTokenDescription aDescription);

    /**
     * Approvers are Predicates over IAccessTokenDescription, so each one answers yes or no for a
     * given description.
     */
    void registerAccessTokenApprover(Predicate<IAccessTokenDescription> aApprover);

    ICryptoContextFactory getCryptoContextFactory();

    Properties getOptionsForX509CryptoContext(String aConfigId);

    Preferences getUserPreferencesNode();

    void setCommandLineProperties(String[] aArgs);

    boolean isEmptyDedicatedCryptoContextFlag();

    void setEmptyDedicatedCryptoContextFlag(boolean aFlag);

    Collection<INamedConfig> getCaConfigCollection();

    void addCaConfig(INamedConfig aConfig);

    void setKeylessCaConfig(INamedConfig aConfig);

    INamedConfig getCurrentCaConfig();

    void setCurrentCaConfig(String aConfigName);

    INamedConfig getSelectedCaConfig();

    Optional<URL> getProxy();

    Optional<URL> getKeyGenerationProxy();

    void setKeyGenerationProxy(String aProxy);

    Optional<String> getKeysProfileFileName();

    Optional<String> getAvailableKeysProfiles();

    void setKeyStorage(String aKeyStorage);

    void setKeyCertificate(String aCertificate);

    void setKeyStoragePassword(String aKeyStoragePassword);

    /**
     * The access token uptime, the HTTPS port and the worker thread number each have a String
     * setter and an int setter, but only an int getter.
     */
    void setAccessTokenUptime(String aUptime);

    int getAccessTokenUptime();

    void setAccessTokenUptime(int aUptime);

    void setHttpsPort(String aPort);

    int getHttpsPort();

    void setHttpsPort(int aPort);

    void setWorkerThreadNumber(String aNumber);

    int getWorkerThreadNumber();

    void setWorkerThreadNumber(int aNumber);

    String getCaCertificateChain();

    void setCaCertificateChain(String aCertificateChain);

    String getOcspUrlMapper();

    void setOcspUrlMapper(String aMapper);

    String getIitCaConfigUrl();

    void setIitCaConfigUrl(String aUrl);

    void setWatchDogEnabled(boolean aWatchDogEnabled);

    boolean isWatchDogEnabled();

    void setWatchDogPeriod(int aWatchDogPeriod);

    int getWatchDogPeriod();

    /**
     * This setter and its getter use the word Ticker, while the matching constant is
     * WATCHDOG_TICKET_PER_ITERATION, so search for both spellings when changing this setting.
     */
    void setWatchDogTickerPerOperation(int aWatchDogTickerPerOperation);

    int getWatchDogTickerPerOperation();

    void setWatchDogInterIterationDelay(int aWatchDogInterIterationDelay);

    int getWatchDogInterIterationDelay();
    
    void setTicketToLive(int aTicketToLive);

    int getTicketToLive();

    void reinitWatchDog();

    Collection<CertificateAuthorityConfig> getCertificateAuthorityConfigs();

    Collection<? extends CCX509Certificate> getIssuerCertificates();

    void setTrustedAnchorList(String aUrl);
    
    String getTrustedAnchorList();
    
    void loadTrustedAnchorList();
}
