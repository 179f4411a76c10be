/*
 * Spring component that normalises the os.arch system property.
 */
package com.jalrero.cloud.barscryptor.client.utils;

import org.springframework.stereotype.Component;

/**
 * The processor architecture the JVM runs on; every 32-bit x86 name is given as ARCH_X86_32.
 */
@Component
public class PlatformDetector {
    public static final String ARCH_X86_32 = "x86_32";

    public String getArch() {
        String arch = System.getProperty("os.arch").toLowerCase();
        // "i686" or "x86" gives "x86_32". "amd64" is returned unchanged, only lowercased.
        return arch.matches("x86|x86_32|x8632|i[3-6]86|ia32|x32") ? ARCH_X86_32 : arch;
    }
}
