/*
 * Fetches resources over HTTP through a given or system-selected proxy, with an optional connect
 * and read timeout. transact runs one request through an HttpStreamProcessor: each loop opens a
 * connection, lets the processor configure it and send the request, and follows 301 and 302
 * redirects itself up to MAXIMUM_REDIRECT_FOLLOWS times. It then rejects unsuitable status codes,
 * passes the trimmed content type and a file extension from Content-Disposition to the processor
 * for checking, and returns what processResponse returns. getInputStream and readAll instead use
 * one cached connection to the stored URL, and readFully reads a body from any connection.
 */
package com.lorrivel.ccx509.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Базова функціональність звернення до серверів доступу до ресурсів через HTTP
 * протокол.
 */
public class HttpStream {

    /**
     * Підтримуваний ліміт на кількість переадресувань запиту до сервера.
     */
    public static final int MAXIMUM_REDIRECT_FOLLOWS = 5;

    /**
     * Конструктор.
     *
     * @param url Адреса сервера.
     * @param proxy Параметри проксі сервера. Якщо null, то використовується
     * поведінка, що описана у
     * {@link ProxySelector#getDefault()}.
     * @throws MalformedURLException у випадку помилки у форматі адреси.
     */
    public HttpStream(URL url, Proxy proxy) throws MalformedURLException {
        this.url = url;
        // A null proxy is replaced by the system choice from getDefaultProxy, which throws
        // MalformedURLException if the URL is not a valid URI.
        if (null == proxy) {
            this.proxy = getDefaultProxy(url);
        } else {
            this.proxy = proxy;
        }
        // Zero means open leaves the connection's own timeouts untouched.
        this.timeout = 0;
    }

    /**
     * Конструктор.
     *
     * @param url Адреса сервера.
     * @throws MalformedURLException у випадку помилки у форматі адреси.
     */
    public HttpStream(URL url) throws MalformedURLException {
        this(url, getDefaultProxy(url));
    }

    /**
     * Конструктор.
     *
     * @param serverUrlStr Текстовий запис адреси сервера.
     * @param proxy Параметри проксі сервера.
     * @throws MalformedURLException у випадку помилки у форматі адреси.
     */
    public HttpStream(String serverUrlStr, Proxy proxy) throws MalformedURLException {
        this(new URL(serverUrlStr), proxy);
    }

    /**
     * Конструктор.
     *
     * @param serverUrlStr Текстовий запис адреси сервера.
     * @throws MalformedURLException у випадку помилки у форматі адреси.
     */
    public HttpStream(String serverUrlStr) throws MalformedURLException {
        this(new URL(serverUrlStr), null);
    }

    /**
     * Value in milliseconds, applied to both connecting and reading on connections opened
     * afterwards; 0 leaves the library defaults on new connections.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public static Proxy getDefaultProxy(URL url) throws MalformedURLException {
        // Stays a direct connection when no default ProxySelector is installed; otherwise the
        // first proxy the selector lists for the URL is used.
        Proxy proxy = Proxy.NO_PROXY;
        ProxySelector proxy_selector = ProxySelector.getDefault();
        if (null != proxy_selector) {
            try {
                proxy = proxy_selector.select(url.toURI()).get(0);
            } catch (URISyntaxException e) {
                // URISyntaxException is rethrown as MalformedURLException with the original as its
                // cause, so callers handle a single exception type.
                MalformedURLException ex = new MalformedURLException(e.getMessage());
                ex.initCause(e);
                throw ex;
            }
        }
        return proxy;
    }

    /**
     * Дістати рекомендоване розширення файлу вмісту відповіді сервера.
     *
     * @param connection Зв'язок, що містить відповідь сервера.
     * @return або рядок розширення без точки на початку, або null - якщо
     * розширення неможливо визначити.
     */
    public static String getContentExtension(HttpURLConnection connection) {

        String disposition = connection.getHeaderField("Content-Disposition");
        if (null == disposition) {
            return null;
        }
        // Lowercasing makes the parameter search case-insensitive, and the returned extension is
        // lowercase too: attachment; filename="Report.CER" yields cer.
        disposition = disposition.toLowerCase();
        // шукаємо параметр filename
        int index = disposition.indexOf("filename");
        if (index < 0) {
            return null;
        }
        // пропускаємо пробільні символи
        index += 8/*length("filename")*/;
        while ((index < disposition.length())
                && Character.isWhitespace(disposition.charAt(index))) {
            index++;
        }
        // перевіряємо знак присвоювання
        String tmp;
        if ((index < disposition.length())
                && (disposition.charAt(index) == '=')) {
            index++;
        } else {
            return null;
        }
        // шукаємо кінець опису параметру у заголовку
        int semicolonIndex = disposition.indexOf(';', index);
        // The value ends at the next ';', even when that semicolon sits inside quotes.
        if (semicolonIndex >= 0) {
            // є подальші параметри
            tmp = disposition.substring(index, semicolonIndex);
        } else {
            // більше параметрів немає
            tmp = disposition.substring(index);
        }
        tmp = tmp.trim();
        // якщо значення параметру взятий у лапки, пропускаємо їх
        if ((!tmp.isEmpty()) && tmp.charAt(0) == '"') {
            // A quoted value without a closing quote gives null.
            index = tmp.indexOf('"', 1);
            if (index < 0) {
                return null; // значення параметру є помилковим
            }
            tmp = tmp.substring(1, index).trim();
        }
        // має бути повне ім'я. Шукаємо останню точку
        index = tmp.lastIndexOf('.');
        if (index < 0) {
            return null; // значення параметра не може бути використане у якості 
            // імені файлу
        }
        String extension = tmp.substring(index + 1);
        if (extension.isEmpty()) {
            extension = null;
        }
        return extension;
    }

    public Object transact(HttpStreamProcessor processor) throws IOException {

        // Counts the redirects followed so far. With a limit of 5, the sixth 301 or 302 response
        // ends in an IOException.
        int redirectFollowsCount = 0;
        URL currentUrl = this.url;
        URL orgUrl = this.url;
        InputStream is = null;

        while (true) {

            final HttpURLConnection connection = open(currentUrl);
            connection.setDoInput(true);
            processor.setupConnection(connection);
            // Set after setupConnection so a processor cannot switch automatic redirects back on;
            // the loop must see 301 and 302 responses itself to resolve Location and count them.
            connection.setInstanceFollowRedirects(false);
            // надсилаємо запит...
            processor.sendRequest(connection);

            is = connection.getInputStream();

            final int responseCode = connection.getResponseCode();
            if ((HttpURLConnection.HTTP_MOVED_PERM == responseCode)
                    || (HttpURLConnection.HTTP_MOVED_TEMP == responseCode)) {
                // переадресуємо запит...
                if (redirectFollowsCount >= HttpStream.MAXIMUM_REDIRECT_FOLLOWS) {
                    throw new IOException("\u0417\u0430\u0431\u0430\u0433\u0430\u0442\u043e \u043f\u0435\u0440\u0435\u0430\u0434\u0440\u0435\u0441\u0443\u0432\u0430\u043d\u044c \u0437\u0430\u043f\u0438\u0442\u0443 \u0434\u043e \u0441\u0435\u0440\u0432\u0435\u0440\u0430. url="
                            + orgUrl);
                }
                String location = connection.getHeaderField("Location");
                // A 301 or 302 without a Location header ends the transaction with an IOException.
                if (null == location) {
                    throw new IOException("\u0421\u0435\u0440\u0432\u0435\u0440 \u0432\u0438\u043c\u0430\u0433\u0430\u0454 \u043f\u0435\u0440\u0435\u0430\u0434\u0440\u0435\u0441\u0443\u0432\u0430\u043d\u043d\u044f \u0437\u0430\u043f\u0438\u0442\u0443,"
                            + " \u0430\u043b\u0435 \u043d\u0435 \u0432\u043a\u0430\u0437\u0430\u0432 \u043d\u043e\u0432\u0443 \u0430\u0434\u0440\u0435\u0441\u0443: url=" + this.url);
                }
                // розбираємо адресу...
                try {
                    // Location is resolved against the URL just requested, so a relative value
                    // such as /v2/file replaces the path and keeps the scheme and host.
                    URL next = new URL(currentUrl, location); // підтримка відносних шляхів!
                    currentUrl = new URL(next.toExternalForm());
                } catch (MalformedURLException ex) {
                    throw new IOException("\u041f\u043e\u043c\u0438\u043b\u043a\u0430 \u0443 \u0444\u043e\u0440\u043c\u0430\u0442\u0456 \u0430\u0434\u0440\u0435\u0441\u0438 \u043f\u0440\u0438 \u043f\u0435\u0440\u0435\u0430\u0434\u0440\u0435\u0441\u0443\u0432\u0430\u043d\u043d\u0456 \u0437\u0430\u043f\u0438\u0442\u0443: "
                            + ex.getLocalizedMessage(), ex);
                }
                redirectFollowsCount++;
                // Opens a fresh connection to the new URL and runs setupConnection and sendRequest
                // again.
                continue;
            }
            // Accepted codes are 200, 201 and 209 to 299. For example, 204 and 206 are rejected,
            // and 3xx codes other than 301 and 302 also end here.
            if ((responseCode < 200)
                    || (responseCode >= 300)
                    || ((responseCode >= 202) && (responseCode <= 208))) {
                // Сервер повернув помилкову відповідь.
                throw new IOException("\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u043e\u0432\u0435\u0440\u043d\u0443\u0432 HTTP \u0441\u0442\u0430\u0442\u0443\u0441 " + responseCode);
            }
            try {
                String contentType = connection.getContentType();
                if (null != contentType) {
                    // Media type parameters are dropped: "application/pkix-cert; charset=x"
                    // becomes "application/pkix-cert".
                    int index = contentType.indexOf(';');
                    if (index >= 0) {
                        contentType = contentType.substring(0, index).trim();
                    } else {
                        contentType = contentType.trim();
                    }
                }
                String fileExtension = getContentExtension(connection);

                // перевіряємо отриману відповідь...
                processor.validateResponseContentType(contentType, fileExtension);

                // оброблюємо відповідь....
                return processor.processResponse(connection, is);

            } finally {
                // Runs after processResponse returns or throws, so the processor must finish
                // reading is inside processResponse. The error stream is drained and closed, and
                // failures while closing are ignored.
                try {
                    final InputStream errorStream = connection.getErrorStream();
                    if (null != errorStream) {
                        while (errorStream.available() > 0) {
                            errorStream.skip(4096);
                        }
                        errorStream.close();
                    }
                } catch (IOException ex) {
                    // ignore
                }
                try {
                    if (null != is) {
                        is.close();
                    }
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
    }

    /**
     * Повертає потік, звязаний із адресою ресурса сервера.
     * 
     * @return Потік сервера.
     * @throws IOException
     */
    public InputStream getInputStream() throws IOException {
        // The connection is opened once and kept, so later calls and readAll use the same
        // connection and its response.
        if (null == connection) {
            connection = open(url);
        }
        return connection.getInputStream();
    }

    /** A connection to url through the proxy, with the timeout when one is set. */
    private HttpURLConnection open(URL url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
        if (this.timeout != 0) {
            connection.setConnectTimeout(this.timeout);
            connection.setReadTimeout(this.timeout);
        }
        return connection;
    }

    /**
     * Готова реалізація відображення даних потоку сервера у масив байтів.
     *
     * @return Дані відповіді сервера.
     */
    public byte[] readAll() throws IOException {
        final InputStream is = getInputStream();
        // Read after getInputStream has set connection; -1 means the server sent no length.
        final int content_length = connection.getContentLength();
        byte[] responseBytes;
        if (content_length < 0) {
            // немає довжини
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (true) {
                int bytes_read = is.read(buffer);
                // Reading stops at the first call that returns no bytes.
                if (bytes_read > 0) {
                    bos.write(buffer, 0, bytes_read);
                } else {
                    break;
                }
            }
            responseBytes = bos.toByteArray();
            bos.close();
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(content_length, 4096));
            byte[] buffer = new byte[4096];
            // With a known length, exactly that many bytes are read in chunks of at most 4096: a
            // length of 10000 reads 4096, 4096 and 1808. Bytes past the length are left unread.
            for (int bytes_to_read = content_length, bytes_was_read;
                    bytes_to_read > 0;
                    bytes_to_read -= bytes_was_read) {
                bytes_was_read = is.read(buffer, 0,
                        Math.min(buffer.length, bytes_to_read));
                // The stream ended early; the message gives how many bytes arrived out of the
                // expected total.
                if (bytes_was_read < 0) {
                    throw new IOException("\u0414\u043e\u0432\u0436\u0438\u043d\u0430 \u0432\u0456\u0434\u043f\u043e\u0432\u0456\u0434\u0456 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u043c\u0435\u043d\u0448\u0430 \u043d\u0456\u0436 \u043e\u0447\u0456\u043a\u0443\u0432\u0430\u043d\u0430."
                            + " \u041e\u0442\u0440\u0438\u043c\u0430\u043d\u043e "
                            + (content_length - bytes_to_read)
                            + " \u0456\u0437 "
                            + content_length + ".");
                }
                bos.write(buffer, 0, bytes_was_read);
            }
            responseBytes = bos.toByteArray();
            bos.close();
        }
        return responseBytes;
    }

    /**
     * Same reading rules as readAll, for a connection the caller opened and configured.
     */
    public static byte[] readFully(HttpURLConnection connection) throws IOException {
        final InputStream is = connection.getInputStream();
        final int content_length = connection.getContentLength();
        byte[] responseBytes;
        if (content_length < 0) {
            // немає довжини
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (true) {
                int bytes_read = is.read(buffer);
                if (bytes_read > 0) {
                    bos.write(buffer, 0, bytes_read);
                } else {
                    break;
                }
            }
            responseBytes = bos.toByteArray();
            bos.close();
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(content_length, 4096));
            byte[] buffer = new byte[4096];
            for (int bytes_to_read = content_length, bytes_was_read;
                    bytes_to_read > 0;
                    bytes_to_read -= bytes_was_read) {
                bytes_was_read = is.read(buffer, 0,
                        Math.min(buffer.length, bytes_to_read));
                if (bytes_was_read < 0) {
                    throw new IOException("\u0414\u043e\u0432\u0436\u0438\u043d\u0430 \u0432\u0456\u0434\u043f\u043e\u0432\u0456\u0434\u0456 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u043c\u0435\u043d\u0448\u0430 \u043d\u0456\u0436 \u043e\u0447\u0456\u043a\u0443\u0432\u0430\u043d\u0430."
                            + " \u041e\u0442\u0440\u0438\u043c\u0430\u043d\u043e "
                            + (content_length - bytes_to_read)
                            + " \u0456\u0437 "
                            + content_length + ".");
                }
                bos.write(buffer, 0, bytes_was_read);
            }
            responseBytes = bos.toByteArray();
            bos.close();
        }
        return responseBytes;
    }

    protected URL url;
    /**
     * Set only by getInputStream; transact uses its own local connections and never touches this
     * field.
     */
    protected HttpURLConnection connection;
    protected Proxy proxy;
    protected int timeout;
}
