/*
 * Pairs a lock id with one block of log data held as a string; lockId is a primitive, so it reads
 * 0 until set.
 */
package com.obririo.powerinlock.webservices.models;

public class LockLogDataDto {

    private int lockId;
    private String logData;

    public int getLockId() {
        return lockId;
    }

    public void setLockId(int lockId) {
        this.lockId = lockId;
    }

    public String getLogData() {
        return logData;
    }

    public void setLogData(String logData) {
        this.logData = logData;
    }
}
