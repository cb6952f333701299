package com.zaldetra.controlm.gateway;

import javax.servlet.http.HttpServletRequest;

/**
 * Implementations named by target_resolver_class need a public no-argument constructor; a null
 * getTargetUrl result makes the gateway answer 404.
 */
public interface TargetURLResolver {

	/**
     * Resolves the target URL the request is forwarded to.
     * @param request
     * @return target URL string
     */
    String getTargetUrl(HttpServletRequest request);
    
    /**
     * Rewrites a redirect URL received from the target, based on the mapping logic.
     * @param request
     * @param redirectUrl
     * @return url - target url
     */
    String rewriteRedirectResponseUrl(HttpServletRequest request, String redirectUrl);
    
}
