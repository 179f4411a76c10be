/*
 * Base for request-aware controllers. JAX-RS injects the current servlet request, and the log
 * helpers combine a details object's message and technical message with that request's URI.
 */
package com.lorrivel.x509.rest.common.impl.ctrl;

import com.lorrivel.x509.rest.common.core.IStandardDetails;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

import org.slf4j.Logger;

/**
 * A controller (or provider) that sees the request it serves.
 */
public abstract class JerseyContextAwareCtrl {

    protected final Logger logger = LoggerHelper.getLogger();

    @Context
    protected HttpServletRequest httpServletRequest;

    protected String getLogMessage(IStandardDetails aDetails) {
        return getLoggerMessageBuilder(aDetails).build().getFormattedMessage();
    }

    /**
     * This reads httpServletRequest, so it must be called while a request is being served.
     */
    protected LoggerMessage.Builder getLoggerMessageBuilder(IStandardDetails aDetails) {
        return LoggerMessage.builder(aDetails.getMessage())
                .message(aDetails.getTechMessage())
                .uri(httpServletRequest.getRequestURI());
    }
}
