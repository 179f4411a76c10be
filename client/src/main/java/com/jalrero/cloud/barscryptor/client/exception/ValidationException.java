/*
 * Exception that carries a ResponseErrorCode beside its message. Its constructors either copy the
 * message from the code or take a caller-supplied one, each with an optional cause.
 */
package com.jalrero.cloud.barscryptor.client.exception;

import com.jalrero.cloud.barscryptor.client.exception.errors.ResponseErrorCode;

public class ValidationException extends AbstractException {
    private ResponseErrorCode errorCode;

    /**
     * For DSD_000, whose message is null, this leaves the exception message null.
     */
    public ValidationException(ResponseErrorCode errorCode) {
        super(errorCode.getErrorMessage());
        this.errorCode = errorCode;
    }

    public ValidationException(ResponseErrorCode errorCode, Throwable cause) {
        super(errorCode.getErrorMessage(), cause);
        this.errorCode = errorCode;
    }

    /**
     * The message here is independent of errorCode, so it can be a filled-in '%s' template while
     * getErrorCode still returns the code.
     */
    public ValidationException(ResponseErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ValidationException(ResponseErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ResponseErrorCode getErrorCode() {
        return errorCode;
    }
}
