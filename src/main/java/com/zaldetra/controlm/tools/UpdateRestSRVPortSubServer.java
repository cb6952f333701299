package com.zaldetra.controlm.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateRestSRVPortSubServer extends UpdateRestSRVPort {

    private static final Logger logger = LoggerFactory.getLogger(UpdateRestSRVPortSubServer.class.getName());
    /**
     * The constructor always replaces this default with its argument.
     */
    String subServerIdPrefix = "config";

    public UpdateRestSRVPortSubServer(String subServerIdPrefix, String newPort, String emhome,
                                      boolean stopFirst){

        super(subServerIdPrefix + ".port", newPort, emhome,stopFirst);

        this.subServerIdPrefix = subServerIdPrefix;
    }

    @Override
    public String updateAutomationApiXml() throws IOException {

        log("updating automation-api.xml(used by gateway)");

        String webContext = new String(Files.readAllBytes(Paths.get(getApiWebContext())));

        // Anchoring on the prefix plus the URL picks this sub-server's entry rather than the first
        // "localhost:" in the file.
        return replace(webContext,subServerIdPrefix+" http://localhost:",super.getPropertyValue());
    }

    @Override
    protected void stopRestSrv() {
        logger.info("Stopping Automation-API server");
        Process pr = null;
        try {
            String os = System.getProperty("os.name").toLowerCase();
            String ending = "";
            String emwebPath = emhome + File.separator + "etc" + File.separator + "emweb";
            if (os.contains("win")) {
                emwebPath = emhome + File.separator + "emweb";
                ending = ".bat";
            }

            ProcessBuilder pb = new ProcessBuilder(emwebPath + File.separator + "configuration-api" + File.separator
                    + "bin" + File.separator + "emconfigrestsrv" + ending, "stop");
            pb.redirectErrorStream(true);
            pr = pb.start();
            InputStream ins = pr.getInputStream();
            String processOutput = readWhileProcessIsUp(ins);
            pr.waitFor();
            int returnCode = pr.exitValue();
            // As in the base stop, errors are only logged, so the update continues.
            logger.info("Process stopped with code '{}' and output: '{}'", returnCode, processOutput);
        } catch (IOException e) {
            logger.error("Failed to stop", e);
        } catch (Throwable e) {
            logger.error("Failed to stop", e);

            e.printStackTrace();
        } finally {
            try {
                pr.destroy();
            } catch (Throwable e) {
            }
        }
    }

}
