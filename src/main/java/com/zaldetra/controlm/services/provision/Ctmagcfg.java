/*
 * Feeds scripted menu input to the agent's ctmagcfg tool and returns its output. The constants are
 * the menu keys that callers join with createInput, and run executes the tool for the agent
 * instance chosen on the command line.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.OsActions.OsActions;
import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;

import org.apache.commons.exec.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * wrapper for ctmagcfg command.
 *
 */
class Ctmagcfg {
	private static final Logger log = LoggerFactory.getLogger(Ctmagcfg.class.getName());

	static final String QUIT = "q";
	static final String AGENT_TO_SERVER = "1";
	static final String SERVER_TO_AGENT = "2";
	static final String SAVE = "s";
	static final String LOGICAL_AG_NAME = "4";
	static final String RETURN = "r";
	static final String ADVANCE_PARAMETERS = "7";
	static final String PRIMARY_CTM = "3";
	static final String YES = "Y";
	static final String NO = "N";
	static final String PERSISTANCE_CONNECTION = "5";
	static final String ALLOW_COMM_INIT = "6";

	/**
	 * Joins the keys with the platform line separator; a single key also gets a trailing
	 * separator, e.g. createInput("q") gives q and a newline, while createInput("1", "s") ends
	 * with s and no newline.
	 */
	static String createInput(String ... options) {
		String data = StringUtils.toString(options, System.lineSeparator());
		if (options.length == 1)
			data +=System.lineSeparator();
		return data;
	}
	
	static String run(String stdin) throws ProvisionException {
		log.debug("calling ctmagcfg with input {}", stdin);
		CliCommand shell = new CliCommand();
        CommandCallbackSaveAllOutput cb = new CommandCallbackSaveAllOutput("ctmagcfg");
        shell.execToString(OsActions.inst().getExeFullName("ctmagcfg", CliOptionsDescriptor.inst().getAgentInstance()), cb, stdin);
        // A non-zero exit is not thrown; it shows up as the returned stderr text.
        return (cb.getExitCode() == 0 ? cb.getOut() : cb.getErr());
	}
}
