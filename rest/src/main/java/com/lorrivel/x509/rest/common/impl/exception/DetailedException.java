/*
 * Unchecked exception that carries a details object and the HTTP status a mapper should answer
 * with; the details' toString becomes the exception message.
 */
package com.lorrivel.x509.rest.common.impl.exception;

import com.lorrivel.x509.rest.common.core.IStandardDetails;

import javax.ws.rs.core.Response;

public class DetailedException
        extends RuntimeException {

    private final IStandardDetails details;

    private final Response.Status httpStatus;

    public DetailedException(IStandardDetails aDetails, Response.Status aHttpStatus) {
        super(aDetails.toString());
        this.details = aDetails;
        this.httpStatus = aHttpStatus;
    }

    /**
     * Shorthand for status 500 (INTERNAL_SERVER_ERROR).
     */
    public DetailedException(IStandardDetails aDetails) {
        this(aDetails, Response.Status.INTERNAL_SERVER_ERROR);
    }

    /**
     * Keeps the cause for the stack trace. The status is fixed at 500, because no constructor
     * takes both a cause and a status.
     */
    public DetailedException(IStandardDetails aDetails, Throwable cause) {
        super(aDetails.toString(), cause);
        this.details = aDetails;
        this.httpStatus = Response.Status.INTERNAL_SERVER_ERROR;
    }

    public IStandardDetails getDetails() {
        return this.details;
    }

    public Response.Status getHttpStatus() {
        return this.httpStatus;
    }

}
