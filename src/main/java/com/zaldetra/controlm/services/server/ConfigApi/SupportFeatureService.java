/*
 * Reports, for each named Control-M Server, which of six fixed features its version supports. Each
 * server's version is fetched in long form through thriftCmsApi and run through
 * ConfigCommonHelper's version threshold checks. Each result is packed as a key/value
 * SupportFeatureParam. Results come back in the order the names were given, one entry per name,
 * duplicates included.
 */
package com.zaldetra.controlm.services.server.ConfigApi;

import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.cms.ThriftCmsApi;
import com.zaldetra.controlm.services.server.model.HttpStatusHolder;

import io.swagger.model.ServerSupportedFeaturesResult;
import io.swagger.model.StringList;
import io.swagger.model.SupportFeatureParam;
import io.swagger.model.SupportFeatureParamsResult;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SupportFeatureService {

    private static final Logger log = LoggerFactory.getLogger(SupportFeatureService.class.getName());

    /**
     * Source of each server's version string.
     */
    @Autowired
    ThriftCmsApi thriftCmsApi;
    /**
     * Holds the version comparisons that decide each feature.
     */
    @Autowired
    ConfigCommonHelper configCommonHelper;
    

    /**
     * Returns, for each Control-M Server, which features its version supports
     * (AGENT_TAG, AGENTLESS_HOST_TAG, HOSTGROUP_RBA, SSH_KEY, SERVER_AGENT_COMMUNICATION_HTTPS, Enable_TLS_1_3)
     */
    public List<ServerSupportedFeaturesResult> getSupportedFeaturesForServers(StringList servers, HttpServletRequest request, HttpStatusHolder statusHolder, Annotation annotation) {
        // The list is read directly, so servers and its list must be non-null. An empty list
        // returns an empty result with no version lookups.
        log.info("Get supported features for servers: {}", servers.getList());
        List<ServerSupportedFeaturesResult> serverSupportedFeaturesResultList = new ArrayList<>();
        if (servers.getList().isEmpty()){
            return  serverSupportedFeaturesResultList;
        }
        servers.getList().forEach(serverName -> {

            String ctmVersion;
            // A failed lookup is logged and leaves the version null. The server still gets all six
            // entries, with the version checks alone deciding their values, and one failing server
            // does not stop the rest.
            try {
                ctmVersion = thriftCmsApi.getCtmVersionInLongFormat(request, serverName);
                log.debug("The version of the ctm {} is {}", serverName, ctmVersion);
            } catch (Exception e) {
                log.error("Failed to get version for Control-M Server {}", serverName);
                ctmVersion = null;
            }

            // Values are the strings true or false, except for SSH_KEY.
            SupportFeatureParamsResult serverSupportedFeatureParams = new SupportFeatureParamsResult();

            // agent tag feature
            boolean isFeatureSupportedForAgentTag = configCommonHelper.isVersionGreaterOrEqualV20(ctmVersion);
            SupportFeatureParam agentTagParam = getSupportFeaturesParam("AGENT_TAG", String.valueOf(isFeatureSupportedForAgentTag));
            serverSupportedFeatureParams.add(agentTagParam);
            log.debug("Agent Tag feature for ctm {} is {} supported" , serverName , isFeatureSupportedForAgentTag ?  "" : "not");

            // agentless host tag feature
            boolean isFeatureSupportedForAgentlessHostTag = configCommonHelper.isVersionGreaterOrEqualV21200(ctmVersion);
            SupportFeatureParam agentlessHostTagParam = getSupportFeaturesParam("AGENTLESS_HOST_TAG", String.valueOf(isFeatureSupportedForAgentlessHostTag));
            serverSupportedFeatureParams.add(agentlessHostTagParam);
            log.debug("AgentlessHost Tag feature for ctm {} is {} supported" , serverName , isFeatureSupportedForAgentlessHostTag ?  "" : "not");

            // hostgroup rba feature
            boolean isFeatureSupportedForHostGroupRBA = configCommonHelper.isVersionGreaterOrEqualV21(ctmVersion);
            SupportFeatureParam hostgroupRBAParam = getSupportFeaturesParam("HOSTGROUP_RBA", String.valueOf(isFeatureSupportedForHostGroupRBA));
            serverSupportedFeatureParams.add(hostgroupRBAParam);
            log.debug("HostGroupRba feature for ctm {} is {} supported" , serverName , isFeatureSupportedForHostGroupRBA ?  "" : "not");

            // sshKey feature
            boolean isFeatureSupportedForSSHKey = configCommonHelper.isVersionGreaterOrEqualV22(ctmVersion);
            // SSH_KEY is reported as a level rather than true or false: 2 when the V22 check
            // passes and 1 otherwise.
            String sshKeyFeatureSupportValue = isFeatureSupportedForSSHKey ? "2" : "1";
            SupportFeatureParam sshkeyParam = getSupportFeaturesParam("SSH_KEY", sshKeyFeatureSupportValue);
            serverSupportedFeatureParams.add(sshkeyParam);
            log.debug("SSHKey feature for ctm {} is {} supported" , serverName , isFeatureSupportedForSSHKey ?  "" : "not");
            
            // https feature
            boolean isFeatureSupportedForHttps = configCommonHelper.isVersionGreaterOrEqualV27(ctmVersion);
            SupportFeatureParam httpsParam = getSupportFeaturesParam("SERVER_AGENT_COMMUNICATION_HTTPS", String.valueOf(isFeatureSupportedForHttps));
            serverSupportedFeatureParams.add(httpsParam);
            log.debug("Server Agent Communication - HTTPS feature for ctm {} is {} supported" , serverName , isFeatureSupportedForHttps ?  "" : "not");
            
            // tls feature
            boolean isFeatureSupportedForTls = configCommonHelper.isVersionGreaterOrEqualV27(ctmVersion);
            SupportFeatureParam tlsParam = getSupportFeaturesParam("Enable_TLS_1_3", String.valueOf(isFeatureSupportedForTls));
            serverSupportedFeatureParams.add(tlsParam);
            log.debug("Enable TLS 1.3 feature for ctm {} is {} supported" , serverName , isFeatureSupportedForTls ?  "" : "not");

            // ctm holds the server name exactly as requested, so callers can match each result to
            // its input.
            ServerSupportedFeaturesResult serverSupportedFeaturesResult = new ServerSupportedFeaturesResult();
            serverSupportedFeaturesResult.setCtm(serverName);
            serverSupportedFeaturesResult.setSupportedFeatures(serverSupportedFeatureParams);
            serverSupportedFeaturesResultList.add(serverSupportedFeaturesResult);
        });
        return serverSupportedFeaturesResultList;
    }


    /**
     * Builds one key/value pair, where featureName becomes the key the client reads.
     */
    private static SupportFeatureParam getSupportFeaturesParam(String featureName, String featureSupportValue) {
        SupportFeatureParam param = new SupportFeatureParam();
        param.setKey(featureName);
        param.setValue(featureSupportValue);
        return param;
    }




}
