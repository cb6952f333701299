/*
 * Allowed connection initiator values; equals(String) is true only for a non-null string naming
 * this exact constant.
 */
package com.zaldetra.controlm.services.provision;

public enum ConnectionInitiatorEnum {
	ServerToAgent,
	AgentToServer,
	BothAllowed;
	
	public boolean equals(String other) {
		if (other == null)
			return false;
		try {
			ConnectionInitiatorEnum otherE = ConnectionInitiatorEnum.valueOf(other);
			return equals(otherE);
		} catch (Exception e) {
			return false;
		}
	}
}
