/*
 * Five operations, each with a fixed Ukrainian display name. The constructor stores the name and
 * getPublicName returns it, so changing the text changes messages and logs.
 */
package com.lorrivel.x509.rest.common.core.task;

/**
 * The operations a ticket runs as tasks.
 */
public enum ETaskType {
    ES_CREATE("створення електронного підпису"),
    ES_VERIFY("перевірка електронного підпису"),
    ES_MODIFY("модифікація електронного підпису"),
    ENCRYPTION("зашифрування даних"),
    DECRYPTION("розшифрування даних");

    private final String publicName;

    ETaskType(String aPublicName) {
        publicName = aPublicName;
    }

    /**
     * The name shown in messages and logs.
     */
    public String getPublicName() {
        return publicName;
    }
}
