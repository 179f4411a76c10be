/*
 * Works out the base directory for client configuration from the detected operating system.
 */
package com.jalrero.cloud.barscryptor.client.config;

import static com.jalrero.cloud.barscryptor.client.Const.APP_DATA;
import static com.jalrero.cloud.barscryptor.client.Const.OPT_DIR;
import static com.jalrero.cloud.barscryptor.client.config.OperatingSystem.CURRENT_OS;
import static org.apache.commons.lang3.SystemUtils.OS_NAME;

import java.io.File;

import org.springframework.lang.NonNull;

public class FileConfig {
    @NonNull
    public static String getConfigDirectoryPath() {
        // On Windows the result is the value of the LOCALAPPDATA environment variable; on Mac and
        // Linux it is the separator plus "opt", for example "/opt". Any other value reaches the
        // default and throws.
        switch (CURRENT_OS) {
            case WINDOWS:
                return System.getenv(APP_DATA);
            case MAC:
            case LINUX:
                return File.separator + OPT_DIR;
            default:
                throw new RuntimeException("Operating system " + OS_NAME + " not supported");
        }
    }
}
