// Stand-in for the EM server's generated Thrift exception USER_NOT_FOUND; ExceptionHelper maps it to 401.
package com.zaldetra.ctmem.thrift;

public class USER_NOT_FOUND extends Exception {
    private static final long serialVersionUID = 1L;
}
