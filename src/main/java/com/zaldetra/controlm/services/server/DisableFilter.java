/*
 * Servlet filter that answers every request with 401 while the EnableRestServer parameter of the
 * "general" section is "No", and otherwise passes the request on. The value is fetched through the
 * injected IClient and cached in instance fields shared by all requests. It is re-fetched at most
 * once every ten seconds, or on every request while no value is cached.
 */
package com.zaldetra.controlm.services.server;

import com.zaldetra.controlm.services.server.interfaces.comm.IClient;

import io.swagger.api.ApiException;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

public class DisableFilter implements Filter {
    @Autowired
    IClient client;
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // The servlet container, not Spring, creates this filter, so the @Autowired client is
        // filled in here from the web application context.
        SpringBeanAutowiringSupport.processInjectionBasedOnServletContext(this,
                filterConfig.getServletContext());
    }
    
    private String enableRestSrv = null;
    private long lastCheck = -1;

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        if(isCheckRestEnable()) {
            try {
                enableRestSrv = client.getSystemConfigurationParamValue("EnableRestServer", "general");
            } catch (ApiException e) {
                // An ApiException from the lookup counts as enabled.
                enableRestSrv = "Yes";
            } catch (Exception e) {
                // Other failures keep the previous value; on the first lookup it stays null, so
                // requests pass and the next request retries.
                e.printStackTrace();
            }
        }
        // Only the exact string "No" blocks; "no" or "NO" lets requests through.
        if (enableRestSrv !=null && enableRestSrv.equals("No")) {
            ((HttpServletResponse)servletResponse).sendError(HttpServletResponse.SC_UNAUTHORIZED, "Rest Server is disabled, to enable it, change " +
                    "EnableRestServer System Parameter value, to 'Yes'");
        } else {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    private boolean isCheckRestEnable() {
        boolean isCheck = false;
        // lastCheck is set before the lookup runs, so a lookup that throws still starts a new
        // ten-second window unless the cached value is null.
        if(enableRestSrv == null || (System.currentTimeMillis() - lastCheck) > 10000) {
            lastCheck = System.currentTimeMillis();
            isCheck = true;
        }
        return isCheck;
    }

    @Override
    public void destroy() {

    }
}
