/*
 * String-to-string map, so Jackson can bind an install-defaults JSON object with arbitrary keys.
 */
package com.zaldetra.controlm.services.provision.descriptor;

import java.util.HashMap;

public class ComponentInstalDefaultValuesDescriptor extends HashMap<String, String> {

	private static final long serialVersionUID = 342208596368809650L;

}
