/*
 * Builds a provider by passing the media type and library path straight to
 * ScmProviderFactory.getInstance, with no cache handling before the call.
 */
package com.jalrero.cloud.barscryptor.client.crypto.token.builder;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmMediaType;
import ua.lorrivel.scm.ScmProvider;
import ua.lorrivel.scm.ScmProviderFactory;

public class CommonTokenProviderBuilder implements TokenProviderBuilder {

    @Override
    public ScmProvider build(ScmMediaType mediaType, String libPath) throws ScmException {
        return ScmProviderFactory.getInstance(2, mediaType, libPath);
    }
}
