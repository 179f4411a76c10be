/*
 * Holds a non-empty semantics identifier and lets subclasses supply the type reference that
 * getString puts in front of it. toString returns the same concatenation.
 */
package com.lorrivel.ccx509.core.certs.qc;

import java.util.Objects;

/**
 * Описание идентификатора семантики в сертификате.
 *
 */
public abstract class SemanticsIdentifierInfo {
    
    private final String identifier;

    /**
     * A null identifier fails with NullPointerException, and an empty one with
     * IllegalArgumentException.
     */
    protected SemanticsIdentifierInfo(String identifier) {

        Objects.requireNonNull(identifier);
        if (identifier.isEmpty())
            throw new IllegalArgumentException(String.format(
                    "Неприпустима довжина параметра identifier: '%s'.", identifier));

        this.identifier = identifier;
    }

    public abstract String getIdTypeRef();

    public String getIdentifier() {
        return identifier;
    }

    public String getString() {
        // Example: type reference "X" and identifier "123" give "X123", with no separator added.
        return getIdTypeRef() + getIdentifier();
    }

    @Override
    public String toString() {
        return getString();
    }
}
