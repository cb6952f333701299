/*
 * Resolves the agent home directory on Unix and starts or stops the agent through its command-line
 * scripts. The home comes from this process's CONTROLM environment variable or, when that is
 * unset, from two shell lookups tried in order; if both fail, a ProvisionException with code 91 is
 * thrown. State changes run shut-ag and start-ag for the current OS user, and treat the scripts'
 * "already stopped" or "already started" replies as success. The uninstall folder is the user's
 * home directory.
 */
package com.zaldetra.controlm.services.provision.OsActions;

import com.zaldetra.controlm.services.provision.CliCommand;
import com.zaldetra.controlm.services.provision.CommandCallbackSaveAllOutput;
import com.zaldetra.controlm.services.provision.entity.AgentState;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.helpers.OsHelper;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

public class LinuxActions extends BaseOsActions {
    private static final ProvisionLogger log = ProvisionLogger.getLogger(LinuxActions.class.getName());

    @Override
    public String getAgentInstallPath(String agInstance) throws ProvisionException {
        String installedVersionPath = System.getenv("CONTROLM");
        if (installedVersionPath == null) {
            log.debug("can't find system var $CONTROLM, searching in newly opened shell (maybe it didn't re-login yet)");
            CliCommand shell = new CliCommand();
            CommandCallbackSaveAllOutput cb = new CommandCallbackSaveAllOutput("install.dir.1");
            // check if agent was installed without relogin of agent user
            shell.execToString("eval eval echo \\${CONTROLM}", cb);
            // The first lookup counts as failed on a non-zero exit or on output that is blank
            // after trimming, such as a lone newline.
            if (cb.getExitCode() != 0 || cb.getOut().trim().isEmpty()) {
            	log.debug("failed to get agent home dir using 'eval' command, trying 2nd option 'awk and grep' command");
                // 2nd attempt using a different command
                cb = new CommandCallbackSaveAllOutput("install.dir.2");
                // Prints the text after the first '=' of each env line containing CONTROLM, so
                // "CONTROLM=/home/ag/ctm" yields "/home/ag/ctm".
                shell.execToString("env | grep CONTROLM | awk -F'=' '{print $2}'", cb);
                if (cb.getExitCode() != 0 || cb.getOut() == null || cb.getOut().trim().isEmpty()) {
                	log.debug("failed to get agent home dir");
                    throw new ProvisionException("can't find system variable $CONTROLM,  agent install path is unknown", 91);
                }
            }
            // Reached only after one of the lookups succeeded; trimming drops the trailing newline
            // of the shell output.
            installedVersionPath = cb.getOut().trim();
        } else {
            log.debug("$CONTROLM system var found ={}", installedVersionPath);
        }
        return installedVersionPath;
    }

	@Override
	public void setAgentStateTo(AgentState state) throws ProvisionException  {
		
        CliCommand shell = new CliCommand();
        CommandCallbackSaveAllOutput cb = new CommandCallbackSaveAllOutput("restartAgent");

        log.debug("setting UNIX agent by start/stop using the scripts shut-ag/start-ag");
        String startCommand = "start-ag -u " + OsHelper.getUsername() + " -p ALL";
        String stopCommand = "shut-ag -u " + OsHelper.getUsername() + " -p ALL";

        // RESTART runs the stop step first and the start step second, so a failed stop throws
        // before any start is tried.
        if (state == AgentState.STOP || state == AgentState.RESTART) {
            // Exit 0 passes, and exit 2 passes only if stderr contains "service is not started",
            // so an agent that is already down does not fail a STOP or RESTART; any other result
            // throws with the script's exit code as the error code.
            shell.execToString(stopCommand, cb);
            // allow "already stopped errors"
            if (cb.getExitCode() != 0 && (cb.getExitCode() != 2 || cb.getErr() == null || !cb.getErr().contains("service is not started"))) {
                log.error("fail to stop agent, stop  command returned code {}, output: {}", cb.getExitCode(), cb.getOut());
                throw new ProvisionException("fail to stop agent. output:" + cb.getOut() + ". error:" + cb.getErr(), cb.getExitCode());
            }
        }
        if (state == AgentState.START || state == AgentState.RESTART) {
            // A new callback keeps the stop step's output out of the start step's checks and error
            // message.
            cb = new CommandCallbackSaveAllOutput("startAgent");
            shell.execToString(startCommand, cb);
            // allow "already started errors"
            if (cb.getExitCode() != 0 && (cb.getExitCode() != 2 || cb.getErr() == null || !cb.getErr().contains("The requested service has already been started"))) {
                log.error("fail to start agent, start command returned code {}, output: {}", cb.getExitCode(), cb.getOut());
                throw new ProvisionException("failed to start agent. output:" + cb.getOut() + ". error:" + cb.getErr(), cb.getExitCode());
            }
        }
    }

    @Override
    public String getUninstallFolder() throws Exception {
        return System.getProperty("user.home");
    }

}
