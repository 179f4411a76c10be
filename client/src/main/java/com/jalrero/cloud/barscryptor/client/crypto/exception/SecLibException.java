/*
 * Unchecked exception that carries a SecLibError code along with the usual message and cause, so
 * callers can read the code back with getErrorCode.
 */
package com.jalrero.cloud.barscryptor.client.crypto.exception;

public class SecLibException extends RuntimeException {

    private SecLibError errorCode;

    public SecLibException(SecLibError errorCode){
        super(errorCode.getErrorMessage());
        this.errorCode = errorCode;
    }

    public SecLibException(SecLibError errorCode, Throwable cause){
        super(errorCode.getErrorMessage(), cause);
        this.errorCode = errorCode;
    }

    /**
     * Uses the caller's message instead of the error code's own text, while still storing the
     * code.
     */
    public SecLibException(SecLibError errorCode, String message){
        super(message);
        this.errorCode = errorCode;
    }

    public SecLibException(SecLibError errorCode, String message, Throwable cause){
        super(message, cause);
        this.errorCode = errorCode;
    }

    public SecLibError getErrorCode() {
        return errorCode;
    }

}
