/*
 * A checked exception that bundles the interpreter's messages so the caller can report them.
 */
package com.zaldetra.controlm.services.server.lang;

import java.util.List;

/**
 * Thrown when code cannot be interpreted; carries every message found.
 */
public class CodeInterpretException extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * Stored as passed, not copied. getMessage of the exception itself returns null because no
	 * text reaches the superclass.
	 */
	private final List<InterpretMessage> msgs;

	public CodeInterpretException(List<InterpretMessage> msgs) {
		this.msgs = msgs;
	}

	public List<InterpretMessage> getMsgs() {
		return msgs;
	}
}
