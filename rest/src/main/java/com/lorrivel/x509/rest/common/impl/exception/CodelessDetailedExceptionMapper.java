/*
 * Turns a DetailedException into an HTTP response: the status comes from the exception, and the
 * body is a two-field SimpleDetail copied from its details. The error is logged first, tagged with
 * the request's session id when the request carries one.
 */
package com.lorrivel.x509.rest.common.impl.exception;

import com.lorrivel.x509.rest.common.core.IStandardDetails;
import com.lorrivel.x509.rest.common.impl.ctrl.JerseyContextAwareCtrl;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

public class CodelessDetailedExceptionMapper
        extends JerseyContextAwareCtrl
        implements ExceptionMapper<DetailedException> {

    /**
     * Response body that holds only the user message and the technical message, exposed as
     * failureCause, both read from the details once at construction.
     */
    public static class SimpleDetail {

        private final String message;

        private final String failureCause;

        public SimpleDetail(IStandardDetails aSd) {
            this.message = aSd.getMessage();
            this.failureCause = aSd.getTechMessage();
        }

        public String getMessage() {
            return this.message;
        }

        public String getFailureCause() {
            return this.failureCause;
        }

    }

    @Override
    public Response toResponse(DetailedException aE) {
        // The session id attribute is optional. Without it the plain log message is used; with it
        // the message builder adds the id as the ticket uuid.
        if (this.httpServletRequest.getAttribute("x509restlib.sessionId") == null) {
            logger.error(getLogMessage(aE.getDetails()), aE);
        } else {
            logger.error(getLoggerMessageBuilder(aE.getDetails())
                .ticketUuid(this.httpServletRequest.getAttribute("x509restlib.sessionId").toString()).build().getFormattedMessage(), aE);
        }

        return Response.status(aE.getHttpStatus()).entity(new SimpleDetail(aE.getDetails())).build();
    }

}
