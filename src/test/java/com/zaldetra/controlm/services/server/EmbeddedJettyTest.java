/*
 * Starts EmbeddedJetty once for the class, with EM_HOME pointing at a temp folder that holds the
 * two properties files written here. It then posts JSON to the /test operations through
 * java.net.http, expecting 200 for valid input and 400 naming the refused item. startOnFreePort
 * writes a new port before each start, so a second server can run beside the shared one. The
 * disabled case starts its own server with EnableRestServer No, expects 401, and restores Yes.
 */
package com.zaldetra.controlm.services.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The TestApi operations and DisableFilter through EmbeddedJetty's start, with the EM server
 * stand-in's EnableRestServer set to Yes unless a test says otherwise.
 */
class EmbeddedJettyTest {
    @TempDir
    static Path emHome;
    static Server server;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        // EM_HOME is set before the first start and cleared only after the shared server stops.
        System.setProperty("EM_HOME", emHome.toString());
        setEnableRestServer("Yes");
        server = startOnFreePort();
        port = server.getURI().getPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        System.clearProperty("EM_HOME");
    }

    static Server startOnFreePort() throws Exception {
        int freePort;
        // The loopback socket is bound to port 0 only to learn a free port; it is closed before
        // that port is written to automation-api.properties.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            freePort = socket.getLocalPort();
        }
        Path properties = emHome.resolve("etc/emweb/automation-api/automation-api.properties");
        Files.createDirectories(properties.getParent());
        Files.writeString(properties, "port=" + freePort + "\n");
        return EmbeddedJetty.start();
    }

    static void setEnableRestServer(String value) throws IOException {
        Files.writeString(emHome.resolve("em_system_parameters.properties"), "EnableRestServer=" + value + "\n");
    }

    static HttpResponse<String> post(int port, String path, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The item name must appear exactly as "item":"<name>", with no spaces, in the 400 body.
     */
    static void assertRefused(HttpResponse<String> response, String item) {
        assertEquals(400, response.statusCode());
        assertTrue(response.body().contains("\"item\":\"" + item + "\""), response.body());
    }

    @Test
    void objectWithArrayOp() throws Exception {
        assertEquals(200, post(port, "/test/objectWithArray", "{\"array1\":[{\"string1\":\"a\"}]}").statusCode());
        // The second array element has int1 but no string1, so the refused item is the full path
        // objectWithArray1.array1.string1.
        assertRefused(post(port, "/test/objectWithArray", "{\"array1\":[{\"string1\":\"a\"},{\"int1\":1}]}"), "objectWithArray1.array1.string1");
    }

    @Test
    void postObjectArray() throws Exception {
        assertEquals(200, post(port, "/test/objectArray", "[{\"string1\":\"a\"}]").statusCode());
        assertRefused(post(port, "/test/objectArray", "[{\"int1\":1}]"), "objectArray1.string1");
    }

    @Test
    void postPathParameter() throws Exception {
        assertEquals(200, post(port, "/test/path/abc/5/true", "").statusCode());
        // Only the sign of the middle path segment changes: 5 is accepted and -5 is refused as
        // pathInt1.
        assertRefused(post(port, "/test/path/abc/-5/true", ""), "pathInt1");
    }

    @Test
    void postSimpleParameters() throws Exception {
        assertEquals(200, post(port, "/test/simpleParameters", "{\"string1\":\"a\",\"int1\":0}").statusCode());
        // int1 0 is accepted and -1 is refused, so 0 is the lowest allowed value.
        assertRefused(post(port, "/test/simpleParameters", "{\"string1\":\"a\",\"int1\":-1}"), "body1.int1");
    }

    @Test
    void disabledRestServerAnswers401() throws Exception {
        setEnableRestServer("No");
        Server disabled = startOnFreePort();
        try {
            // A path that returns 200 on the shared server returns 401 on this one.
            assertEquals(401, post(disabled.getURI().getPort(), "/test/path/abc/5/true", "").statusCode());
        } finally {
            disabled.stop();
            // Restored in finally so that any later start reads Yes; the shared server keeps
            // running throughout.
            setEnableRestServer("Yes");
        }
    }
}
