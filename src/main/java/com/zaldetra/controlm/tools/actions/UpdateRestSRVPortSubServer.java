package com.zaldetra.controlm.tools.actions;

import com.zaldetra.controlm.tools.utils.OsHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateRestSRVPortSubServer extends UpdateRestSRVPort{
    private static final Logger logger = LoggerFactory.getLogger(UpdateRestSRVPortSubServer.class);

    public UpdateRestSRVPortSubServer(String newPort, String emhome) {
        super("config.port", newPort, emhome);
    }

    @Override
    public String updateAutomationApiXml() throws IOException {
        final String subServerIdPrefix = "config";
        log("Updating automation-api.xml with new port " + getPropertyValue()+ " for "+subServerIdPrefix);
        Path webContextPath = Path.of(getWebContextFilePath());
        String webContext = Files.readString(webContextPath);
        log("Content before update: " + webContext);
        // Matching the longer phrase targets the config entry's port rather than the first
        // "localhost:" in the file.
        String updatedWebContext = replace(webContext, subServerIdPrefix + " http://localhost:", getPropertyValue());

        log("Content after update: " + updatedWebContext);
        return updatedWebContext;
    }

    @Override
    protected void stopRestSrv() {
        log("Stopping Configuration-API server");
        ProcessBuilder pb = new ProcessBuilder(getEmconfigrestsrvPath(), "stop");
        pb.redirectErrorStream(true);
        try {
            Process process = pb.start();
            // Decodes with the platform default charset, unlike the parent, which uses UTF-8.
            String output = new String(process.getInputStream().readAllBytes());
            boolean completed = process.waitFor(5, TimeUnit.MINUTES);
            if (completed) {
                log("Process stopped with code '" + process.exitValue() + "' and output: '" + output + "'");
            } else {
                log("Process did not complete within the timeout period");
                process.destroyForcibly();
            }
        } catch (IOException | InterruptedException e) {
            logger.error("Failed to stop Configuration-API server", e);
        }
    }



    /**
     * Resolves emweb/configuration-api/bin/emconfigrestsrv, with .bat on Windows and under etc
     * elsewhere.
     */
    private String getEmconfigrestsrvPath() {
        String emwebPath = OsHelper.isWindows() ? Path.of(emhome, "emweb").toString() : Path.of(emhome, "etc", "emweb").toString();
        String scriptName = "emconfigrestsrv" + (OsHelper.isWindows() ? ".bat" : "");
        return Path.of(emwebPath, "configuration-api", "bin", scriptName).toString();
    }
}
