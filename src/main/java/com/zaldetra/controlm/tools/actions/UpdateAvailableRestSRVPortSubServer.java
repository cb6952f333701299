/*
 * Same as the configuration sub-server port update, except the port passed on is the result of
 * NetworkHelper.getFreePort for the requested value.
 */
package com.zaldetra.controlm.tools.actions;

import com.zaldetra.controlm.tools.utils.NetworkHelper;

public class UpdateAvailableRestSRVPortSubServer extends UpdateRestSRVPortSubServer {
    public UpdateAvailableRestSRVPortSubServer(String newPort, String emhome) {
        super(new NetworkHelper().getFreePort(newPort, 10_000), emhome);
    }
}
