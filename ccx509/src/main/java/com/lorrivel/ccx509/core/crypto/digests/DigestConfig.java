/*
 * Holds a static registry of block and hash-value sizes for nine hash algorithms, keyed by the
 * upper-cased JCE name. The static block fills the map once at class load through add.
 * getDigestConfig upper-cases its argument the same way before the lookup, so names match
 * regardless of case. An unknown name raises CCX509UnsupportedAlgorithmException instead of
 * returning null.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.jce.AlgNames;

import java.util.HashMap;
import java.util.Map;

/**
 * Довжина блоку та довжина геш-значення алгоритму гешування, обидві в бітах.
 * Looked up by the JCE name that JCEHelper.getDigestName gives.
 */
public final class DigestConfig {

    /**
     * The map is written only from the static initializer and is only read afterwards.
     */
    private static final Map<String, DigestConfig> configs = new HashMap<String, DigestConfig>();

    static {
        // GOST 34.311 has a 256-bit block and a 256-bit value, whereas Kupyna-256 below has a
        // 512-bit block with the same value length.
        add(new DigestConfig(AlgNames.DIGEST_GOST34311, 256, 256));
        add(new DigestConfig(AlgNames.DIGEST_KUPYNA256, 512, 256));
        add(new DigestConfig(AlgNames.DIGEST_KUPYNA384, 1024, 384));
        add(new DigestConfig(AlgNames.DIGEST_KUPYNA512, 1024, 512));
        add(new DigestConfig(AlgNames.DIGEST_SHA1, 512, 160));
        add(new DigestConfig(AlgNames.DIGEST_SHA224, 512, 224));
        add(new DigestConfig(AlgNames.DIGEST_SHA256, 512, 256));
        add(new DigestConfig(AlgNames.DIGEST_SHA384, 1024, 384));
        add(new DigestConfig(AlgNames.DIGEST_SHA512, 1024, 512));
    }

    /**
     * A later entry whose upper-cased name equals an earlier one would replace it in the map.
     */
    private static void add(DigestConfig config) {
        // Names are matched without regard to case, as the JCE does.
        configs.put(config.name.toUpperCase(), config);
    }

    /**
     * @param digestName назва алгоритму гешування (JCE).
     * @return параметри алгоритму.
     * @throws CCX509UnsupportedAlgorithmException якщо алгоритм невідомий.
     */
    public static DigestConfig getDigestConfig(String digestName) throws CCX509UnsupportedAlgorithmException {
        // A null digestName fails here with NullPointerException from toUpperCase before any
        // lookup takes place.
        DigestConfig config = configs.get(digestName.toUpperCase());
        if (config == null)
            throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм гешування: " + digestName);
        return config;
    }

    private final String name;
    /**
     * blockLength is in bits, for example 512 for SHA-256, which is 64 bytes.
     */
    private final int blockLength;
    private final int digestValueLength;

    private DigestConfig(String name, int blockLength, int digestValueLength) {
        this.name = name;
        this.blockLength = blockLength;
        this.digestValueLength = digestValueLength;
    }

    /** @return довжина блоку в бітах. */
    public int getBlockLength() {
        return blockLength;
    }

    /** @return довжина геш-значення в бітах. */
    public int getDigestValueLength() {
        return digestValueLength;
    }
}
