package com.zaldetra.controlm.tools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.zaldetra.controlm.tools.utils.NetworkHelper;

public class UpdateAvailableSRVPort extends UpdateRestSRVPort {

	String portLowLimit="";
	String subServerIdPrefix=null;
	
	public UpdateAvailableSRVPort(String newPort, String emhome) {
		// Passes a null port, which invoke fills in before the superclass validates it.
		super(null,emhome,false);
		portLowLimit = newPort;
	}

	/**
	 * Writes "<subServerPrefix>.port" and the port after "<subServerPrefix> http://localhost:" in
	 * the gateway context.
	 */
	public UpdateAvailableSRVPort(String subServerPrefix, String newPort, String emhome) {
		super(subServerPrefix + ".port",null,emhome,false);
		portLowLimit = newPort;
		subServerIdPrefix = subServerPrefix;
	}

	@Override
	public String updateAutomationApiXml() throws IOException {
		if(subServerIdPrefix == null)
			return super.updateAutomationApiXml();
		log("updating automation-api.xml(used by gateway)");
		String webContext = new String(Files.readAllBytes(Paths.get(getApiWebContext())));
		return replace(webContext,subServerIdPrefix+" http://localhost:",getPortNum());
	}

	@Override
	public void invoke() throws Exception {
		NetworkHelper helper = new NetworkHelper();

		String portNum = helper.getFreePort(portLowLimit, 10000);
		
		setPortNum(portNum);
		super.invoke();
	}
}
