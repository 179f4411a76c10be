/*
 * Turns a media type and native library path into an ScmProvider, reporting failures as
 * ScmException.
 */
package com.jalrero.cloud.barscryptor.client.crypto.token.builder;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmMediaType;
import ua.lorrivel.scm.ScmProvider;

public interface TokenProviderBuilder {

    ScmProvider build(ScmMediaType mediaType, String libPath) throws ScmException;

}
