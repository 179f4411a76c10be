/*
 * Holds the texts and preferred view size that describe an access token as an immutable value
 * filled in through its Builder. The private constructor copies the builder's current fields, so
 * each build() call takes a snapshot and later setter calls on the same builder do not alter
 * objects already built.
 */
package com.lorrivel.x509.rest.common.impl;

import com.lorrivel.x509.rest.common.core.IAccessTokenDescription;

public class AccessTokenDescription implements IAccessTokenDescription {

    private final String generalDescription;
    private final String extendedDescription;
    private final int prefViewWidth;
    private final int prefViewHeight;

    private AccessTokenDescription(Builder aBuilder) {
        generalDescription = aBuilder.generalDescription;
        extendedDescription = aBuilder.extendedDescription;
        prefViewWidth = aBuilder.prefViewWidth;
        prefViewHeight = aBuilder.prefViewHeight;
    }

    @Override
    public String getGeneralDescription() {
        return generalDescription;
    }

    @Override
    public String getExtendedDescription() {
        return extendedDescription;
    }

    @Override
    public int getPrefViewWidth() {
        return prefViewWidth;
    }

    @Override
    public int getPrefViewHeight() {
        return prefViewHeight;
    }

    /**
     * Without an extended description the approval dialog shows plain text; the view size applies
     * to the extended (HTML) description.
     */
    public static class Builder {

        private final String generalDescription;
        /**
         * Defaults are an empty extended description and a 550 by 400 view, so a builder given
         * only the general description builds exactly these values.
         */
        private String extendedDescription = "";
        private int prefViewWidth = 550;
        private int prefViewHeight = 400;

        /**
         * The general description is the one required value, and it is taken as given without a
         * null check.
         */
        public Builder(String aGeneralDescription) {
            generalDescription = aGeneralDescription;
        }

        public Builder setExtendedDescription(String aExtendedDescription) {
            extendedDescription = aExtendedDescription;
            return this;
        }

        public Builder setPrefViewWidth(int aPrefViewWidth) {
            prefViewWidth = aPrefViewWidth;
            return this;
        }

        public Builder setPrefViewHeight(int aPrefViewHeight) {
            prefViewHeight = aPrefViewHeight;
            return this;
        }

        public AccessTokenDescription build() {
            return new AccessTokenDescription(this);
        }
    }
}
