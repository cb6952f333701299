package com.zaldetra.controlm.tools;

/**
 * Simple command action interface. Implemented by different action classes.
 */
public interface Action {
	
	/**
	 * Actually invokes action.
	 * @throws Exception
	 */
	void invoke() throws Exception;
}
