/*
 * Holds the status an operation answers with, starting at 200 OK.
 */
package com.zaldetra.controlm.services.server.model;

import org.springframework.http.HttpStatus;

/**
 * The status an operation answers with; OK unless an implementation sets another.
 */
public class HttpStatusHolder {
    private HttpStatus status = HttpStatus.OK;

    public HttpStatus getStatus() {
        return status;
    }
}
