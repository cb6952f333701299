/*
 * Runs the configuration command: it reads the EM_HOME location, parses the arguments against the
 * option set built by CommandOption, and performs at most one configuration action, chosen by the
 * first matching option in a fixed order. Each branch builds an action object from the option
 * value and the EM_HOME path, calls invoke, then logs an outcome based on values the action
 * reports back. Usage text is printed for help, for parse errors and when no known option is
 * present. Any exception raised while parsing or running an action is logged and ends the process
 * with exit code 1.
 */
package com.zaldetra.controlm.tools;

import com.zaldetra.controlm.tools.actions.Action;
import com.zaldetra.controlm.tools.actions.AllowDuplicateFolderNames;
import com.zaldetra.controlm.tools.actions.JobStoredProcedureParametersNewMode;
import com.zaldetra.controlm.tools.actions.LogLevelSetter;
import com.zaldetra.controlm.tools.actions.UpdateAllowTokenInURI;
import com.zaldetra.controlm.tools.actions.UpdateAvailableRestSRVPortSubServer;
import com.zaldetra.controlm.tools.actions.UpdateAvailableSRVPort;
import com.zaldetra.controlm.tools.actions.UpdateDefaultGSR;
import com.zaldetra.controlm.tools.actions.UpdateGatewayIncomingPort;
import com.zaldetra.controlm.tools.actions.UpdateRestSRVPort;
import com.zaldetra.controlm.tools.actions.UpdateRestSRVPortSubServer;
import com.zaldetra.controlm.tools.actions.UpdateTokenTimeout;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point to Automation API configuration command.
 */
public class Main {
    private final static Logger logger = LoggerFactory.getLogger(Main.class.getName());

    /**
     * Main method
     *
     * @param args - program arguments.
     */
    public static void main(String[] args) {

        // EM_HOME is read as a JVM system property rather than from the process environment, so it
        // has to be supplied that way, for example with -DEM_HOME=... on the java command. Without
        // it the command fails before any argument is logged or parsed.
        String emhome = System.getProperty("EM_HOME");
        if (emhome == null) {
            throw new RuntimeException("Cannot determine EM_HOME environment variable");
        }
        logger.info("Passed arguments: {}", Arrays.toString(args));
        logger.info("EM_HOME: {}", emhome);

        try {
            Options options = CommandOption.getOptions();
            CommandLineParser parser = new DefaultParser();
            HelpFormatter formatter = new HelpFormatter();
            // Usage text wraps at 150 columns instead of the formatter's narrower default width.
            formatter.setWidth(150);
            CommandLine cmd;
            try {
                // An unknown switch or a missing required value lands in the catch below, where
                // the message and usage are shown and the process exits with 1.
                cmd = parser.parse(options, args);
            } catch (ParseException e) {
                logger.info(e.getMessage());
                formatter.printHelp("automation_api_config", options);
                System.exit(1);
                // This return is never reached at runtime, but it lets the language see that cmd
                // is assigned on every path that continues.
                return;
            }

            // The branches form one if-else chain, so when several options are given only the
            // first in this order runs. For example, -p 9000 -sll all:debug changes the port and
            // ignores the log level.
            if (cmd.hasOption(CommandOption.HELP.getOptionName())) {
                formatter.printHelp("automation_api_config", options);
                System.exit(0);
            } else if (cmd.hasOption(CommandOption.TOKEN_TIMEOUT.getOptionName())) {
                // A switch given without a value yields null here; the message below depends only
                // on what the action reports back after invoke.
                String token_timeout = cmd.getOptionValue(CommandOption.TOKEN_TIMEOUT.getOptionName());
                UpdateTokenTimeout action = new UpdateTokenTimeout(token_timeout, emhome);
                action.invoke();
                if (action.getTokenTimeout() != null) {
                    logger.info("Automation-API token timeout was updated to {} seconds.", action.getTokenTimeout());
                } else {
                    logger.info("Automation-API token timeout was set to default (30 minutes).");
                }
                logger.info("Automation-API server will start in a few seconds");
            } else if (cmd.hasOption(CommandOption.GUI_SERVER.getOptionName())) {
                String gsrValue = cmd.getOptionValue(CommandOption.GUI_SERVER.getOptionName());
                UpdateDefaultGSR action = new UpdateDefaultGSR(gsrValue, emhome);
                action.invoke();
                if (action.getGSRName() != null) {
                    logger.info("Automation-API was update to use {} GUI server.", action.getGSRName());
                } else {
                    logger.info("Automation-API has been updated to use any GUI server.");
                }
                logger.info("Automation-API server will start in a few seconds");
            } else if (cmd.hasOption(CommandOption.CHANGE_PORT.getOptionName())) {
                String portValue = cmd.getOptionValue(CommandOption.CHANGE_PORT.getOptionName());
                UpdateRestSRVPort action = new UpdateRestSRVPort(portValue, emhome);
                action.invoke();
                logger.info("Automation-API port has been updated to {}", action.getPortNum());
                logger.info("Automation-API server will start in a few seconds");
                // The config sub-server gets the next port up, so 8443 becomes 8444. parseInt
                // throws on a non-numeric value, which the outer catch reports with exit 1 after
                // the main port action has already been invoked.
                String portConfSrv = "" + (Integer.parseInt(action.getPortNum())+1);
                UpdateRestSRVPortSubServer actionForConfSrv = new UpdateRestSRVPortSubServer(portConfSrv, emhome);
                actionForConfSrv.invoke();
                logger.info("Configuration-API port for config subserver has been updated to {}", actionForConfSrv.getPortNum());
                logger.info("Configuration-API server will start in a few seconds");

            } else if (cmd.hasOption(CommandOption.FREE_PORT.getOptionName())) {
                String portValue = cmd.getOptionValue(CommandOption.FREE_PORT.getOptionName());
                UpdateAvailableSRVPort action = new UpdateAvailableSRVPort(portValue, emhome);
                action.invoke();
                logger.info("Automation-API port has been updated to {}", action.getPortNum());
                logger.info("Automation-API server will start in a few seconds");
                // This branch uses the same +1 rule as the fixed-port branch, but it starts from
                // whatever port the action reports after invoke rather than the requested value.
                String portConfSrv = "" + (Integer.parseInt(action.getPortNum())+1);
                UpdateAvailableRestSRVPortSubServer actionForConfSrv = new UpdateAvailableRestSRVPortSubServer(portConfSrv, emhome);
                actionForConfSrv.invoke();
                logger.info("Configuration-API port for config subserver has been updated to {}", actionForConfSrv.getPortNum());
                logger.info("Configuration-API server will start in a few seconds");
            } else if (cmd.hasOption(CommandOption.ALLOWED_INCOMING_PORT.getOptionName())) {
                String portValue = cmd.getOptionValue(CommandOption.ALLOWED_INCOMING_PORT.getOptionName());
                UpdateGatewayIncomingPort action = new UpdateGatewayIncomingPort(portValue, emhome);
                action.invoke();
                // The option's help text describes 0 as accepting traffic from all ports, so 0
                // selects the any-port message.
                if (action.getIncomingPort() == 0) {
                    logger.info("Gateway has been updated to allow traffic from any port");
                } else {
                    logger.info("Gateway allowed incoming port has been updated to {}", action.getIncomingPort());
                }
                logger.info("Gateway will be redeployed in a few seconds");
            } else if (cmd.hasOption(CommandOption.ALLOW_TOKEN_IN_URI.getOptionName())) {
                // Boolean.parseBoolean accepts only a case-insensitive "true"; any other text,
                // such as "yes", turns the setting off and logs the disallow message.
                Boolean allowTokenValue = Boolean.parseBoolean(cmd.getOptionValue(CommandOption.ALLOW_TOKEN_IN_URI.getOptionName()));
                UpdateAllowTokenInURI action = new UpdateAllowTokenInURI(allowTokenValue, emhome);
                action.invoke();
                if (allowTokenValue) {
                    logger.info("Automation-API was updated to allow passing token in URI");
                } else {
                    logger.info("Automation-API was updated to disallow passing token in URI");
                }
                logger.info("Automation-API server will start in a few seconds");
            } else if (cmd.hasOption(CommandOption.SET_LOG_LEVEL.getOptionName())) {
                String commandArg = cmd.getOptionValue(CommandOption.SET_LOG_LEVEL.getOptionName());
                // This branch passes no EM_HOME to its action and logs no outcome of its own.
                Action action = new LogLevelSetter(commandArg);
                action.invoke();
            } else if (cmd.hasOption(CommandOption.CONNECT_DB_FOR_STORED_PROCEDURE_EVAL.getOptionName())) {
                // The same parseBoolean rule applies here, so only "true" in any letter case
                // enables the database connection.
                Boolean allowJobStoredProcedureParametersNewMode = Boolean.parseBoolean(cmd.getOptionValue(CommandOption.CONNECT_DB_FOR_STORED_PROCEDURE_EVAL.getOptionName()));
                JobStoredProcedureParametersNewMode action = new JobStoredProcedureParametersNewMode(allowJobStoredProcedureParametersNewMode, emhome);
                action.invoke();
                if (allowJobStoredProcedureParametersNewMode) {
                    logger.info("Automation-API server will allow to connect database when evaluating Stored-Procedures parameters");
                } else {
                    logger.info("Automation-API server will disallow to connect database when evaluating Stored-Procedures parameters");
                }
                logger.info("Automation-API server will start in a few seconds");
            } else if (cmd.hasOption(CommandOption.ALLOW_DUPLICATE_FOLDERS_NAMES.getOptionName())) {
                // Only "true" in any letter case enables duplicate names; every other value
                // disables them.
                Boolean allowDuplicateFoldersNames = Boolean.parseBoolean(cmd.getOptionValue(CommandOption.ALLOW_DUPLICATE_FOLDERS_NAMES.getOptionName()));
                AllowDuplicateFolderNames action = new AllowDuplicateFolderNames(allowDuplicateFoldersNames, emhome);
                action.invoke();
                if (allowDuplicateFoldersNames) {
                    logger.info("Duplicate folder names are supported");
                } else {
                    logger.info("Duplicate folder names are not supported");
                }
                logger.info("Automation-API server will start in a few seconds");
            } else {
                // When no option is recognised, usage is printed and main returns without an
                // explicit exit call, unlike the parse-error path, which exits with 1.
                formatter.printHelp("automation_api_config", options);
            }
        } catch (Exception e) {
            // This catches failures from the actions and from port parsing; passing the exception
            // as the last argument sends its stack trace to the log.
            logger.error("failed with args {}", Arrays.toString(args), e);
            // The message points to automation_api_config.log in the log folder under EM_HOME,
            // built with the platform's path separator.
            logger.info("Failure, see more details in " + emhome + File.separator + "log" + File.separator + "automation_api_config.log");
            System.exit(1);
        }
    }
}
