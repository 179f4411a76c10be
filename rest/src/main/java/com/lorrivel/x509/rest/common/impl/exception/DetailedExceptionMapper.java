/*
 * Maps a DetailedException to a response with its HTTP status and the whole details object as the
 * entity, after logging the error with the exception attached.
 */
package com.lorrivel.x509.rest.common.impl.exception;

import com.lorrivel.x509.rest.common.impl.ctrl.JerseyContextAwareCtrl;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

public class DetailedExceptionMapper
        extends JerseyContextAwareCtrl
        implements ExceptionMapper<DetailedException> {

    @Override
    public Response toResponse(DetailedException aE) {
        logger.error(getLogMessage(aE.getDetails()), aE);
        return Response.status(aE.getHttpStatus()).entity(aE.getDetails()).build();
    }

}
