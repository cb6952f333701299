/*
 * Checks a token timeout before the parent writes it to automation-api.properties. A null timeout
 * skips the check and leads to the key being removed.
 */
package com.zaldetra.controlm.tools.actions;

import com.zaldetra.controlm.tools.CommandOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateTokenTimeout extends UpdatePropAction {
    private static final Logger logger = LoggerFactory.getLogger(UpdateTokenTimeout.class.getName());

    public UpdateTokenTimeout(String timeout, String emhome) {
        super(CommandOption.TOKEN_TIMEOUT.getLongOpt(), timeout, emhome);
    }

    public String getTokenTimeout() {
        return super.getPropertyValue();
    }

    @Override
    public void invoke() throws Exception {
        String propVal = super.getPropertyValue();
        try {
            // The value is trimmed only for the check and is stored untrimmed. For example, " 30 "
            // passes and is saved as " 30 ", while "0", "-5" and "abc" all throw.
            if (propVal != null){
                int val = Integer.parseInt(propVal.trim());
                if (val<=0) {
                    String errorMsg = "Timeout expected to be greater than 0. Timeout = " + propVal;
                    logger.info(errorMsg);
                    throw new Exception(errorMsg);
                }
            }
        } catch (NumberFormatException e) {
            String errorMsg = "Timeout expected to be numeric found: " + propVal;
            logger.info(errorMsg);
            throw new Exception(errorMsg);
        }

        super.invoke();
    }
}
