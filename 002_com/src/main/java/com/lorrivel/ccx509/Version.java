package com.lorrivel.ccx509;

/**
 * Вспомогательный класс с информацией о версии библиотеки.
 */
public final class Version {
    private Version() {
    }

    /**
     * Returned unchanged by getVersion; no parsing or validation is applied to it.
     */
    private static final String version = "2.0.1.2112";

    /**
     * Возвращает номер версии библиотеки.
     *
     * @return номер версии библиотеки
     */
    public static final String getVersion() {
        return version;
    }
}
