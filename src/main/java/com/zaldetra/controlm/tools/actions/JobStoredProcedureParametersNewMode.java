/*
 * Stores the Boolean, as "true" or "false", under the stored-procedure-evaluation option's long
 * name in automation-api.properties through UpdatePropAction.
 */
package com.zaldetra.controlm.tools.actions;

import com.zaldetra.controlm.tools.CommandOption;

public class JobStoredProcedureParametersNewMode extends UpdatePropAction{



    public JobStoredProcedureParametersNewMode(Boolean value, String emhome) {
        super(CommandOption.CONNECT_DB_FOR_STORED_PROCEDURE_EVAL.getLongOpt(), value.toString(), emhome);
    }
}
