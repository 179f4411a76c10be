package com.lorrivel.sjwsa.ui;

/**
 * Типы получения доступа к личному ключу.
 *
 */
enum ContainerType {
    /**
     * toString returns the second argument, not the constant name; ids run 1 to 3.
     */
    FILE(1, "fileOnDisk"), PKCS11P(2, "pkcsCompatibleDeviceP"), PKCS11A(3, "pkcsCompatibleDeviceA");

    /**
     * Идентификатор.
     */
    private final int id;

    /**
     * Заголовок типа представления.
     */
    private final String text;

    ContainerType(int aId, String aCaption) {
        id = aId;
        text = aCaption;
    }

    /**
     * Получить заголовок.
     */
    @Override
    public String toString() {
        return text;
    }

    /**
     * Получить числовой идентификатор.
     */
    public int getId() {
        return id;
    }
}
