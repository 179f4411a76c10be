/*
 * Holds the settings used to create a PAdES signature: the signature level, whether certificate
 * path validation is skipped, whether the TSA from the signing certificate is used, a set of TSA
 * server strings, and the size reserved for the signature content. The constructor is
 * package-private, so callers get instances through getBuilder and the nested Builder. The
 * builder's setters validate their input and return the builder for chaining. build then passes
 * the collected values to the constructor, which copies the server set.
 */
package com.lorrivel.ccx509.pades;

import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.utils.TriStateBoolean;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class PAdESSignatureCreateOptions {

    /**
     * The builder's size setter rejects any positive value below this, so 8191 throws while 8192
     * is accepted.
     */
    public final static int MINIMUM_SIGNATURE_RESERVE_SIZE = 8192;    // Менше вказувати не можна
    /**
     * The builder starts with this value and falls back to it when given zero or a negative size.
     */
    public final static int DEFAULT_SIGNATURE_RESERVE_SIZE = 18944;

    private final SignatureLevel sigLevel;
    /**
     * Прапорець, щозначає чи потрібно пропустити перевірку сертифікатів при накладанні підпису
     */
    protected final boolean skipCertPathValidation;

    private TriStateBoolean useTSAFromSigningCertificate;
    private Set<String> tsaServers;
    private final int signatureReserveSize;

    PAdESSignatureCreateOptions(SignatureLevel sigLevel, boolean skipCertPathValidation,
            TriStateBoolean useTSAFromSigningCertificate, Collection<? extends String> tsaServers,
            int signatureReserveSize) {
        this.sigLevel = sigLevel;
        this.skipCertPathValidation = skipCertPathValidation;
        this.useTSAFromSigningCertificate = useTSAFromSigningCertificate;
        // The set is copied into a fresh LinkedHashSet, so insertion order is kept and duplicates
        // collapse. Later addTSAServers calls on the same builder do not change options that were
        // already built.
        this.tsaServers = new LinkedHashSet<>(tsaServers);
        this.signatureReserveSize = signatureReserveSize;
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    public SignatureLevel getSigLevel() {
        return sigLevel;
    }

    public boolean getSkipCertPathValidation() {
        return skipCertPathValidation;
    }

    public TriStateBoolean getUseTSAFromSigningCertificate() {
        return useTSAFromSigningCertificate;
    }

    public Collection<? extends String> getTSAServers() {
        // The view is read-only, so callers cannot change the stored servers through it.
        return Collections.unmodifiableCollection(tsaServers);
    }

    public final int getSignatureReserveSize() {
        return signatureReserveSize;
    }

    public static class Builder {

        private SignatureLevel sigLevel;
        protected boolean skipCertPathValidation;
        /**
         * Stays TRUE unless enableUseTSAFromSigningCertificate replaces it.
         */
        private TriStateBoolean useTSAFromSigningCertificate = TriStateBoolean.TRUE;
        private Set<String> tsaServers = new LinkedHashSet<>();
        private int signatureContentReservedSize;

        Builder() {
            skipCertPathValidation = false;
            signatureContentReservedSize = PAdESSignatureCreateOptions.DEFAULT_SIGNATURE_RESERVE_SIZE;
        }

        public Builder serSignatureContentReservedSize(int value) {
            // Zero or negative sizes mean use the default: 0 gives 18944, 4096 throws, and 10000
            // is stored as given.
            if (value <= 0) {
                signatureContentReservedSize = PAdESSignatureCreateOptions.DEFAULT_SIGNATURE_RESERVE_SIZE;
                return this;
            }
            if (value < PAdESSignatureCreateOptions.MINIMUM_SIGNATURE_RESERVE_SIZE) {
                throw new IllegalArgumentException(String.format("Значення не може бути меньшим за %d.",
                        PAdESSignatureCreateOptions.MINIMUM_SIGNATURE_RESERVE_SIZE));
            }
            signatureContentReservedSize = value;
            return this;
        }

        public Builder setSigLevel(SignatureLevel sigLevel) {
            // A null level passes this comparison and is then rejected by requireNonNull with a
            // NullPointerException.
            if (sigLevel == SignatureLevel.LEVEL_UNKNOWN) {
                throw new IllegalArgumentException("Неприпустимий рівень цифрового підпису: " + sigLevel);
            }
            this.sigLevel = Objects.requireNonNull(sigLevel);
            return this;
        }

        public Builder enableUseTSAFromSigningCertificate(boolean enable) {
            useTSAFromSigningCertificate = TriStateBoolean.valueOf(enable);
            return this;
        }

        public Builder addTSAServers(Collection<? extends String> tsaServers) {
            // Strings already present are ignored, and a null collection makes addAll throw.
            this.tsaServers.addAll(tsaServers);
            return this;
        }

        public Builder setSkipCertPathValidation(boolean skip) {
            skipCertPathValidation = skip;
            return this;
        }

        public PAdESSignatureCreateOptions build() {
            // sigLevel is passed as it stands, and it is null if setSigLevel was never called. The
            // builder can be reused, since the constructor copies the server set.
            PAdESSignatureCreateOptions sigOptions = new PAdESSignatureCreateOptions(
                    sigLevel, skipCertPathValidation, useTSAFromSigningCertificate, tsaServers,
                    signatureContentReservedSize);
            return sigOptions;
        }
    }
}
