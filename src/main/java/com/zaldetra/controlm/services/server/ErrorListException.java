/*
 * ApiException that carries a structured ErrorList. It is built either from a ready list or from
 * the messages of a CodeInterpretException, each message becoming one ErrorData with its id, item
 * and optional file, line and column. Its message text is derived from the list rather than
 * stored.
 */
package com.zaldetra.controlm.services.server;

import com.zaldetra.controlm.services.server.lang.CodeInterpretException;
import com.zaldetra.controlm.services.server.lang.InterpretMessage;
import com.fasterxml.jackson.core.JsonLocation;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import io.swagger.api.ApiException;
import io.swagger.model.ErrorData;
import io.swagger.model.ErrorList;

import java.util.List;

import org.springframework.http.HttpStatus;

public class ErrorListException extends ApiException {
    private static final long serialVersionUID = 2789999391911849129L;
    ErrorList errorList;
    public ErrorList getErrorList() {
        return errorList;
    }
    public ErrorListException(HttpStatus status, ErrorList errorList) {
        // The null message is never shown, because getMessage is overridden to build text from
        // errorList.
        super(status, (String)null);
        this.errorList = errorList;
    }
    public ErrorListException(HttpStatus status, CodeInterpretException exception) {
        this(status,new ErrorList());
        for (InterpretMessage msg : exception.getMsgs()) {
            ErrorData error = new ErrorData();
            error.setMessage(msg.getMessage());
            error.setId(msg.getId());
            // The message's context path becomes the error's item. Location fields are filled only
            // when a Jackson JsonLocation is present, and the file only when it has a source
            // reference.
            error.setItem(msg.getContextPath());
            JsonLocation location = msg.getLocation();
            if (location != null) {
                if (location.getSourceRef() != null)
                    error.setFile(location.getSourceRef().toString());
                error.setLine(location.getLineNr());
                error.setCol(location.getColumnNr());
            }
            // Errors are appended to the list created above, so the new exception's list holds one
            // entry per interpreter message, in order.
            errorList.getErrors().add(error);
        }

    }

    @Override
    public String getMessage() {
        // Errors "a" and "b" give "a\nb"; an empty list gives an empty string.
        List<String> messages = Lists.newArrayListWithCapacity(errorList.getErrors().size());
        for (ErrorData error : errorList.getErrors()) {
            messages.add(error.getMessage());
        }
        return Joiner.on("\n").join(messages);
    }
}
