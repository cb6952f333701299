/*
 * Validates an incoming-port value, writes it into the gateway's context XML as the
 * allowed_incoming_port parameter, and redeploys the gateway with that XML. Unlike the sibling
 * port actions, it writes nothing to the properties file and does not stop the REST server. The
 * property name passed to the superclass only holds the raw value.
 */
package com.zaldetra.controlm.tools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateGatewayIncomingPort extends UpdatePropAction implements Action {

	private static final Logger logger = LoggerFactory.getLogger(UpdateGatewayIncomingPort.class.getName());
	public static final String ALLOWED_INCOMING_PORT = "allowed_incoming_port";
	private int incomingPort;

	public UpdateGatewayIncomingPort(String newPort, String emhome,boolean dontUsedStopFirst) {
		super("incomingPort", newPort, emhome);
	}

	@Override
	public void invoke() throws Exception {

		String rawIncomingPortValue = super.getPropertyValue();
		String errorMsg = "Incoming port expected to be numeric between 1025 and 65535 or 0 to accept from all ports. found: ";
		try {
			// A non-numeric or null value, such as "abc", is rethrown as a plain Exception whose
			// cause is the parse failure.
			incomingPort = Integer.parseInt(rawIncomingPortValue);
		}catch(Exception e){
			logger.info(errorMsg + rawIncomingPortValue);
			throw new Exception(errorMsg + rawIncomingPortValue,e);
		}

		// Zero is accepted and means any port; otherwise the value must be 1025 to 65535, so "80"
		// and "70000" throw while "0" and "8443" pass.
		if (incomingPort != 0) {
			if (incomingPort < 1025 || incomingPort > 65535) {
				logger.info(errorMsg + incomingPort);
				throw new Exception(errorMsg + incomingPort);
			}
		}

		String webContext = updateAutomationApiXml();

		redeployGateway(webContext);
	}

	/*
	 * updating automation-api.xml (used by gateway)
	 */
	private String updateAutomationApiXml() throws IOException {
		
		log("updating automation-api.xml(used by gateway)");

		String webContext = new String(Files.readAllBytes(Paths.get(getApiWebContext())));

		return replacePortInXml(webContext, incomingPort);
	}

	public int getIncomingPort() {
		return incomingPort;
	}


	public static String replacePortInXml(String webContext, int newPort) {		
		String modifiedContext = "";
		// When the parameter is missing, a new Parameter element is inserted just before the first
		// "</Context>". That tag must then be present, or substring throws an index exception.
		if(!webContext.contains(ALLOWED_INCOMING_PORT)){
			
			modifiedContext= (webContext.substring(0, webContext.indexOf("</Context>")) +
					"    <Parameter name=\"" +
					ALLOWED_INCOMING_PORT + "\" value=\"" + newPort +
					"\" description=\"From which port allow incoming traffic.\"/>\n" +
					"</Context>");	
		}else{
			// When the parameter is present, the greedy ".*" runs to the last '" description' on
			// that line, so value="0" description becomes value="8443" description.
			modifiedContext= webContext.replaceFirst(ALLOWED_INCOMING_PORT+"\" value=\".*\" description", ALLOWED_INCOMING_PORT+"\" value=\"" + newPort +"\" description");
		}
		
		return modifiedContext;
	}
	
	public boolean isDebugMode(){
		return System.getenv("setIncomingPortDebug")!=null;
	}

	public static void main(String[] args) throws Exception{
		UpdateGatewayIncomingPort action = new UpdateGatewayIncomingPort("8443",
				"C:\\Program Files\\BMC Software\\Control-M EM 9.0.00\\Default",true);		
		action.invoke();
	}
}
