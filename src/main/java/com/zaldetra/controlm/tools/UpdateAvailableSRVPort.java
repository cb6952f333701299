package com.zaldetra.controlm.tools;

import com.zaldetra.controlm.tools.utils.NetworkHelper;

public class UpdateAvailableSRVPort extends UpdateRestSRVPort {

	String portLowLimit="";
	
	/**
	 * The port passed to super is null. The real port is only chosen in invoke, from portLowLimit,
	 * and the server is never stopped first.
	 */
	public UpdateAvailableSRVPort(String newPort, String emhome) {
		super(null,emhome,false);
		portLowLimit = newPort;
	}

	public UpdateAvailableSRVPort(String subServerPrefix, String newPort, String emhome) {
		super(null,emhome,false);
		portLowLimit = newPort;
	}

	@Override
	public void invoke() throws Exception {
		NetworkHelper helper = new NetworkHelper();

		String portNum = helper.getFreePort(portLowLimit, 10000);
		
		// The port is set before super.invoke, so the numeric and range checks apply to the chosen
		// port.
		setPortNum(portNum);
		super.invoke();
	}
}
