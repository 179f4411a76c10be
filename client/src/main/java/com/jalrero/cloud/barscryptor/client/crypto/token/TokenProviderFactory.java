/*
 * Builds ScmProvider instances for a media type from native library files kept under ./lib/<os
 * folder>. provideFor looks up the library names for the type and picks the 64-bit names when the
 * JVM architecture contains "64" and such names exist. It turns each name into a path for the
 * current OS and builds a provider for each file that exists. Types without a config yield an
 * empty list.
 */
package com.jalrero.cloud.barscryptor.client.crypto.token;

import com.jalrero.cloud.barscryptor.client.config.OperatingSystem;
import com.jalrero.cloud.barscryptor.client.crypto.token.builder.CommonTokenProviderBuilder;
import com.jalrero.cloud.barscryptor.client.crypto.token.builder.TokenProviderBuilderWithCacheClearing;
import com.jalrero.cloud.barscryptor.client.crypto.token.model.LibConfig;
import com.jalrero.cloud.barscryptor.client.crypto.token.model.TokenProviderConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmMediaType;
import ua.lorrivel.scm.ScmProvider;

@Slf4j
public class TokenProviderFactory {

    /**
     * These are the media types TokenEnumerator walks, and each one has an entry in
     * PROVIDERS_CONFIG.
     */
    public static final List<ScmMediaType> SUPPORTED_MEDIA_TYPES = Arrays.asList(ScmMediaType.MEDIA_AUTHOR, ScmMediaType.NOKK_PLASTICCARD_TELLIPSE);

    private static final String LIBS_FOLDER = "lib";
    private static final Map<ScmMediaType, TokenProviderConfig> PROVIDERS_CONFIG = new HashMap<>();
    private static final Map<OperatingSystem, LibConfig> LIBS_OS_CONFIG = new HashMap<>();

    static {
        PROVIDERS_CONFIG.put(ScmMediaType.MEDIA_AUTHOR,
            new TokenProviderConfig(Arrays.asList("Av337CryptokiD"), Arrays.asList("Av337CryptokiD_x64")));
        PROVIDERS_CONFIG.put(ScmMediaType.NOKK_PLASTICCARD_TELLIPSE,
            new TokenProviderConfig(Arrays.asList("plcpkcs11"), Arrays.asList("plcpkcs11_x64")));
        LIBS_OS_CONFIG.put(OperatingSystem.WINDOWS, new LibConfig("windows", "dll"));
        LIBS_OS_CONFIG.put(OperatingSystem.LINUX, new LibConfig("linux", "so"));
        LIBS_OS_CONFIG.put(OperatingSystem.MAC, new LibConfig("mac", "dylib"));
    }

    /**
     * Read from os.arch for each instance, so a value such as amd64 or aarch64 selects the 64-bit
     * names.
     */
    private boolean x64Arch = System.getProperty("os.arch").contains("64");

    @NonNull
    public List<ScmProvider> provideFor(@NonNull ScmMediaType mediaType) {
        TokenProviderConfig tokenProviderConfig = PROVIDERS_CONFIG.get(mediaType);
        List<ScmProvider> providers = new ArrayList<>();
        if (tokenProviderConfig != null) {
            // A builder failure ends the loop, so libraries after the failing one are not tried,
            // but providers already built are still returned.
            try {
                List<String> libFilesPath = constructLibFilesPath(tokenProviderConfig);
                for (String libPath : libFilesPath) {
                    log.info("Searching lib " + libPath + " for " + mediaType.name());
                    File libFile = new File(libPath);
                    if (libFile.exists())
                        providers.add(provideTokenProvider(mediaType, libPath));
                    else
                        log.error("PKCS11 lib file " + libPath + " doesn't exist");
                }
            } catch (ScmException e) {
                log.error("An error occurred when trying to create token PKCS11 provider for " + mediaType.name(), e);
            }
        }
        return providers;
    }

    @NonNull
    private List<String> constructLibFilesPath(@NonNull TokenProviderConfig tokenProviderConfig) {
        // CURRENT_OS must be one of the three configured systems, otherwise libConfig is null and
        // the mapping below throws.
        LibConfig libConfig = LIBS_OS_CONFIG.get(OperatingSystem.CURRENT_OS);
        List<String> fileNames =
            x64Arch && tokenProviderConfig.getLib64FileName() != null
                ? tokenProviderConfig.getLib64FileName() : tokenProviderConfig.getLibFileName();
        // For example, on 64-bit Linux the NOKK entry becomes ./lib/linux/plcpkcs11_x64.so when
        // the separator is a slash.
        return fileNames.stream()
            .map(fileName -> "." + File.separator
                + LIBS_FOLDER + File.separator + libConfig.getFolderName()
                + File.separator + fileName + "." + libConfig.getLibExtension())
            .collect(Collectors.toList());
    }

    private ScmProvider provideTokenProvider(ScmMediaType mediaType, String libPath) throws ScmException {

        // Only NOKK_PLASTICCARD_TELLIPSE goes through the builder that first clears the PKCS11
        // module cache, and every other type uses the plain builder.
        switch (mediaType) {
            case NOKK_PLASTICCARD_TELLIPSE:
                return new TokenProviderBuilderWithCacheClearing().build(mediaType, libPath);
            default:
                return new CommonTokenProviderBuilder().build(mediaType, libPath);
        }
    }
}
