/*
 * Sets the gui_server property to the given host name and changes only the properties file. It can
 * stop the REST server before the write and re-enable its start afterward.
 */
package com.zaldetra.controlm.tools;

public class UpdateDefaultGSR extends UpdatePropAction {

	private boolean stopFirst = true;

	public String getGSRName(){
        return super.getPropertyValue()	;	
	}

	public void setGSRName(String hostName) {
		super.setProperyValue(hostName);
	}

	public UpdateDefaultGSR(String hostName, String emhome,boolean stopFirst) {
		super("gui_server", hostName, emhome);
		this.stopFirst = stopFirst;
	}

	@Override
	public void invoke() throws Exception {

		// The same stopFirst flag gates both this stop and the later start, so the two always
		// occur together or not at all.
		stopSrv(stopFirst);
		
		/*
		 * updating automation-api.properties (used by emrestsrv)
		 */
		log("updating automation-api.properties (used by emrestsrv)");
		super.invoke();

		log("updating automation-api.xml(used by gateway)");

		startSrv(stopFirst);
	}
	
	@Override
	public boolean isDebugMode(){		
		return System.getenv("setDefaultGSRDebug") != null;
	}
	
}
