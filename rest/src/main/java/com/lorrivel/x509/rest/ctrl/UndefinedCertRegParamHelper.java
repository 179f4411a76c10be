/*
 * Stands in for a profile without a usable descriptor: formParameterSet is always empty, so a
 * caller such as generateKeys answers 400 with the undefinedProfile cause.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.gen.CertificateRequestParameters;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

/**
 * The helper for a profile that the certificate template doesn't define (or defines without a
 * request parameter descriptor): no parameters can be formed for it.
 */
class UndefinedCertRegParamHelper implements ICertificateRequestParameterHelper {

    @Override
    public boolean verifyParameterPresence() {
        return false;
    }

    @Override
    public Collection<String> getFailureData() {
        // A new one-element list on each call, holding the undefinedProfile text in the current
        // language.
        return Collections.singletonList(ResourceHelper.getInstance().getLocalizedString(UndefinedCertRegParamHelper.class, "undefinedProfile"));
    }

    @Override
    public Optional<CertificateRequestParameters> formParameterSet() {
        return Optional.empty();
    }
}
