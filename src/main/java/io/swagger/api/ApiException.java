/*
 * A checked exception that pairs an HTTP status with the message for an error answer.
 */
package io.swagger.api;

import com.zaldetra.appdev.server.xsd.ErrorType;

import org.springframework.http.HttpStatus;

/**
 * Exception that carries the HTTP status of the answer and its message.
 */
public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    private final HttpStatus status;

    public ApiException(HttpStatus status, String msg) {
        super(msg);
        this.status = status;
    }

    /**
     * Takes its text from the ErrorType; a null errorType throws NullPointerException before the
     * status is stored.
     */
    public ApiException(HttpStatus status, ErrorType errorType) {
        this(status, errorType.getMessage());
    }

    public HttpStatus getStatus() {
        return status;
    }
}
