/*
 * Holds system-wide settings read from a configuration payload: two flags, two screen timeouts, a
 * version string and a phone number. The flags and timeouts are primitives, so a missing key
 * leaves them false or 0 rather than null. The two strings stay null when missing.
 */
package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

public class SystemConfigurationResponseDto {
	
	/**
	 * Reads false both when the payload sends false and when it leaves the key out.
	 */
	@SerializedName("manualDeviceAuthorization")
    private boolean manualDeviceAuthorization;
	
	@SerializedName("allowOfflineTransactions")
    private boolean allowOfflineTransactions;
	
	@SerializedName("systemVersion")
    private String systemVersion;
	
	/**
	 * A value of 0 can mean either an explicit zero or a missing key, because an int cannot hold
	 * null.
	 */
	@SerializedName("lockScreenTimeout")
    private int lockScreenTimeout;

	@SerializedName("manualAuthorizationScreenTimeout")
	private int manualAuthorizationScreenTimeout;
	
	/**
	 * Kept as a plain string with no format check.
	 */
	@SerializedName("phoneNumber")
    private String phoneNumber;

	public boolean getManualDeviceAuthorization() {
		return manualDeviceAuthorization;
	}

	public void setManualDeviceAuthorization(boolean manualDeviceAuthorization) {
		this.manualDeviceAuthorization = manualDeviceAuthorization;
	}
	
	public boolean getAllowOfflineTransactions() {
		return allowOfflineTransactions;
	}

	public void setAllowOfflineTransactions(boolean allowOfflineTransactions) {
		this.allowOfflineTransactions = allowOfflineTransactions;
	}

	public String getSystemVersion() {
		return systemVersion;
	}

	public void setSystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
	}
	
	public int getLockScreenTimeout() {
		return lockScreenTimeout;
	}

	public void setLockScreenTimeout(int lockScreenTimeout) {
		this.lockScreenTimeout = lockScreenTimeout;
	}
	
	public int getManualAuthorizationScreenTimeout() {
		return manualAuthorizationScreenTimeout;
	}

	public void setManualAuthorizationScreenTimeout(
			int manualAuthorizationScreenTimeout) {
		this.manualAuthorizationScreenTimeout = manualAuthorizationScreenTimeout;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
