/*
 * Changes the REST server's port in both the properties file and the gateway's context XML. invoke
 * validates the value, stops the server when stopFirst is set, writes the property, rewrites the
 * XML, redeploys the gateway with it, and then re-enables the server's start. Subclasses change
 * the property name, the XML anchor or how the port is chosen.
 */
package com.zaldetra.controlm.tools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateRestSRVPort extends UpdatePropAction implements Action {
	
	private static final Logger logger = LoggerFactory.getLogger(UpdateRestSRVPort.class.getName());
	private boolean stopFirst=true;

	public String getPortNum(){
        return super.getPropertyValue()	;	
	}

	public void setPortNum(String portNum) {
		super.setProperyValue(portNum);
	}


	/**
	 * This form writes the property named port.
	 */
	public UpdateRestSRVPort(String newPort, String emhome,boolean stopFirst) {
		super("port", newPort, emhome);
		this.stopFirst=stopFirst;
	}
	
	public UpdateRestSRVPort(String propName, String newPort, String emhome,boolean stopFirst) {
		super(propName, newPort, emhome);
		this.stopFirst=stopFirst;
	}
	
	@Override
	public void invoke() throws Exception {

		String value = super.getPropertyValue();
		// A null or non-integer value fails here; a missing value reports "found: null".
		if(!isNumeric(value)){
			String errorMsg = "Port expected to be numeric found: " + value;
			logger.info(errorMsg);
			throw new Exception(errorMsg);
		}
		
		int portNumber = Integer.parseInt(value);
		
		// Ports below 1025 are refused, so "1024" throws while "48080" continues.
		if(portNumber <1025 || portNumber>65535){
			String errorMsg = "Port expected to be between 1025 and 65535. found: " + value;
			logger.info(errorMsg);
			throw new Exception(errorMsg);
		}

		stopSrv(stopFirst);
		
		/*
		 * updating automation-api.properties (used by emrestsrv)
		 */
		log("updating automation-api.properties (used by emrestsrv)");
		super.invoke();

		String webContext = updateAutomationApiXml();

		redeployGateway(webContext);

		startSrv(stopFirst);
	}

	public String updateAutomationApiXml() throws IOException {
		/*
		 * updating automation-api.xml (used by gateway)
		 */
		log("updating automation-api.xml(used by gateway)");

		String webContext = new String(Files.readAllBytes(Paths.get(getApiWebContext())));

		return replace(webContext, "localhost:",super.getPropertyValue());
	}
		
	/**
	 * Keeps the text through the first phrase1, inserts newPort, then skips exactly
	 * newPort.length() original characters. So "localhost:48080/api" with "48081" gives
	 * "localhost:48081/api". phrase1 must occur in the string.
	 */
	public static String replace(String originalString, String phrase1, String newPort){

		return originalString.substring(0, originalString.indexOf(phrase1) + phrase1.length()) + newPort + 
				originalString.substring(originalString.indexOf(phrase1) + phrase1.length() + newPort.length(), originalString.length());							
	}

	private static boolean isNumeric(String text){
		try{
			Integer.parseInt(text);
		}catch(NumberFormatException nfe){
			return false;
		}
		
		return true;		
	}
	
	
	public  boolean isDebugMode(){		
		return System.getenv("changePortDebug")!=null;
	}
	
	public static void main(String[] args) throws Exception{
		UpdateRestSRVPort action = new UpdateRestSRVPort("48080",
				"C:\\Program Files\\BMC Software\\Control-M EM 9.0.00\\Default",true);		
		action.invoke();
	}
}
