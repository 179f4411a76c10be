/*
 * Names a container on a token by a required label and an optional application. Equality, hashing
 * and text form treat a null application as different from any non-null one.
 */
package com.lorrivel.ccx509.core.ascm;

public class AscmContainerName {
    private final String label;
    private final String application;

    public AscmContainerName(String label, String application) {
        if (label == null) {
            throw new NullPointerException("label cannot be null.");
        }

        this.label = label;
        this.application = application;
    }

    public String getLabel() {
        return this.label;
    }

    public String getApplication() {
        return this.application;
    }

    @Override
    public String toString() {
        // For example, ("ascm", null) gives "ascm" and ("ascm", "app") gives "ascm:app".
        if (this.application == null) {
            return this.label;
        }

        return String.format("%s:%s", this.label, this.application);
    }

    @Override
    public int hashCode() {
        // Names with a null application hash by the label alone. Such names can only equal each
        // other, because equals needs both applications to be null.
        if (this.application == null) {
            return label.hashCode();
        }

        return this.application.hashCode() * 31 + this.label.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof AscmContainerName)) {
            return false;
        }

        AscmContainerName right = (AscmContainerName) o;
        if (!this.label.equals(right.label)) {
            return false;
        }

        // The reference test covers both being null. The next test rejects the case where exactly
        // one is null, so the final equals never runs on a null application.
        if (this.application == right.application) {
            return true;
        }

        if (this.application == null && right.application != null
                || this.application != null && right.application == null) {
            return false;
        }

        return this.application.equals(right.application);
    }
}
