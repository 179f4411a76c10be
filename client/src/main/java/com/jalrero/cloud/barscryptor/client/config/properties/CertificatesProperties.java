/*
 * Binds "certificates.*" configuration keys: an OCSP URL, a list of TSA URLs, CA configuration and
 * certificate URLs, and a local CA certificates directory.
 */
package com.jalrero.cloud.barscryptor.client.config.properties;

import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@ConfigurationProperties(prefix = "certificates")
public class CertificatesProperties {
    String ocspUrl;
    List<String> tsaListUrl;
    String caConfigurationUrl;
    String caCertificatesUrl;
    String caCertificatesDir;
}
