/*
 * Checks that a port string is a number in range, then writes it as a properties key (named "port"
 * by default) through the parent's stop, save and start cycle. Afterwards it rewrites the
 * localhost port in automation-api.xml and redeploys the gateway.
 */
package com.zaldetra.controlm.tools.actions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateRestSRVPort extends UpdatePropAction implements Action  {
    private static final Logger logger = LoggerFactory.getLogger(UpdateRestSRVPort.class.getName());
    public String getPortNum(){
        return super.getPropertyValue();
    }
    public void setPortNum(String portNum){
        super.setPropertyValue(portNum);
    }

    public UpdateRestSRVPort(String newPort, String emhome) {
        super("port",newPort, emhome);

    }

    public UpdateRestSRVPort(String propName, String newPort, String emhome) {
        super(propName, newPort, emhome);
    }


    public void invoke() throws Exception {
        String value = getPropertyValue();
        if (!isNumeric(value)) {
            String errorMsg = "Port expected to be numeric found: "+value;
            logger.info(errorMsg);
            throw new Exception(errorMsg);
        }
        int i = Integer.parseInt(value);
        // Allowed values are 443 or 1025 to 65535. For example, 80 and 65536 fail, while 1025
        // passes.
        if((i<1025 || i>65535) && i !=443) {
            String errorMsg = "Port expected to be between 1025 and 65535, or set to 443. found: "+value;
            logger.info(errorMsg);
            throw new Exception(errorMsg);
        }
        super.invoke();
        // This runs after super.invoke, so the gateway is redeployed even when the properties file
        // already held this value.
        redeployGateway(updateAutomationApiXml());
    }

    private static boolean isNumeric(String str)
    {
        try
        {
            Integer.parseInt(str);
        }
        catch (NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    @Override
    public boolean isDebugMode() {
        // Subclasses that do not override this, including the configuration sub-server update, use
        // the same debug_change_port variable.
        return System.getenv("debug_change_port")!=null;
    }
}
