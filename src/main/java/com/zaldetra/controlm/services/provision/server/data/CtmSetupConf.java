/*
 * Top-level setup document that gathers the general installation settings together with nested
 * database, log, server-configuration and primary-server sections, each bound to a JSON key
 * through JsonProperty. The scalar getters carry SilentFileField keys; the getters for the nested
 * sections carry none, and those section classes tag their own getters instead. Mandatory marks
 * what must be present: install type, name and database in every mode, the Configuration section
 * only for New, and the PrimaryServer section only for Rehydrate.
 */
package com.zaldetra.controlm.services.provision.server.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class CtmSetupConf implements Serializable {

	private static final long serialVersionUID = -7795671622587045090L;
	private String javaHome;
	private String installType;
	private String ctmName;
	private String installPath;
	/**
	 * Required in every mode; a missing Database key leaves this null.
	 */
	private DatabaseDetails databaseDetails;
	private LogDetails logDetails;
	private CtmConfiguration ctmConf;
	private PrimaryServerDetails primaryServerDetails;
	
	public CtmSetupConf() {
		super();
	}

	@SilentFileField("java.home")
	public String getJavaHome() {
		return javaHome;
	}

	@JsonProperty("JavaHome")
	public void setJavaHome(String javaHome) {
		this.javaHome = javaHome;
	}

	@SilentFileField("general.installation.type")
	public String getInstallType() {
		return installType;
	}

	@Mandatory(mode=EModeInstallation.AllModes)
	@JsonProperty("Installation")
	public void setInstallType(String installType) {
		this.installType = installType;
	}

	@SilentFileField("general.ctm.name")
	public String getCtmName() {
		return ctmName;
	}

	@Mandatory(mode=EModeInstallation.AllModes)
	@JsonProperty("ControlMName")
	public void setCtmName(String ctmName) {
		this.ctmName = ctmName;
	}

	@SilentFileField("general.wins.install.path")
	public String getInstallPath() {
		return installPath;
	}

	@JsonProperty("InstallPath")
	public void setInstallPath(String installPath) {
		this.installPath = installPath;
	}

	public DatabaseDetails getDatabaseDetails() {
		return databaseDetails;
	}
	
	@Mandatory(mode=EModeInstallation.AllModes)
	@JsonProperty("Database")
	public void setDatabaseDetails(DatabaseDetails databaseDetails) {
		this.databaseDetails = databaseDetails;
	}

	public LogDetails getLogDetails() {
		return logDetails;
	}
	
	@JsonProperty("Log")
	public void setLogDetails(LogDetails logDetails) {
		this.logDetails = logDetails;
	}
	 
	public CtmConfiguration getCtmConf() {
		return ctmConf;
	}

	@Mandatory(mode=EModeInstallation.New)
	@JsonProperty("Configuration")
	public void setCtmConf(CtmConfiguration ctmConf) {
		this.ctmConf = ctmConf;
	}
	
	/**
	 * Bound from the PrimaryServer key; unlike the other properties, both JsonProperty and
	 * Mandatory sit on this getter rather than on the setter.
	 */
	@Mandatory(mode=EModeInstallation.Rehydrate)
	@JsonProperty("PrimaryServer")
	public PrimaryServerDetails getPrimaryServerDetails() {
		return primaryServerDetails;
	}

	public void setPrimaryServerDetails(PrimaryServerDetails primaryServerDetails) {
		this.primaryServerDetails = primaryServerDetails;
	}

	@Override
	public String toString() {
		// Nested sections print through their own toString, so database passwords come out masked
		// and a null section prints as null.
		return String.format("javaHome=%s, installType=%s, ctmName=%s, install path=%s, databse details=%s, log details=%s, general configuration=%s", 
				javaHome,
				installType,
				ctmName,
				installPath,
				databaseDetails,
				logDetails,
				ctmConf);
	}
}
