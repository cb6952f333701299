/*
 * Fetches the EM version from the EM server by asking the injected IClient for a system
 * configuration parameter.
 */
package com.zaldetra.controlm.services.server.cms;

import com.zaldetra.controlm.services.server.interfaces.comm.IClient;

import io.swagger.api.ApiException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Requests to the EM server's CMS.
 */
@Service
public class ThriftCmsApi {
    /**
     * Filled by Spring field injection, so getEmVersion only works on an instance that Spring
     * created.
     */
    @Autowired
    IClient client;

    /**
     * The EM version, the EM server's EmVersion system parameter.
     */
    public String getEmVersion(HttpServletRequest request) throws ApiException {
        // Passes "general" as the second argument with the caller's request; an ApiException from
        // the client reaches the caller unchanged.
        return client.getSystemConfigurationParamValue("EmVersion", "general", request);
    }
}
