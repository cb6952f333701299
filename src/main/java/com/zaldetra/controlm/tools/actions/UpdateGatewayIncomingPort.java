/*
 * Validates an incoming-port value, rewrites the allowed-incoming-port parameter in
 * automation-api.xml, then redeploys the gateway with the new text. This invoke does not call the
 * parent's, so automation-api.properties is left alone and no server is stopped. The
 * "incomingPort" value held by the parent serves only as the raw input.
 */
package com.zaldetra.controlm.tools.actions;

import com.zaldetra.controlm.tools.CommandOption;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateGatewayIncomingPort extends UpdatePropAction implements Action {

    public final static String ALLOWED_INCOMING_PORT = CommandOption.ALLOWED_INCOMING_PORT.getLongOpt();
    private int incomingPort;

    public UpdateGatewayIncomingPort(String newPort, String emHome) {
        super("incomingPort", newPort, emHome);

    }

    public void invoke() throws Exception{
        String rawIncomingPortValue = getPropertyValue();
        String errorMsg = "Incoming port expected to be numeric between 1025 and 65535 or 443 or 0 to accept from all ports. Found: ";
        try {
            incomingPort = Integer.parseInt(rawIncomingPortValue);
        } catch (NumberFormatException e) {
            log(errorMsg+rawIncomingPortValue);
            throw new IllegalArgumentException(errorMsg + rawIncomingPortValue, e);
        }
        // Accepted values are 0, 443, or 1025 to 65535. For example, 80 and 70000 are rejected,
        // while 443 and 8443 pass.
        if(incomingPort != 0 && incomingPort != 443 && (incomingPort < 1025 || incomingPort > 65535)){
            log(errorMsg+incomingPort);
            throw new IllegalArgumentException(errorMsg + incomingPort);
        }

        // The field must be parsed first, because updateAutomationApiXml reads incomingPort.
        redeployGateway(updateAutomationApiXml());
    }
    @Override
    protected  String updateAutomationApiXml() throws IOException {
        log("updating automation-api.xml (used by gateway)");
        Path webContextPath = Path.of(getWebContextFilePath());
        String webContext = Files.readString(webContextPath);
        return replacePortInXml(webContext,incomingPort);
    }

    public int getIncomingPort() {
        return incomingPort;
    }

    public static String replacePortInXml(String webContext, int newPort){
        // When the parameter name appears nowhere, a new Parameter element goes in just before the
        // first </Context>, and the result is rebuilt to end with that tag.
        if(!webContext.contains(ALLOWED_INCOMING_PORT)){
            int insertIndex = webContext.indexOf("</Context>");
            return webContext.substring(0, insertIndex) +
                    "    <Parameter name=\"" + ALLOWED_INCOMING_PORT + "\" value=\"" + newPort + "\" description=\"From which port allow incoming traffic.\"/>\n" +
                    "</Context>";

        }else{
            // The lazy .*? stops at the first closing quote before description, so only that value
            // changes. For example, value="0" description becomes value="8443" description.
            return webContext.replaceFirst(ALLOWED_INCOMING_PORT + "\" value=\".*?\" description", ALLOWED_INCOMING_PORT + "\" value=\"" + newPort + "\" description");
        }
    }

    @Override
    protected boolean isDebugMode() {
        // Debug logging depends on the debug_allowed_incoming_port environment variable rather
        // than on a name built from the property.
        return System.getenv("debug_allowed_incoming_port")!=null;
    }

}
