/*
 * Receives the transaction authorization code. The JSON key is the short tac, while the Java field
 * and its accessors use the full name.
 */
package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

public class TransactionAuthorizationCodeResponseDto {
	
	@SerializedName("tac")
	private String transactionAuthorizationCode;

	public String getTransactionAuthorizationCode() {
		return transactionAuthorizationCode;
	}

	public void setTransactionAuthorizationCode(String transactionAuthorizationCode) {
		this.transactionAuthorizationCode = transactionAuthorizationCode;
	}

}
