/*
 * Checks the automation_api_config command from end to end. Before each test a fresh temporary
 * EM_HOME gets an automation-api.properties file, the Tomcat context XML and the log4j2 properties
 * of both REST servers. Each test then starts Main in a child JVM with one option and reads those
 * files back. run() builds the command line, points Main at the temporary files through system
 * properties, returns everything the child printed and leaves its exit code in rc, so a test must
 * read rc right after the call it cares about. JUnit gives every test method a new instance and a
 * new @TempDir, so no test sees files changed by another.
 */
package com.zaldetra.controlm.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Main in a child JVM against an EM_HOME laid out in a temporary folder; the test properties
 * keep the servers' stop scripts from being run.
 */
class AutomationApiConfigTest {
    /**
     * Ports 48080 and 48081 here match port and config.port in the properties written by layOut,
     * so portChangesServerSubServerAndGatewayContext can see both URIs rewritten.
     * badValuesChangeNothingAndAreLogged compares the whole file to this text to prove that
     * nothing was touched.
     */
    private static final String CONTEXT = "<Context>\n"
            + "    <Parameter name=\"target_uri\" value=\"http://localhost:48080/automation-api\"/>\n"
            + "    <Parameter name=\"target_uri_mapping\" value=\"config http://localhost:48081/automation-api/config\"/>\n"
            + "    <Parameter name=\"allowed_incoming_port\" value=\"0\" description=\"From which port allow incoming traffic.\"/>\n"
            + "</Context>\n";

    @TempDir
    Path em;
    Path props, context, aapiLog, capiLog;
    /**
     * Exit code of the latest run(); each call overwrites it.
     */
    int rc;

    @BeforeEach
    void layOut() throws IOException {
        Path web = em.resolve("etc/emweb");
        // config.port starts one above port, and after -p 9000 the test expects 9001, so the
        // sub-server port follows as port + 1.
        props = write(web.resolve("automation-api/automation-api.properties"), "port=48080\nconfig.port=48081\ntoken_timeout=1800\n");
        context = write(web.resolve("tomcat/conf/Catalina/localhost/automation-api.xml"), CONTEXT);
        // The placeholder text lets the bad-values test prove that the log file was never
        // rewritten.
        aapiLog = write(web.resolve("automation-api/emrestsrv-log4j2.properties"), "old");
        capiLog = write(web.resolve("configuration-api/emrestsrv-log4j2.properties"), "old");
    }

    private static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    private String run(String... args) throws Exception {
        // Uses the java binary and class path of the running test JVM, so Main and its
        // dependencies load the same way. EM_HOME and the two test properties send every read and
        // write to the temporary files.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-DEM_HOME=" + em, "-DtestPropFileLocation=" + props, "-DtestApiWebContextFileLocation=" + context,
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        cmd.addAll(List.of(args));
        // Standard error is merged into standard output so the usage text is found on either
        // stream. The output is read to its end before waitFor so that a child filling the pipe
        // buffer cannot block.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        rc = process.waitFor();
        return out;
    }

    /**
     * Reloads the file on every call, so each assertion sees what the latest child wrote.
     */
    private Properties props() throws IOException {
        Properties p = new Properties();
        try (InputStream is = Files.newInputStream(props)) {
            p.load(is);
        }
        return p;
    }

    @Test
    void tokenTimeoutIsSetThenRemoved() throws Exception {
        run("-token_timeout", "600");
        assertEquals("600", props().getProperty("token_timeout"));
        // The option without a value removes the key rather than setting it to an empty value.
        run("-token_timeout");
        assertFalse(props().containsKey("token_timeout"));
    }

    @Test
    void guiServerIsSet() throws Exception {
        run("-gsr", "emgsr1");
        assertEquals("emgsr1", props().getProperty("gui_server"));
    }

    @Test
    void portChangesServerSubServerAndGatewayContext() throws Exception {
        run("-p", "9000");
        assertEquals("9000", props().getProperty("port"));
        assertEquals("9001", props().getProperty("config.port"));
        String xml = Files.readString(context);
        assertTrue(xml.contains("http://localhost:9000/automation-api\""), xml);
        assertTrue(xml.contains("config http://localhost:9001/automation-api/config"), xml);
    }

    @Test
    void freePortSkipsABusyPort() throws Exception {
        // Port 0 takes a free ephemeral port on loopback. The socket stays open through run(), so
        // -fp must skip it, and the asserts require the chosen port to be above the busy one and
        // config.port to be above that.
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            run("-fp", "" + busy.getLocalPort());
            int port = Integer.parseInt(props().getProperty("port"));
            assertTrue(port > busy.getLocalPort());
            assertTrue(Integer.parseInt(props().getProperty("config.port")) > port);
            assertTrue(Files.readString(context).contains("localhost:" + port + "/"));
        }
    }

    @Test
    void allowedIncomingPortRewritesOnlyTheGatewayContext() throws Exception {
        run("-aip", "8443");
        assertTrue(Files.readString(context).contains("allowed_incoming_port\" value=\"8443\" description"));
        // -aip writes only the context XML, so no incomingPort key may appear in the properties.
        assertFalse(props().containsKey("incomingPort"));
    }

    @Test
    void allowTokenInUriIsSet() throws Exception {
        run("-allow_uri_token", "true");
        assertEquals("true", props().getProperty("allow_token_in_uri"));
    }

    @Test
    void logLevelsAreWrittenForBothServers() throws Exception {
        // all:warn sets WARN on the server and root loggers of both servers, and saas=debug shows
        // up as the auth-token logger at DEBUG in both files.
        run("-sll", "all:warn;saas=debug");
        for (Path log : List.of(aapiLog, capiLog)) {
            String text = Files.readString(log);
            assertTrue(text.contains("logger.server.level = WARN"), text);
            assertTrue(text.contains("logger.auth-token.level = DEBUG"), text);
            assertTrue(text.contains("rootLogger.level = WARN"), text);
        }
        // The configuration server's file is also checked for the name
        // emconfigrestsrv_exceptions.log.
        assertTrue(Files.readString(capiLog).contains("emconfigrestsrv_exceptions.log"));
    }

    @Test
    void storedProcedureEvalIsSet() throws Exception {
        run("-speval", "false");
        assertEquals("false", props().getProperty("connect_db_for_stored_procedure_eval"));
    }

    @Test
    void duplicateFolderNamesIsSet() throws Exception {
        run("-adfn", "true");
        assertEquals("true", props().getProperty("allow_duplicate_folder_names"));
    }

    @Test
    void usageForHelpNoOptionAndBadOption() throws Exception {
        // -h and no option at all print the usage and exit 0; an unknown option prints the usage
        // and exits 1.
        assertTrue(run("-h").contains("usage: automation_api_config"));
        assertEquals(0, rc);
        assertTrue(run().contains("usage: automation_api_config"));
        assertEquals(0, rc);
        assertTrue(run("-zz").contains("usage: automation_api_config"));
        assertEquals(1, rc);
    }

    @Test
    void badValuesChangeNothingAndAreLogged() throws Exception {
        // Each pair must be rejected: text where a number is due, token_timeout 0, ports 80 and
        // 70000, an incoming port of 1024, the level name warning, the unknown server xx, and root
        // given as a logger name.
        String[][] bad = {{"-token_timeout", "abc"}, {"-token_timeout", "0"}, {"-p", "x"}, {"-p", "80"}, {"-p", "70000"},
                {"-aip", "1024"}, {"-aip", "x"}, {"-sll", "aapi:warning"}, {"-sll", "xx:info"}, {"-sll", "aapi:root=debug"}};
        for (String[] args : bad) {
            run(args);
            assertEquals(1, rc, String.join(" ", args));
        }
        // After all ten failures the files still hold the layOut values, so a rejected value is
        // never partly written.
        assertEquals("1800", props().getProperty("token_timeout"));
        assertEquals("48080", props().getProperty("port"));
        assertEquals(CONTEXT, Files.readString(context));
        assertEquals("old", Files.readString(aapiLog));
        // The command logs under EM_HOME/log with its arguments in list form; only the last
        // failure is checked.
        assertTrue(Files.readString(em.resolve("log/automation_api_config.log")).contains("failed with args [-sll, aapi:root=debug]"));
    }
}
