/*
 * Finds a tenant's installers in the SaaS repository. getUrlFromStaticEndpoint reads the endpoint
 * setting, getURL appends the tenant, and getArtifactLocationBaseUrl ensures a trailing slash.
 * createInstaller then lists every key under root/apps/ through listKeys, which follows the
 * listing's pages. Keys whose file name matches the installer pattern from NoDescriptorHelper have
 * their version cut out with a regex, and the highest version becomes the installer's target and
 * download location. Each call lists the whole apps tree again.
 */
package com.zaldetra.controlm.services.provision.helpers;

import com.zaldetra.controlm.services.provision.EMComponent;
import com.zaldetra.controlm.services.provision.EMComponentInstaller;
import com.zaldetra.controlm.services.provision.EMComponentInstallersProviderForSaaS.SaaSEnv;
import com.zaldetra.controlm.services.provision.EMComponentInstallersProviderForSaaS.SaasEnvType;
import com.zaldetra.controlm.services.provision.EMComponentVersion;
import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Locates the SaaS artifact repository (an S3-style bucket) of a tenant and the installers in it.
 * <p>
 * The repository of a tenant is {@code <endpoint>/<tenant>/}, where the endpoint is the setting
 * {@value #ENDPOINT_SETTING} (a system property or environment variable). Under it: descriptors
 * {@code root/apps/<code>/<version>/descriptor_<code>.<os>.json} with the installers beside them,
 * and the product files {@code root/config/products_*.json} and {@code root/config/<code>.json}.
 * It is listed with {@code GET <repository>?prefix=<key prefix>}, answered by a ListBucketResult.
 */
public class S3RepoForSaaSHelper {

	private static final ProvisionLogger logger = ProvisionLogger.getLogger(S3RepoForSaaSHelper.class.getName());

	public static final String ENDPOINT_SETTING = "CTM_SAAS_REPO_ENDPOINT";
	private static final String APPS_PREFIX = "root/apps/";
	private static final String PRODUCTS_PREFIX = "root/config/products_";
	/**
	 * Four dot-separated numbers after a dot: in "agent.9.0.21.200_Linux.tar" it finds
	 * ".9.0.21.200", and the leading dot is stripped before parsing.
	 */
	private static final Pattern VERSION = Pattern.compile("(\\.\\d+\\.\\d+\\.\\d+\\.\\d+)");
	/**
	 * Three numbers, used for IF installer names; on a name with four numbers, find takes only the
	 * first three.
	 */
	private static final Pattern IF_VERSION = Pattern.compile("(\\.\\d+\\.\\d+\\.\\d+)");

	private S3RepoForSaaSHelper() {
	}

	/**
	 * The repository endpoint of the environment type; a setting, the same for every type.
	 */
	public static String getUrlFromStaticEndpoint(SaasEnvType saasEnvType) throws ProvisionException {
		// The environment type is only logged; every type gets the same endpoint.
		String endpoint = OsHelper.getSysProp(ENDPOINT_SETTING, null);
		logger.debug("SaaS repository endpoint for env type {}: {}", saasEnvType, endpoint);
		if (endpoint == null || endpoint.isEmpty()) {
			throw new ProvisionException(String.format("The SaaS repository endpoint is not set (%s)", ENDPOINT_SETTING), 2200);
		}
		return endpoint;
	}

	/**
	 * The tenant's repository location under the endpoint.
	 */
	public static String getURL(String tenantName, String endpoint) {
		// Endpoint "E" or "E/" and tenant "t1" both give "E/t1", without a trailing slash.
		return withSlash(endpoint) + tenantName;
	}

	/**
	 * The base URL of the artifacts (ends with '/'), of the given repository location.
	 */
	public static String getArtifactLocationBaseUrl(String locationURL) {
		return withSlash(locationURL);
	}

	/**
	 * The base URL of the artifacts of this machine's tenant (known from the agent instance).
	 */
	public static String getArtifactLocationBaseUrl() throws IOException, ProvisionException {
		// The tenant and environment type come from the agent instance given on the command line.
		SaaSEnv saaSEnv = SaaSEnv.createFromAgentInstance(CliOptionsDescriptor.inst().getAgentInstance());
		return getArtifactLocationBaseUrl(saaSEnv);
	}

	private static String getArtifactLocationBaseUrl(SaaSEnv saaSEnv) throws ProvisionException {
		return getArtifactLocationBaseUrl(getURL(saaSEnv.getTenantName(), getUrlFromStaticEndpoint(saaSEnv.getSaasEnvType())));
	}

	public static String createQueryForAllApps(String artifactLocation) {
		// For "E/t1" this gives "E/t1/?prefix=root/apps/"; the prefix is not URL-encoded.
		return withSlash(artifactLocation) + "?prefix=" + APPS_PREFIX;
	}

	public static String createQueryForProducts(String artifactLocation) {
		return withSlash(artifactLocation) + "?prefix=" + PRODUCTS_PREFIX;
	}

	/**
	 * The installer of the highest version of the component for the OS; without a target version
	 * and download location when the repository has none.
	 */
	public static EMComponentInstaller createInstaller(EMComponent emComponent, SaaSEnv saasEnv, OS os)
			throws IOException, ProvisionException, SAXException, ParserConfigurationException {
		EMComponentInstaller installer = new EMComponentInstaller(emComponent);
		String base = getArtifactLocationBaseUrl(saasEnv);
		boolean isIF = emComponent.getComponentType().equals(EMComponent.EMComponentType.IF);
		// IF components use their own pattern, which does not depend on the OS.
		Pattern installerPattern = Pattern.compile(isIF ? NoDescriptorHelper.inst().getIFInstallerPattern(emComponent.getCode())
				: NoDescriptorHelper.inst().getInstallerPattern(emComponent.getCode(), os, true));
		logger.debug("Looking for installers of {} matching {} in {}", emComponent.getCode(), installerPattern.pattern(), base);

		Map<EMComponentVersion, String> versionToKey = new HashMap<>();
		for (String key : listKeys(createQueryForAllApps(base))) {
			// Only the part after the last '/' is tested, and matches() needs the whole name to
			// match.
			String fileName = key.substring(key.lastIndexOf('/') + 1);
			if (installerPattern.matcher(fileName).matches()) {
				Matcher m = (isIF ? IF_VERSION : VERSION).matcher(fileName);
				if (m.find()) {
					// A matching name without a version is skipped. When two keys carry the same
					// version, the one listed later replaces the earlier one.
					versionToKey.put(EMComponentVersion.parseFrom(m.group(1).substring(1)), key);
				}
			}
		}
		if (versionToKey.isEmpty()) {
			logger.debug("No installers found for component {} on OS {} in the SaaS repository", emComponent.getCode(), os);
			// No target version or download location is set; getLastVersionForComponent turns that
			// into NO_VERSION.
			return installer;
		}
		EMComponentVersion version = EMComponentVersion.getLatestVersionFrom(new ArrayList<>(versionToKey.keySet()));
		installer.setTargetVersion(version);
		// base ends with '/' and the key starts at root, giving "E/t1/root/apps/...".
		installer.setDownloadLocation(base + versionToKey.get(version));
		logger.debug("Created installer: {}", installer);
		return installer;
	}

	/**
	 * The highest version of the component in the tenant's repository for this machine's OS.
	 */
	public static EMComponentVersion getLastVersionForComponent(EMComponent emComponent, SaaSEnv saaSEnv)
			throws IOException, ProvisionException, SAXException, ParserConfigurationException {
		// Uses this machine's OS, whatever OS the component is installed for elsewhere.
		EMComponentVersion version = createInstaller(emComponent, saaSEnv, OsHelper.getOS()).getTargetVersion();
		return version == null ? EMComponentVersion.NO_VERSION : version;
	}

	/**
	 * The keys of the objects a bucket listing query returns.
	 */
	static List<String> listKeys(String queryUrl) throws IOException, SAXException, ParserConfigurationException {
		logger.debug("listing {}", queryUrl);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getElementsByTagNameNS below.
		dbf.setNamespaceAware(true);
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		// An answer that carries a DOCTYPE fails to parse instead of being processed.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		List<String> result = new ArrayList<>();
		String marker = null;
		boolean truncated;
		do {
			// The first request is the plain query. Later ones add marker after "&", because the
			// query already has "?".
			String url = marker == null ? queryUrl
					: queryUrl + (queryUrl.indexOf('?') < 0 ? "?" : "&") + "marker=" + URLEncoder.encode(marker, "UTF-8");
			Document doc;
			try (InputStream in = new URL(url).openStream()) {
				doc = dbf.newDocumentBuilder().parse(in);
			}
			// "*" matches Key elements in any namespace, or none, anywhere in the page.
			NodeList keys = doc.getElementsByTagNameNS("*", "Key");
			for (int i = 0; i < keys.getLength(); i++) {
				result.add(keys.item(i).getTextContent().trim());
			}
			NodeList truncatedNodes = doc.getElementsByTagNameNS("*", "IsTruncated");
			// A page without IsTruncated counts as the last one.
			truncated = truncatedNodes.getLength() > 0 && "true".equalsIgnoreCase(truncatedNodes.item(0).getTextContent().trim());
			NodeList nextMarker = doc.getElementsByTagNameNS("*", "NextMarker");
			// The next marker is NextMarker when the page has one, else the last key on the page.
			String next = nextMarker.getLength() > 0 ? nextMarker.item(0).getTextContent().trim()
					: (keys.getLength() > 0 ? keys.item(keys.getLength() - 1).getTextContent().trim() : null);
			// An empty page, or a marker that does not advance, ends the loop, so a server
			// repeating a page cannot make it run forever.
			if (next == null || next.isEmpty() || next.equals(marker)) {
				truncated = false;
			}
			marker = next;
		} while (truncated);
		logger.debug("{} objects listed", result.size());
		return result;
	}

	private static String withSlash(String url) {
		return url.endsWith("/") ? url : url + "/";
	}
}
