package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of a lock's event history (lockevents). The event type travels as its LockEventType
 * code; a status event carries lockStatusId, a configuration event lockConfigurationId.
 */
public class LockEventDto {

    @SerializedName("lockEventType")
    private int lockEventType;

    @SerializedName("timestamp")
    private String timestamp;

    @SerializedName("user")
    private UserDto user;

    @SerializedName("lockStatusId")
    private Integer lockStatusId;

    @SerializedName("lockConfigurationId")
    private Integer lockConfigurationId;

    /**
     * Null for a code with no LockEventType.
     */
    public LockEventType getLockEventType() {
        return LockEventType.fromInt(lockEventType);
    }

    public String getTimestamp() {
        return timestamp;
    }

    public UserDto getUser() {
        return user;
    }

    public Integer getLockStatusId() {
        return lockStatusId;
    }

    public Integer getLockConfigurationId() {
        return lockConfigurationId;
    }
}
