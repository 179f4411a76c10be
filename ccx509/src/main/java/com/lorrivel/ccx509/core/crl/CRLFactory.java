/*
 * Downloads a certificate revocation list from a URL and parses it into a DSTUCrl. The string form
 * opens its connection through get_connection, which asks the default ProxySelector for a proxy,
 * while the URL form calls openStream directly. Both forms turn loading and parsing errors into
 * CCX509CRLException.
 */
package com.lorrivel.ccx509.core.crl;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import ply.bouncycastle.asn1.dstu.DSTUCrl;

public class CRLFactory {
    public static URLConnection get_connection(String url_string) throws IOException {
        try {
            URL url = new URL(url_string);
            Proxy proxy = Proxy.NO_PROXY;
            ProxySelector proxy_selector = ProxySelector.getDefault();
            if (proxy_selector != null) {
                // Takes the first proxy chosen for the URI; the ProxySelector contract returns a
                // list with at least one entry, a direct Proxy when none applies.
                proxy = proxy_selector.select(url.toURI()).get(0);
            }
            URLConnection connection = url.openConnection(proxy);
            return connection;
        }
        catch (URISyntaxException e) {
            // Converting to MalformedURLException keeps the declared IOException signature, and
            // getInstance then reports it as a format error.
            throw new MalformedURLException("Неприпустимий формат URL списка відкликаних сертифікатів: " + e);
        }
    }

    public static DSTUCrl getInstance(String url_string) throws CCX509CRLException {
        DSTUCrl crl = null;
        // A null or empty string returns null without any network access.
        if (url_string != null && url_string.length() > 0) {
            try {
                URLConnection connection = get_connection(url_string);
                try (InputStream is = connection.getInputStream()) {
                    crl = DSTUCrl.getInstance(is);
                }
            }
            catch (MalformedURLException e) {
                // This catch must come before the IOException one, since MalformedURLException is
                // a subclass of it.
                throw new CCX509CRLException("Неприпустимий формат файла списка відкликаних сертифікатів: " + e, e);
            }
            catch (IOException e) {
                throw new CCX509CRLException("Помилка завантаження списку відкликаних сертифікатів: " + e, e);
            }
            catch (IllegalArgumentException e) {
                throw new CCX509CRLException("Помилка завантаження списку відкликаних сертифікатів: " + e, e);
            }
        }
        return crl;
    }

    public static DSTUCrl getInstance(URL url) throws CCX509CRLException {
        DSTUCrl crl = null;
        try {
            // No ProxySelector lookup is done here, and url must be non-null.
            try (InputStream is = url.openStream()) {
                crl = DSTUCrl.getInstance(is);
            }
        }
        catch (MalformedURLException e) {
            throw new CCX509CRLException("Неприпустимий формат URL списка відкликаних сертифікатів: " + e, e);
        }
        catch (IOException e) {
            throw new CCX509CRLException("Помилка завантаження списку відкликаних сертифікатів: " + e, e);
        }
        catch (IllegalArgumentException e) {
            throw new CCX509CRLException("Помилка завантаження списку відкликаних сертифікатів: " + e, e);
        }
        return crl;
    }
}
