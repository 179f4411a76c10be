/*
 * Turns proxied time-stamp requests into direct calls to a time-stamp server whose address comes
 * from the "TSA" configuration property. The constructor builds the provider once.
 * process_tsa_request unwraps each incoming proxy request, forwards its inner request bytes
 * through that provider, and wraps either the server reply or an error message in a DER-encoded
 * proxy response. Parse and server failures therefore reach the caller as encoded replies, not as
 * exceptions. close releases the provider's connection.
 */
package com.lorrivel.ccx509.core.proxy;

import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.tsa.CCX509TSAProvider;
import com.lorrivel.ccx509.core.tsa.TsaProxyRequest;
import com.lorrivel.ccx509.core.tsa.TsaProxyResponse;

import java.util.Properties;

public class CCX509TsaProxyRequestHandler {

    protected CCX509TSAProvider tsa;

    public CCX509TsaProxyRequestHandler(Properties cfg) throws CCX509ConfigException {
        try {
            String server_address = cfg.getProperty("TSA");
            if (server_address != null) {
                // A whitespace-only value is trimmed to empty and then treated like a missing one,
                // so "  " also fails with the configuration exception.
                server_address = server_address.trim();
                if (server_address.length() == 0) server_address = null;
            }
            if (server_address == null) {
                throw new CCX509ConfigException("Не задано адресу сервера позначок часу.");
            }
            tsa = new CCX509TSAProvider(server_address);
        }
        catch (IllegalArgumentException e) {
            // The provider's own argument check is reported as a configuration error as well.
            throw new CCX509ConfigException(e.getMessage(), e);
        }
    }

    public byte[] process_tsa_request(byte[] proxy_request_bytes) {
        byte[] request_bytes;
        try {
            TsaProxyRequest proxy_request = TsaProxyRequest.getInstance(proxy_request_bytes);
            request_bytes = proxy_request.get_request_bytes();
        }
        catch (IllegalArgumentException e) {
            // Malformed proxy bytes produce an error response, and the server is never contacted.
            TsaProxyResponse proxy_response = new TsaProxyResponse(e.getMessage());
            return proxy_response.getDEREncoded();
        }
        try {
            byte[] response_bytes = tsa.transact_tsa_server(request_bytes);
            TsaProxyResponse proxy_response = new TsaProxyResponse(response_bytes);
            return proxy_response.getDEREncoded();
        }
        catch (CCX509Exception e) {
            TsaProxyResponse proxy_response = new TsaProxyResponse(e.getMessage());
            return proxy_response.getDEREncoded();
        }
    }

    public void close() {
        if (tsa != null) tsa.close();
    }
}
