/*
 * Reads the agent home directory from the Windows registry and starts or stops the agent's Windows
 * service through JNA. The install path is the AGENT_DIR string under HKEY_LOCAL_MACHINE, in a
 * CONFIG key chosen by the agent instance name; any lookup error or empty value becomes a
 * ProvisionException with code 90. Service control opens the service named ctmag. Win32 failures
 * map to code 3751 and other failures to 3752. Executable names get an .exe suffix and are quoted.
 */
package com.zaldetra.controlm.services.provision.OsActions;

import com.zaldetra.controlm.services.provision.entity.AgentState;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.W32Service;
import com.sun.jna.platform.win32.W32ServiceManager;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.platform.win32.Winsvc;

import org.apache.commons.exec.util.StringUtils;

public class WindowsActions extends BaseOsActions {
    private static final ProvisionLogger log = ProvisionLogger.getLogger(WindowsActions.class.getName());

    @Override
    public String getAgentInstallPath(String agInstance) throws ProvisionException {
        String installedVersionPath = null;
        try {
        	String registryPath;
        	// "Default" reads the CONFIG key directly under the agent key, while another name such
        	// as "agent2" reads agent2\CONFIG one level deeper.
        	if ("Default".equals(agInstance)) {
        		log.debug("getting install path to default agent {}", agInstance);
        		registryPath = "SOFTWARE\\BMC SOFTWARE\\Control-M/Agent\\CONFIG";
        	} else {
        		log.debug("getting install path to none-default agent {}", agInstance);
        		registryPath = "SOFTWARE\\BMC SOFTWARE\\Control-M/Agent\\" + agInstance + "\\CONFIG";
        	}
            installedVersionPath = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, registryPath, "AGENT_DIR");
            
        } catch (Exception e) {
            log.debug("ERROR - failed to find agent install path. {}", e.getStackTrace());
        }
        if (installedVersionPath == null || installedVersionPath.isEmpty()) {
            throw new ProvisionException("failed to find agent install path", 90);
        }

        return installedVersionPath;
    }

    public static void setAgent(AgentState state) throws ProvisionException {
        log.debug("setting Windows agent server state to {}", state.toString());
        W32ServiceManager serviceManager = null;
        W32Service service = null;
        try {
            serviceManager = new W32ServiceManager();
            serviceManager.open(Winsvc.SC_MANAGER_ALL_ACCESS);
            service = serviceManager.openService("ctmag", Winsvc.SC_MANAGER_ALL_ACCESS);
            // RESTART stops and then starts within the same call; a stop failure throws before the
            // start is attempted.
            if (state == AgentState.STOP || state == AgentState.RESTART) {
                log.debug("stopping");
                service.stopService();
                log.debug("service ctmag stopped");
            }
            if (state == AgentState.START || state == AgentState.RESTART) {
                log.debug("starting");
                service.startService();
                log.debug("service ctmag started");
            }
            log.debug("closing window service resources");
            service.close();
            serviceManager.close();
        } catch (Win32Exception winex) {
            String msg = "error ineracting with window service ctmag, last error:" + winex.getErrorCode() + ". " + winex.getMessage();
            log.warn(msg);
            throw new ProvisionException(msg, 3751);
        } catch (Throwable ex) {
            String msg = "error ineracting with window service ctmag, " + ex.getMessage();
            log.warn(msg);
            throw new ProvisionException(msg, 3752);
        }

    }

	@Override
	public void setAgentStateTo(AgentState state) throws ProvisionException {
		setAgent(state);
	}

    @Override
    public String getUninstallFolder() throws Exception {
        // On Windows, the uninstall folder is the install directory of the agent instance named
        // "Default".
        return getAgentInstallPath("Default");
    }

    /**
     * Append the exe extension and quote the full path in case it contains spaces
     */
    @Override
    public String getExeFullName(String exeName, String agInstance) throws ProvisionException {
    	// The base class builds install\exe\name, so for "tool" under C:\Program Files\Agent the
    	// result is C:\Program Files\Agent\exe\tool.exe, wrapped in double quotes because the path
    	// contains a space.
    	String baseName = super.getExeFullName(exeName, agInstance);
    	String exeCommand = StringUtils.quoteArgument(baseName + ".exe");
        log.debug("windows exe name:{}",exeCommand);
        return exeCommand;
    }

}
