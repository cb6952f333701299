/*
 * Defines the tool's command-line switches as enum constants, each holding a short name, a long
 * name, whether it takes an argument, help text and an argument label. getOptions turns every
 * constant into an Apache Commons CLI Option and collects them into the one Options set that Main
 * parses. Main then uses the short name from getOptionName as the key it looks up on the parsed
 * command line. Argument labels are attached only inside getOptions, so an Option taken straight
 * from getOption has no label.
 */
package com.zaldetra.controlm.tools;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Command line options.
 */
public enum CommandOption {
    /**
     * Short and long names are identical here, so both -token_timeout and --token_timeout match.
     * getOptions makes the argument optional, so the switch may appear with no value, which Main
     * then reads as null.
     */
    TOKEN_TIMEOUT("token_timeout", "token_timeout", true,
            "Time in seconds for expiration of the session's token. If an empty value is specified, " +
                    "token expiration is set to 30 minutes."
            , "Session token timeout"),
    /**
     * getOptions also makes this argument optional; when the action reports a null name, Main logs
     * the any-GUI-server message.
     */
    GUI_SERVER("gsr", "gui_server", true,
            "Force Automation API to use a specific GUI server. If empty name is specified, any available GUI server " +
                    "will be used."
            , "specific GUI server"),
    CHANGE_PORT("p", "change_port", true,
            "Change port number.",
            "new port number"),
    FREE_PORT("fp", "change_to_free_port", true,
            "Change port number, if already bound find next available port.",
            "new port number"),
    /**
     * The allowed range appears only in the help text; the value reaches the action as unparsed
     * text.
     */
    ALLOWED_INCOMING_PORT("aip", "allowed_incoming_port",true,
            "Change port number from which gateway allows incoming traffic. " +
                    "Incoming port expected to be numeric between 1025 and 65535 or 443 or 0 to accept from all ports." +
                    " By default, 0",
            "allowed port number"),
    /**
     * Main reads this value with Boolean.parseBoolean, so only a case-insensitive "true" enables
     * it, and "yes" or "1" count as false.
     */
    ALLOW_TOKEN_IN_URI("allow_uri_token", "allow_token_in_uri", true,
            "Allow setting token in the URI. receives true or false, by default set to false.",
            "Allow token in URI"),
    SET_LOG_LEVEL("sll", "set_log_level", true,
            "Set the log level of one or more server where log_level_configuration is structured as “server:logLevel”." +
                    " Valid server options are : aapi, capi, all." +
                    " Valid log levels are : error, warn, info, trace and default." +
                    " Ex: “aapi:debug” , “all:debug”, “capi:debug;server=debug;saas=debug;server.lang=debug“, “all:default” (to reset to default all log levels) ",
            "log_level_configuration"),
    CONNECT_DB_FOR_STORED_PROCEDURE_EVAL("speval", "connect_db_for_stored_procedure_eval", true,
            "Should the server return a format that connects to the database when evaluating Stored-Procedures parameters." +
                    " When set to false, Json format will return full information in the stored procedures parameters." +
                    " Receives true or false, by default set to true.",
            "connect_db_for_stored_procedure_eval"),
    ALLOW_DUPLICATE_FOLDERS_NAMES("adfn", "allow_duplicate_folder_names", true,
            "When set to true the JSON format of folders will be in array format when the result contains folders with the same name, " +
                    "when set to false result with duplicate folder names will throw exception, by default set to true and supported from  EM v22 and above.",
            "allow_duplicate_folder_names"),
    /**
     * This is the only constant without an argument; its argName is null and getOptions never sets
     * a label on it.
     */
    HELP("h", "help", false, "print usage", null);

    /**
     * This is the short name that Main passes to hasOption and getOptionValue, so it is the key
     * each dispatch branch checks.
     */
    private final String opt;
    private final String longOpt;
    private final boolean hasArg;
    private final String description;
    /**
     * This is the label shown in place of the value in the usage text; only getOptions applies it.
     */
    private final String argName;

    CommandOption(String opt, String longOpt, boolean hasArg, String description, String argName) {
        this.opt = opt;
        this.longOpt = longOpt;
        this.hasArg = hasArg;
        this.description = description;
        this.argName = argName;
    }

    /**
     * A fresh Option is built on every call, so settings applied in getOptions do not carry over
     * to later calls.
     */
    public Option getOption() {
        return new Option(opt, longOpt, hasArg, description);
    }

    public String getOptionName()
    {
        return opt;
    }

    public String getArgName()
    {
        return argName;
    }

    public String getLongOpt()
    {
        return longOpt;
    }

    /**
     * Only TOKEN_TIMEOUT and GUI_SERVER get optional arguments. Every other option with hasArg
     * true requires a value, so the parser rejects that switch without one, and Main turns the
     * rejection into usage text and exit code 1.
     */
    public static Options getOptions() {
        Options options = new Options();
        Option help = HELP.getOption();
        help.setRequired(false);
        help.setOptionalArg(true);
        options.addOption(help);

        Option updateTokenTimeoutOpt = TOKEN_TIMEOUT.getOption();
        updateTokenTimeoutOpt.setArgName(TOKEN_TIMEOUT.getArgName());
        updateTokenTimeoutOpt.setOptionalArg(true);
        options.addOption(updateTokenTimeoutOpt);

        Option updateGSROpt = GUI_SERVER.getOption();
        updateGSROpt.setArgName(GUI_SERVER.getArgName());
        updateGSROpt.setOptionalArg(true);
        options.addOption(updateGSROpt);

        Option updatePortOpt = CHANGE_PORT.getOption();
        updatePortOpt.setArgName(CHANGE_PORT.getArgName());
        options.addOption(updatePortOpt);

        Option updateFindPortOpt = FREE_PORT.getOption();
        updateFindPortOpt.setArgName(FREE_PORT.getArgName());
        options.addOption(updateFindPortOpt);

        Option allowedPortNumber = ALLOWED_INCOMING_PORT.getOption();
        allowedPortNumber.setArgName(ALLOWED_INCOMING_PORT.getArgName());
        options.addOption(allowedPortNumber);

        Option allowTokenInURIOpt = ALLOW_TOKEN_IN_URI.getOption();
        allowTokenInURIOpt.setArgName(ALLOW_TOKEN_IN_URI.getArgName());
        options.addOption(allowTokenInURIOpt);

        Option setLogLevelOption = SET_LOG_LEVEL.getOption();
        setLogLevelOption.setArgName(SET_LOG_LEVEL.getArgName());
        options.addOption(setLogLevelOption);

        Option setJobStoredProcedureParametersNewMode = CONNECT_DB_FOR_STORED_PROCEDURE_EVAL.getOption();
        setJobStoredProcedureParametersNewMode.setArgName(CONNECT_DB_FOR_STORED_PROCEDURE_EVAL.getArgName());
        options.addOption(setJobStoredProcedureParametersNewMode);

        Option setAllowDuplicateFolderNames = ALLOW_DUPLICATE_FOLDERS_NAMES.getOption();
        setAllowDuplicateFolderNames.setArgName(ALLOW_DUPLICATE_FOLDERS_NAMES.getArgName());
        options.addOption(setAllowDuplicateFolderNames);
        return options;
    }

}
