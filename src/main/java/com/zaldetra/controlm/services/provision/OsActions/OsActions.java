/*
 * Picks the platform-specific actions class once and caches it in the public static instant field,
 * so later inst() calls return the same WindowsActions or LinuxActions object. An OsActions object
 * forwards each abstract operation to that cached instance and reads the field directly, so inst()
 * must have run before any of its methods are called. Its install path lookup adds a check that
 * the returned path is an existing directory.
 */
package com.zaldetra.controlm.services.provision.OsActions;

import com.zaldetra.controlm.services.provision.entity.AgentState;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.helpers.OsHelper;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

import java.io.File;

/**
 * according to OS type choose the correct instance (extending methods of base
 * os actions)
 * 
 * 
 */
public class OsActions extends BaseOsActions {
    private static final ProvisionLogger log = ProvisionLogger.getLogger(OsActions.class.getName());

    // instant holds the correct os class instant
    public static BaseOsActions instant;

    /**
     * get correct OS actions class
     * 
     * @return
     */
    public static BaseOsActions inst() {
        if (instant == null) {
            instant = createInstant();
        }
        return instant;
    }

    /**
     * create a concrete instance of the right windows/none windows class
     * 
     * @return
     */
    private static BaseOsActions createInstant() {
        BaseOsActions inst;
        // Windows gets the registry and service-manager implementation; every other OS uses the
        // script-based Unix one.
        if (OsHelper.isWindows()) {
            log.debug("create windows specific actions");
            inst = new WindowsActions();
        } else {
            log.debug("create unix specific actions");
            inst = new LinuxActions();
        }
        return inst;
    }

    @Override
    public String getAgentInstallPath(String agInstance) throws ProvisionException {
        String installedVersionPath = instant.getAgentInstallPath(agInstance);
        File homeDir = new File(installedVersionPath);
        // A missing path and a path that names a regular file both fail with code 93, for example
        // $CONTROLM pointing at a file instead of a folder.
        if (!(homeDir.exists() && homeDir.isDirectory())) {
        	log.debug("home dir {} doesn't exist yet or isn't a directory", installedVersionPath);
            throw new ProvisionException(installedVersionPath + " doesn't exist or isn't a directory", 93);
        }
        log.debug("agent install path is {}", installedVersionPath);
        return installedVersionPath;
    }

	@Override
	public void setAgentStateTo(AgentState state) throws ProvisionException {
		instant.setAgentStateTo(state);
	}

    @Override
    public String getUninstallFolder() throws Exception {
        return instant.getUninstallFolder();
    }
}
