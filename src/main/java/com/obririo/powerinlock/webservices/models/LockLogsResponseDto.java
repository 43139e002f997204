/*
 * Wraps a list of lock log entries; the getter returns the stored list itself, not a copy.
 */
package com.obririo.powerinlock.webservices.models;

import java.util.ArrayList;

public class LockLogsResponseDto {
	
	@SuppressWarnings("unused")
	private ArrayList<LockLogDto> lockLogs;

	public ArrayList<LockLogDto> getLockLogs() {
		return lockLogs;
	}

	@SuppressWarnings("unused")
	public void setLockLogs(ArrayList<LockLogDto> lockLogs) {
		this.lockLogs = lockLogs;
	}
}
