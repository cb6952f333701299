/*
 * Database connection and sizing settings read from the Database section of the setup JSON; each
 * setter names its JSON key and each getter carries a db.* SilentFileField key. Vendor, host,
 * owner login and owner password are Mandatory in every mode, while the admin login and password
 * are Mandatory only for New installations. Numeric and flag values use Integer and Boolean, so a
 * key missing from the input leaves null rather than 0 or false.
 */
package com.zaldetra.controlm.services.provision.server.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class DatabaseDetails implements Serializable{
	private static final long serialVersionUID = -4499793516797085032L;
	private String vendor;
	private String instanceName;
	private String host;
	/**
	 * Not marked Mandatory, so a missing Port key leaves this null.
	 */
	private Integer port;
	/**
	 * Admin credentials are required only in New mode; in Rehydrate mode they may be absent and
	 * stay null.
	 */
	private String adminUser;
	private String adminPassword;
	private String user;
	private String password;
	private String size;
	/**
	 * Read from the TablespaceSize key and exposed under db.table.size; tablespaceName below maps
	 * the TablespaceName key to db.table.name in the same way.
	 */
	private Integer tableSize;
	private String tablespaceName;
	/**
	 * The JSON key is Databasename with a lower-case n, and it must appear in the input exactly as
	 * written.
	 */
	private String dbName;
	/**
	 * Read from the CJK key; getIsCjk returns the wrapper, so callers must handle null when the
	 * key is absent.
	 */
	private Boolean isCjk;
	private String fullPath;
	
	public DatabaseDetails() {
		super();
	}

	@SilentFileField("db.vendor")
	public String getVendor() {
		return vendor;
	}

	@Mandatory(mode=EModeInstallation.AllModes)
	@JsonProperty("Vendor")
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	@SilentFileField("db.instance.name")
	public String getInstanceName() {
		return instanceName;
	}

	@JsonProperty("InstanceName")
	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	@SilentFileField("db.host")
	public String getHost() {
		return host;
	}

	@Mandatory(mode=EModeInstallation.AllModes)
	@JsonProperty("Host")
	public void setHost(String host) {
		this.host = host;
	}

	@SilentFileField("db.port")
	public Integer getPort() {
		return port;
	}

	@JsonProperty("Port")
	public void setPort(Integer port) {
		this.port = port;
	}

	@SilentFileField("db.admin.login")
	public String getAdminUser() {
		return adminUser;
	}

	@JsonProperty("AdminLogin")
	@Mandatory(mode=EModeInstallation.New)
	public void setAdminUser(String adminUser) {
		this.adminUser = adminUser;
	}

	@SilentFileField("db.admin.password")
	public String getAdminPassword() {
		return adminPassword;
	}

	@Mandatory(mode=EModeInstallation.New)
	@JsonProperty("AdminPassword")
	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	@SilentFileField("db.owner.user")
	public String getUser() {
		return user;
	}

	@Mandatory(mode=EModeInstallation.AllModes)
	@JsonProperty("OwnerLogin")
	public void setUser(String user) {
		this.user = user;
	}

	@SilentFileField("db.owner.password")
	public String getPassword() {
		return password;
	}

	
	@JsonProperty("OwnerPassword")
	@Mandatory(mode=EModeInstallation.AllModes)
	public void setPassword(String password) {
		this.password = password;
	}

	@SilentFileField("db.size")
	public String getSize() {
		return size;
	}

	@JsonProperty("Size")
	public void setSize(String size) {
		this.size = size;
	}

	@SilentFileField("db.table.size")
	public Integer getTableSize() {
		return tableSize;
	}

	@JsonProperty("TablespaceSize")
	public void setTableSize(Integer tableSize) {
		this.tableSize = tableSize;
	}

	@SilentFileField("db.table.name")
	public String getTablespaceName() {
		return tablespaceName;
	}

	@JsonProperty("TablespaceName")
	public void setTablespaceName(String tablespaceName) {
		this.tablespaceName = tablespaceName;
	}

	@SilentFileField("db.name")
	public String getDbName() {
		return dbName;
	}

	@JsonProperty("Databasename")
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	@SilentFileField("db.is.cjk")
	public Boolean getIsCjk() {
		return isCjk;
	}

	@JsonProperty("CJK")
	public void setIsCjk(Boolean isCjk) {
		this.isCjk = isCjk;
	}

	@SilentFileField("db.full.path")
	public String getFullPath() {
		return fullPath;
	}

	@JsonProperty("FullPathName")
	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	/**
	 * Null fields print as the text null; the masks replace only non-null passwords, so an unset
	 * password also shows as null.
	 */
	@Override
	public String toString() {
		// Passwords are masked so they never end up in logs
		return String.format("vendor=%s, instanceName=%s, host=%s, port=%s, admin user=%s, admin pass=%s, user=%s, pass=%s, size=%s, table size=%s, table name=%s, db name=%s, isCjk=%s, fullpath=%s", 
				vendor,
				instanceName,
				host,
				port,
				adminUser,
				adminPassword != null ? "****" : null,
				user,
				password != null ? "****" : null,
				size,
				tableSize,
				tablespaceName,
				dbName,
				isCjk,
				fullPath);
	}
	
}
