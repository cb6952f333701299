/*
 * Sub-server port update whose port comes from NetworkHelper.getFreePort(newPort, 10000), called
 * once at construction, rather than from newPort itself.
 */
package com.zaldetra.controlm.tools;

import com.zaldetra.controlm.tools.utils.NetworkHelper;

public class UpdateAvailableRestSRVPortSubServer extends UpdateRestSRVPortSubServer {

	public UpdateAvailableRestSRVPortSubServer(String subServerIdPrefix,
											   String newPort, String emhome, boolean stopFirst) {
		super(subServerIdPrefix, new NetworkHelper().getFreePort(newPort,10000), emhome,stopFirst);
	}
}
