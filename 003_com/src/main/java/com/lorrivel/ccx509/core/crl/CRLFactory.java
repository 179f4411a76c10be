/*
 * Fetches certificate revocation lists over the network and parses them into DSTUCrl objects. The
 * String overload of getInstance goes through get_connection, which picks a proxy from the default
 * ProxySelector before connecting, while the URL overload opens the stream straight from the URL.
 * Both overloads close the stream after parsing and turn input, URL and argument failures into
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

    /**
     * Builds the URL, asks the default selector for the proxies to use for it and takes the first
     * one; when no default selector is installed it connects directly. A string that is not a
     * valid URI is reported as MalformedURLException, so callers see one exception type for bad
     * addresses.
     */
    public static URLConnection get_connection(String url_string) throws IOException {

	try {
	    URL url = new URL(url_string);

	    Proxy proxy = Proxy.NO_PROXY;
	    ProxySelector proxy_selector = ProxySelector.getDefault();
	    if (null != proxy_selector) {
		proxy = proxy_selector.select(url.toURI()).get(0);
	    }
	    URLConnection connection = url.openConnection(proxy);
	    return connection;
	} catch (URISyntaxException e) {
	    throw new MalformedURLException("Неприпустимий формат URL списка відкликаних сертифікатів: " + e);
	}
    }

    /** Загружает список CRL по URL.
     * 
     * @param url_string URL CRL
     * @return список CRL
     * @throws CCX509CRLException
     */
    public static DSTUCrl getInstance(String url_string) throws CCX509CRLException {

	DSTUCrl crl = null;

	// A null or empty address makes getInstance return null without opening any connection.
	if (null != url_string && url_string.length() > 0) {
	    try {
		URLConnection connection = get_connection(url_string);
		try (InputStream is = connection.getInputStream()) {
		    crl = DSTUCrl.getInstance(is);
		}

	    } catch (MalformedURLException e) {
		throw new CCX509CRLException("Неприпустимий формат файла списка відкликаних сертифікатів: " + e, e);
	    } catch (IOException e) {
		throw new CCX509CRLException("Помилка завантаження списку відкликаних сертифікатів: "
				+ e, e);
	    } catch (IllegalArgumentException e) {
		throw new CCX509CRLException("Помилка завантаження списку відкликаних сертифікатів: "
				+ e, e);
	    }

	}

	return crl;
    }

    /** Загружает список CRL по URL.
     * 
     * @param url URL CRL
     * @return список CRL
     * @throws CCX509CRLException
     */
    public static DSTUCrl getInstance(URL url) throws CCX509CRLException {

	DSTUCrl crl = null;

	try {
	    try (InputStream is = url.openStream()) {
		crl = DSTUCrl.getInstance(is);
	    }

	} catch (MalformedURLException e) {
	    throw new CCX509CRLException("Неприпустимий формат URL списка відкликаних сертифікатів: " + e, e);
	} catch (IOException e) {
	    throw new CCX509CRLException("Помилка завантаження списку відкликаних сертифікатів: "
			    + e, e);
	} catch (IllegalArgumentException e) {
	    throw new CCX509CRLException("Помилка завантаження списку відкликаних сертифікатів: "
			    + e, e);
	}

	return crl;
    }

}
