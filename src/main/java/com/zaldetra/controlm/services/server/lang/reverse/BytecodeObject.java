/*
 * Wraps a name-to-value map and offers lookup by property name.
 */
package com.zaldetra.controlm.services.server.lang.reverse;

import java.util.Map;

/**
 * The named properties read back from an object's bytecode.
 */
public class BytecodeObject {
	private final Map<String, String> properties;

	public BytecodeObject(Map<String, String> properties) {
		this.properties = properties;
	}

	/**
	 * Returns null for a name that is not in the map. The map is held as passed, so later changes
	 * to it show here.
	 */
	public String getProperty(String name) {
		return properties.get(name);
	}
}
