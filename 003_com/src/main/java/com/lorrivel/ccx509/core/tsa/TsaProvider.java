/*
 * Sends DER-encoded timestamp requests to a timestamp server, either directly through a transport
 * chosen by URL scheme or, when the CCX509Proxy reports TSA proxying enabled, wrapped in a proxy
 * request. The constructor builds the scheme-to-transport map only in direct mode and checks the
 * default URL against it. The byte-level getTimestamp resolves the target URL and does the
 * exchange, while the two higher-level overloads encode a CCX509TimeStampRequest, parse the reply
 * and reject status 2. close releases the transports, and every later getTimestamp call fails.
 */
package com.lorrivel.ccx509.core.tsa;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509TimeStampRequest;
import com.lorrivel.ccx509.CCX509TimeStampResponse;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.proxy.CCX509ProxyRequest;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.URLMapper;
import com.lorrivel.ccx509.utils.URLMapperSpi;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class TsaProvider {

    private static final String DEFAULT_SCHEME = "tsa";

    /**
     * Maps a lower-case scheme to its transport. It is built only in direct mode, stays null in
     * proxy mode and is set back to null by close.
     */
    private LinkedHashMap<String, TsaTransport> transports;

    /**
     * Holds the trimmed default URL, or null when none was given. getTimestamp uses it for a null
     * or blank URL.
     */
    private final String defaultServer;

    private boolean closed = false;

    private final CCX509Proxy proxy;

    /**
     * Applied to every resolved URL, explicit or default, before its scheme is read, so a mapping
     * may change or add the scheme.
     */
    private final URLMapperSpi urlMapper;

    private static final String getSchemeFromUrl(String url) {
        String scheme = null;
        if (null != url) {
            int scheme_end_index = url.indexOf("://");
            if (scheme_end_index >= 0) {
                scheme = url.substring(0, scheme_end_index).toLowerCase();
            }
            else {
                scheme = null;
            }
        }
        else {
            scheme = null;
        }
        return scheme;
    }

    /**
     * Registers the transport under each scheme it reports. A later transport replaces an earlier
     * one for any scheme both report.
     */
    private void addTransportProvider(TsaTransport spi) {
        String[] schemes = spi.getSupportedSchemes();
        for (int i = 0; i < schemes.length; i++) {
            transports.put(schemes[i], spi);
        }
    }

    public static final TsaProvider getInstance(CCX509Config config)
        throws CCX509ConfigException
    {
        String defaultServer = config.getTsaServer();
        int timeout = config.getTsaReadTimeout();
        if (null != defaultServer && null == getSchemeFromUrl(defaultServer)) {
            defaultServer = DEFAULT_SCHEME + "://" + defaultServer;
        }
        CCX509Proxy proxy = new CCX509Proxy();
        URLMapperSpi urlMapper = config.getTsaURLMapper();
        return new TsaProvider(defaultServer, timeout, proxy, urlMapper);
    }

    public static final TsaProvider getInstance(
        CCX509Config config,
        CCX509Proxy proxy
    ) throws CCX509ConfigException
    {
        String defaultServer = config.getTsaServer();
        int timeout = config.getTsaReadTimeout();
        if (null != defaultServer && null == getSchemeFromUrl(defaultServer)) {
            defaultServer = DEFAULT_SCHEME + "://" + defaultServer;
        }
        URLMapperSpi urlMapper = config.getTsaURLMapper();
        return new TsaProvider(defaultServer, timeout, proxy, urlMapper);
    }

    /**
     * Adds no scheme, unlike the config factories: a non-null serverUrl without "://" makes the
     * constructor throw IllegalArgumentException.
     */
    public static final TsaProvider getInstance (
        String serverUrl,
        int timeout
    ) {
        String defaultServer = serverUrl;
        return new TsaProvider(
            defaultServer,
            timeout,
            new CCX509Proxy(),
            URLMapper.getDefaultInstance()
        );
    }

    /**
     * @param defaultServerUrl
     * @param timeout
     * @param proxy
     * @param urlMapper
     * @throws IllegalArgumentException
     */
    private TsaProvider(
        String defaultServerUrl,
        int timeout,
        CCX509Proxy proxy,
        URLMapperSpi urlMapper
    )
        throws IllegalArgumentException
    {
        this.urlMapper = urlMapper;
        if (null == urlMapper) {
            throw new NullPointerException ("urlMapper cannot be null.");
        }
        // TCP is registered before HTTP. In proxy mode no transports exist and the proxy does the
        // network work.
        if (!proxy.tsaProxyEnabled()) {
            transports = new LinkedHashMap<String, TsaTransport>();
            addTransportProvider(new TsaTcpTransport(timeout));
            addTransportProvider(new TsaHttpTransport(timeout));
        }
        if (null != defaultServerUrl) {
            String scheme = getSchemeFromUrl(defaultServerUrl);
            if (scheme == null) {
                throw new IllegalArgumentException ("Відсутній тип протоколу в URL сервера TSA за промовчанням: " + defaultServerUrl);
            }
            // Scheme support is checked only when a transport map exists, so in proxy mode any
            // scheme passes. The check runs on the untrimmed URL, while the stored value is
            // trimmed below.
            if (
                null != transports && !transports.isEmpty() && !transports.containsKey(scheme)
            ) {
                throw new IllegalArgumentException ("Непідтримуваний тип протоколу в URL сервера TSA за промовчанням: " + defaultServerUrl);
            }
        }
        if (defaultServerUrl != null) {
            String server = defaultServerUrl.trim();
            if (server.isEmpty()) {
                server = null;
            }
            defaultServer = server;
        }
        else {
            defaultServer = null;
        }
        this.proxy = proxy;
    }

    /**
     * Create TSA provider without any default TSA
     * @param proxy
     * @throws IllegalArgumentException
     */
    private TsaProvider (CCX509Proxy proxy)
        throws IllegalArgumentException
    {
        // Builds a provider with no default server and a timeout of 0, which the TCP transport
        // keeps as 0 rather than replacing with its 30-second default.
        this(
            null,
            0,
            proxy,
            URLMapper.getDefaultInstance()
        );
    }

    /**
     * Create TSA provider with default TSA
     * @param defaultServerUrl
     * @param timeout
     * @throws IllegalArgumentException
     */
    private TsaProvider (
        String defaultServerUrl,
        int timeout
    )
        throws IllegalArgumentException
    {
        this(
            defaultServerUrl,
            timeout,
            new CCX509Proxy(),
            URLMapper.getDefaultInstance()
        );
    }

    /**
     * Закрити та звільнити ресурси
     */
    public void close() {
        // A second call does nothing. Each entry is removed before its transport is closed, so a
        // transport registered under two schemes, as TCP is under tcp and tsa, is closed once per
        // entry. In proxy mode only the flag is set.
        if (!closed) {
            if (transports != null && !transports.isEmpty()) {
                Iterator<TsaTransport> it = transports.values().iterator();
                while (it.hasNext()) {
                    TsaTransport spi = it.next();
                    it.remove();
                    spi.close();
                }
                transports = null;
            }
            closed = true;
        }
    }

    /**
     * Send DER-encoded timestamp request to TSA server (directly or via proxy)
     * @param serverUrl
     * @param requestBytes
     * @return bytes of TSA response
     * @throws CCX509TSAException
     */
    public byte[] getTimestamp (
        String serverUrl,
        byte [] requestBytes
    ) throws CCX509TSAException
    {
        if (closed) {
            throw new IllegalStateException ("TSAProvider have been closed.");
        }
        // prepare timestamp server URL
        String tsaServerUrl;
        // An explicit URL wins. A null or blank one such as "  " falls back to defaultServer,
        // which may itself be null.
        if (null != serverUrl) {
            tsaServerUrl = serverUrl.trim();
            if (tsaServerUrl.isEmpty()) {
                tsaServerUrl = null;
            }
        }
        else {
            tsaServerUrl = serverUrl;
        }
        if (null == tsaServerUrl) {
            tsaServerUrl = defaultServer;
        }
        /* determine URL scheme, default is tsa */
        String scheme = null;
        if (null != tsaServerUrl) {
            tsaServerUrl = urlMapper.map(tsaServerUrl);
            scheme = getSchemeFromUrl(tsaServerUrl);
            if (null == scheme) {
                scheme = DEFAULT_SCHEME;
                tsaServerUrl = scheme + "://" + tsaServerUrl;
            }
        }
        // Direct mode needs a URL and a transport for its scheme. The scheme is null only when the
        // URL is, and that case throws first.
        if (!proxy.tsaProxyEnabled()) {
            if (null == tsaServerUrl) {
                throw new CCX509TSAException ("Не вказано адресу сервера позначок часу.");
            }
            // for no-proxy mode
            DebugHelper.println("Requesting timestamp from TSA: " + tsaServerUrl);
            TsaTransport tsaSpi = transports.get(scheme);
            if (null == tsaSpi) {
                throw new CCX509TSAException("Непідтримуваний протокол доступа до сервера позначок часу: " + scheme);
            }
            byte[] responseBytes = tsaSpi.transact(tsaServerUrl, requestBytes);
            return responseBytes;
        }
        else {
            // for proxy mode
            try {
                // The URL and request are wrapped in TsaProxyRequest, then in a CCX509ProxyRequest
                // whose DER encoding is dispatched. No null check on the URL precedes this branch.
                TsaProxyRequest request = new TsaProxyRequest(tsaServerUrl, requestBytes);
                CCX509ProxyRequest proxy_request = new CCX509ProxyRequest(request);
                byte[] proxy_request_bytes = proxy_request.getDEREncoded();
                byte[] proxy_response_bytes = proxy.dispatch_request(proxy_request_bytes);
                TsaProxyResponse proxy_response = TsaProxyResponse.getInstance(proxy_response_bytes);
                // A null parse result and a reported failure both become CCX509TSAException, the
                // latter carrying the proxy's own error text.
                if (null == proxy_response) {
                    throw new CCX509TSAException ("Помилка отримання позначки часу від проксі: проксі повернув значення 'null'.");
                }
                if (!proxy_response.succeeded()) {
                    throw new CCX509TSAException(proxy_response.get_error_message());
                }
                byte[] response_bytes = proxy_response.get_response_bytes();
                return response_bytes;
            }
            catch (IllegalArgumentException e) {
                throw new CCX509TSAException ("Помилка отримання позначки часу: " + e.getMessage(), e);
            }
            catch (IOException e) {
                // I/O failures with the proxy are reported without their cause, while argument
                // errors above keep theirs.
                throw new CCX509TSAException ("Помилка отримання позначки часу від проксі.");
            }
        }
    }

    /**
     * Get CCX509TimeStampResponse from specified TSA server
     * @param serverUrl
     * @param tsr
     * @return
     * @throws CCX509TSAException
     */
    public CCX509TimeStampResponse getTimestamp (
        String serverUrl,
        CCX509TimeStampRequest tsr
    )
        throws CCX509TSAException
    {
        byte []request_bytes = tsr.getEncoded();
        if (null == request_bytes) {
            throw new CCX509TSAException("Помилка створення запиту на позначку часу.");
        }

        byte []response_bytes = getTimestamp(serverUrl, request_bytes);

        try {
            // Only status 2 is rejected; any other status value is returned for the caller to
            // inspect. A parse failure is wrapped below with serverUrl as passed, which is null
            // when the default was used.
            CCX509TimeStampResponse response = CCX509TimeStampResponse.getInstance(response_bytes);
            // status 2: request rejected
            if (response.getStatus() == 2) {
                // This exception is not an IllegalArgumentException, so it reaches the caller
                // directly instead of being caught below.
                throw new CCX509TSAException ("Сервер позначок часу повернув статус " + response.getStatus() + ", код помилки " + response.getFailureInfo());
            }
            return response;
        }
        catch (IllegalArgumentException e) {
            if (DebugHelper.debugging()) {
                DebugHelper.println("TSA response bytes: " + DSTUUtils.toHex(response_bytes, " "));
            }
            throw new CCX509TSAException ("Помилка у форматі відповіді сервера позначок часу url=" + serverUrl, e);
        }
    }

    /**
     * TSA server addresses fault tolerance.
     * @param servers
     * @param tsr
     * @return CCX509TimeStampResponse
     * @throws CCX509TSAException
     */
    public CCX509TimeStampResponse getTimestamp (
        Collection<? extends String> servers,
        CCX509TimeStampRequest tsr
    )
        throws CCX509TSAException
    {
        byte []request_bytes = tsr.getEncoded();
        if (null == request_bytes) {
            throw new CCX509TSAException("Помилка створення запиту на позначку часу.");
        }
        // An empty collection skips straight to the default server.
        if (!servers.isEmpty()) {
            CCX509TSAException lastError = null;
            // Servers are tried in iteration order, and the first usable response is returned. A
            // null or blank entry resolves to the default server. Each transport, proxy, parse or
            // status-2 failure is recorded and the loop moves on, so only the last one survives.
            for (String serverUrl : servers) {
                try {
                    byte []response_bytes = getTimestamp(serverUrl, request_bytes);
                    try {
                        CCX509TimeStampResponse response = CCX509TimeStampResponse.getInstance(response_bytes);
                        if (response.getStatus() == 2) {
                            throw new CCX509TSAException ("Сервер позначок часу повернув статус " + response.getStatus() + ", код помилки " + response.getFailureInfo());
                        }
                        return response;
                    }
                    catch (IllegalArgumentException e) {
                        if (DebugHelper.debugging()) {
                            DebugHelper.println("Invalid format of TSA response bytes: " + DSTUUtils.toHex(response_bytes, " "));
                        }
                        lastError = new CCX509TSAException ("Помилка у форматі відповіді сервера позначок часу url=" + serverUrl, e);
                    }
                }
                catch (CCX509TSAException e) {
                    lastError = e;
                }
            }
            // With no default server, the last failure is thrown. With one, the default is tried
            // and its outcome replaces earlier errors: if servers A and B both fail and default D
            // answers, D's response is returned.
            if (null == defaultServer) {
                throw lastError;
            }
        }
        // check default server address
        byte []response_bytes = getTimestamp(null, request_bytes);
        try {
            CCX509TimeStampResponse response = CCX509TimeStampResponse.getInstance(response_bytes);
            if (response.getStatus() == 2) {
                throw new CCX509TSAException ("Сервер позначок часу повернув статус " + response.getStatus() + ", код помилки " + response.getFailureInfo());
            }
            return response;
        }
        catch (IllegalArgumentException e) {
            if (DebugHelper.debugging()) {
                DebugHelper.println("Invalid format of TSA response bytes: " + DSTUUtils.toHex(response_bytes, " "));
            }
            throw new CCX509TSAException ("Помилка у форматі відповіді сервера позначок часу.", e);
        }
    }

}
