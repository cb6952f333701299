/*
 * Holds the primary server's database type, installation type and host name, read from the
 * Database, Installation and Hostname keys and exposed under primary.* SilentFileField keys. It
 * declares no constructor, so instances are created through the implicit no-argument one.
 */
package com.zaldetra.controlm.services.provision.server.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class PrimaryServerDetails implements Serializable {
	private static final long serialVersionUID = 2009251881135994515L;
	private String Database;
	private String Installation;
	private String Hostname;

	@SilentFileField("primary.db.server.type")
	public String getDatabase() {
		return Database;
	}

	@JsonProperty("Database")
	public void setDatabase(String database) {
		Database = database;
	}

	@SilentFileField("primary.install.type")
	public String getInstallation() {
		return Installation;
	}

	@JsonProperty("Installation")
	public void setInstallation(String installation) {
		Installation = installation;
	}

	@SilentFileField("primary.hostname")
	public String getHostname() {
		return Hostname;
	}

	@JsonProperty("Hostname")
	public void setHostname(String hostname) {
		Hostname = hostname;
	}

}
