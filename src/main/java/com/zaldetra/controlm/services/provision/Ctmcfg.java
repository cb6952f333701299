/*
 * Each constant names one CONFIG-table parameter of the agent and builds a ctmcfg command line for
 * it; setValue and the two getValue overloads differ only in how they add the -Agent instance
 * option and in whether the output is parsed. All three pass through the static run, which finds
 * the executable for the instance and gives the owner read and execute rights on non-Windows
 * hosts. It then runs the executable and returns stdout or stderr as plain text. getValue passes
 * that text to parseOutput, which pulls the value out of the matching line. The agent instance
 * comes from the shared CliOptionsDescriptor singleton unless a caller names one.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.OsActions.OsActions;
import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.helpers.OsHelper;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.zaldetra.controlm.services.provision.utils.UnixChmod;

import java.nio.file.Paths;

/**
 * Ctmcfg CLI handler
 * Ctmcfg is a calss to wrap ctmcfg BMC utility in order to expose functionalities to get/set control-m/agent configuration settings
 */
public enum Ctmcfg {
    /**
     * Each constructor argument is the exact parameter name sent after -parameter and later
     * searched for in the output, so it must match the CONFIG table spelling.
     */
    AGENT_LOGICAL_NAME("LOGICAL_AGENT_NAME"),
    AGENT_TO_SERVER_PORT("ATCMNDATA"),
    SERVER_TO_AGENT_PORT("AGCMNDATA"),
    AUTHORIZED_CTM_HOST("CTMPERMHOSTS"),
    PRIMARY_CTM("CTMSHOST"),
    PERSISTENT_CONNECTION("PERSISTENT_CONNECTION"),
    INSTALL_CATEGORY("INSTALL_CATEGORY"),
    COMMOPT("COMMOPT"),
    HTTPS_AGENT_TO_SERVER("HTTPS_AGENT_TO_SERVER"),
    HTTPS_SERVER_TO_AGENT("HTTPS_SERVER_TO_AGENT");

    /**
     * Static members
     */
    private static final String APPLICATION_NAME = "ctmcfg";
    private static final ProvisionLogger log = ProvisionLogger.getLogger(Ctmcfg.class.getName());

    /**
     * Field variables
     */
    private final String parameter;

    /**
     * Construction
     */
    Ctmcfg(final String parameter) {
        this.parameter = parameter;
    }

    /**
     * Setter
     */
    public String setValue(final String newValue) throws ProvisionException {
        // The prefix stays empty on non-Windows hosts and for a Windows instance named Default in
        // any case, so the command then starts with a space before -table.
        String instanceAddition = "";
        if (OsHelper.isWindows() && !"Default".equalsIgnoreCase(CliOptionsDescriptor.inst().getAgentInstance())) {
            instanceAddition = "-Agent " + CliOptionsDescriptor.inst().getAgentInstance();
            log.debug("setting value for windows{}", instanceAddition);
        } else log.debug("setting value for default-window-agent or none linux-agent");
        // For example, PERSISTENT_CONNECTION set to Y on Windows instance A1 gives "-Agent A1
        // -table CONFIG -action update -parameter PERSISTENT_CONNECTION -value Y".
        String command = String.format("%s -table CONFIG -action update -parameter %s -value %s", instanceAddition, this.parameter, newValue);
        // The raw text from run is returned without parsing, and a failed update does not throw;
        // it comes back as the stderr text.
        return run(command, CliOptionsDescriptor.inst().getAgentInstance());
    }

    /**
     * Getter
     */
    public String getValue(String agentInstance) throws ProvisionException {
        // This overload always adds -Agent, even on Unix, unlike the no-argument overload, which
        // adds it only on Windows.
        String command = String.format("-Agent %s -table CONFIG -action display -parameter %s", agentInstance, this.parameter);
        log.debug("getting value from requested window agent instance: {}", agentInstance);
        String output = run(command, agentInstance);
        return parseOutput(output);
    }

    public String getValue() throws ProvisionException {
        String command = String.format("-table CONFIG -action display -parameter %s", this.parameter);
        if (OsHelper.isWindows()) { //In windows we always need the instance suffix
            String instance = CliOptionsDescriptor.inst().getAgentInstance();
            log.debug("getting value from window agent instance by calculating default name: {}", instance);
            // The option is prepended so it comes first, e.g. instance A1 gives "-Agent A1 -table
            // CONFIG -action display -parameter CTMSHOST".
            command = String.format("-Agent %s %s", instance, command);
        }
        String output = run(command, CliOptionsDescriptor.inst().getAgentInstance());
        return parseOutput(output);
    }

    /**
     * A non-zero exit code raises no exception: the caller gets stderr instead of stdout and can
     * tell them apart only by their content.
     */
    public static String run(String command, String agInstance) throws ProvisionException {
        log.debug("calling {} with input {}", APPLICATION_NAME, command);

        // Full path to ctmcfg exe
        String ctmcfgFullPath = OsActions.inst().getExeFullName(APPLICATION_NAME, agInstance);

        // Compile for unix "chmod"
        if (!OsHelper.isWindows()) {
            // The owner's read and execute bits are set again on every call, before the binary is
            // launched.
            UnixChmod.chmod(Paths.get(ctmcfgFullPath), UnixChmod.compile("u+rx"));
        }

        // Create the Command line
        CliCommand cliCommand = new CliCommand();

        // Create a callback in order to get the output
        CommandCallbackSaveAllOutput callback = new CommandCallbackSaveAllOutput(APPLICATION_NAME);

        // Execute the command
        cliCommand.execToString(ctmcfgFullPath + " " + command, callback);

        // Check the return code OK/ERROR
        String output = callback.getExitCode() == 0 ? callback.getOut() : callback.getErr();

        // Return the CLI result
        log.debug("Returned output: {}", output);
        return output;
    }

    /**
     * Parser
     */
    public String parseOutput(final String output) {
        // Null or empty output and output with no matching line all give null, so callers cannot
        // tell "no output" from "parameter not listed".
        if (output != null && !output.isEmpty()) {
            String[] splitLines = output.split(System.lineSeparator());
            for (String line : splitLines) {
                // This is a plain substring test, so the first line that mentions the parameter
                // name anywhere is the one used.
                if (line.contains(parameter)) {
                    String[] words = line.split(" ");
                    // The value is the last space-separated word, e.g. the line "CTMSHOST   host1"
                    // gives "host1"; a value that contains spaces keeps only its last word.
                    String value = words[words.length - 1].trim();
                    log.debug("Parsed value: '{}'", value);
                    return value;
                }
            }
            return null;
        } else {
            return null;
        }
    }
}
