/*
 * Reachability check of an HTTP endpoint by a single HEAD request.
 */
package com.jalrero.cloud.barscryptor.client.crypto.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

    /**
     * True when the HTTP server at the URL answers a HEAD request within the timeout (in ms),
     * whatever its status.
     */
    public static boolean pingURL(String url, int timeout) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts use the same value. A timeout of 0 means waiting without limit.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("HEAD");
            // getResponseCode returns -1 when the reply is not valid HTTP. Any real status counts,
            // 404 and 500 included.
            return connection.getResponseCode() > 0;
        } catch (IOException e) {
            return false;
        }
    }
}
