package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.LDAPCertStore;
import com.lorrivel.ccx509.core.certs.LdapSearchResultAttribute;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.NamingException;

/**
 * Утиліта для спрощення отримання стандартних списків сертифікатів по LDAP. 
 */
public class LdapCertificateListLoader {

    /**
     * Варіанти підтримуваних формарів назв атрибутів з сертифікатом.
     */
    private static final String[] attributeNameConstraints = {
        "userCertificate",
        "cACertificate",
        "pkiPath"
    };    

    /**
     * Конфігурація за замовчуванням.
     */
    private final CCX509Config config;
    
    /**
     * Проксі.
     */
    private final CCX509Proxy proxy;

    /**
     * Конструктор з конфігурацією за замовчуванням.
     * 
     * @param config конфігурації за замовчуванням.
     * @param proxy Проксі.
     */
    public LdapCertificateListLoader(CCX509Config config, CCX509Proxy proxy) {
        this.config = config;
        this.proxy = proxy;
    }

    /**
     * Перетворення атрибуту LDAP у список сертифікатів.
     * 
     * @param attribute Атрибут LDAP.
     * @param certList Список сертифікатів.
     * @return результат перетворення.
     */
    private boolean processAttribute(LdapSearchResultAttribute attribute, List<CCX509Certificate> certList) {

        byte[] bytes = attribute.getValue();

        String attributeName = attribute.getId();        
        // Attribute ids can carry options after a ';'. For example, "userCertificate;binary" is
        // matched as "userCertificate". An id that starts with ';' gives index 0 and is left as it
        // is.
        int index = attributeName.indexOf(';');
        if (index > 0) attributeName = attributeName.substring(0, index);

        // Both of these names hold a single encoded certificate per value.
        if (
                attributeName.equals("userCertificate") || 
                attributeName.equals("cACertificate")
           )
        {
            CCX509Certificate cert = CCX509Certificate.getInstance(bytes);
            certList.add(cert);
            return true;
        }

        if (attributeName.equals("pkiPath")) {
            // One pkiPath value can hold several certificates. They are appended in their encoded
            // order.
            List<? extends CCX509Certificate> pkiPath = PkiPath.parse(bytes);
            certList.addAll(pkiPath);
            return true;
        }

        // Unknown names are only logged, and the caller ignores the false result.
        DebugHelper.println("LdapCertificateListLoader: unsupported attribute type: " + attribute.getId());
        return false;        
    }

    /**
     * Пряме отримання списку сертифікатів з LDAP.
     * 
     * @param url URL LDAP. 
     * @return список сертифікатів.
     * @throws CCX509CertificateLoadException Помилка завантаження списку сертифікатів. 
     */
    private Collection<? extends CCX509Certificate> loadDirect(String url) throws CCX509CertificateLoadException {
        
        ArrayList<CCX509Certificate> certList =  new ArrayList<CCX509Certificate>();

        try {

            // The search asks only for the attribute names in attributeNameConstraints.
            List<LdapSearchResultAttribute> attributes = LDAPCertStore.searchUrl(url, attributeNameConstraints);

            for (LdapSearchResultAttribute attribute : attributes) {
                // If one attribute fails to parse, only that attribute is dropped and the others
                // still load. The returned list can therefore be empty.
                try {
                    processAttribute(attribute, certList);
                } catch (Exception e) {
                    // continue...
                }
            }

            return certList;

        } catch (NamingException e) {
            // Only NamingException from the search is wrapped here. Parsing errors never reach
            // this handler.
            throw new CCX509CertificateLoadException("Помилка завантаження списку сертифікатів з LDAP. URL: '" + url + "'.", e);
        }
        
    }    

    /**
     * Отримання списку сертифікатів з LDAP по проксі.
     * 
     * @param url URL LDAP. 
     * @return список сертифікатів.
     * @throws CCX509CertificateLoadException Помилка завантаження списку сертифікатів. 
     */
    private Collection<? extends CCX509Certificate> loadProxied(String url) throws CCX509CertificateLoadException {

        // !NOT IMPLEMENTED
        // TODO: LdapCertificateListLoader.loadProxied

        throw new CCX509CertificateLoadException("LdapCertificateListLoader.loadProxied поки що не підтримується.");

    }    

    /**
     * Отримання списку сертифікатів з LDAP.
     * 
     * @param url URL LDAP. 
     * @return список сертифікатів.
     * @throws CCX509CertificateLoadException Помилка завантаження списку сертифікатів. 
     */
    public Collection<? extends CCX509Certificate> load(String url) throws CCX509CertificateLoadException {

        Collection<? extends CCX509Certificate> certList;

        // The proxied route is taken only when both the configuration and the proxy enable it.
        // Otherwise the load is direct.
        if (config.getUseLdapProxy() && proxy.ldapProxyEnabled()) {
            certList = loadProxied(url);
        } else {
            certList = loadDirect(url);
        }

        return certList;

    }

}
