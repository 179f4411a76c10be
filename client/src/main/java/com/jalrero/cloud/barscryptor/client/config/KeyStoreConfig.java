/*
 * Sets the JVM-wide trust store from the security.trustStoreFile property once this bean is built.
 */
package com.jalrero.cloud.barscryptor.client.config;

import java.util.Objects;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class KeyStoreConfig {

    @Value("${security.trustStoreFile}")
    private String trustStoreFile;

    @PostConstruct
    private void configureSSL() {
        // Runs during bean initialisation, so the trust store is set before any later bean opens a
        // TLS connection that reads this property.
        System.setProperty("javax.net.ssl.trustStore", Objects.requireNonNull(trustStoreFile));
    }
}
