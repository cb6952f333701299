/*
 * Sets the allow-token-in-URI option's long name in automation-api.properties to the Boolean's
 * text form.
 */
package com.zaldetra.controlm.tools.actions;

import com.zaldetra.controlm.tools.CommandOption;

public class UpdateAllowTokenInURI extends UpdatePropAction{
    public UpdateAllowTokenInURI(Boolean value, String emhome) {
        super(CommandOption.ALLOW_TOKEN_IN_URI.getLongOpt(), value.toString(), emhome);
    }

}
