/*
 * Stores a GUI server name under the GUI-server option's long name. The GSR accessors read and
 * write the inherited value, so calling setGSRName before invoke changes what gets written.
 */
package com.zaldetra.controlm.tools.actions;

import com.zaldetra.controlm.tools.CommandOption;

public class UpdateDefaultGSR extends UpdatePropAction{
    public String getGSRName(){
        return super.getPropertyValue();
    }
    public void setGSRName(String name){
        super.setPropertyValue(name);
    }

    public UpdateDefaultGSR(String gsrName, String emhome) {
        super(CommandOption.GUI_SERVER.getLongOpt(),gsrName, emhome);
    }
}
