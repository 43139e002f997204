/*
 * Carries a tacToken and the serial number of the target lock as two string keys;
 * TransactionAuthorizationCodeResponseDto is the matching response.
 */
package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

public class TransactionAuthorizationCodeRequestDto {

	@SerializedName("tacToken")
	private String tacToken;
	
	@SerializedName("lockSerialNumber")
	private String lockSerialNumber;
	
	public String getTacToken() {
		return tacToken;
	}

	public void setTacToken(String tacToken) {
		this.tacToken = tacToken;
	}
	
	public String getLockSerialNumber() {
		return lockSerialNumber;
	}

	public void setLockSerialNumber(String lockSerialNumber) {
		this.lockSerialNumber = lockSerialNumber;
	}
}
