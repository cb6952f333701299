/*
 * Exposes one process-wide pool object whose release call changes nothing.
 */
package com.zaldetra.controlm.services.server.comm;

import javax.servlet.http.HttpServletRequest;

/**
 * Session clients of the EM server bound to requests. Nothing in this build binds one (the Thrift
 * client stays out of it), so releasing a request's client has nothing to free.
 */
public class ThriftSessionPool {
    /**
     * Created eagerly when the class loads, so getInstance always returns this same object.
     */
    private static final ThriftSessionPool instance = new ThriftSessionPool();

    public static ThriftSessionPool getInstance() {
        return instance;
    }

    /**
     * The body is empty, so calling it for any request has no effect.
     */
    public void releaseClient(HttpServletRequest request) {
    }
}
