/*
 * Fetches certificates from an LDAP URL and flattens the returned attribute values into one
 * collection. load picks a path from the configuration and proxy flags, and loadDirect runs the
 * LDAP search limited to the names in attributeNameConstraints. processAttribute then turns each
 * returned value into one certificate or, for a path attribute, several. Values that fail to parse
 * are dropped one at a time, while a failed search aborts the whole load.
 */
package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.LDAPCertStore;
import com.lorrivel.ccx509.core.certs.LdapSearchResultAttribute;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.NamingException;

public class LdapCertificateListLoader {
    private final CCX509Config config;
    private final CCX509Proxy proxy;

    public LdapCertificateListLoader(CCX509Config config, CCX509Proxy proxy) {
        this.config = config;
        this.proxy = proxy;
    }

    /**
     * Attribute names requested from the search; processAttribute accepts exactly these three, so
     * a name added here also needs a branch there.
     */
    private static final String [] attributeNameConstraints = new String [] {
            "userCertificate",
            "cACertificate",
            "pkiPath",
    };

    private boolean processAttribute(LdapSearchResultAttribute attribute,
                                     List<CCX509Certificate> certList) throws CertificateParsingException {
        byte [] bytes = attribute.getValue();
        List<? extends CCX509Certificate> pkiPath;
        CCX509Certificate cert;

        // Options after ';' are dropped so that "userCertificate;binary" matches
        // "userCertificate"; a name whose first character is ';' is left whole because index must
        // exceed zero.
        String attributeName = attribute.getId();
        int index = attributeName.indexOf(';');
        if (index > 0) {
            attributeName = attributeName.substring(0, index);
        }

        if (attributeName.equals("userCertificate") ||
            attributeName.equals("cACertificate")) {
            cert = CCX509Certificate.getInstance(bytes);
            certList.add(cert);
            return true;
        } else if (attributeName.equals("pkiPath")) {
            pkiPath = PkiPath.parse(bytes);
            certList.addAll(pkiPath);
            return true;
        } else {
            DebugHelper.println("LdapCertificateListLoader: unsupported attribute type: " + 
                attribute.getId());
        }
        // Returns true only when something was added to certList; loadDirect ignores this result.
        return false;
    }

    private Collection<? extends CCX509Certificate> loadDirect(String url) throws CCX509CertificateLoadException {
        ArrayList<CCX509Certificate> certList = new ArrayList<CCX509Certificate>();

        List<LdapSearchResultAttribute> attributes;
        try {
            attributes = LDAPCertStore.searchUrl(url, attributeNameConstraints);
            for (LdapSearchResultAttribute attribute : attributes) {
                // A parse failure loses only this one attribute, and certificates collected from
                // earlier attributes stay in the list.
                try {
                    processAttribute(attribute, certList);
                } catch (Exception e) {
                    // attributes that cannot be parsed are skipped
                }
            }
        } catch (NamingException e) {
            throw new CCX509CertificateLoadException("Помилка завантаження списку сертифікатів з LDAP. URL: '" + 
                url + "'.", e);
        }

        return certList;
    }

    private Collection<? extends CCX509Certificate> loadProxied(String url) throws CCX509CertificateLoadException {
        throw new CCX509CertificateLoadException("LdapCertificateListLoader.loadProxied поки що не підтримується.");
    }

    public Collection<? extends CCX509Certificate> load(String url) throws CCX509CertificateLoadException {
        Collection<? extends CCX509Certificate> certList;

        // The proxied route is taken only when both the configuration and the proxy enable LDAP
        // proxying; otherwise the directory is queried directly.
        if (config.getUseLdapProxy() && proxy.ldapProxyEnabled()) {
            certList = loadProxied(url);
        } else {
            certList = loadDirect(url);
        }
        return certList;
    }
}
