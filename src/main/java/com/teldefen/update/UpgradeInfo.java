/*
 * Plain data holder for one upgrade record: name, description, versions, download and backup URLs,
 * expected MD5, and the integer force and mode values.
 */
package com.teldefen.update;

public class UpgradeInfo {
	private String name;
	private String description;
	private String customerInfo;
	private String softwareVersion;
	/**
	 * time has a setter but no getter, so it can be stored here but not read back through this
	 * class.
	 */
	private String time;
	private String hardwareVersion;
	private String url;
	private String backupUrl;
	private String md5;
	/**
	 * force and mode are 0 and the strings null until set; no range or format is checked.
	 */
	private int force;
	private int mode;
	private String fixedVersion;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCustomerInfo() {
		return customerInfo;
	}

	public void setCustomerInfo(String customerInfo) {
		this.customerInfo = customerInfo;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getBackupUrl() {
		return backupUrl;
	}

	public void setBackupUrl(String backupUrl) {
		this.backupUrl = backupUrl;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public int getForce() {
		return force;
	}

	public void setForce(int force) {
		this.force = force;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getFixedVersion() {
		return fixedVersion;
	}

	public void setFixedVersion(String fixedVersion) {
		this.fixedVersion = fixedVersion;
	}

}
