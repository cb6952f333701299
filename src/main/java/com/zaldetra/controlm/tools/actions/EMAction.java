/*
 * Base for actions that resolve paths under an EM home directory, where non-Windows layouts put an
 * extra etc level in front of emweb. The etc prefix and the desired-down flag path are built on
 * first use and then reused, so later changes to the environment do not affect them.
 */
package com.zaldetra.controlm.tools.actions;

import com.zaldetra.controlm.tools.utils.OsHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class EMAction implements Action{
    protected final String emhome;
    private String automationDesiredDownPath;
    private String etcPath;

    public EMAction(String emhome) {
        this.emhome = emhome;
    }

    protected String etcPath() {
        if(etcPath==null) {
            // Empty on Windows, so joined paths skip the etc level there.
            etcPath = OsHelper.isWindows() ? "" : "etc" + File.separator;
        }
        return etcPath;
    }

    protected String automationDesiredDownPath() {
        if(automationDesiredDownPath==null) {
            automationDesiredDownPath = emhome + File.separator + etcPath() + "emweb" + File.separator + "automation-api_desiredDown";
        }
        return automationDesiredDownPath;
    }

    protected String getWebContextFilePath() {
        Path defaultPath = Path.of(emhome, etcPath(), "emweb", "tomcat", "conf", "Catalina", "localhost", "automation-api.xml");
        if (Files.exists(defaultPath)) {
            return defaultPath.toString();
        }
        // The default file wins when it exists. Otherwise the testApiWebContextFileLocation system
        // property is used, and if that is unset the default path is returned even though it does
        // not exist.
        String testWebContextFile = System.getProperty("testApiWebContextFileLocation");
        return testWebContextFile != null ? testWebContextFile : defaultPath.toString();
    }


}
