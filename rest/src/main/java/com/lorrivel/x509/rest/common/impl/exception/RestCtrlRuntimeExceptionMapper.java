/*
 * Answers a RestCtrlRuntimeException with whatever response its carried builder produces, so the
 * response is decided entirely where the exception was built.
 */
package com.lorrivel.x509.rest.common.impl.exception;

import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class RestCtrlRuntimeExceptionMapper
        implements ExceptionMapper<RestCtrlRuntimeException> {

    @Override
    public Response toResponse(RestCtrlRuntimeException aE) {
        ResponseHelper.Builder b = aE.getBuilder();
        return b.build();
    }

}
