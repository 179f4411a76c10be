/*
 * Builds a CCX509Context from CA options plus a key container taken either from raw bytes or from
 * a path with a password. createInstance fixes the source once. createContext then opens the
 * container, creates the context with the optional HTTP proxy from getProxy, adds a separately
 * stored key certificate when the options name one, and wraps the result as an ICryptoContext.
 */
package com.lorrivel.x509.rest.common.impl;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;
import com.lorrivel.ccx509.proxy.CCX509ProxySpi;
import com.lorrivel.x509.rest.common.core.ICryptoContext;
import com.lorrivel.x509.rest.common.core.ICryptoContextFactory;
import com.lorrivel.x509.rest.common.impl.util.Util;
import com.lorrivel.x509.rest.common.impl.util.X509CryptoContainerHelper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * Opens a library context with the options of a CA configuration over a key container given by
 * path (file, token, jar or http resource; an empty path and password give a context without
 * keys) or by its bytes.
 */
public class X509CryptoContextFactory implements ICryptoContextFactory<CCX509Context> {

    private final Properties options;
    private final String keyStorePath;
    private final byte[] keyStoreData;
    private final String password;

    private X509CryptoContextFactory(Properties aOptions, String aKeyStorePath, byte[] aKeyStoreData, String aPassword) {
        options = aOptions;
        keyStorePath = aKeyStorePath;
        keyStoreData = aKeyStoreData;
        // A null password becomes empty, so password.toCharArray() in createContext cannot fail on
        // null.
        password = aPassword == null ? "" : aPassword;
    }

    public static X509CryptoContextFactory createInstance(Properties aOptions, String aKeyStorePath, String aPassword) {
        return new X509CryptoContextFactory(aOptions, aKeyStorePath == null ? "" : aKeyStorePath, null, aPassword);
    }

    public static X509CryptoContextFactory createInstance(Properties aOptions, byte[] aKeyStoreData, String aPassword) {
        // Bytes win: with keyStoreData set, createContext never looks at the path, which stays
        // null here.
        return new X509CryptoContextFactory(aOptions, null, aKeyStoreData, aPassword);
    }

    @Override
    public ICryptoContext<CCX509Context> createContext() throws Exception {
        CCX509KeyContainerIO containerIo = (keyStoreData != null) ? new ByteArrayContainerIO(keyStoreData)
                : X509CryptoContainerHelper.getKeyContainerIO(keyStorePath, password.toCharArray());
        CCX509Context context = new CCX509Context(options, containerIo, password, getProxy());
        // A certificate kept apart from the key (a removable key medium of an IIT CA).
        String keyCertificate = options.getProperty("keyCertificate", "");
        // The option is a file path whose certificate is read and added to the context; a missing
        // file throws FileNotFoundException out of createContext.
        if (!keyCertificate.isEmpty()) {
            try (InputStream is = new FileInputStream(keyCertificate)) {
                context.addCertificate(is);
            }
        }
        // The context is wrapped in a lambda, so every call on the returned ICryptoContext yields
        // this same instance.
        return () -> context;
    }

    /**
     * The CA proxy: each library request is posted to proxyServer when useProxyServer is true.
     */
    private CCX509ProxySpi getProxy() {
        String proxyServer = options.getProperty("proxyServer", "");
        // Boolean.parseBoolean accepts only "true" in any case, so a value such as "yes" leaves
        // the proxy off. An empty server also gives null.
        if (!Boolean.parseBoolean(options.getProperty("useProxyServer", "false")) || proxyServer.isEmpty()) {
            return null;
        }
        return aRequest -> {
            // Each library request opens a new connection, posts the raw bytes and returns the
            // whole response body. An HTTP error status makes getInputStream throw IOException.
            HttpURLConnection connection = (HttpURLConnection) new URL(proxyServer).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(aRequest);
            }
            try (InputStream is = connection.getInputStream()) {
                return Util.toByteArray(is, 0);
            }
        };
    }
}
