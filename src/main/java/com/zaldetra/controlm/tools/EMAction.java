/*
 * Base for actions that work on an installation home directory: it keeps that path and lazily
 * builds and caches paths under it, leaving out the "etc" segment on Windows.
 */
package com.zaldetra.controlm.tools;

import com.zaldetra.controlm.tools.utils.OsHelper;

import java.io.File;

public abstract class EMAction implements Action {
	
	protected final String emhome;

	public EMAction(String emhome) {
		this.emhome = emhome;
	}
	
	private String etcPath;

	protected String etcPath() {
		if (etcPath == null) {
			etcPath = OsHelper.isWindows() ? "" : "etc" + File.separator;
		}

		return etcPath;
	}
	
	private String automationDesiredDownPath;

	protected String automationDesiredDownPath() {
		if (automationDesiredDownPath == null) {
			// On a non-Windows system with home /opt/em, this gives
			// /opt/em/etc/emweb/automation-api_desiredDown.
			automationDesiredDownPath = emhome + File.separator + etcPath() + "emweb" + File.separator + "automation-api_desiredDown";
		}
		return automationDesiredDownPath;
	}

}
