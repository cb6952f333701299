/*
 * Like UpdateRestSRVPort, except the port used is NetworkHelper.getFreePort's result for the
 * requested one.
 */
package com.zaldetra.controlm.tools.actions;

import com.zaldetra.controlm.tools.utils.NetworkHelper;

public class UpdateAvailableSRVPort extends UpdateRestSRVPort {


    public UpdateAvailableSRVPort(String newPort, String emhome) {
        super(new NetworkHelper().getFreePort(newPort, 10_000), emhome);
    }
}
