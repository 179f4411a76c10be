/*
 * Sends certificate lookup requests to a CMP server over HTTP and collects the certificates from
 * its replies. Addresses with the iitcmp or iitcmps scheme are rewritten to http or https, and
 * each key identifier is encoded into its own IITCMPCertRequest. The DER bytes are POSTed through
 * HttpStream with a private processor that reads the whole reply and parses it as
 * IITCMPCertListResponse. A reply whose result code signals failure yields an empty set rather
 * than an exception.
 */
package com.lorrivel.ccx509.core.pkix.cmp;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.HttpStream;
import com.lorrivel.ccx509.core.utils.HttpStreamProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class IITCMPCertRequestor {

    /**
     * Supplies HttpStream with the connection settings, the request body and the reply parsing for
     * one exchange; a new instance holding the encoded request is created for each call.
     */
    private static class IITCMPResponseProcessor implements HttpStreamProcessor {
        private byte[] requestBytes;
        
        public IITCMPResponseProcessor(byte[] requestBytes) {
            this.requestBytes = requestBytes;
        }

        @Override
        public void setupConnection(HttpURLConnection connection)
                throws IOException {
            // Turn off caching so we always get the latest data from the server
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
        }

        @Override
        public void sendRequest(HttpURLConnection connection)
                throws IOException {
            byte[] encoded = requestBytes;

            connection.setRequestMethod("POST");
            connection.setRequestProperty(
                    "Content-Type", "application/cmp-request");
            connection.setRequestProperty(
                    "Content-Length", Integer.toString(encoded.length));
            connection.setDoInput(true);
            connection.setDoOutput(true);

            OutputStream os = connection.getOutputStream();
            os.write(encoded);
            os.flush();
            // The output stream is closed after writing so that the request body is complete
            // before the reply is read.
            os.close();
        }

        @Override
        public void validateResponseContentType(String contentType,
                String fileExtension) throws IOException {
            // just ignore content type of the CMP-server response.
        }

        @Override
        public Object processResponse(HttpURLConnection connection, InputStream is)
                throws IOException {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] bytes = new byte[16384];
            int bytesRead;
            // Reads until read returns zero or end of stream, holding the whole reply in memory
            // before parsing.
            while ((bytesRead = is.read(bytes)) > 0) {
                bos.write(bytes, 0, bytesRead);
            }
            is.close();

            byte[] responseBytes = bos.toByteArray();

            DebugHelper.println(String.format("CMP-server response(%d):", responseBytes.length));
            
            ByteArrayInputStream bis = new ByteArrayInputStream(responseBytes);
            try {
                IITCMPCertListResponse response = new IITCMPCertListResponse(bis);
                return response;
            } catch (IllegalArgumentException e) {
                // Parse errors are rethrown as IOException, so callers of loadCertificates get the
                // same checked exception as for network errors.
                throw new IOException(e.getMessage(), e);
            }
        }
    }
    
    private IITCMPCertRequestor() {
    }

    
    /**
     * Перетворює адресу IITCMP-сервера на http(s)-адресу:
     * схема 'iitcmp://...' замінюється на 'http://...',
     * схема 'iitcmps://...' - на 'https://...'.
     * Адреса без схеми отримує префікс 'http://'.
     * 
     * @param url IITCMP-сервера. 
     * @return http(s)-адреса CMP-сервера 
     */
    private static final String preprocessUrl(String url) {
        String serverUrl;
        int scheme_end_index = url.indexOf("://");
        if (scheme_end_index > 0) {
            String scheme = url.substring(0, scheme_end_index).toLowerCase();
            if (scheme.equalsIgnoreCase("iitcmp"))
                scheme = "http";
            else if (scheme.equalsIgnoreCase("iitcmps"))
                scheme = "https";

            serverUrl = scheme + url.substring(scheme_end_index);
        } else {
            serverUrl = "http://"+url;
        }
        return serverUrl;
    }
    
    public static Set<? extends CCX509Certificate> loadCertificates(String url, Set<? extends KeyIdentifier> keyIdList)
            throws IOException {
        // The address is converted once here, because the byte-array overload expects an address
        // that is already converted.
        url = preprocessUrl(url);

        Set<CCX509Certificate> certificates = new HashSet<CCX509Certificate>();
        Set<KeyIdentifier> reqKeyIds = new HashSet<KeyIdentifier>();
        Iterator<? extends KeyIdentifier> it = keyIdList.iterator();
        while (it.hasNext()) {
            reqKeyIds.add(it.next());
            // one key identifier per request.
            if (reqKeyIds.size() < 1 && it.hasNext())
                continue;

            // The request keeps a reference to reqKeyIds, so it must be encoded before the set is
            // cleared for the next identifier.
            IITCMPCertRequest request = new IITCMPCertRequest(reqKeyIds);
            byte[] requestBytes = request.getDEREncoded();
            Set<? extends CCX509Certificate> foundCerts = IITCMPCertRequestor.loadCertificates(url, requestBytes);
            // Results from all exchanges are merged, and a failed exchange adds nothing. An
            // IOException from any exchange aborts the loop and discards the certificates gathered
            // so far.
            certificates.addAll(foundCerts);
            reqKeyIds.clear();
        }
        return certificates;
    }
    
    public static Set<? extends CCX509Certificate> loadCertificates(String url, KeyIdentifier keyId)
            throws IOException {
        url = preprocessUrl(url);

        IITCMPCertRequest request = new IITCMPCertRequest(keyId);
        byte[] requestBytes = request.getDEREncoded();
        return IITCMPCertRequestor.loadCertificates(url, requestBytes);
    }
    
    public static Set<? extends CCX509Certificate> loadCertificates(String url, byte[] requestBytes)
            throws IOException {
        if (DebugHelper.debugging()) 
            DebugHelper.println(String.format("Loading certificates via CMP-server. url=%s.", url));

        IITCMPResponseProcessor respHandler = new IITCMPResponseProcessor(requestBytes);
        HttpStream http = new HttpStream(url);
        // The cast relies on processResponse returning an IITCMPCertListResponse.
        IITCMPCertListResponse response = (IITCMPCertListResponse)http.transact(respHandler);
        if (response.failed()) {
            DebugHelper.println("CMP-server returned failure.");
            // A server failure code is logged and turned into an empty set, so callers cannot tell
            // it apart from a lookup that matched no certificates.
            return Collections.emptySet();
        }
        return response.getCertificates();
    }
}
