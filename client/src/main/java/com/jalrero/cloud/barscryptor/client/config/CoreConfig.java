/*
 * Turns on binding of the system, dispatcher and certificates property classes, so each becomes a
 * bean filled from external configuration keys under its prefix.
 */
package com.jalrero.cloud.barscryptor.client.config;

import com.jalrero.cloud.barscryptor.client.config.properties.CertificatesProperties;
import com.jalrero.cloud.barscryptor.client.config.properties.DispatcherProperties;
import com.jalrero.cloud.barscryptor.client.config.properties.SystemProperties;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({
        SystemProperties.class,
        DispatcherProperties.class,
        CertificatesProperties.class,
})
public class CoreConfig {
}
