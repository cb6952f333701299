/*
 * Holds the log size and path from the Log section of the setup JSON and exposes them under
 * log.size and log.path; neither setter is Mandatory, so both values may stay null.
 */
package com.zaldetra.controlm.services.provision.server.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LogDetails implements Serializable{
	private static final long serialVersionUID = -6827314833608282351L;
	private Integer size;
	private String path;
	
	public LogDetails() {
		super();
	}

	@SilentFileField("log.size")
	public Integer getSize() {
		return size;
	}

	@JsonProperty("Size")
	public void setSize(Integer size) {
		this.size = size;
	}

	@SilentFileField("log.path")
	public String getPath() {
		return path;
	}

	@JsonProperty("FullPath")
	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String toString() {
		return String.format("size=%s, path=%s", 
				size,
				path);
	}
	
}
