/*
 * Checks a candidate password against length limits and character-class rules that are read at
 * call time from "general" system configuration parameters through the IConfigClient the caller
 * passes in. DoValiate runs the length check before the complexity check, so a length failure is
 * reported before any complexity rule is evaluated. Each failure is raised as an ApiException
 * carrying an HTTP status, and the shown paths return true whenever nothing is thrown.
 */
package com.zaldetra.controlm.services.server.comm;

import com.zaldetra.controlm.services.server.interfaces.comm.IConfigClient;
import com.zaldetra.controlm.services.server.interfaces.comm.IConfigClientFactory;

import io.swagger.api.ApiException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class ConfigPasswordRules {

    @Autowired
    IConfigClientFactory clientFactory;

    /**
     * Each pattern is a lookahead followed by .*, so matches() over the whole password succeeds
     * when at least one character of the class appears anywhere; for example "abc1" passes
     * regexDigit and fails regexUpperCase.
     */
    private static String regexDigit = "(?=.*[0-9]).*";
    private static String regexUpperCase = "(?=.*[A-Z]).*";
    private static String regexLowerCase = "(?=.*[a-z]).*";
    /**
     * The class admits backslash, the listed punctuation and a literal hyphen; spaces and any
     * character not listed do not satisfy it.
     */
    private static String regexSpecialChars = "(?=.*[\\\\!@#$%^&*()_/\\-+={}\\[\\];:<>,.?]).*";

    public boolean DoValiate(String password, IConfigClient client) throws Exception
    {
        validatePasswordLength(password, client);
        return validatePasswordComplexity(password, client);
    }

    private boolean validatePasswordLength(String password, IConfigClient client) throws Exception {

        //Gets the minimum and maximum password length values from the CCM
        String maxPasswordLength = client.getSystemConfigurationParamValue("MaxPasswordLength", "general");
        String minPasswordLength = client.getSystemConfigurationParamValue("MinPasswordLength", "general");

        // Both limits must be present, and an absent value is reported as 500 because it is a
        // configuration problem rather than a bad request; a non-numeric value passes this check
        // and makes Integer.parseInt throw NumberFormatException below.
        if (StringUtils.isEmpty(maxPasswordLength) || StringUtils.isEmpty(minPasswordLength)) {
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR,
                    "Missing or bad parameters in CCM (Min or Max Password length)");
        }

        // Bounds are inclusive and length counts UTF-16 chars: with minimum 8 and maximum 20,
        // lengths 8 to 20 pass, 21 fails here and 7 fails at the next check.
        if (password.length() > Integer.parseInt(maxPasswordLength) ) {
            throw new ApiException(HttpStatus.BAD_REQUEST,
                    "Maximum password length is " + maxPasswordLength);
        }

        if (password.length() < Integer.parseInt(minPasswordLength)) {
            throw new ApiException(HttpStatus.BAD_REQUEST,
                    "Minimum password length is " + minPasswordLength);
        }

        return true;
    }

    private boolean validatePasswordComplexity(String password, IConfigClient client) throws ApiException {
        //Check if the Password complexity option is on
        String passwordComplexityOnOff = client.getSystemConfigurationParamValue("PasswordComplexityOnOff", "general");
        String serverRules = client.getSystemConfigurationParamValue("PasswordComplexityRules", "general");

        // A missing PasswordComplexityOnOff value counts as on; otherwise only "Y", "y" or "1"
        // enable the rules, and any other value skips them and still returns true.
        if(passwordComplexityOnOff == null || passwordComplexityOnOff.equals("Y") || passwordComplexityOnOff.equals("y") || passwordComplexityOnOff.equals("1") ) {
            // Parse the strings into string arrays
            String[] rules = StringUtils.defaultString(serverRules).split(" ");

            for (String rule : rules){
                validatePasswordComplexityForRule(password,rule);
            }

            return true;
        }
        return true;
    }

    /**
     * Names are compared exactly and case-sensitively, so an unknown name such as "pwd_digit"
     * applies no check and is not an error.
     */
    private boolean validatePasswordComplexityForRule(String password, String rule) throws ApiException {

        if(rule.equals("PWD_DIGIT")){
            checkRuleValidation(password, regexDigit, "Password must contain digits.");
        }
        else if(rule.equals("PWD_UPPER")){
            checkRuleValidation(password, regexUpperCase, "Password must contain letters in upper case.");
        }
        else if(rule.equals("PWD_LOW")){
            checkRuleValidation(password, regexLowerCase, "Password must contain letters in lower case.");
        }
        else if(rule.equals("PWD_NON_LETDIG")){
            checkRuleValidation(password, regexSpecialChars, "Password must contain special characters.");
        }

        return true;
    }

    private void checkRuleValidation(String password, String regex, String errorMessage) throws ApiException{

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(password);

        // Any single missing class ends validation here, so only the first failing rule's message
        // reaches the caller.
        if(!m.matches()){
            throw new ApiException(HttpStatus.BAD_REQUEST,errorMessage);
        }

    }

}
