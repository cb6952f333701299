/*
 * Decides, from an object's bytecode properties, whether the object matches a custom type.
 */
package com.zaldetra.controlm.services.server.lang.type;

import com.zaldetra.controlm.services.server.lang.reverse.BytecodeObject;

public interface CustomTypeIdentifier {
	boolean isMatch(BytecodeObject bytecodeProperties);
}
