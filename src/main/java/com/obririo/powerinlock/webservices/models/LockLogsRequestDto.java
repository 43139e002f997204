/*
 * Collects LockLogDataDto entries into one request. The list starts empty, and getLockLogs returns
 * the field itself, so callers add entries to it directly.
 */
package com.obririo.powerinlock.webservices.models;

import java.util.ArrayList;
import java.util.List;

public class LockLogsRequestDto {

    private List<LockLogDataDto> lockLogs;

    public LockLogsRequestDto() {
        lockLogs = new ArrayList<>();
    }

    public List<LockLogDataDto> getLockLogs() {
        return lockLogs;
    }

    public void setLockLogs(List<LockLogDataDto> lockLogs) {
        this.lockLogs = lockLogs;
    }
}
