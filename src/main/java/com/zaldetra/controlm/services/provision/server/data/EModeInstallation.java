package com.zaldetra.controlm.services.provision.server.data;

/**
 * Values used by Mandatory to state in which installation mode a setter's field is required.
 */
public enum EModeInstallation {
	New, Rehydrate, 
	
	//Indicator for all above modes
	AllModes,
	
}
