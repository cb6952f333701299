/*
 * Picks the proxy for each request URI from environment variables, read anew on every select call
 * through getEnv, which tries the upper-case name first and then the lower-case one. select
 * returns either one unresolved HTTP proxy or NO_PROXY, with isLoopback and isNoProxy deciding the
 * exceptions. connectFailed only logs, so a proxy that failed is chosen again next time.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Chooses the proxy of a request from the environment: HTTPS_PROXY for https, HTTP_PROXY for
 * other schemes (upper or lower case names, "host:port" or "http://host:port"), none for loopback
 * hosts and for hosts that NO_PROXY lists (comma separated names or domain suffixes, "*" for all).
 */
public class EnvironmentAwareProxySelector extends ProxySelector {

	private static final ProvisionLogger logger = ProvisionLogger.getLogger(EnvironmentAwareProxySelector.class.getName());

	@Override
	public List<Proxy> select(URI uri) {
		// A URI without a host gives "", which only a "*" NO_PROXY entry matches, so such a
		// request still goes through the proxy.
		String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
		// A null scheme, or any scheme other than https, uses HTTP_PROXY.
		String proxy = getEnv("https".equalsIgnoreCase(uri.getScheme()) ? "HTTPS_PROXY" : "HTTP_PROXY");
		if (proxy == null || proxy.isEmpty() || isLoopback(host) || isNoProxy(host)) {
			return Collections.singletonList(Proxy.NO_PROXY);
		}
		URI proxyUri = URI.create(proxy.contains("://") ? proxy : "http://" + proxy);
		int port = proxyUri.getPort() == -1 ? 80 : proxyUri.getPort();
		logger.debug("using proxy {}:{} for {}", proxyUri.getHost(), port, uri);
		return Collections.singletonList(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxyUri.getHost(), port)));
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		logger.warn("connection to proxy {} for {} failed: {}", sa, uri, ioe.getMessage());
	}

	private static boolean isLoopback(String host) {
		// host is already lower case; only names starting "127." and ::1, with or without
		// brackets, count as loopback.
		return "localhost".equals(host) || host.startsWith("127.") || "[::1]".equals(host) || "::1".equals(host);
	}

	private static boolean isNoProxy(String host) {
		String noProxy = getEnv("NO_PROXY");
		if (noProxy == null) {
			return false;
		}
		// Entries are trimmed and lower-cased, and empty ones such as those from ",," match
		// nothing. "*.example.com" becomes ".example.com"; both it and "example.com" match
		// example.com and any host ending ".example.com", but not "badexample.com".
		for (String entry : noProxy.toLowerCase(Locale.ROOT).split(",")) {
			entry = entry.trim();
			if (entry.startsWith("*.")) {
				entry = entry.substring(1);
			}
			if ("*".equals(entry) || (!entry.isEmpty() && (host.equals(entry.replaceFirst("^\\.", "")) || host.endsWith(entry.startsWith(".") ? entry : "." + entry)))) {
				return true;
			}
		}
		return false;
	}

	private static String getEnv(String name) {
		String value = System.getenv(name);
		return value != null ? value : System.getenv(name.toLowerCase(Locale.ROOT));
	}
}
