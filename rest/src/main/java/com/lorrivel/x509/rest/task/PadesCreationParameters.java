/*
 * Holds immutable placement parameters for a PAdES signature, created through the nested builder
 * because the constructor is private. Builder fields that are never set stay null.
 * hasRequiredVisualSignatureField reports whether all visual placement values are present. The
 * holder carries a list of these objects as given.
 */
package com.lorrivel.x509.rest.task;

import java.util.List;

public class PadesCreationParameters {

    private final String signatureFieldId;
    private final Integer signaturePositionX;
    private final Integer signaturePositionY;
    private final Integer signaturePageNumber;
    private final String signatureImageData;

    private PadesCreationParameters(String signatureFieldId, Integer signaturePositionX, Integer signaturePositionY, Integer signaturePageNumber, String signatureImageData) {
        this.signatureFieldId = signatureFieldId;
        this.signaturePositionX = signaturePositionX;
        this.signaturePositionY = signaturePositionY;
        this.signaturePageNumber = signaturePageNumber;
        this.signatureImageData = signatureImageData;
    }

    public String getSignatureFieldId() {
        return signatureFieldId;
    }

    public Integer getSignaturePositionX() {
        return signaturePositionX;
    }

    public Integer getSignaturePositionY() {
        return signaturePositionY;
    }

    public String getSignatureImageData() {
        return signatureImageData;
    }

    public Integer getSignaturePageNumber() {
        return signaturePageNumber;
    }

    /**
     * Returns true only when X, Y, page number and image data are all set; signatureFieldId is not
     * checked. For example, X=10, Y=20, page=1 with no image gives false.
     */
    public boolean hasRequiredVisualSignatureField() {
        return signaturePositionX != null && signaturePositionY != null && signaturePageNumber != null && signatureImageData != null;
    }

    /**
     * Every field starts as null. Each setter overwrites one value and returns the builder for
     * chaining, and build accepts any subset of set values.
     */
    public static class PadesCreationParametersBuilder {
        private String signatureFieldId;
        private Integer signaturePositionX;
        private Integer signaturePositionY;
        private Integer signaturePageNumber;
        private String signatureImageData;

        public PadesCreationParametersBuilder signatureFieldId(String signatureFieldId) {
            this.signatureFieldId = signatureFieldId;
            return this;
        }

        /**
         * The int argument is boxed into the Integer field, so a set value is never null. Only
         * skipping the setter leaves it null.
         */
        public PadesCreationParametersBuilder signaturePositionX(int signaturePositionX) {
            this.signaturePositionX = signaturePositionX;
            return this;
        }

        public PadesCreationParametersBuilder signaturePositionY(int signaturePositionY) {
            this.signaturePositionY = signaturePositionY;
            return this;
        }

        public PadesCreationParametersBuilder signaturePageNumber(int signaturePageNumber) {
            this.signaturePageNumber = signaturePageNumber;
            return this;
        }

        public PadesCreationParametersBuilder signatureImageData(String signatureImageData) {
            this.signatureImageData = signatureImageData;
            return this;
        }

        public PadesCreationParameters build() {
            return new PadesCreationParameters(signatureFieldId, signaturePositionX, signaturePositionY, signaturePageNumber, signatureImageData);
        }
    }

    /**
     * Keeps the list reference it receives without copying, so later changes to that list show
     * through the getter.
     */
    public static class PadesCreationParametersHolder {

        private final List<PadesCreationParameters> padesCreationParametersList;

        public PadesCreationParametersHolder(List<PadesCreationParameters> padesCreationParametersList) {
            this.padesCreationParametersList = padesCreationParametersList;
        }

        public List<PadesCreationParameters> getPadesCreationParametersList() {
            return padesCreationParametersList;
        }
    }
}
