/*
 * Turns a user and agent string into a RunAsUserKey, mapping the agent keyword all, in any case,
 * to the <All> host marker, while an escaped all is kept as a literal agent name; the user is
 * passed through unchanged.
 */
package com.zaldetra.controlm.services.server.ConfigApi;

import io.swagger.api.ApiException;

import org.apache.commons.lang.StringEscapeUtils;

public class RunAsHelper {

    public static final String allHostsStringToCtm = "<All>" ;
    public static final String allHostsStringFromCli = "all" ;
    public static final String userEmptyErrorMessage = "User cannot be null or empty";
    public static final String agentEmptyErrorMessage = "Agent name  value length is 0 characters. It must be between 1 and 50." ;
    public static final String UserNameLengthErrorMessage = "User name cannot be greater than 50 characters";
    public static final char escapeChar = 92;

    public static RunAsUserKey GetRunAsUserKey(String userString, String agentString) throws ApiException {

        RunAsUserKey key = new RunAsUserKey();
        String agent = agentString;
        String user = userString;
        // An escaped all skips unescaping, so it keeps its prefix and the keyword check below does
        // not catch it; a null agent throws NullPointerException here.
        if (!agent.toLowerCase().equals(escapeChar+"all"))
            agent = StringEscapeUtils.unescapeJava(agent);

        // replace all with <All>
        if (agent.toLowerCase().equals(allHostsStringFromCli))
            agent = allHostsStringToCtm;
        // Runs after the keyword mapping, so "All" becomes "<All>" while the escaped form ends as
        // the literal agent name all.
        agent=handleAgentNameWithEscapeCharacterBeforeAll(agent);

        key.setAgent(agent);
        key.setUserName(user);
        return key;
    }


    // an agent name given as \all becomes the literal name "all" without the escape character

    public static String handleAgentNameWithEscapeCharacterBeforeAll(String agentName){

        if (agentName.toLowerCase().equals(escapeChar + "all"))
            agentName=agentName.substring(1);

        return agentName;
    }

}
