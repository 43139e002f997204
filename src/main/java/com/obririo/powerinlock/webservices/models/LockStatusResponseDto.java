/*
 * Carries one lock status record as received, with every number boxed as Integer, so a key missing
 * from the payload stays null instead of becoming 0. The record can nest an earlier status through
 * previousLockStatus, which has the same type. One response may therefore hold a chain of records
 * that ends where previousLockStatus is null. Timestamp and status type stay raw strings and are
 * not parsed here.
 */
package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

public class LockStatusResponseDto {

    @SerializedName("lockStatusId")
    private Integer lockStatusId;

    @SerializedName("lockStatusType")
    private String lockStatusType;

    @SerializedName("lockId")
    private Integer lockId;

    @SerializedName("timestamp")
    private String timestamp;

    /**
     * The status fields from door through hardwareControl match those in LockStatusRequestDto but
     * are Integer values. Each getter may return null, and unboxing that into an int throws
     * NullPointerException.
     */
    @SerializedName("door")
    private Integer door;

    @SerializedName("lockPin")
    private Integer lockPin;

    @SerializedName("unlockPin")
    private Integer unlockPin;

    @SerializedName("motor")
    private Integer motor;

    @SerializedName("commandBusy")
    private Integer commandBusy;

    @SerializedName("autoLocking")
    private Integer autoLocking;

    @SerializedName("autoRelocking")
    private Integer autoRelocking;

    /**
     * Read from the key autoLockingTime, while LockStatusRequestDto writes autoLockTime; the
     * relocking key is the same in both classes.
     */
    @SerializedName("autoLockingTime")
    private Integer autoLockingTime;

    @SerializedName("autoRelockingTime")
    private Integer autoRelockingTime;

    @SerializedName("buzzer")
    private Integer buzzer;

    @SerializedName("hardwareControl")
    private Integer hardwareControl;

    /**
     * Recursive link to an earlier record of the same shape. Its own previousLockStatus may be set
     * too, so any walk down the chain must stop at null.
     */
    @SerializedName("previousLockStatus")
    private LockStatusResponseDto previousLockStatus;

    public Integer getLockStatusId() {
        return lockStatusId;
    }

    public void setLockStatusId(Integer lockStatusId) {
        this.lockStatusId = lockStatusId;
    }

    /**
     * Kept as the string received; nothing here checks it against a fixed set of values.
     */
    public String getLockStatusType() {
        return lockStatusType;
    }

    public void setLockStatusType(String lockStatusType) {
        this.lockStatusType = lockStatusType;
    }

    public Integer getLockId() {
        return lockId;
    }

    public void setLockId(Integer lockId) {
        this.lockId = lockId;
    }

    /**
     * Returned exactly as received; any date parsing is left to the caller.
     */
    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getDoor() {
        return door;
    }

    public void setDoor(Integer door) {
        this.door = door;
    }

    public Integer getLockPin() {
        return lockPin;
    }

    public void setLockPin(Integer lockPin) {
        this.lockPin = lockPin;
    }

    public Integer getUnlockPin() {
        return unlockPin;
    }

    public void setUnlockPin(Integer unlockPin) {
        this.unlockPin = unlockPin;
    }

    public Integer getMotor() {
        return motor;
    }

    public void setMotor(Integer motor) {
        this.motor = motor;
    }

    public Integer getCommandBusy() {
        return commandBusy;
    }

    public void setCommandBusy(Integer commandBusy) {
        this.commandBusy = commandBusy;
    }

    public Integer getAutoLocking() {
        return autoLocking;
    }

    public void setAutoLocking(Integer autoLocking) {
        this.autoLocking = autoLocking;
    }

    public Integer getAutoRelocking() {
        return autoRelocking;
    }

    public void setAutoRelocking(Integer autoRelocking) {
        this.autoRelocking = autoRelocking;
    }

    public Integer getAutoLockingTime() {
        return autoLockingTime;
    }

    public void setAutoLockingTime(Integer autoLockingTime) {
        this.autoLockingTime = autoLockingTime;
    }

    public Integer getAutoRelockingTime() {
        return autoRelockingTime;
    }

    public void setAutoRelockingTime(Integer autoRelockingTime) {
        this.autoRelockingTime = autoRelockingTime;
    }

    public Integer getBuzzer() {
        return buzzer;
    }

    public void setBuzzer(Integer buzzer) {
        this.buzzer = buzzer;
    }

    public Integer getHardwareControl() {
        return hardwareControl;
    }

    public void setHardwareControl(Integer hardwareControl) {
        this.hardwareControl = hardwareControl;
    }

    /**
     * Returns null when no earlier record was present, which marks the end of the chain.
     */
    public LockStatusResponseDto getPreviousLockStatus() {
        return previousLockStatus;
    }

    public void setPreviousLockStatus(LockStatusResponseDto previousLockStatus) {
        this.previousLockStatus = previousLockStatus;
    }
}
