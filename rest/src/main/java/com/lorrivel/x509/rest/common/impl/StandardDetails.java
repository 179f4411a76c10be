/*
 * Builds an immutable message plus ordered key-value details. build() copies the builder's map, so
 * later specificData calls on that builder do not change details already built.
 */
package com.lorrivel.x509.rest.common.impl;

import com.lorrivel.x509.rest.common.core.IStandardDetails;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message with named details; the details form the technical message.
 */
public class StandardDetails implements IStandardDetails {

    private final String message;

    /**
     * Insertion order is kept, and a repeated key replaces its value but keeps its first position.
     */
    private final Map<String, String> specificData;

    private StandardDetails(String aMessage, Map<String, String> aSpecificData) {
        message = aMessage;
        specificData = aSpecificData;
    }

    public static Builder builder(String aMessage) {
        return new Builder(aMessage);
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getTechMessage() {
        return specificData.toString();
    }

    @Override
    public String toString() {
        // For example, message "Failed" with one entry code=5 prints "Failed {code=5}". With no
        // entries it prints the message alone, though getTechMessage would give "{}".
        return specificData.isEmpty() ? message : message + " " + getTechMessage();
    }

    public static class Builder {

        private final String message;

        private final Map<String, String> specificData = new LinkedHashMap<>();

        private Builder(String aMessage) {
            message = aMessage;
        }

        public Builder specificData(String aKey, String aValue) {
            specificData.put(aKey, aValue);
            return this;
        }

        public StandardDetails build() {
            return new StandardDetails(message, new LinkedHashMap<>(specificData));
        }
    }
}
