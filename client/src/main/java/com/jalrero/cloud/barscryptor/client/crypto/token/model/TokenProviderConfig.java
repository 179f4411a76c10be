/*
 * Holds the library base names for one media type, plus optional 64-bit names. The factory uses
 * the 64-bit list only when it is non-null on a 64-bit JVM.
 */
package com.jalrero.cloud.barscryptor.client.crypto.token.model;

import java.util.List;

import lombok.Getter;
import lombok.NonNull;

import org.springframework.lang.Nullable;

public class TokenProviderConfig {

    @Nullable
    @Getter
    private List<String> libFileName;
    @Nullable
    @Getter private List<String> lib64FileName;

    public TokenProviderConfig(@NonNull List<String> libFileName) {
        this(libFileName, null);
    }

    public TokenProviderConfig(@Nullable List<String> libFileName, @Nullable List<String> lib64FileName) {
        this.libFileName = libFileName;
        this.lib64FileName = lib64FileName;
    }
}
