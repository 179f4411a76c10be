/*
 * Unchecked exception that carries a ready response builder, so a controller can abort with a
 * prepared response. The builder's message becomes the exception message, and the builder
 * reference is kept as passed.
 */
package com.lorrivel.x509.rest.common.impl.exception;

import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;

import javax.ws.rs.ext.Provider;

@Provider
public class RestCtrlRuntimeException
        extends RuntimeException {

    private final ResponseHelper.Builder builder;

    public RestCtrlRuntimeException(ResponseHelper.Builder aBuilder) {
        super(aBuilder.getMessage());
        this.builder = aBuilder;
    }

    public RestCtrlRuntimeException(ResponseHelper.Builder aBuilder, Throwable cause) {
        super(aBuilder.getMessage(), cause);
        this.builder = aBuilder;
    }

    public final ResponseHelper.Builder getBuilder() {
        return this.builder;
    }

}
