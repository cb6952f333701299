/*
 * An immutable carrier for one interpreter message: its id, text, context path and position in the
 * source.
 */
package com.zaldetra.controlm.services.server.lang;

import com.fasterxml.jackson.core.JsonLocation;

/**
 * One message of the code interpreter, with the place in the source it refers to.
 */
public class InterpretMessage {
	private final String id;
	private final String message;
	private final String contextPath;
	/**
	 * Jackson's JsonLocation, which holds the line and column in the parsed JSON text that the
	 * message points at. It is set once in the constructor and never changed.
	 */
	private final JsonLocation location;

	public InterpretMessage(String id, String message, String contextPath, JsonLocation location) {
		this.id = id;
		this.message = message;
		this.contextPath = contextPath;
		this.location = location;
	}

	public String getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public String getContextPath() {
		return contextPath;
	}

	public JsonLocation getLocation() {
		return location;
	}
}
