package com.lorrivel.ccx509;

/**
 * Класс, що інкапсулює інформацію про версію даного API.
 */
public final class Version {

    /**
     * Створення екземплярів не передбачене.
     */
    private Version() {
    }

    /**
     * Fixed as a literal; getVersion returns it unchanged.
     */
    private static final String version = "1.22.1.1178";

    /**
     * Повертає актуальний номер версії бібліотеки.
     *
     * @return
     */
    public final static String getVersion() {
        return version;
    }

}
