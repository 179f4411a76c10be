/*
 * Binds "dispatcher.url" and "dispatcher.socketUrl" configuration keys, with Lombok generating
 * accessors for the private fields.
 */
package com.jalrero.cloud.barscryptor.client.config.properties;

import static lombok.AccessLevel.PRIVATE;

import lombok.Data;
import lombok.experimental.FieldDefaults;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "dispatcher")
@FieldDefaults(level = PRIVATE)
public class DispatcherProperties {
    String url;
    String socketUrl;
}
