/*
 * Turns an argument such as all:server=debug;root=warn into a target server and a list of
 * per-logger level settings. It then rewrites the Log4j2 properties file of each targeted REST
 * server. The constructor validates the server name and parses each setting through
 * LogLevelDefinition. apply copies the settings into logMapping, whose four keys mirror the
 * template's level placeholders, then renders and writes the template once per target.
 */
package com.zaldetra.controlm.tools.loglevelsetter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerLogLevelDefinition {
    private final String server;
    private final List<LogLevelDefinition> logLevelDefinitions;
    private static final Logger logger = LoggerFactory.getLogger(ServerLogLevelDefinition.class.getName());


    protected Map<String, DefaultOption> logMapping;

    public Map<String, DefaultOption> getLogMapping() {
        return logMapping;
    }

    public String getServer() {
        return server;
    }

    public List<LogLevelDefinition> getLogLevelDefinitions() {
        return logLevelDefinitions;
    }

    public ServerLogLevelDefinition(String s) {
        this.logLevelDefinitions = new ArrayList<>();
        this.logMapping = new HashMap<>();

        logMapping.put("server.lang", new DefaultOption("INFO"));
        logMapping.put("server", new DefaultOption("INFO"));
        logMapping.put("saas", new DefaultOption("INFO"));
        logMapping.put("root", new DefaultOption("WARN"));

        // Exactly one colon is required. A missing or extra colon throws, and so does aapi:,
        // because split drops the trailing empty part.
        String[] parts = s.split(":");

        if (parts.length != 2) {
            throw new IllegalArgumentException("Cannot parse input string: '" + s + "'");
        }

        this.server = parts[0];

        logger.debug("Server is {}. Checking if valid", server);

        String[] serverAcceptableOptions =
                {
                        "aapi",
                        "capi",
                        "all",
                };
        boolean isValid = Arrays.stream(serverAcceptableOptions).anyMatch(opt -> opt.equalsIgnoreCase(server));
        if (!isValid) {
            throw new IllegalArgumentException("'" + server + "' is not a valid server. Acceptable options: " + String.join(", ", serverAcceptableOptions));
        }

        logger.debug("Configure server {} to log level {}", server, parts[1]);

        // The first invalid setting throws and aborts construction, so nothing is written for a
        // partly bad argument.
        parts = parts[1].split(";");
        Arrays.stream(parts).map(LogLevelDefinition::new).forEach(logLevelDefinitions::add);

    }

    protected String buildLogContent(Map<String, DefaultOption> map, String processName) {

        String res = LogDefinitions.logContent;
        // The process name is passed as a regex replacement, where $ and backslash have special
        // meaning; the level tokens below use literal replace.
        res = res.replaceAll("\\{\\{process[.]name\\}\\}", processName);
        for (Map.Entry<String, DefaultOption> entry : map.entrySet()) {
            // For the key server.lang the token is {{server.lang.level}}, which does not contain
            // {{server.level}}, so map iteration order does not change the result.
            String initialString = "{{" + entry.getKey() + ".level}}";
            String targetString = entry.getValue().value();
            res = res.replace(initialString, targetString);
        }
        return res;

    }

    protected void applyForLog(String logPath, String processName) throws IOException {
        String newFileContent = buildLogContent(logMapping, processName);
        logger.debug("New file content for {}: ", logPath);
        logger.debug("---------------");
        logger.debug(newFileContent);
        logger.debug("---------------");
        File logFile = new File(logPath);
        // Only an existing file is overwritten, with the whole rendered text in UTF-8. A missing
        // file is reported on standard output and the method returns normally, so apply still
        // prints its success line.
        if (logFile.exists()) {
            logger.debug("Applying changes for {}", logPath);
            Files.write(logFile.toPath(), newFileContent.getBytes(StandardCharsets.UTF_8));

        } else {
            System.out.println("File " + logFile + " does not exist");
        }
    }

    public void apply() throws IOException {
        // Later settings for the same key override earlier ones, so server=debug;server=warn
        // leaves WARN. Keys absent from logMapping are skipped without notice.
        logLevelDefinitions.forEach(logLevelDefinition -> {
            DefaultOption option = logMapping.getOrDefault(logLevelDefinition.getLogPackage(), null);
            if (option != null) {
                if ("default".equalsIgnoreCase(logLevelDefinition.getLevel())) {
                    option.setValue(option.getDefault());
                } else {
                    option.setValue(logLevelDefinition.getLevel().toUpperCase(Locale.ROOT));
                }
            }
        });

        // all matches both checks, so both files are written, Automation API first.
        if ("aapi".equalsIgnoreCase(server) || "all".equalsIgnoreCase(server)) {
            applyForLog(LogDefinitions.aapiLogAbsolutePath, "emrestsrv");
            System.out.println("Log level changed for Automation API server");
        }

        if ("capi".equalsIgnoreCase(server) || "all".equalsIgnoreCase(server)) {
            applyForLog(LogDefinitions.capiLogAbsolutePath, "emconfigrestsrv");
            System.out.println("Log level changed for Configuration API server");
        }
    }
}
