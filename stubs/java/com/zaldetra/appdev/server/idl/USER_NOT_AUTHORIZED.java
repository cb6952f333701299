// Stand-in for the EM server's generated CORBA exception USER_NOT_AUTHORIZED; ExceptionHelper maps it to 401.
package com.zaldetra.appdev.server.idl;

public class USER_NOT_AUTHORIZED extends Exception {
    private static final long serialVersionUID = 1L;
}
