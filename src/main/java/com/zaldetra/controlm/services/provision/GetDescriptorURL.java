/*
 * Builds the REST API URLs, each from a fresh getBaseURL call, so every URL re-reads env.json.
 * Path segments go through enc. The methods chain on one another: deleteServer gives the server
 * resource URL, and the agent, params and remotehost URLs extend it. For example, ctm "my ctm" and
 * agent "a/b" give base + "/config/server/my%20ctm/agent/a%2Fb".
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The REST API addresses the provision tool calls. The base is the endPoint of the ctm CLI
 * environment in use (see EnvironmentDetails) or, when there is none, the -server URL.
 */
public class GetDescriptorURL {

	private static final ProvisionLogger logger = ProvisionLogger.getLogger(GetDescriptorURL.class.getName());

	private GetDescriptorURL() {
	}

	static String getBaseURL() {
		String base = null;
		try {
			base = EnvironmentDetails.getEndPoint();
		} catch (IOException e) {
			logger.debug("no ctm environment end point: {}", e.getMessage());
		}
		if (base == null || base.isEmpty()) {
			base = CliOptionsDescriptor.inst().getServerURL();
		}
		if (base == null || base.isEmpty()) {
			// Unchecked, so callers that do not catch it stop here.
			throw new IllegalStateException("neither a ctm environment nor -server names the REST API server");
		}
		// Drops one trailing slash, so the paths appended after it, which all start with "/", do
		// not produce "//".
		return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
	}

	private static String enc(String segment) {
		// URLEncoder uses form encoding, which turns a space into "+". A literal "+" is already
		// "%2B" at that point, so replacing "+" with "%20" only affects spaces and gives
		// path-style encoding.
		return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
	}

	public static String getServersURL() {
		return getBaseURL() + "/config/servers";
	}

	public static String deleteServer(String ctm) {
		return getBaseURL() + "/config/server/" + enc(ctm);
	}

	public static String getServerParamsURL(String ctm) {
		return deleteServer(ctm) + "/params";
	}

	public static String addAgent(String ctm) {
		return deleteServer(ctm) + "/agent";
	}

	public static String deleteServerAgent(String ctm, String agent) {
		return addAgent(ctm) + "/" + enc(agent);
	}

	public static String getServerAgentAnalysisURL(String ctm, String agent) {
		return deleteServerAgent(ctm, agent) + "/communicationAnalysis";
	}

	public static String deleteServerRemotehost(String ctm, String remotehost) {
		return deleteServer(ctm) + "/remotehost/" + enc(remotehost);
	}

	/**
	 * The image names for the OS; a version search string (" -s version=X", or X) narrows them.
	 */
	public static String getProvisionImagesURL(String os, String version) {
		// " -s version=9.0.21" and "9.0.21" both give "?version=9.0.21"; a null or empty version
		// adds no query.
		version = version == null ? null : version.replaceFirst("^\\s*-s\\s+version=", "");
		String url = getBaseURL() + "/provision/images/" + enc(os);
		return (version == null || version.isEmpty()) ? url : url + "?version=" + enc(version);
	}

	public static String getProvisionRepositoryURL(String repoName) {
		return getBaseURL() + "/provision/repository/" + enc(repoName);
	}

	/**
	 * The image name is appended; the answer's message is the URL of the image's descriptor.
	 */
	public static String getProvisionInternalDataURL() {
		return getBaseURL() + "/provision/internal/descriptor/";
	}

	public static String getAgentTokenDataUrl(String agentTag) {
		// A null tag is sent as an empty "tag=" value.
		return getBaseURL() + "/provision/agent/token?tag=" + enc(agentTag == null ? "" : agentTag);
	}
}
