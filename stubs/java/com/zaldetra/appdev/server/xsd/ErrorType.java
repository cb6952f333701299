// Stand-in for the EM server's xsd-generated ErrorType (an error answer of the server); only its message is read.
package com.zaldetra.appdev.server.xsd;

public class ErrorType {
    protected String message;

    public String getMessage() {
        return message;
    }
}
