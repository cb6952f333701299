/*
 * Checks provisioning request parameters such as server, agent, host group, remote host, folder
 * and resource names, ports, timeouts and agent system properties, and reports each failure
 * through one shared handler. Every public validateX method calls the generic checks for length,
 * regex match and numeric range, and the combined validators call these in a fixed order. Failures
 * go through handleValidationError, which throws ApiException with status 500. When the system
 * property CMSRequestParmValidationDisabled is set it only logs the failure, so the caller goes on
 * to the next check. The class holds no state apart from its constants and logger.
 */
package com.zaldetra.controlm.services.provision.validation;

import com.zaldetra.controlm.services.provision.exception.ApiException;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

import java.util.List;
import java.util.regex.Pattern;

public class CMSRequestParametersValidator {

    /**
     * Inclusive length bounds passed to checkStringBoundries; a name passes when its length is
     * between the MIN and MAX value of its pair.
     */
    public static final int MAX_HOSTGROUP_NAME_LENGTH = 50;
    public static final int MIN_HOSTGROUP_NAME_LENGTH = 1;
    public static final int MAX_CTM_NAME_LENGTH = 20;
    public static final int MIN_CTM_NAME_LENGTH = 1;
    public static final int MAX_AGENT_NAME_LENGTH = 50;
    public static final int MIN_AGENT_NAME_LENGTH = 1;
    public static final int MAX_REMOTE_HOST_NAME_LENGTH = 50;
    public static final int MIN_REMOTE_HOST_NAME_LENGTH = 1;
    public static final int MAX_FOLDER_NAME_LENGTH = 64;
    public static final int MIN_FOLDER_NAME_LENGTH = 1;
    public static final int MAX_CONNECTION_PROFILE_NAME_LENGTH = 30;
    public static final int MIN_CONNECTION_PROFILE_NAME_LENGTH = 1;
    public static final int MAX_CTM_ID_LENGTH = 3;
    public static final int MIN_CTM_ID_LENGTH = 3;
    public static final int MAX_Q_RES_NAME_LENGTH = 63;
    public static final int MIN_Q_RES_NAME_LENGTH = 1;

    /**
     * Inclusive numeric ranges passed to checkNumericValue, so a port of 1025 or 32767 passes and
     * 1024 fails.
     */
    public static final int Q_RES_MAX_MAX_VAL = 9999;
    public static final int Q_RES_MAX_MIN_VAL = 0;
    public static final int CTM_PORT_MAX_VAL = 32767;
    public static final int CTM_PORT_MIN_VAL = 1025;
    public static final int AGENT_PORT_MAX_VAL = 65535;
    public static final int AGENT_PORT_MIN_VAL = 1025;
    public static final int REMOTE_HOST_PORT_MAX_VAL = 65535;
    public static final int REMOTE_HOST_PORT_MIN_VAL = 1;

    private static final ProvisionLogger log = ProvisionLogger.getLogger(CMSRequestParametersValidator.class.getName());

    /**
     * Each message is appended to "property + ' '", and each starts with its own space, so the
     * result holds two spaces, e.g. "Port  value must be between 1025 and 32767."
     */
    private static final String MSG_NO_VALID_NUMBER = " value is not a valid number. ";
    private static final String MSG_NUM_BETWEEN = " value must be between %d and %d.";
    private static final String MSG_NUM_OVER = " value must be bigger than %d.";
    private static final String MSG_LENGTH_BETWEEN = " value length is %d characters. It must be between %d and %d.";

    /**
     * The * quantifier accepts the empty string, so emptiness is left to the length check that
     * runs before it.
     */
    public static final String NO_WHITESPACE_PAT =  "^[^\\s]*$";
    /**
     * Accepts letters, digits, hyphen, underscore, colon and dot; any other character fails the
     * full-string match.
     */
    private static final String ALPHA_NUM_WITH_SPECIALS_PAT = "^[A-Za-z0-9\\-\\_\\:\\.]*$";

    /**
     * The length is checked before the characters, so a 25-character name fails on length first
     * and the pattern is only reached when validation is disabled or the length is valid.
     */
    public static void validateCtmName(final String ctmName) throws ApiException {
        checkStringBoundries(ctmName, MIN_CTM_NAME_LENGTH, MAX_CTM_NAME_LENGTH, "CTM name");
        // Rejects whitespace, backslash and forward slash anywhere in the name.
        final String pattern = "^[^\\s\\\\\\/]*$";
        final String message = "CTM name cannot contain slash, backslash or white space characters.";
        checkStringChars(ctmName, pattern, message);
    }

    public static void validateCtmHostName(final String hostName) throws ApiException {
        final String message = "CTM hostname cannot contain white spaces.";
        // A max of -1 turns off the upper bound in checkStringBoundries, so any host name of one
        // character or more passes the length check.
        checkStringBoundries(hostName, MIN_CTM_NAME_LENGTH, -1, "CTM Host name");
        checkStringChars(hostName, NO_WHITESPACE_PAT, message);

    }

    public static void validateCtmPort(final Integer ctmPort) throws ApiException {

        checkNumericValue(ctmPort, CTM_PORT_MIN_VAL, CTM_PORT_MAX_VAL, "Port");
    }

    public static void validateCtmID(final String ctmID) throws ApiException {
        checkStringBoundries(ctmID, MIN_CTM_ID_LENGTH, MAX_CTM_ID_LENGTH, "ID");
        final String message = "ID value should contain only upper case letters or numbers.";
        // The {3} quantifier repeats the exact-length rule, so "ab1" passes the length check but
        // fails here because of the lower-case letters.
        final String pattern = "^[A-Z0-9]{3}$";
        checkStringChars(ctmID, pattern, message);
    }

    public static void validateAgentName(final String agent) throws ApiException {
        checkStringBoundries(agent, MIN_AGENT_NAME_LENGTH, MAX_AGENT_NAME_LENGTH, "Agent name");
        final String message = "Agent name can only contain characters A-Z, a-z, 0-9 and special characters -_:. .";
        checkStringChars(agent, ALPHA_NUM_WITH_SPECIALS_PAT, message);
    }

    public static void validateAgentPort(final Integer agentPort) throws ApiException {
        checkNumericValue(agentPort, AGENT_PORT_MIN_VAL, AGENT_PORT_MAX_VAL, "Agent Port");
    }

    public static void validateAgentTimeout(final Integer agentTimeout) throws ApiException {
        // Only a lower bound applies: 0 and any positive timeout pass, -1 fails. A null timeout
        // throws NullPointerException when it is unboxed in checkNumericValue.
        checkNumericValue(agentTimeout, 0, "Timeout");
    }



    public static void validateSecretName(final String secretName) throws ApiException {
        // Blank means empty after trim(), so "   " fails and " x " passes.
        checkEmptyString(secretName, "Secret name cannot be empty.");
    }

    public static void validateSecretValue(final String secretValue) throws ApiException {
        checkEmptyString(secretValue, "Secret value cannot be empty.");
    }

    public static void validateHostGroupName(final String hostGroupName) throws ApiException {

        checkStringBoundries(hostGroupName, MIN_HOSTGROUP_NAME_LENGTH, MAX_HOSTGROUP_NAME_LENGTH, "Hostgroup name");

        final String message = "Host group can only contain characters A-Z, a-z, 0-9 and special characters -_:. .";
        checkStringChars(hostGroupName, ALPHA_NUM_WITH_SPECIALS_PAT, message);
    }

    public static void validateRemoteHostName(final String remoteHostName) throws ApiException {
        checkStringBoundries(remoteHostName, MIN_REMOTE_HOST_NAME_LENGTH, MAX_REMOTE_HOST_NAME_LENGTH, "Remote Host name");
        final String message = "Remote host name cannot contain white spaces.";
        checkStringChars(remoteHostName, NO_WHITESPACE_PAT, message);
    }

    public static void validateRemoteHostPort(final Integer remoteHostPort) throws ApiException {
        checkNumericValue(remoteHostPort, REMOTE_HOST_PORT_MIN_VAL, REMOTE_HOST_PORT_MAX_VAL, "SSH Port");
    }

    public static void validateRemoteHostEncAlgoName(final String algoName) throws ApiException {
        // The match is exact and case-sensitive, so "aes" or "AES " fail; a null name has no
        // pattern to match.
        final String pattern = "^(BLOWFISH|AES|DES|3DES)$";
        final String message = "Suppoerted Algorithm values are BLOWFISH, AES, DES or 3DES.";
        checkStringChars(algoName, pattern, message);
    }

    /**
     * A null list passes. The literal entry "<local>" is skipped, and each other entry must
     * satisfy the agent name rules; the first bad entry stops the loop unless validation is
     * disabled.
     */
    public static void validateRemoteHostAgentArray(final List<String> remoteHostAgentArray) throws ApiException {
        if (remoteHostAgentArray != null){
            for (final String agent : remoteHostAgentArray) {
                if (! "<local>".equals(agent)) {
                    validateAgentName(agent);
                }
            }
        }

    }

    public static void validateHostGroupEventName(final String eventName) throws ApiException {
        // The + quantifier makes the empty string fail as well, which is how this check enforces
        // the "at least one character" rule.
        final String pattern = "^[^\\(\\)\\|\\'\\s]+$";
        final String message = "Event name should contain at least one character and should not contain white spaces or (, ), |, '.";
        checkStringChars(eventName, pattern, message);
    }

    /**
     * Every failure path ends here. With the system property set, the failure is logged at error
     * level and the method returns normally, so the caller runs its next check. Without it, the
     * failure throws ApiException with status 500 and stops the caller.
     */
    private static void handleValidationError( final String patternErrorMessage) throws ApiException {
        if (System.getProperty("CMSRequestParmValidationDisabled") != null) {
            //----------------------------------
            // Log it but don't throw an exception
            //----------------------------------
            log.error(patternErrorMessage);
            log.debug("CMSRequestParmValidationDisabled flag is set, ignoring validation errors.");
        }
        else {
            log.debug(patternErrorMessage);
            throw new ApiException(500, patternErrorMessage);
        }

    }

    public static void validateConnectionProfileName(final String connProfName) throws ApiException {
        checkStringBoundries(connProfName, MIN_CONNECTION_PROFILE_NAME_LENGTH, MAX_CONNECTION_PROFILE_NAME_LENGTH, "Connection Profile Name");
        final String message = "Connection Profile name may contain only capital letters, digits, hyphens or underscores";
        // Only upper-case letters, digits, underscore and hyphen are accepted; "my_prof" fails on
        // its lower-case letters.
        final String pattern = "^[A-Z0-9_-]+$";
        checkStringChars(connProfName, pattern, message);
    }

    public static void validateFolderName(final String folderName) throws ApiException {
        checkStringBoundries(folderName, MIN_FOLDER_NAME_LENGTH, MAX_FOLDER_NAME_LENGTH, "Folder Name");
        // Rejects whitespace, $, ', *, / and ?; the + quantifier also requires at least one
        // character.
        final String pattern = "^[^\\s\\$'\\*\\/\\?]+$";
        final String message = "Folder Name value should not contain white spaces or /, $, *, ', ? characters.";
        checkStringChars(folderName, pattern, message);
    }

    public static void validateQuantitiveResourceName(final String qResName) throws ApiException {
        checkStringBoundries(qResName, MIN_Q_RES_NAME_LENGTH, MAX_Q_RES_NAME_LENGTH, "Resource Name");
        final String message = "Resource Name value should not contain spaces.";
        checkStringChars(qResName, NO_WHITESPACE_PAT, message);
    }

    /**
     * The value arrives as a String and goes through the parsing overload, so "abc" fails as not a
     * number and "10000" fails the 0 to 9999 range.
     */
    public static void validateQuantitiveResourceMax(final String qResMax) throws ApiException {
        checkNumericValue(qResMax, Q_RES_MAX_MIN_VAL, Q_RES_MAX_MAX_VAL, "Resource Max");
    }


    /**
     * The pattern is compiled on every call, and matches() requires the whole string to match, not
     * just a substring.
     */
    public static void checkStringChars(final String strVal, final String pattern, final String patternErrorMessage) throws ApiException {
        final Pattern p = Pattern.compile(pattern);
        if (! p.matcher(strVal).matches()) {
            log.debug(patternErrorMessage);
            handleValidationError(patternErrorMessage);
        }
    }
    /**
     * For a 25-character CTM name with bounds 1 and 20 the message is "CTM name  value length is
     * 25 characters. It must be between 1 and 20." When max is -1 the message prints -1 as the
     * upper bound. A null strVal throws NullPointerException on length().
     */
    public static void checkStringBoundries(final String strVal, final int min, final int max, final String property) throws ApiException {
        if ((strVal.length() < min) || ((max != -1) && (strVal.length() > max))) {
            final String message = String.format(property + " " + MSG_LENGTH_BETWEEN, strVal.length(), min, max);
            log.debug(message);
            handleValidationError(message);
        }
    }

    private static void checkEmptyString(final String strVal, final String errorMessage) throws ApiException {
        if (strVal.trim().length() == 0) {
            handleValidationError(errorMessage);
        }
    }

    /**
     * Lower-bound-only overload, used for the agent timeout; the Integer is unboxed for the
     * comparison.
     */
    private static void checkNumericValue(final Integer value, final int min, final String property) throws ApiException {
        if (value < min) {
            final String errorMessage = String.format(property + " " + MSG_NUM_OVER, min);
            log.debug(errorMessage);
            handleValidationError(errorMessage);
        }
    }


    /**
     * Parses the text as a base-10 int and delegates to the range overload. A null or non-numeric
     * value raises NumberFormatException, which is reported as "not a valid number" instead of a
     * range error.
     */
    public static void checkNumericValue(final String value, final int min, final int max, final String property) throws ApiException {
        try {

            final int val = Integer.parseInt(value);
            checkNumericValue(Integer.valueOf(val), min, max, property);

        } catch (final NumberFormatException e) {
            final String message = property + " " + MSG_NO_VALID_NUMBER;
            log.debug(message);
            handleValidationError(message);
        }


    }
    /**
     * The range check is inclusive at both ends; an Integer that is null throws
     * NullPointerException when unboxed here.
     */
    private static void checkNumericValue(final Integer value, final int min, final int max, final String property) throws ApiException {
        if (value < min || value > max) {
            final String errorMessage = String.format(property + " " + MSG_NUM_BETWEEN, min, max);
            log.debug(errorMessage);
            handleValidationError(errorMessage);
        }
    }

    /**
     * The combined validators below run in the order written and stop at the first failure unless
     * validation is disabled.
     */
    public static void validateCtmNameAndRemoteHost(final String ctmName, final String remoteHostName) throws ApiException {
        validateCtmName(ctmName);
        validateRemoteHostName(remoteHostName);
    }

    public static void validateCtmNameAndHostGroup(final String ctmName, final String hostGroupName) throws ApiException {
        validateCtmName(ctmName);
        validateHostGroupName(hostGroupName);
    }

    public static void validateCtmNameAndAgent(final String ctmName, final String agent) throws ApiException {
        validateCtmName(ctmName);
        validateAgentName(agent);
    }

    public static void validateSecretNameAndValue(final String secretName, final String secretValue) throws ApiException {
        validateSecretName(secretName);
        validateSecretValue(secretValue);
    }

    public static void validateCtmConnectionProfileNameAndAgent(final String ctmName, final String agent, final String connProfName)
            throws ApiException {
        validateCtmName(ctmName);
        validateAgentName(agent);
        validateConnectionProfileName(connProfName);
    }

    public static void validateCtmNameHostIDAndPort(final String ctmName, final String host, final String id, final Integer ctmPort) throws ApiException {
        validateCtmName(ctmName);
        validateCtmHostName(host);
        validateCtmID(id);
        // The port is optional here and checked only when present; the name, host and ID are
        // always checked.
        if (ctmPort != null) {
            validateCtmPort(ctmPort);
        }
    }

    public static void validateCtmNameAgentNamePortAndTimeout(final String ctm, final String agent, final Integer port, final Integer timeout)
            throws ApiException {
        validateCtmName(ctm);
        validateAgentName(agent);
        // The port has no null guard, unlike the timeout after it, so a null port throws
        // NullPointerException during unboxing.
        validateAgentPort(port);
        if (timeout != null) {
            validateAgentTimeout(timeout);
        }
    }

    public static void validateCtmNameAgentAndTimeout(final String ctm, final String agent, final Integer timeout) throws ApiException {
        validateCtmName(ctm);
        validateAgentName(agent);
        // The timeout is checked without a null guard here, so a null timeout throws
        // NullPointerException, not ApiException.
        validateAgentTimeout(timeout);
    }

    public static void validateCtmNameHostGroupAgentNameAndEvent(final String ctm, final String hostgroup, final String host, final String event)
            throws ApiException {
        validateCtmName(ctm);
        validateHostGroupName(hostgroup);
        // The host argument is checked with the agent name rules.
        validateAgentName(host);
        if (event != null) {
            validateHostGroupEventName(event);
        }
    }

    public static void validateCtmNameAgentNameAndHostGroup(final String ctmName, final String host, final String hostgroup) throws ApiException {
        validateCtmName(ctmName);
        validateHostGroupName(hostgroup);
        validateAgentName(host);
    }


    /**
     * The agent list, algorithm and port are optional and skipped when null. The remote host name
     * is always checked, last.
     */
    public static void validateCtmNameAgentListEncryptAlgoRemoteHostPortAndRemoteHostName(final String ctm, final List<String> agents, final String encryptAlgorithm,
            final Integer port, final String remotehost) throws ApiException {
        validateCtmName(ctm);
        if (agents != null) {
            validateRemoteHostAgentArray(agents);
        }
        if (encryptAlgorithm != null) {
            validateRemoteHostEncAlgoName(encryptAlgorithm);
        }
        if (port != null) {
            validateRemoteHostPort(port);
        }
        validateRemoteHostName(remotehost);
    }

    public static void validateCtmNameAndQResName(final String ctm, final  String name) throws ApiException {
        validateCtmName(ctm);
        validateQuantitiveResourceName(name);
    }
    public static void validateCtmNameResNameAndMax(final String ctm, final  String name, final String max) throws ApiException {
        validateCtmName(ctm);
        validateQuantitiveResourceName(name);
        validateQuantitiveResourceMax(max);
    }

    public static void validateCtmNameAndFolderName(final String ctm, final  String folderName) throws ApiException {
        validateCtmName(ctm);
        validateFolderName(folderName);
    }


    /**
     * Chooses a rule by the code in propValidation; propLimits holds the parameters that rule
     * needs.
     */
    public static void validateSystemAgentProperty(final String propName, final String propValue, final String propValidation, final String propLimits, final String propertyErrorMessage, final String i18NData) throws ApiException {

        try {
            // For codes 1 and 11, propLimits holds "min max" separated by one space or tab: "1
            // 100" gives the range 1 to 100. "1  100", with two spaces, splits into "1", "" and
            // "100", so parsing "" fails. A single token such as "5" raises
            // ArrayIndexOutOfBoundsException on index 1.
            if ("1".equals(propValidation) || "11".equals(propValidation)) {
                final String[] limitArr = propLimits.split("[ \\t]");
                final int min = Integer.parseInt(limitArr[0],10);
                final int max = Integer.parseInt(limitArr[1],10);

                checkNumericValue(propValue, min, max, propName);

            } else if ("13".equals(propValidation)){
                // Code 13 has a fixed range of 0 to 999999 and ignores propLimits.
                final int min = 0;
                final int max = 999999;
                checkNumericValue(propValue, min, max, propName);

            } else if ("2".equals(propValidation)){
                // Code 2 builds an alternation from the allowed values. "Y N" gives "^(Y|N)$", and
                // the replace turns the last "|" into ")$". The values are inserted as regex text,
                // not quoted, and an empty propLimits gives "^()$", which matches only the empty
                // string.
                final String[] valuesArr = propLimits.split("[ \\t]");
                final StringBuilder pattern = new StringBuilder("^(");
                for (final String val : valuesArr){
                    pattern.append(val).append("|");
                }
                pattern.replace(pattern.length() - 1, pattern.length(), ")$");

                checkStringChars(propValue, pattern.toString(), propertyErrorMessage);

            } else if ("31".equals(propValidation)){
                // Code 31 requires a non-blank value, 32 forbids whitespace, and 33 accepts
                // anything.
                if (propValue.trim().isEmpty()) {
                    handleValidationError(propertyErrorMessage);
                }
            } else if ("32".equals(propValidation)){
                checkStringChars(propValue, NO_WHITESPACE_PAT, propertyErrorMessage);
            } else if ("33".equals(propValidation)){
                // No need to check
            } else if ("34".equals(propValidation)) {
                // Code 34 treats propLimits as the maximum length with a minimum of 0, so a limit
                // of "8" rejects a 9-character value.
                final int max = Integer.parseInt(propLimits);
                checkStringBoundries(propValue,0, max, propName);
            } else if ("5".equals(propValidation)) {
                // Code 5 only forbids whitespace unless i18NData is "CJK". In that case the value
                // must be one of the listed values, with an error message that lists them.
                if (! "CJK".equals(i18NData)){
                    checkStringChars(propValue, NO_WHITESPACE_PAT, propertyErrorMessage);
                } else {
                    final String errorMessage = "Possible values are: " + propLimits;
                    final String[] valuesArr = propLimits.split("[ \\t]");
                    final StringBuilder pattern = new StringBuilder("^(");
                    for (final String val : valuesArr){
                        pattern.append(val).append("|");
                    }
                    pattern.replace(pattern.length() - 1, pattern.length(), ")$");
                    checkStringChars(propValue, pattern.toString(), errorMessage);

                }
            } else if ("6".equals(propValidation)) {
                // Code 6 skips the check for null, empty or LATIN-1 i18NData and otherwise forbids
                // whitespace.
                if ((i18NData == null) || "LATIN-1".equals(i18NData) || i18NData.isEmpty()) {
                    // No need to check
                } else {
                    checkStringChars(propValue, NO_WHITESPACE_PAT, propertyErrorMessage);
                }
            } else {
                //----------------
                // Unknown propValidation type err
                //---------------
                log.debug("Unknown property validation " + propValidation);
                // An unrecognised code is treated as a validation failure, not silently accepted.
                handleValidationError(propertyErrorMessage);
            }
        }  catch(final Exception ex) {
            // Any Exception thrown in the branches, such as a failed parse of propLimits or a
            // missing second limit, is reported with propertyErrorMessage through the shared
            // handler.
            handleValidationError(propertyErrorMessage);

        }

    }

}
