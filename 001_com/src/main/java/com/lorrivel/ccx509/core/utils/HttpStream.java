/*
 * Runs one HTTP exchange and hands each stage to an HttpStreamProcessor: connection setup, sending
 * the request, checking the content type, and reading the body. Redirects (301 and 302) are
 * followed by hand, up to a fixed limit. Each hop opens a fresh connection, so setup and sending
 * run again for every redirect. The URL and proxy are fixed at construction, and setTimeout must
 * be called before transact to take effect. The static helpers pull a file extension from
 * Content-Disposition and read a whole body into a byte array.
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

public class HttpStream {

    /**
     * The count is checked before it is incremented, so five redirects are followed and a sixth
     * redirect response throws.
     */
    public final static int MAXIMUM_REDIRECT_FOLLOWS = 5;
    protected URL url;
    protected HttpURLConnection connection;
    protected Proxy proxy;
    /**
     * In milliseconds; 0 leaves the connection's own connect and read timeouts untouched.
     */
    protected int timeout;

    public HttpStream(String serverUrlStr, Proxy proxy) throws MalformedURLException {
        this.url = new URL(serverUrlStr);
        this.proxy = proxy;
        this.timeout = 0;
    }

    /**
     * Uses the first proxy the default ProxySelector returns for this URL, or no proxy when there
     * is no default selector. A URL that cannot become a URI is reported as MalformedURLException,
     * with the cause kept.
     */
    public HttpStream(String serverUrlStr) throws MalformedURLException {
        this.url = new URL(serverUrlStr);
        this.timeout = 0;

        Proxy proxy = Proxy.NO_PROXY;
        ProxySelector proxy_selector = ProxySelector.getDefault();
        if (proxy_selector != null) {
            try {
                proxy = proxy_selector.select(this.url.toURI()).get(0);
            } catch (URISyntaxException e) {
                MalformedURLException ex = new MalformedURLException(e.getMessage());
                ex.initCause(e);
                throw ex;
            }
        }

        this.proxy = proxy;
    }



    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }


    /**
     * Returns the lowercased text after the last dot of the filename, or null. For example,
     * attachment; filename="Cert.CER" is lowercased, cut after "filename=" up to the next
     * semicolon or the end, unquoted to cert.cer, and yields "cer". A name ending in a dot, such
     * as "archive.", also gives null.
     */
    public static String getContentExtension(HttpURLConnection connection) {
        String disposition = connection.getHeaderField("Content-Disposition");


        if (disposition == null)
            return null;


        disposition = disposition.toLowerCase();
        int index = disposition.indexOf("filename");

        if (index < 0)
            return null;

        // Skips the eight letters of "filename"; a form such as filename*= then fails the '='
        // check below and gives null.
        index += 8;

        while (index < disposition.length() && Character.isWhitespace(disposition.charAt(index))) {
            index++;
        }

        if (index >= disposition.length() || disposition.charAt(index) != '=') {
            return null;
        }

        index++;

        int semicolonIndex = disposition.indexOf(';', index);
        String tmp;
        if (semicolonIndex >= 0) {
            tmp = disposition.substring(index, semicolonIndex);
        } else {
            tmp = disposition.substring(index);
        }

        tmp = tmp.trim();

        // A quoted value with no closing quote gives null.
        if (!tmp.isEmpty() && tmp.charAt(0) == '\"') {

            index = tmp.indexOf('\"', 1);

            if (index < 0) {
                return null;
            }

            tmp = tmp.substring(1, index);
            tmp = tmp.trim();
        }

        index = tmp.lastIndexOf('.');
        if (index < 0) {
            return null;
        }

        String extension = tmp.substring(index + 1);
        if (extension.isEmpty())
            return null;
        return extension;
    }

    public Object transact(HttpStreamProcessor processor) throws IOException {

        int redirectFollowsCount = 0;
        URL currentUrl = this.url;
        URL orgUrl = this.url;
        InputStream is = null;
        HttpURLConnection connection = null;

        // Redirects are followed manually so that their number can be limited
        while (true) {

            connection = (HttpURLConnection) currentUrl.openConnection(proxy);

            if (this.timeout != 0) {
                connection.setConnectTimeout(this.timeout);
                connection.setReadTimeout(this.timeout);
            }
            connection.setDoInput(true);

            processor.setupConnection(connection);

            // Set after setupConnection so that a processor cannot turn automatic redirects back
            // on; the loop counts redirects itself.
            connection.setInstanceFollowRedirects(false);

            processor.sendRequest(connection);


            is = connection.getInputStream();

            // Three paths follow. 301 or 302 follow Location. 200, 201 and 209 to 299 end the
            // loop. Every other code throws IOException, including 204, the rest of 202 to 208,
            // and other 3xx codes such as 303 or 307.
            int responseCode = connection.getResponseCode();


            if ((HttpURLConnection.HTTP_MOVED_PERM == responseCode) ||
                    (HttpURLConnection.HTTP_MOVED_TEMP == responseCode)) {

                if (redirectFollowsCount >= MAXIMUM_REDIRECT_FOLLOWS) {
                    throw new IOException("Забагато переадресувань запиту до сервера. url=" + orgUrl);
                }

                String location = connection.getHeaderField("Location");

                if (location == null) {
                    throw new IOException("Сервер вимагає переадресування запиту, але не вказав нову адресу: url=" + this.url);
                }

                try {

                    // Location is resolved against the current URL, so relative targets work.
                    URL next = new URL(currentUrl, location);
                    currentUrl = new URL(next.toExternalForm());
                    redirectFollowsCount++;
                } catch (MalformedURLException e) {
                    throw new IOException("Помилка у форматі адреси при переадресуванні запиту: " + e.getLocalizedMessage(), e);
                }
            } else if ((responseCode < 200) || (responseCode >= 300) || ((responseCode >= 202) && (responseCode <= 208))) {
                throw new IOException("Сервер повернув HTTP статус " + responseCode);
            } else {
                break;
            }

        }

        try {
            String contentType = connection.getContentType();
            if (contentType != null) {
                // Keeps only the media type: "application/ocsp-response; charset=x" becomes
                // "application/ocsp-response". A missing header stays null and is passed on as
                // null.
                int index = contentType.indexOf(';');
                if (index >= 0) {
                    contentType = contentType.substring(0, index).trim();
                } else {
                    contentType = contentType.trim();
                }
            }

            String fileExtension = HttpStream.getContentExtension(connection);

            // Runs before processResponse, so a processor can reject the response before it is
            // given the body stream.
            processor.validateResponseContentType(contentType, fileExtension);

            return processor.processResponse(connection, is);

        } finally {
            // The error stream is skipped in 4096-byte steps while data is available, then closed.
            // Failures here and when closing the input stream are ignored, so they cannot replace
            // the returned value or an exception already being thrown.
            try {
                InputStream errorStream = connection.getErrorStream();

                if (errorStream != null) {
                    while (errorStream.available() > 0) {
                        errorStream.skip(4096);
                    }

                    errorStream.close();
                }
            } catch (IOException ex) {

            }


            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {

            }

        }

    }

    /**
     * With a Content-Length, reads exactly that many bytes and throws if the stream ends early; 0
     * gives an empty array. Without one, reads until the end of the stream.
     */
    public static byte[] readFully(HttpURLConnection connection)
            throws IOException {

        InputStream is;

        is = connection.getInputStream();

        // getContentLength gives -1 when the length is unknown, which selects the read-to-end
        // branch; the stream is not closed here.
        int content_length = connection.getContentLength();
        byte[] ocsp_response_bytes;

        if (content_length < 0) {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] buffer = new byte[4096];
            for (; ; ) {
                int bytes_read = is.read(buffer);

                if (bytes_read <= 0) {
                    break;
                }
                bos.write(buffer, 0, bytes_read);
            }

            ocsp_response_bytes = bos.toByteArray();
            bos.close();
            return ocsp_response_bytes;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];

        int bytes_to_read = content_length;
        while (bytes_to_read > 0) {
            // Each read asks for at most the bytes still owed, so nothing past the declared length
            // is consumed; for 10000 the requests are 4096, 4096 and 1808.
            int bytes_was_read = is.read(buffer, 0, Math.min(buffer.length, bytes_to_read));

            if (bytes_was_read < 0) {
                throw new IOException(
                        "Довжина відповіді сервера менша ніж очікувана. Отримано " +
                                (content_length - bytes_to_read) +
                                " із " +
                                content_length +
                                "."
                );
            }
            bos.write(buffer, 0, bytes_was_read);
            bytes_to_read -= bytes_was_read;
        }

        ocsp_response_bytes = bos.toByteArray();
        bos.close();
        return ocsp_response_bytes;
    }

}
