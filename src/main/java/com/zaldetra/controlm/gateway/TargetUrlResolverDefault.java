/*
 * Maps an incoming gateway request onto a backend URL built from the servlet context init
 * parameter "target_uri", and maps backend redirect URLs back onto this gateway's own address.
 * getRequestPrefix supplies the gateway's scheme, host, port and context path. getTargetUrl puts
 * target_uri in place of that prefix and keeps any query string, while rewriteRedirectResponseUrl
 * does the reverse swap.
 */
package com.zaldetra.controlm.gateway;

import javax.servlet.http.HttpServletRequest;

public class TargetUrlResolverDefault implements TargetURLResolver
{
	public TargetUrlResolverDefault()
	{
	}

	/*
	 *  return the URL prefix (protocol + host + port + context path) for the current request
	 */
	protected String getRequestPrefix(HttpServletRequest request)
	{
		StringBuffer requestUrl = request.getRequestURL();
		String requestUri = request.getRequestURI();
		String contextPath = request.getContextPath();
		return (requestUrl.substring(0,
				requestUrl.length() - requestUri.length() + contextPath.length()));
		
	}

	protected String getTargetUriParam(HttpServletRequest request)
	{
		// getRequestURL carries no query string, so only the path below the context is appended
		// here; getTargetUrl adds the query.
		return (request.getSession().getServletContext()
				.getInitParameter("target_uri")
				+ request.getRequestURL().substring(getRequestPrefix(request).length()));
	}
	
	@Override
	public String getTargetUrl(HttpServletRequest request)
	{
		StringBuilder query = new StringBuilder();

		String queryString = request.getQueryString();// ex:(following '?'):
														// name=value&foo=bar
		if (queryString != null)
		{
			query.append('?').append(queryString);
		}
		
		return (getTargetUriParam(request) + query);
	}

	
	@Override
	public String rewriteRedirectResponseUrl(	HttpServletRequest request, String redirectUrl)
	{
		String _targetUri = request.getSession().getServletContext().getInitParameter("target_uri");
		if (redirectUrl.startsWith(_targetUri))
		{
			String newUri = getRequestPrefix(request);

			// append the redirected uri to the replacement uri
			if (_targetUri.endsWith("/") && !newUri.endsWith("/"))
			{
				newUri += "/";
			}
			return (newUri + redirectUrl.substring(_targetUri.length()));
		}
		else
		{
			// Redirects that do not start with target_uri, such as those to other hosts, pass
			// through unchanged.
			return redirectUrl;
		}
	}
}
