package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateSelector;
import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CertificateAuthorityConfig;
import com.lorrivel.ccx509.CertificateIdentifierInfo;
import com.lorrivel.ccx509.CertificateSourceProperties;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificateStoreFactory;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.util.Arrays;

/**
 * Resolves certificates by key identifier, issuer and serial, or CMS signer identifier across
 * every provider registered in one CCX509CertificateStorage.
 */
public class CCX509CertificateManager {

    // Base provider.
    private CCX509CertificateStorage certStore;

	public CCX509CertificateStorage getCertStore() {
		return certStore;
	}

	/**
	 * putInFixedCache is passed unchanged to the storage, which decides where the certificate is
	 * cached.
	 */
	public void add_certificate(CCX509Certificate cert, boolean putInFixedCache) {
		this.certStore.addToCache(cert, putInFixedCache);
	}

	private final CCX509Config config;

    /**
     * Registers providers in a fixed order: the passed container first (skipped when null), then
     * at most one LDAP store, then one store per source of every configured authority. The proxy
     * must be non-null, and config.getCertificateAuthorities() must not return null.
     */
    public CCX509CertificateManager(CCX509Config config, ICertStore cryptoContainer, CCX509Proxy proxy) throws CCX509ConfigException, CCX509Exception {

        this.config = config;

        this.certStore = new CCX509CertificateStorage(config);

        if (null != cryptoContainer) {
            this.certStore.addProvider(cryptoContainer);
        }

        String ldapServer = config.getLdapServer();

        // An enabled LDAP proxy takes precedence, so the configured LDAP server is not used on its
        // own. With no proxy and a null or empty server name, no LDAP provider is added.
        if(proxy.ldapProxyEnabled()) {
            ProxiedLdapCertStore ldap_store = new ProxiedLdapCertStore(config, proxy);
            this.certStore.addProvider(ldap_store);
        }else if(ldapServer != null && !ldapServer.isEmpty()) {
            this.certStore.addProvider(new LDAPCertStore(config));
        }

        // Настройка центров сертификации
        // Each authority config have a set of issuers names
        // and set of certificate sources properties.
        Collection<? extends CertificateAuthorityConfig> authorityList = config.getCertificateAuthorities();
        if( !authorityList.isEmpty() ) {
            DebugHelper.println("CCX509CertificateManager: adding authorities:");

            int index = 0;
            for(CertificateAuthorityConfig authorityCfg: authorityList) {
                Set<? extends X500Principal> authorityNames = authorityCfg.getNames();
                Set<? extends CertificateSourceProperties>  certSources = authorityCfg.getCertificateSources();
                if(DebugHelper.debugging()) {
                    DebugHelper.println(String.format("%d: names: %s", index, authorityNames));
                    DebugHelper.println(String.format("%d: sources: %s", index, certSources));
                }
                // The index only numbers authorities in the debug output. It advances even when
                // debugging is off, so the numbers always match the list position.
                index++;

                for(CertificateSourceProperties props: certSources) {
                    try {
                        ICertStore store = CertificateStoreFactory.getInstance(props, authorityNames, config);
                        certStore.addProvider(store);
                    } catch (IllegalArgumentException e) {
                        // A bad source aborts the whole constructor, even though providers
                        // registered before it have already been added to certStore.
                        throw new CCX509ConfigException("Помилка у конфігурації джерела сертифікатів: " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    public CCX509Config getConfig() {
        return config;
    }

    protected void setupCRLProvider(CCX509Config config, CCX509Proxy proxy) throws CCX509Exception {
    }


    /** Загрузка сертификата пользователя, идентифицируемого по ключу (SKID).
    *
    * @param subjectKeyID
    * @return CCX509Certificate Сертификат пользователя.
    * @throws CCX509CertificateLoadException
    */

    public CCX509Certificate loadCertificate(KeyIdentifier subjectKeyID) throws CCX509CertificateLoadException {

        CCX509Certificate cert = this.certStore.getCertificate(subjectKeyID);


        return cert;
    }


    /** Загрузка сертификата пользователя, идентифицируемого по номеру и имени выдающего центра сертификации.
     *
     * @param issuer
     * @param serial
     * @return CCX509Certificate Сертификат пользователя.
     * @throws CCX509CertificateLoadException
     */
    public CCX509Certificate loadCertificate(X500Name issuer, BigInteger serial) throws CCX509CertificateLoadException  {

    	CertificateSelector sel = new CertificateSelector();

    	sel.setIssuerAndSerial(issuer, serial);

    	Set<? extends CCX509Certificate> found = this.certStore.getCertificates(sel);

    	// Returns null rather than throwing. The IssuerAndSerialNumber overloads turn this null
    	// into an exception.
    	if(found.isEmpty()) {
    		// Certificate not found
    		return null;
    	} else {
    		// Select any (first)

    		CCX509Certificate cert = found.iterator().next();

    		return cert;

    	}
    }

    /** Загрузка сертификата пользователя, идентифицируемого по номеру и имени выдающего центра сертификации.
     *
     * @param issuer_and_serial
     * @return CCX509Certificate Сертификат пользователя.
     * @throws CCX509CertificateLoadException
     */
    public CCX509Certificate loadCertificate(IssuerAndSerialNumber issuer_and_serial) throws CCX509CertificateLoadException {

        X500Name issuerName = issuer_and_serial.getName();
        // Uses the positive value of the serial, so the lookup matches the comparison in the array
        // search below.
        BigInteger serial = issuer_and_serial.getSerialNumber().getPositiveValue();

        CCX509Certificate cert = loadCertificate(issuerName, serial);

        // Unlike the issuer/serial overload, a missing certificate here is an error, never a null
        // result.
        if (null == cert) {
            throw new CCX509CertificateLoadException("Не знайден сертифікат із серійним номером " + issuer_and_serial.getSerialNumber().getPositiveValue().toString() +
                    " виданий " + issuer_and_serial.getName());
        }

        return cert;
    }


    /** Загрузка сертификата пользователя, идентифицируемого по ключу (SKID).
     *
     * @param subjectKeyID
     * @param certificates массив сертификатов, из среди которых происходит поиск.
     *
     * @return CCX509Certificate Сертификат пользователя.
     * @throws CCX509CertificateLoadException
     */

    public CCX509Certificate loadCertificate(KeyIdentifier subjectKeyID, CCX509Certificate[] certificates) throws CCX509CertificateLoadException {

        // Если массив сертификатов не пустой, пытаемся найти там искомый сертификат.
        if (null != certificates && certificates.length > 0) {
            // Certificates supplied by the caller take priority over the store. A null or empty
            // array goes straight to the store.
            for (int index = 0; index < certificates.length; ++index) {
                CCX509Certificate cert = certificates[index];

                // subjectKeyID must be non-null. Only the first certificate with an equal key
                // identifier is returned.
                if (Arrays.areEqual(cert.getSubjectKeyID(), subjectKeyID.getBytes())) {
                    return cert;
                }
            }
        }

        // Fallback when no supplied certificate matches. This returns whatever the store returns
        // for the key identifier.
        return loadCertificate(subjectKeyID);
    }


    /** Загрузка сертификата пользователя, идентифицируемого по номеру и имени выдающего центра сертификации.
     *
     * @param issuer_and_serial
     * @param certificates массив сертификатов, из среди которых происходит поиск.
     *
     * @return CCX509Certificate Сертификат пользователя.
     * @throws CCX509CertificateLoadException
     */
    public CCX509Certificate loadCertificate(IssuerAndSerialNumber issuer_and_serial, CCX509Certificate[] certificates) throws CCX509CertificateLoadException {

        // Если массив сертификатов не пустой, пытаемся найти там искомый сертификат.
        if (null != certificates && certificates.length > 0) {
            for (int index = 0; index < certificates.length; ++index) {
                CCX509Certificate cert = certificates[index];

                // Comparing the serial first avoids building an X500Name for certificates that
                // cannot match.
                if (issuer_and_serial.getSerialNumber().getPositiveValue().equals(cert.getSerialNumber())) {
                    // The issuer is compared as an X500Name object, not as a string.
                    X500Name issuer = X500Name.getInstance(cert.getCertificate().getIssuer());
                    if (issuer.equals(issuer_and_serial.getName())) {
                        return cert;
                    }
                }
            }
        }

        // Fallback to the store. It throws if the certificate is not found there either.
        return loadCertificate(issuer_and_serial);
    }



    /* Возвращает сертификат подписчика, который подписал вложение.
     *
     * @param sid параметр SignerIdentifier, который содержит идентификатор загружаемого сертификата.
     * @return сертификат в формате CCX509Certificate.
     *
     * @throws CCX509CertificateLoadException
     *
     */

    public CCX509Certificate loadCertificate(SignerIdentifier sid) throws CCX509CertificateLoadException, CCX509InvalidFormatException {

        DEREncodable sid_obj = sid.getId();

        // In CMS a tagged SignerIdentifier carries a subject key identifier as an octet string. An
        // untagged one carries IssuerAndSerialNumber.
        if (sid.isTagged()) {

            if (! (sid_obj instanceof ASN1OctetString)) {
                throw new CCX509InvalidFormatException("Неприпустимий формат ідентифікатора підписувача sid: " + sid_obj.getClass().getName());
            }

            ASN1OctetString skid_ostr = (ASN1OctetString)sid_obj;

            KeyIdentifier skid = new KeyIdentifier(skid_ostr.getOctets());
            return loadCertificate(skid);

        } else {

            try {
                // The try also covers the lookup, so an IllegalArgumentException thrown while
                // searching is reported as a format error too.
                IssuerAndSerialNumber issuer_and_serial = IssuerAndSerialNumber.getInstance(sid_obj);
                return loadCertificate(issuer_and_serial);
            }
            catch (IllegalArgumentException e) {
                throw new CCX509InvalidFormatException("Неприпустимий формат ідентифікатора підписувача IssuerAndSerialNumber." + sid_obj.getClass().getName(), e);
            }

        }
    }

    /** Возвращает сертификат подписчика, который подписал вложение.
     *
     * @param sid параметр SignerIdentifier, который содержит идентификатор загружаемого сертификата.
     * @param certificates
     * @return сертификат в формате CCX509Certificate.
     *
     * @throws CCX509CertificateLoadException
     *
     */

    public CCX509Certificate loadCertificate(SignerIdentifier sid, CCX509Certificate[] certificates) throws CCX509CertificateLoadException, CCX509InvalidFormatException {

        DEREncodable sid_obj = sid.getId();

        // Same dispatch as the single-argument overload, except that the passed certificates are
        // searched before the store.
        if (sid.isTagged()) {

            if (! (sid_obj instanceof ASN1OctetString)) {
                throw new CCX509InvalidFormatException("Неприпустимий формат ідентифікатора підписувача sid: " + sid_obj.getClass().getName());
            }

            ASN1OctetString skid_ostr = (ASN1OctetString)sid_obj;

            KeyIdentifier skid = new KeyIdentifier(skid_ostr.getOctets());
            return loadCertificate(skid, certificates);

        } else {

            try {
                IssuerAndSerialNumber issuer_and_serial = IssuerAndSerialNumber.getInstance(sid_obj);
                return loadCertificate(issuer_and_serial, certificates);
            }
            catch (IllegalArgumentException e) {
                throw new CCX509InvalidFormatException("Неприпустимий формат ідентифікатора підписувача IssuerAndSerialNumber: " + sid_obj.getClass().getName(), e);
            }

        }
    }



    /** Возвращает сертификат, заданный идентификатором.
     *
     * @param certId структура, содержащая информацию об идентификаторе сертификата.
     * @return CCX509Certificate Сертификат пользователя.
     * @throws CCX509CertificateLoadException
     *
     */

    public CCX509Certificate loadCertificate(CertificateIdentifier certId) throws CCX509CertificateLoadException {

        CertificateIdentifierInfo.CertificateIdentifierType certType = certId.getType();
        CCX509Certificate cert;

        // Every type other than ISSUER_AND_SERIAL_NUMBER is treated as a subject key identifier.
        if (certType == CertificateIdentifierInfo.CertificateIdentifierType.ISSUER_AND_SERIAL_NUMBER) {
            cert = this.loadCertificate(certId.getIssuerAndSerialNumber());
        } else {
            cert = this.loadCertificate(certId.getSubjectKeyIdentifier());
        }

        return cert;
    }

    /** Возвращает сертификаты пользователей, зарегистрированных в системе (их может быть несколько)
     *
     * @param sel структура, содержащая критерии выборки сертификатов
     * @return массив найденных сертификатов
     *
     */
    public CCX509Certificate[] loadActiveCertificates(CCX509CertificateSelector sel) throws CCX509CertificateLoadException {
        return this.certStore.loadActiveCertificates(sel);
    }

    /**
     * After close the storage reference is null. Any later lookup, add_certificate or second close
     * throws NullPointerException.
     */
    public void close() {
    	this.certStore.close();
    	this.certStore = null;
    }

}
