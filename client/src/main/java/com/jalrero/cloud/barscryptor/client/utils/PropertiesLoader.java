/*
 * Loads key/value settings from a file picked by the spring.profiles.active environment variable,
 * returning whatever was read; I/O failures, including a missing file, are logged and yield an
 * empty Properties.
 */
package com.jalrero.cloud.barscryptor.client.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PropertiesLoader {
    public static final String SPRING_PROFILES_ACTIVE = "spring.profiles.active";
    public static final String PATTERN = "application%s.yml";

    public static Properties loadProperties() {
        Properties configuration = new Properties();

        try {
            String env = System.getenv(SPRING_PROFILES_ACTIVE);
            // With the variable unset the name is "application.yml"; with value "dev" it is
            // "application-dev.yml", resolved against the working directory.
            String fileName = env == null ? String.format(PATTERN, "")
                    : String.format(PATTERN, "-" + env);

            log.info("Properties file name: {}", fileName);

            try (InputStream inputStream = new FileInputStream(fileName)) {
                // Properties.load parses the file line by line as key=value or key: value pairs.
                configuration.load(inputStream);
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        return configuration;
    }


}
