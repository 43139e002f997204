/*
 * Wraps the list of locks read from the locks key; the list is null when that key is missing.
 */
package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LocksResponseDto {
		
	@SerializedName("locks")
    private ArrayList<LockDto> locks;
	
	public ArrayList<LockDto> getLocks() {
		return locks;
	}
	
	public void setLocks(ArrayList<LockDto> locks) {
		this.locks = locks;
	}
}
