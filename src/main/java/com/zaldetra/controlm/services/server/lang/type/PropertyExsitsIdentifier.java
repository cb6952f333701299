/*
 * Reports a match when at least one of the configured property names has a non-null, non-empty
 * value on the bytecode object, stopping at the first such property.
 */
package com.zaldetra.controlm.services.server.lang.type;

import com.zaldetra.controlm.services.server.lang.reverse.BytecodeObject;

public class PropertyExsitsIdentifier implements CustomTypeIdentifier {

	private String[] propertyNames;
	
	protected PropertyExsitsIdentifier(String[] propertyNames){
		this.propertyNames = propertyNames;
	}
	
	@Override
	public boolean isMatch(BytecodeObject bytecodeProperties) {
		// With an empty name array nothing is checked and the result is false.
		for(String prop:propertyNames){
			String value = bytecodeProperties.getProperty(prop);
			if(value!=null && (!value.isEmpty())){
				return true;
			}
		}
		return false;
	}

}
