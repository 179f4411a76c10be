package com.lorrivel.ccx509.core.tsa;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509TimeStampRequest;
import com.lorrivel.ccx509.CCX509TimeStampResponse;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.proxy.CCX509ProxyRequest;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Sends DER timestamp requests either straight to a transport picked by the URL scheme or, when
 * the proxy has TSA proxying enabled, through the proxy as a TsaProxyRequest.
 */
public class TsaProvider {
    private static final String DEFAULT_SCHEME = "tsa";

    /**
     * Keyed by lower-case scheme. Stays null when the proxy handles TSA traffic, and is set to
     * null again by close().
     */
    private LinkedHashMap<String, TsaTransport> transports;
    private final String defaultServer;
    private final CCX509Proxy proxy;
    private boolean closed = false;

    /**
     * Returns the scheme part of the server URL.
     *
     * @param url The server URL which is in the following format:<br>
     * scheme://host:port/path
     * @return Scheme part of the URL in lower case, or <tt>null</tt> if the URL has no scheme.
     */
    private static final String getSchemeFromUrl(String url) {
        if (url == null)
            return null;
        int scheme_end_index = url.indexOf("://");
        return (scheme_end_index >= 0) ? url.substring(0, scheme_end_index).toLowerCase() : null;
    }

    private void addTransportProvider(TsaTransport spi) {
        String[] schemes = spi.getSupportedSchemes();
        for (int i=0; i < schemes.length; i++) {
            // A later transport replaces an earlier one for the same scheme, so HTTP wins over TCP
            // on any scheme both report.
            transports.put(schemes[i], spi);
        }
    }

    /**
     * Створює об'єкт відправки запитів у сервер позначок часу, що вказаний у
     * конфігурації. Використовується <tt>TCP</tt> або <tt>HTTP</tt>.
     *
     * @param config Об'єкт конфігурації.
     */
    public static final TsaProvider getInstance(CCX509Config config) {
        String defaultServer = config.getTsaServer();
        int timeout = config.getTsaReadTimeout();
        CCX509Proxy proxy = new CCX509Proxy();
        if (defaultServer != null && getSchemeFromUrl(defaultServer) == null)
            defaultServer = DEFAULT_SCHEME + "://" + defaultServer;
        return new TsaProvider(defaultServer, timeout, proxy);
    }

    /**
     * Створює об'єкт відправки запитів у сервер позначок часу, що вказаний у
     * конфігурації, з використанням заданого проксі. Якщо в URL сервера не
     * вказана схема, використовується <tt>tsa</tt>.
     *
     * @param config Об'єкт конфігурації.
     * @param proxy Об'єкт проксі.
     */
    public static final TsaProvider getInstance(CCX509Config config,
            CCX509Proxy proxy) {
        String defaultServer = config.getTsaServer();
        int timeout = config.getTsaReadTimeout();
        if (defaultServer != null) {
            if (getSchemeFromUrl(defaultServer) == null)
                defaultServer = DEFAULT_SCHEME + "://" + defaultServer;
        }
        return new TsaProvider(defaultServer, timeout, proxy);
    }

    /**
     * Створює об'єкт відправки запитів на позначку часу до заданого серверу.
     *
     * @param serverUrl URL сервера позначок часу. Має містити схему.
     * @param timeout Тайм-аут читання.
     */
    public static final TsaProvider getInstance(String serverUrl, int timeout) {
        return new TsaProvider(serverUrl, timeout, new CCX509Proxy());
    }

    private TsaProvider(String defaultServerUrl, int timeout, CCX509Proxy proxy)
            throws IllegalArgumentException {
        // The proxy must be non-null. With TSA proxying on, no transports exist and the scheme
        // check below is skipped.
        if (!proxy.tsaProxyEnabled()) {
            transports = new LinkedHashMap<String, TsaTransport>();
            addTransportProvider(new TsaTcpTransport(timeout));
            addTransportProvider(new TsaHttpTransport(timeout));
        }
        if (defaultServerUrl != null) {
            String scheme = getSchemeFromUrl(defaultServerUrl);
            // The check runs on the untrimmed URL, so a blank URL is rejected here because it has
            // no "://".
            if (scheme == null)
                throw new IllegalArgumentException("Відсутній тип протоколу в URL сервера TSA за промовчанням: " + defaultServerUrl);
            if (transports != null && !transports.isEmpty()) {
                if (!transports.containsKey(scheme))
                    throw new IllegalArgumentException("Непідтримуваний тип протоколу в URL сервера TSA за промовчанням: " + defaultServerUrl);
            }
        }

        // *** Остаточне присвоєння змінним ***
        if (defaultServerUrl != null) {
            String server = defaultServerUrl.trim();
            this.defaultServer = (server.isEmpty()) ? null : server;
        } else
            this.defaultServer = null;
        this.proxy = proxy;
    }

    private TsaProvider(CCX509Proxy proxy)
            throws IllegalArgumentException {
        this(null, 0, proxy);
    }

    private TsaProvider(String defaultServerUrl, int timeout)
            throws IllegalArgumentException {
        this(defaultServerUrl, timeout, new CCX509Proxy());
    }

    /**
     * Звільняє всі ресурси
     */
    public void close() {
        if (!closed) {
            if (transports != null && !transports.isEmpty()) {
                // values() lists a transport once per scheme it registered, so close() can be
                // called on the same transport more than once.
                Iterator<TsaTransport> it = transports.values().iterator();
                while (it.hasNext()) {
                    TsaTransport spi = it.next();
                    it.remove();
                    spi.close();
                }
                transports = null;
            }
            // Set even when there were no transports, so repeated close() calls do nothing.
            closed = true;
        }
    }

    /**
     * Відправляє запит на позначку часу до сервера TSA.
     *
     * @param serverUrl URL сервера. Якщо <tt>null</tt>, вважається, що використовується
     * сервер за промовчанням.
     * @param requestBytes DER-кодування об'єкта TimeStampReq. Параметр не може бути <tt>null</tt>.
     * @return DER-кодування об'єкта TimeStampResp
     * @throws com.lorrivel.ccx509.core.tsa.CCX509TSAException
     */
    public byte[] getTimestamp(String serverUrl, byte[] requestBytes)
            throws CCX509TSAException {
        // This is an unchecked exception, not CCX509TSAException, so callers catching only the
        // latter will not see it.
        if (closed)
            throw new IllegalStateException("TSAProvider have been closed.");

        String tsaServerUrl = serverUrl;
        if (tsaServerUrl != null) {
            tsaServerUrl = tsaServerUrl.trim();
            if (tsaServerUrl.isEmpty())
                tsaServerUrl = null;
        }
        // A null or blank argument falls back to the default server, which may itself be null.
        if (tsaServerUrl == null)
            tsaServerUrl = defaultServer;

        // Визначаємо тип транспортного протоколу та формуємо повний URL сервера TSA
        String scheme = null;
        if (tsaServerUrl != null) {
            scheme = getSchemeFromUrl(tsaServerUrl);
            if (scheme == null) {
                scheme = DEFAULT_SCHEME;
                tsaServerUrl = scheme + "://" + tsaServerUrl;
            }
        }
        // Only the direct path requires a URL. Through the proxy a null URL is sent with no server
        // field.
        if (!proxy.tsaProxyEnabled()) {
            if (tsaServerUrl == null)
                throw new CCX509TSAException("Не вказано адресу сервера позначок часу.");
            DebugHelper.println("Requesting timestamp from TSA: " + tsaServerUrl);
            TsaTransport tsaSpi = transports.get(scheme);
            if (tsaSpi == null)
                throw new CCX509TSAException("Непідтримуваний протокол доступа до сервера позначок часу: " + scheme);

            byte[] responseBytes = tsaSpi.transact(tsaServerUrl, requestBytes);
            return responseBytes;
        } else {
            try {
                TsaProxyRequest request = new TsaProxyRequest(tsaServerUrl, requestBytes);
                CCX509ProxyRequest proxy_request = new CCX509ProxyRequest(request);
                byte[] proxy_request_bytes = proxy_request.getDEREncoded();
                byte[] proxy_response_bytes = proxy.dispatch_request(proxy_request_bytes);
                TsaProxyResponse proxy_response = TsaProxyResponse.getInstance(proxy_response_bytes);
                // A failure reported by the proxy surfaces with the proxy's own message.
                if (!proxy_response.succeeded())
                    throw new CCX509TSAException(proxy_response.get_error_message());
                byte[] response_bytes = proxy_response.get_response_bytes();
                return response_bytes;
            } catch (IllegalArgumentException e) {
                throw new CCX509TSAException("Помилка отримання позначки часу: " + e.getMessage(), e);
            } catch (IOException e) {
                // The IOException is not attached as the cause.
                throw new CCX509TSAException("Помилка отримання позначки часу від проксі.");
            }
        }
    }

    /**
     * Відправляє запит на позначку часу до сервера TSA.
     *
     * @param serverUrl URL сервера. Якщо <tt>null</tt>, вважається, що використовується
     * сервер за промовчанням.
     * @param tsr Запит на позначку часу. Параметри не може бути <tt>null</tt>.
     * @return Об'єкт представлення отриманої від сервера відповідь на запит.
     * @throws CCX509TSAException
     */
    public CCX509TimeStampResponse getTimestamp(String serverUrl, CCX509TimeStampRequest tsr)
            throws CCX509TSAException {
        // An unencodable request is rejected before any network call.
        byte[] request_bytes = tsr.getEncoded();
        if (request_bytes == null)
            throw new CCX509TSAException("Помилка створення запиту на позначку часу.");
        byte[] response_bytes = getTimestamp(serverUrl, request_bytes);
        try {
            CCX509TimeStampResponse response = CCX509TimeStampResponse.getInstance(response_bytes);
            // 2 - запит відхилено
            if (response.getStatus() == 2)
                throw new CCX509TSAException("Сервер позначок часу повернув статус " + response.getStatus() + ", код помилки " + response.getFailureInfo());
            return response;
        } catch (IllegalArgumentException e) {
            // The raw response is dumped as hex only in debug mode.
            if (DebugHelper.debugging())
                DebugHelper.println("TSA response bytes: " + DSTUUtils.toHex(response_bytes, " "));
            throw new CCX509TSAException("Помилка у форматі відповіді сервера позначок часу url="+serverUrl, e);
        }
    }

    /**
     * Відправляє запит на позначку часу до серверів TSA зі списку по черзі,
     * доки один з них не поверне відповідь. Якщо список порожній або жоден
     * сервер не відповів, використовується сервер за промовчанням (за його
     * відсутності кидається остання помилка).
     *
     * @param servers Список URL серверів.
     * @param tsr Запит на позначку часу. Параметри не може бути <tt>null</tt>.
     * @return Об'єкт представлення отриманої від сервера відповідь на запит.
     * @throws CCX509TSAException
     */
    public CCX509TimeStampResponse getTimestamp(Collection<String> servers, CCX509TimeStampRequest tsr)
            throws CCX509TSAException {
        byte[] request_bytes = tsr.getEncoded();
        if (request_bytes == null)
            throw new CCX509TSAException("Помилка створення запиту на позначку часу.");
        // Servers are tried in order. A transport error, an unparsable response or status 2 each
        // record the error and move on to the next server. The first acceptable response is
        // returned.
        if (!servers.isEmpty()) {
            CCX509TSAException lastError = null;
            for (String serverUrl : servers) {
                try {
                    // A null or blank entry here resolves to the default server, so the default
                    // may be contacted twice.
                    byte[] response_bytes = getTimestamp(serverUrl, request_bytes);
                    try {
                        CCX509TimeStampResponse response = CCX509TimeStampResponse.getInstance(response_bytes);
                        if (response.getStatus() == 2)
                            throw new CCX509TSAException("Сервер позначок часу повернув статус " + response.getStatus() + ", код помилки " + response.getFailureInfo());
                        return response;
                    } catch (IllegalArgumentException e) {
                        if (DebugHelper.debugging())
                            DebugHelper.println("Invalid format of TSA response bytes: " + DSTUUtils.toHex(response_bytes, " "));
                        lastError = new CCX509TSAException("Помилка у форматі відповіді сервера позначок часу url=" +serverUrl, e);
                    }
                } catch (CCX509TSAException e) {
                    lastError = e;
                }
            }
            // Here lastError is never null, because the list was non-empty and every pass either
            // returned or recorded an error.
            if (defaultServer == null)
                throw lastError;
        }
        // This is reached for an empty list or after all listed servers failed. Errors here are
        // not caught, so they replace the errors from the list.
        byte[] response_bytes = getTimestamp(null, request_bytes);
        try {
            CCX509TimeStampResponse response = CCX509TimeStampResponse.getInstance(response_bytes);
            if (response.getStatus() == 2)
                throw new CCX509TSAException("Сервер позначок часу повернув статус " + response.getStatus() + ", код помилки " + response.getFailureInfo());
            return response;
        } catch (IllegalArgumentException e) {
            if (DebugHelper.debugging())
                DebugHelper.println("Invalid format of TSA response bytes: " + DSTUUtils.toHex(response_bytes, " "));
            throw new CCX509TSAException("Помилка у форматі відповіді сервера позначок часу.", e);
        }
    }
}
