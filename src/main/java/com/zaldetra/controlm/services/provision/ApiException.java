/*
 * Checked exception that carries an HTTP status alongside its message, plus an optional numeric
 * error code for callers that need a finer reason than the status alone.
 */
package com.zaldetra.controlm.services.provision;

import org.springframework.http.HttpStatus;

/**
 * 
 * Exception that indicate HTTP error code and description message
 * that relate to this error
 */
public class ApiException extends Exception {

    
    private HttpStatus status;
    /**
     * Stays null when the two-argument constructor is used, so callers must null-check
     * getErrorCode.
     */
    private Integer errorCode;

    private static final long serialVersionUID = 1L;

    public ApiException(HttpStatus status, String msg) {
        super(msg);
        this.status = status;
    }

    public ApiException(HttpStatus status, String msg, int rc) {
        super(msg);
        this.status = status;
        this.errorCode = rc;
    }
    
    /**
     * 
     * @return the http error code
     */
    public HttpStatus getStatus() {
        return status;
    }
    
    /**
     * 
     * @return internal error code, not all the time would be used
     */
    public Integer getErrorCode() {
        return errorCode;
    }
}
