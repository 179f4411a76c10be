package com.jalrero.cloud.barscryptor.client.config.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from "system.*" keys; no key is read yet.
 */
@ConfigurationProperties(prefix = "system")
public class SystemProperties {
}
