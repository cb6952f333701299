/*
 * Reverse proxy servlet that sends each incoming request to a backend URL picked per request by a
 * pluggable TargetURLResolver. At startup it can also launch watchdog threads for backend
 * processes. init reads context parameters for the allowed incoming port and the start/stop
 * scripts, then starts one KeepProxyTargetAlive daemon thread per script pair. initTarget chooses
 * the resolver. For each request, service rejects a disallowed port, resolves the target and
 * stores it in the ATTR_TARGET_URI and ATTR_TARGET_HOST attributes, then hands over to
 * ProxyServlet, whose hooks overridden here read those attributes, add forwarding headers and pass
 * cookies and redirects through; backend connection failures become JSON error bodies.
 */
package com.zaldetra.controlm.gateway;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.impl.AvalonLogger;
import org.apache.commons.logging.impl.Jdk13LumberjackLogger;
import org.apache.commons.logging.impl.Jdk14Logger;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.commons.logging.impl.LogFactoryImpl;
import org.apache.commons.logging.impl.LogKitLogger;
import org.apache.commons.logging.impl.NoOpLog;
import org.apache.commons.logging.impl.ServletContextCleaner;
import org.apache.commons.logging.impl.SimpleLog;
import org.apache.commons.logging.impl.WeakHashtable;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.mitre.dsmiley.httpproxy.ProxyServlet;

public class EMGateway extends ProxyServlet {

    private static final Logger logger = Logger.getLogger(EMGateway.class.getName());

    private static final long serialVersionUID = 1L;
    /**
     * Set once in initTarget, either to the class named by target_resolver_class or to
     * TargetUrlResolverDefault; service and rewriteUrlFromResponse both call it, so initTarget
     * must have run before any request.
     */
    private TargetURLResolver resolver = null;

    private final int ALLOW_ANY_PORT = 0;
    /**
     * Port requests must arrive on, or the sentinel 0 for no restriction; written only in init,
     * where validation limits it to 0, 443 or 1025..65535.
     */
    private int allowedIncomingPort = ALLOW_ANY_PORT;

    /**
     * Its presence in start_script switches init to one watchdog per comma-separated entry, with
     * stop_script split the same way.
     */
    private final String START_STOP_SCRIPTS_DELIMETER = ",";

    static {
        // references the commons-logging implementation classes so that they get loaded
        @SuppressWarnings("unused")
        Class<?>[] loadedClasses = new Class<?>[]{
                LogFactoryImpl.class,
                WeakHashtable.class,
                Log4JLogger.class,
                AvalonLogger.class,
                LogKitLogger.class,
                NoOpLog.class,
                ServletContextCleaner.class,
                SimpleLog.class,
                Jdk13LumberjackLogger.class,
                Jdk14Logger.class
        };
    }

    /**
     * An empty prefix keeps cookie names exactly as the backend set them instead of the
     * per-servlet prefix ProxyServlet adds by default; copyProxyCookie likewise passes Set-Cookie
     * through verbatim.
     */
    protected String getCookieNamePrefix(String name) {
        return "";
    }

    @Override
    protected void copyRequestHeaders(HttpServletRequest servletRequest, HttpRequest proxyRequest) {
        // Base headers are copied first so the two headers below overwrite any same-named header
        // from the client; X-Forwarded-URL holds the client-facing URL without its query string,
        // and X-Remote-Addr holds the literal text null when the container reports no address.
        super.copyRequestHeaders(servletRequest, proxyRequest);
        StringBuffer url = servletRequest.getRequestURL();
        proxyRequest.setHeader("X-Forwarded-URL", url.toString());
        proxyRequest.setHeader("X-Remote-Addr", servletRequest.getRemoteAddr() == null ? "null" : servletRequest.getRemoteAddr());
    }

    /**
     * Create a custom HTTPClient for "https" requests with default TLS verification of hostname and certificate.
     */
    protected HttpClient createHttpClient() {
        try {
            HttpClientBuilder builder = HttpClientBuilder.create();

            SSLContext ssl = SSLContexts.createDefault();

            builder.setSSLContext(ssl);

            // The same SSLContext and the library's default hostname verifier back the https
            // registry entry, so pooled https connections check both the certificate chain and the
            // host name.
            SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(ssl, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
                    .<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", socketFactory)
                    .build();

            builder.setSSLHostnameVerifier(SSLConnectionSocketFactory.getDefaultHostnameVerifier());
            builder.setSSLSocketFactory(socketFactory);

            PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(socketFactoryRegistry);

            // max-connections caps the whole pool, default 100; a non-numeric value makes parseInt
            // throw, which lands in the catch below and yields the fallback client.
            int defaultMaxConnections = 100;
            String maxConnections = getServletContext().getInitParameter("max-connections");
            if (maxConnections != null) {
                logger.info("Setting max-connections to: " + maxConnections);
                cm.setMaxTotal(Integer.parseInt(maxConnections));
            } else {
                logger.info("Setting default max-connections to: " + defaultMaxConnections);
                cm.setMaxTotal(defaultMaxConnections);
            }

            // max-connections-per-route caps connections to one backend host and port, also 100 by
            // default, so with both defaults a single backend can use the whole pool.
            String defaultRrouteMaxConnections = "100";
            String maxConnectionsPerRoute = getServletContext().getInitParameter("max-connections-per-route");
            if (maxConnectionsPerRoute != null) {
                logger.info("Setting max-connections-per-route to: " + maxConnectionsPerRoute);
                cm.setDefaultMaxPerRoute(Integer.parseInt(maxConnectionsPerRoute));
            } else {
                logger.info("Setting default max-connections-per-route to: " + defaultRrouteMaxConnections);
                cm.setDefaultMaxPerRoute(Integer.parseInt(defaultRrouteMaxConnections));
            }

            // Retries after any IOException, not only NoHttpResponseException, while
            // executionCount is 5 or less; the count includes the first attempt, so a request is
            // sent at most six times, and the sixth failure (count 6) stops it.
            builder.setRetryHandler((IOException exception, int executionCount, HttpContext context) -> {
                if (executionCount > 5) {
                    logger.warning("Maximum tries reached for client http pool ");
                    return false;
                }
                if (exception instanceof NoHttpResponseException) {
                    logger.warning("No response from server on " + executionCount + " call");
                }
                return true;
            });

            // Redirects are not followed, so a backend 3xx goes back to the client, with its
            // Location passed through rewriteUrlFromResponse by the base servlet.
            builder.setConnectionManager(cm).disableRedirectHandling();

            return builder.build();
        } catch (Throwable t) {
            logger.info("Failed to create PoolingHttpClientConnectionManager for " + getServletContext().getServletContextName() + ". Using default HttpClient.");
            logger.log(Level.INFO, "Failed to create PoolingHttpClientConnectionManager", t);
            HttpClientBuilder clientBuilder = HttpClientBuilder.create().setDefaultRequestConfig(buildRequestConfig())
                    .setDefaultSocketConfig(buildSocketConfig())
                    .setMaxConnTotal(this.maxConnections)
                    .disableRedirectHandling();
            if (useSystemProperties) {
                clientBuilder = clientBuilder.useSystemProperties();
            }
            return clientBuilder.build();
        }
    }

    /**
     * Replaces ProxyServlet's target setup: no fixed target is read because service resolves one
     * per request, so only the resolver is chosen here. A class that cannot be loaded,
     * instantiated or cast is logged, and the default resolver is used.
     */
    protected void initTarget() {

        String targetResolverName = getServletContext().getInitParameter("target_resolver_class");
        if (targetResolverName != null) {
            try {
                Class<?> resolverClass = Class.forName(targetResolverName);
                resolver = (TargetURLResolver) resolverClass.newInstance();
                logger.info("created resolver -  instance of " + targetResolverName);
            } catch (Exception e) {
                logger.log(Level.INFO, "Failed to create class" + targetResolverName, e);
            }
        }

        if (resolver == null) {
            resolver = new TargetUrlResolverDefault();
        }
    }

    protected void copyProxyCookie(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
                                   String headerValue) {
        servletResponse.addHeader("Set-Cookie", headerValue);
    }

    /**
     * Returns the whole target URL that service stored, so the incoming path and query are not
     * appended; the resolver must produce the complete backend URL.
     */
    protected String rewriteUrlFromRequest(HttpServletRequest servletRequest) {
        String requestUrl = (String) servletRequest.getAttribute(ATTR_TARGET_URI);
        logger.fine("REQUEST url: " + servletRequest.getRequestURL());
        return requestUrl;
    }

    protected String rewriteUrlFromResponse(HttpServletRequest request, String redirectUrl) {
        return resolver.rewriteRedirectResponseUrl(request, redirectUrl);
    }

    @Override
    public void init(ServletConfig sconf) throws ServletException {
        // super.init runs first, so the base servlet's own setup, including its initTarget and
        // createHttpClient hooks, is complete before the port is read and watchdogs start.
        super.init(sconf);
        // The context path without its leading slash goes to every watchdog: /emweb gives emweb,
        // and the root context gives an empty string.
        String appContext = sconf.getServletContext().getContextPath();
        if (appContext != null && !appContext.isEmpty()) {
            appContext = appContext.substring(1);// trim '/'
        } else {
            appContext = "";
        }

        String targetUri = sconf.getServletContext().getInitParameter("target_uri");
        String startScript = sconf.getServletContext().getInitParameter("start_script");
        String stopScript = sconf.getServletContext().getInitParameter("stop_script");

        String theAllowedPort = sconf.getServletContext().getInitParameter("allowed_incoming_port");

        // detect incoming traffic port
        try {
            // Examples: *, empty or missing allows any port; 8443 restricts to 8443; 80 or 70000
            // fail the range check below and fall back to any port; abc throws in parseInt and is
            // caught with the same result; 0 parses straight to the any-port value.
            if("*".equals(theAllowedPort) || theAllowedPort == null || theAllowedPort.isEmpty()){
                allowedIncomingPort = ALLOW_ANY_PORT;
            } else {
                // throws NumberFormatException
                allowedIncomingPort = Integer.parseInt(theAllowedPort);
            }
            if(allowedIncomingPort != ALLOW_ANY_PORT && allowedIncomingPort != 443 && (allowedIncomingPort< 1025 || allowedIncomingPort >65535) ){
                logger.warning("Incoming port expected to be between 1025 and 65535 or 443 or 0 to accept from all ports. found: "+ theAllowedPort +"," +
                        " setting by default to allow incoming requests from all ports");
                allowedIncomingPort = ALLOW_ANY_PORT;
            }
            logger.info("Incoming traffic allowed from " + (allowedIncomingPort == ALLOW_ANY_PORT ? "any" : allowedIncomingPort) + " port");
        } catch (Exception ignored) {
            logger.warning("Cannot parse allowed_incoming_port value '" + theAllowedPort +
                    "', setting by default to allow incoming requests from all ports");
            allowedIncomingPort = ALLOW_ANY_PORT;
        }


        // A comma selects one watchdog per entry; otherwise a present start_script starts exactly
        // one watchdog, and without start_script none starts.
        if (startScript != null && startScript.contains(START_STOP_SCRIPTS_DELIMETER)) {
            startMultipleWatchdogs(sconf, startScript, stopScript, appContext);

        } else if (startScript != null) { // single
            String emHome = System.getenv("EM_HOME");
            // A separator is inserted only when neither the script nor EM_HOME supplies one, and a
            // script starting with the separator is still placed under EM_HOME; only startScript
            // is checked, and stopScript gets the same prefix.
            if (!startScript.startsWith(File.separator) && emHome != null && !emHome.endsWith(File.separator)) {
                startScript = File.separator + startScript;
                stopScript = File.separator + stopScript;
            }
            if (emHome != null) {
                startScript = emHome + startScript;
                stopScript = emHome + stopScript;
            }

            KeepProxyTargetAlive keepAliveRunnable = new KeepProxyTargetAlive(targetUri, startScript, stopScript, appContext);
            // The thread is named after the target URI and is a daemon, so it does not keep the
            // JVM alive and init returns without waiting for it.
            Thread keepAlive = new Thread(keepAliveRunnable, targetUri);
            keepAlive.setDaemon(true);
            keepAlive.start();
        }
    }

    /**
     * Starts a watchdog thread for each configured start/stop script pair.
     */
    private void startMultipleWatchdogs(ServletConfig sconf, String startScript, String stopScript, String appContext) {

        String[] startScripts = startScript.split(START_STOP_SCRIPTS_DELIMETER);
        // Without stop_script there are no stop entries, so no watchdog is started; entries are
        // not trimmed, so a space after a comma stays part of the script path.
        String[] stopScripts = stopScript == null ? new String[0] : stopScript.split(START_STOP_SCRIPTS_DELIMETER);

        /*
        get the targetURLs, and start watchdog script for each
        the 0th target URL (default!) uses the default watchdog start/stop scripts
        the 1st target URL uses the 1st start/stop scripts etc.
         */
        String[] targets = TargetUrlResolverMulti.getTargetsFromMapping(sconf.getServletContext());
        String targetUri = sconf.getServletContext().getInitParameter("target_uri");

        // Start and stop entries are paired by position, so unequal counts abort before any thread
        // is started.
        if (startScripts.length != stopScripts.length) { // sanity check
            String parameterName1 = "start_script";
            String parameterName2 = "stop_script";
            logger.severe("Configuration error for multiple start/stop scripts: parameters '" + parameterName1 + "' and '" + parameterName2 + "' have a different number of scripts");
            logger.severe(parameterName1 + ": " + startScript + "\n " + parameterName2 + ": " + Arrays.toString(stopScripts));
            return;
        }

        for (int i = 0; i < startScripts.length; i++) {
            startScripts[i] = getScriptFullpath(startScripts[i]);
        }
        for (int i = 0; i < stopScripts.length; i++) {
            stopScripts[i] = getScriptFullpath(stopScripts[i]);
        }

        for (int i = 0; i < startScripts.length; i++) {
            int mappingIndex = i - 1;
            String targetUriForThisScript = (mappingIndex >= 0 && targets != null && targets.length > mappingIndex) ? targets[mappingIndex] : targetUri;
            KeepProxyTargetAlive keepAliveRunnable = new KeepProxyTargetAlive(targetUriForThisScript, startScripts[i], stopScripts[i], appContext);
            logger.info("starting KeepProxyTargetAlive: targetUri=" + targetUriForThisScript + ", startScript=" + startScripts[i] + ", stopScript=" + stopScripts[i]);
            Thread keepAlive = new Thread(keepAliveRunnable, targetUriForThisScript);
            keepAlive.setDaemon(true);
            keepAlive.start();
        }
    }

    /**
     * Same EM_HOME rule as the single-script branch of init, and with EM_HOME unset the script is
     * returned unchanged. On a system using /, with EM_HOME=/opt/em both bin/s.sh and /bin/s.sh
     * give /opt/em/bin/s.sh.
     */
    private String getScriptFullpath(String script) {
        String emHome = System.getenv("EM_HOME");
        if (!script.startsWith(File.separator) && emHome != null && !emHome.endsWith(File.separator)) {
            script = File.separator + script;
        }

        if (emHome != null) {
            script = emHome + script;
        }

        return script;
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // A port of 0 is taken as unknown and replaced by the scheme default, 80 for http or 443
        // for https; any other scheme keeps 0 and is therefore blocked whenever a port restriction
        // is configured.
        int serverPort = request.getServerPort();
        if (serverPort == ALLOW_ANY_PORT) {
            if ("http".equals(request.getScheme())) {
                serverPort = 80;
            } else if ("https".equals(request.getScheme())) {
                serverPort = 443;
            } else {
                logger.warning("Failed to identified incoming port");
            }
        }
        if (allowedIncomingPort != ALLOW_ANY_PORT && serverPort != allowedIncomingPort) {
            logger.warning(String.format("Traffic was blocked because is not allowed from this port '%s'," +
                    " accepting only from '%s'", serverPort, allowedIncomingPort));

            String errorMsg = "Failed to reach backend server. Request cannot be served on specified port. Please consult with Control-M owner.";
            response.getWriter().print(jsonErrorMsg(errorMsg));
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json");
            response.setStatus(403);

            return;
        }

        // A null target means the resolver found no target URI; the client gets 404 with a JSON
        // message and nothing is proxied.
        String targetUrl = resolver.getTargetUrl(request);
        if (targetUrl == null) {
            String errorMsg = "Context parameter target-uri is not defined at "
                    + request.getSession().getServletContext().getContextPath()
                    + " under emweb/tomcat/conf/Catalina/localhost";
            response.getWriter().print(jsonErrorMsg(errorMsg));
            response.setStatus(404);
            return;
        }
        logger.fine("Forwarding request to " + targetUrl);
        // ATTR_TARGET_URI is what rewriteUrlFromRequest returns as the backend URL, and
        // ATTR_TARGET_HOST is the host the base servlet sends to; a target that is not a valid URI
        // aborts with ServletException before any forwarding.
        request.setAttribute(ATTR_TARGET_URI, targetUrl);
        try {
            request.setAttribute(ATTR_TARGET_HOST, URIUtils.extractHost(new URI(targetUrl)));
        } catch (URISyntaxException e1) {
            throw new ServletException("Trying to process targetUrl: " + targetUrl, e1);
        }
        try {
            logger.fine("forward request: " + request.getRequestURL());
            super.service(request, response);
            String status = "";
            // The status feeds only the debug log; reading it is guarded because some response
            // objects, such as test doubles, do not support it.
            try {
                status = Integer.toString(response.getStatus());
            } catch (Throwable ignored) {
                status = "not supported during Junit tests";
            }
            logger.fine("request was processed, response status: " + status + ", buff size: " + response.getBufferSize());
        } catch (UnknownHostException e) {
            String errorMsg = "Failed to reach backend server at " + getTargetUri(request) +
                    ", " + getTargetHost(request).getHostName() + " is an unknown host." +
                    " Please check mapping at " + request.getSession().getServletContext().getContextPath() +
                    " under .../emweb/tomcat/conf/Catalina/localhost";
            logger.warning(errorMsg);
            response.getWriter().print(jsonErrorMsg(errorMsg));
            response.setStatus(502);
        } catch (HttpHostConnectException e) {
            // A refused connection gets a generic client message, while the target, port and
            // optional no_response_message text go only to the log.
            String errorMessage = request.getSession().getServletContext().getInitParameter("no_response_message");
            if (errorMessage == null) {
                errorMessage = "";
            }
            logger.warning("Failed to reach backend server at " + getTargetUri(request) +
                    ". No listener found at port: "
                    + getTargetHost(request).getPort() + ". " + errorMessage);

            String errorMsg = "Failed to reach backend server. Internal Error.";
            response.getWriter().print(jsonErrorMsg(errorMsg));
            response.setStatus(502);
        }
        return;
    }

    public LogFactoryImpl getLogFactoryImpl() {
        return null;
    }

    /**
     * Builds the body by concatenation, without JSON escaping, so the message must contain no
     * quote or backslash for the result to stay valid JSON.
     */
    private static String jsonErrorMsg(String message) {
        return "{ \"errors\" : [ { \"message\": \"" + message + "\"}]}";
    }

}
