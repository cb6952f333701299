/*
 * Hosts EMGateway in embedded Jetty servers, with ServletContextListner and per-test context init
 * parameters, in front of loopback JDK HttpServer targets that echo what they receive. Each test
 * sends requests with the java.net.http client and checks status, headers and body. Every server
 * started is recorded in one of two lists and stopped after each test. The watchdog test also
 * needs the EM_HOME environment variable and writes scripts and a flag file under it.
 */
package com.zaldetra.controlm.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** The gateway in an embedded Jetty, deployed as web.xml deploys it, before small loopback targets. */
class EMGatewayTest {

    /**
     * Each server is added before start(), so one that fails while starting is still stopped in
     * stop().
     */
    private final List<Server> gateways = new ArrayList<>();
    private final List<HttpServer> targets = new ArrayList<>();

    @AfterEach
    void stop() throws Exception {
        for (Server s : gateways) s.stop();
        // A delay of 0 stops the target without waiting for open exchanges.
        for (HttpServer t : targets) t.stop(0);
    }

    /** A target answering "name path?query X-Forwarded-URL X-Remote-Addr", and /redir with a redirect to itself. */
    private String target(String name) throws Exception {
        // Port 0 lets the OS pick a free port. The uri is built from the port actually bound, so
        // the redirect Location points back at this same target.
        HttpServer t = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String uri = "http://127.0.0.1:" + t.getAddress().getPort();
        t.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().equals("/redir")) {
                ex.getResponseHeaders().add("Location", uri + "/landed");
                // A length of -1 sends the headers with no response body.
                ex.sendResponseHeaders(302, -1);
            } else {
                // The echoed request URI keeps the raw query. A header the gateway did not send
                // appears as "null".
                byte[] body = (name + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Forwarded-URL")
                        + " " + ex.getRequestHeaders().getFirst("X-Remote-Addr")).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        t.start();
        targets.add(t);
        return uri;
    }

    /** Starts the gateway at contextPath with these context init parameters; returns its base URL. */
    private String gateway(String contextPath, Map<String, String> params) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ctx.setContextPath(contextPath);
        // Each entry becomes a context init parameter, as a web.xml context-param would.
        params.forEach(ctx::setInitParameter);
        ctx.addEventListener(new ServletContextListner());
        // setInitOrder(1) loads the servlet at startup rather than on its first request, so
        // watchdog gateways that never get a request still start.
        ctx.addServlet(EMGateway.class, "/*").setInitOrder(1);
        server.setHandler(ctx);
        gateways.add(server);
        server.start();
        // The real port is only known after start(), read from the first connector.
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + contextPath;
    }

    private static HttpResponse<String> get(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The socket is closed on return, so nothing listens on that port and it serves as an
     * unreachable target.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void proxiesPathQueryAndForwardingHeaders() throws Exception {
        String gw = gateway("/automation-api", Map.of("target_uri", target("t1")));
        HttpResponse<String> r = get(gw + "/run/jobs?limit=2&ctm=a%20b");
        assertEquals(200, r.statusCode());
        // The target sees the path without the context path and the query still encoded.
        // X-Forwarded-URL is the gateway URL of the path without its query.
        assertEquals("t1 /run/jobs?limit=2&ctm=a%20b " + gw + "/run/jobs 127.0.0.1", r.body());
    }

    @Test
    void multiResolverChoosesTargetByMapping() throws Exception {
        // A mapping is "prefix targetBase". For /cm2/jobs?x=1 the prefix /cm2 is dropped and /base
        // put in front, so t2 sees /base/jobs?x=1. /other matches no prefix and goes to
        // target_uri.
        String gw = gateway("/automation-api", Map.of("target_uri", target("t1"),
                "target_resolver_class", TargetUrlResolverMulti.class.getName(),
                "target_uri_mapping", "/cm2 " + target("t2") + "/base",
                "target_uri_mapping.1", "/cm3 " + target("t3")));
        assertTrue(get(gw + "/cm2/jobs?x=1").body().startsWith("t2 /base/jobs?x=1 "));
        assertTrue(get(gw + "/cm3/jobs").body().startsWith("t3 /jobs "));
        assertTrue(get(gw + "/other").body().startsWith("t1 /other "));
    }

    @Test
    void otherIncomingPortGets403Json() throws Exception {
        // The gateway listens on a random port, not 1025, so the request arrives on a port other
        // than the allowed one.
        String gw = gateway("/automation-api", Map.of("target_uri", target("t1"), "allowed_incoming_port", "1025"));
        HttpResponse<String> r = get(gw + "/run/jobs");
        assertEquals(403, r.statusCode());
        assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        assertTrue(r.body().startsWith("{ \"errors\" : [ { \"message\": \"Failed to reach backend server. Request cannot be served"));
    }

    @Test
    void watchdogRunsStartScriptWhileTargetDownUnlessDesiredDown(@TempDir Path dir) throws Exception {
        KeepProxyTargetAlive.setApplicationStillDeployed(true);
        String down = "http://127.0.0.1:" + freePort();
        // the test JVM's EM_HOME (pom.xml, surefire) holds the start scripts and the desired-down flag
        Path emHome = Path.of(System.getenv("EM_HOME"));
        Path desiredDown = emHome.resolve("etc/emweb/gw-held_desiredDown");
        Files.createDirectories(desiredDown.getParent());
        // The flag is named after the /gw-held context, and the test expects that gateway's start
        // script never to run.
        Files.writeString(desiredDown, "desiredDown");
        try {
            gateway("/gw-held", Map.of("target_uri", down, "start_script", script(emHome, dir, "held")));
            gateway("/gw-run", Map.of("target_uri", down, "start_script", script(emHome, dir, "run")));
            // Polls for up to 50 times 100 ms, which is 5 seconds.
            for (int i = 0; i < 50 && !Files.exists(dir.resolve("run.started")); i++) Thread.sleep(100);
            assertTrue(Files.exists(dir.resolve("run.started")));
            assertFalse(Files.exists(dir.resolve("held.started")));
            // start_script takes a comma-separated list. Only m2's marker is awaited.
            gateway("/gw-multi", Map.of("target_uri", down, "start_script", script(emHome, dir, "m1") + "," + script(emHome, dir, "m2"),
                    "stop_script", "bin/m1.sh,bin/m2.sh"));
            for (int i = 0; i < 50 && !Files.exists(dir.resolve("m2.started")); i++) Thread.sleep(100);
            assertTrue(Files.exists(dir.resolve("m2.started")));
            // the watchdogs must not keep the server's JVM from exiting
            assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(down)).allMatch(Thread::isDaemon));
            // a target that takes the connection and never answers counts as down
            try (ServerSocket hung = new ServerSocket(0)) {
                gateway("/gw-hung", Map.of("target_uri", "http://127.0.0.1:" + hung.getLocalPort(), "start_script", script(emHome, dir, "hung")));
                // This case gets 15 seconds (150 times 100 ms) instead of 5.
                for (int i = 0; i < 150 && !Files.exists(dir.resolve("hung.started")); i++) Thread.sleep(100);
                assertTrue(Files.exists(dir.resolve("hung.started")));
            }
        } finally {
            // Removed in finally so the flag never stays in EM_HOME after this test.
            Files.delete(desiredDown);
        }
    }

    /** Writes EM_HOME/bin/name.sh, which touches dir/name.started; returns its path relative to EM_HOME. */
    private static String script(Path emHome, Path dir, String name) throws Exception {
        // The script lives under EM_HOME/bin. The relative path returned is the form start_script
        // takes.
        Path s = emHome.resolve("bin/" + name + ".sh");
        Files.createDirectories(s.getParent());
        Files.writeString(s, "#!/bin/sh\ntouch " + dir.resolve(name + ".started") + "\n");
        // Marks the script executable so it can be run directly by its path.
        s.toFile().setExecutable(true);
        return "bin/" + name + ".sh";
    }

    @Test
    void redirectToTargetIsRewrittenToGateway() throws Exception {
        String gw = gateway("/automation-api", Map.of("target_uri", target("t1")));
        HttpResponse<String> r = get(gw + "/redir");
        assertEquals(302, r.statusCode());
        // The target sends target-uri/landed. The test expects the gateway to rewrite it to its
        // own base URL, giving gw/landed.
        assertEquals(gw + "/landed", r.headers().firstValue("Location").orElse(null));
    }

    @Test
    void unreachableTargetGets502Json() throws Exception {
        // Nothing listens on freePort(), so the connection is refused and the gateway returns 502
        // with this exact JSON.
        String gw = gateway("/automation-api", Map.of("target_uri", "http://127.0.0.1:" + freePort()));
        HttpResponse<String> r = get(gw + "/run/jobs");
        assertEquals(502, r.statusCode());
        assertEquals("{ \"errors\" : [ { \"message\": \"Failed to reach backend server. Internal Error.\"}]}", r.body());
    }
}
