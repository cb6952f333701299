/*
 * Base class for request handlers. It builds absolute URLs that point back at this server from the
 * incoming request, preferring the X-Forwarded-URL header over the container's request URL. It
 * also lends subclasses the Spring TaskExecutor through the ApplicationContext that Spring injects
 * via setApplicationContext.
 */
package com.zaldetra.controlm.services.server;

import com.zaldetra.controlm.services.server.comm.CommonClient;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.task.TaskExecutor;

public class BaseRequestImpl implements ApplicationContextAware {
	private ApplicationContext applicationContext;

	protected static String buildJobUrl(HttpServletRequest request, String jobId, String action) {
		return buildUrl(request, "/run/job/" + jobId + "/" + action, null);
	}

	protected static String buildRunStatusUrl(HttpServletRequest request, String runId, long startIndex) {
		// A negative startIndex drops the query parameter; runId "r1" with startIndex 5 gives base
		// + "/run/status/r1?startIndex=5&" plus any token.
		return buildUrl(request, "/run/status/" + runId, startIndex < 0 ? null : "startIndex=" + startIndex);
	}

	protected static String buildMonitorPageUrl(HttpServletRequest request, String runId, String runTitle) {
		String workbenchUrl = buildWorkbenchUrl(request, runTitle, null);
		// String.replace swaps every occurrence of "automation-api" in the base URL, not just the
		// first.
		workbenchUrl = workbenchUrl.replace("automation-api", "SelfService");
		return workbenchUrl + "#Workbench:runid=" + runId + "&title=" + runTitle;
	}

	static String buildUrl(HttpServletRequest request, String path) {
		return buildUrl(request, path, null);
	}

	static String buildWorkbenchUrl(HttpServletRequest request, String runTitle, String params) {
		if (request == null)
			return null;
		String url = request.getHeader("X-Forwarded-URL");
		StringBuffer newUrl = url == null ? request.getRequestURL() : new StringBuffer(url);
		int pos = newUrl.lastIndexOf(request.getRequestURI());
		if (pos >= 0)
			newUrl.delete(pos, newUrl.length());
        if (params != null) {
            newUrl.append('?');
            newUrl.append(params).append('&');
        }
		return newUrl.toString();
	}

	static String buildUrl(HttpServletRequest request, String path, String params) {
		if (request ==  null)
			return null;
		String url = request.getHeader("X-Forwarded-URL");
		StringBuffer newUrl =  url == null ? request.getRequestURL() : new StringBuffer(url);
		int pos = newUrl.lastIndexOf(request.getRequestURI());
		if (pos >= 0)
			newUrl.delete(pos, newUrl.length());
		// The '?' is always added, and params end with '&', so a token can be appended directly;
		// without a token the URL ends in '?' or '&'.
		newUrl.append(path).append('?');
		if (params != null)
			newUrl.append(params).append('&');
		// The token is copied into the URL only when RunEnvironment.isURITokenAllowed is set and
		// the request yields one.
		if (RunEnvironment.isURITokenAllowed) {
            String token = CommonClient.tryGetTokenFromRequest(request);
            if (token != null) {
                newUrl.append("token=").append(token);
            }
        }
		return newUrl.toString();
	}

	@Override
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		this.applicationContext = ctx;
	}

	protected TaskExecutor getTaskExecutor() {
		// Depends on setApplicationContext having run first; before that applicationContext is
		// null and this call throws NullPointerException.
		return applicationContext.getBean(TaskExecutor.class);
	}

}
