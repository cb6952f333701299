/*
 * Pulls the caller's session token out of an HTTP request, trying the header first and a query
 * parameter second.
 */
package com.zaldetra.controlm.services.server.comm;

import com.zaldetra.controlm.services.server.RunEnvironment;

import javax.servlet.http.HttpServletRequest;

public class CommonClient {
    /**
     * Includes the trailing space, so "Bearer abc" yields "abc", while "bearer abc" or a bare
     * "Bearer" falls through to the URI parameter.
     */
    private static final String BEARER = "Bearer ";

    /**
     * The session token of the request: the Authorization bearer token, else the token URI
     * parameter when RunEnvironment allows tokens in the URI; null when there is none.
     */
    public static String tryGetTokenFromRequest(HttpServletRequest request) {
        String authorization = request.getHeader("Authorization");
        if (authorization != null && authorization.startsWith(BEARER)) {
            // Trims surrounding whitespace, so "Bearer  abc " gives "abc".
            return authorization.substring(BEARER.length()).trim();
        }
        return RunEnvironment.isURITokenAllowed ? request.getParameter("token") : null;
    }
}
