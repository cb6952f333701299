/*
 * Writes the allow-duplicate-folders option's long name to automation-api.properties as a key,
 * with the Boolean turned into "true" or "false".
 */
package com.zaldetra.controlm.tools.actions;

import com.zaldetra.controlm.tools.CommandOption;

public class AllowDuplicateFolderNames extends UpdatePropAction{

	    public AllowDuplicateFolderNames(Boolean value, String emHome) {
	        super(CommandOption.ALLOW_DUPLICATE_FOLDERS_NAMES.getLongOpt(), value.toString(), emHome);
	    }

}
