/*
 * Maps each action keyword string to an enum constant. toAction finds a constant by exact,
 * case-sensitive match, isExist reports whether that lookup succeeds, and usageString joins all
 * keywords in declaration order.
 */
package com.zaldetra.controlm.services.provision;

/** define the functions of the main function of the agentcreator process running inside the Agent */
public enum Actions {

	IMAGE				("image"),
	IAMGE_REMOVE	("image::remove"),
	INSTALL			("install"),
	UNINSTALL		("uninstall"),
	CTM_UNINSTALL	("ctm_uninstall"),
	SETUP				("setup"),
	CTM_SETUP		("ctm_setup"),
	CTM_INSTALL		("ctm_install");
	
	
	private String action;
	
	private Actions(String act) {
		this.action = act;
	}
	
	public String getAction() {
		return action;
	}
	
	public static String usageString() {
		boolean first = true;
		StringBuilder sb = new StringBuilder();
		for (Actions act : Actions.values()) {
			// The flag puts ", " before every keyword except the first, giving "image,
			// image::remove, install, ...".
			if (!first) {
				sb.append(", ");
			}
			else {
				first = false;
			}
			sb.append(act.getAction());
		}
		return sb.toString();
	}
	
	
	public static boolean isExist(String action) {
		return toAction(action) != null;
	}
	
	public static Actions toAction(String action) {
		for (Actions act : Actions.values()) {
			if (act.getAction().equals(action)) {
				return act;
			}
		}
		// Reached for unknown or null input, since equals(null) is false; isExist relies on this
		// null.
		return null;
	}
	

}
