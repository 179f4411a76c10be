/*
 * Plain getters: a short and a long text, plus the preferred width and height of the view that
 * shows them.
 */
package com.lorrivel.x509.rest.common.core;

/**
 * What the user is asked to approve when an access token is requested.
 */
public interface IAccessTokenDescription {

    String getGeneralDescription();

    String getExtendedDescription();

    int getPrefViewWidth();

    int getPrefViewHeight();
}
