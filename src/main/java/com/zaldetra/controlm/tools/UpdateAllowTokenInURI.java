/*
 * Writes allow_token_in_uri as "true" or "false" to the properties file, always stopping the REST
 * server first and re-enabling its start afterward.
 */
package com.zaldetra.controlm.tools;

public class UpdateAllowTokenInURI extends UpdatePropAction {
	public UpdateAllowTokenInURI(Boolean value, String emhome) {
		super("allow_token_in_uri", value.toString(), emhome);
	}

	@Override
	public void invoke() throws Exception {
		stopSrv(true);

		super.invoke();

		startSrv(true);
	}
	@Override
	protected boolean isDebugMode() {
		return System.getenv("setTokenDebug") != null;
	}
	
}
