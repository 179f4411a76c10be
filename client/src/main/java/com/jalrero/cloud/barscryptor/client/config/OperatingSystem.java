/*
 * Detects the running operating system once and exposes it as a constant, plus a helper to compare
 * against it.
 */
package com.jalrero.cloud.barscryptor.client.config;

import static org.apache.commons.lang3.SystemUtils.IS_OS_LINUX;
import static org.apache.commons.lang3.SystemUtils.IS_OS_MAC;
import static org.apache.commons.lang3.SystemUtils.IS_OS_WINDOWS;
import static org.apache.commons.lang3.SystemUtils.OS_NAME;

import org.springframework.lang.NonNull;

public enum OperatingSystem {
    WINDOWS,
    LINUX,
    MAC;

    /**
     * Computed once when the enum class loads; on an unsupported OS getCurrent throws, so the
     * first use of this enum fails with ExceptionInInitializerError.
     */
    public static final OperatingSystem CURRENT_OS = getCurrent();

    @NonNull
    private static OperatingSystem getCurrent() {
        // Checked in order Windows, Mac, Linux; the first matching flag wins.
        if (IS_OS_WINDOWS) {
            return WINDOWS;
        } else if (IS_OS_MAC) {
            return MAC;
        } else if (IS_OS_LINUX) {
            return LINUX;
        } else {
            throw new RuntimeException("Operating system " + OS_NAME + " not supported");
        }
    }

    /**
     * Identity comparison is enough because enum constants are singletons.
     */
    public static boolean is(@NonNull OperatingSystem operatingSystem) {
        return CURRENT_OS == operatingSystem;
    }
}
