/*
 * Receives a stored lock configuration from the web service, with Gson filling each field from the
 * JSON key named in its @SerializedName. Besides the settings the request sends, it carries a
 * configuration id and a timestamp. It may nest another instance under previousLockConfiguration,
 * so one response can hold a chain of earlier configurations.
 */
package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

public class LockConfigurationResponseDto {

    /**
     * Every field is a boxed type, so a key missing from the JSON leaves null rather than 0;
     * callers must check before unboxing.
     */
    @SerializedName("lockConfigurationId")
    private Integer lockConfigurationId;

    @SerializedName("lockId")
    private Integer lockId;

    /**
     * Kept as the raw string from the JSON, with no parsing or time-zone handling here.
     */
    @SerializedName("timestamp")
    private String timestamp;

    @SerializedName("autoLocking")
    private Integer autoLocking;

    /**
     * Holds whatever the server returns; this side does not zero the time against autoLocking.
     */
    @SerializedName("autoLockingTime")
    private Integer autoLockingTime;

    @SerializedName("autoRelocking")
    private Integer autoRelocking;

    @SerializedName("autoRelockingTime")
    private Integer autoRelockingTime;

    @SerializedName("rfKeyFob")
    private Integer rfKeyFob;

    @SerializedName("rfKeyPad")
    private Integer rfKeyPad;

    @SerializedName("keyFobManagement")
    private Integer keyFobManagement;

    @SerializedName("buzzer")
    private Integer buzzer;

    @SerializedName("hardwareControl")
    private Integer hardwareControl;

    /**
     * This field has the enclosing class's own type, so Gson reads nested objects recursively. The
     * chain ends at the first instance whose field is null, so current -> previous -> null gives
     * two configurations.
     */
    @SerializedName("previousLockConfiguration")
    private LockConfigurationResponseDto previousLockConfiguration;

    public Integer getLockConfigurationId() {
        return lockConfigurationId;
    }

    public void setLockConfigurationId(Integer lockConfigurationId) {
        this.lockConfigurationId = lockConfigurationId;
    }

    public Integer getLockId() {
        return lockId;
    }

    public void setLockId(Integer lockId) {
        this.lockId = lockId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getAutoLocking() {
        return autoLocking;
    }

    public void setAutoLocking(Integer autoLocking) {
        this.autoLocking = autoLocking;
    }

    public Integer getAutoLockingTime() {
        return autoLockingTime;
    }

    public void setAutoLockingTime(Integer autoLockingTime) {
        this.autoLockingTime = autoLockingTime;
    }

    public Integer getAutoRelocking() {
        return autoRelocking;
    }

    public void setAutoRelocking(Integer autoRelocking) {
        this.autoRelocking = autoRelocking;
    }

    public Integer getAutoRelockingTime() {
        return autoRelockingTime;
    }

    public void setAutoRelockingTime(Integer autoRelockingTime) {
        this.autoRelockingTime = autoRelockingTime;
    }

    public Integer getRfKeyFob() {
        return rfKeyFob;
    }

    public void setRfKeyFob(Integer rfKeyFob) {
        this.rfKeyFob = rfKeyFob;
    }

    public Integer getRfKeyPad() {
        return rfKeyPad;
    }

    public void setRfKeyPad(Integer rfKeyPad) {
        this.rfKeyPad = rfKeyPad;
    }

    public Integer getKeyFobManagement() {
        return keyFobManagement;
    }

    public void setKeyFobManagement(Integer keyFobManagement) {
        this.keyFobManagement = keyFobManagement;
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
     * Returns only the next older link; walking the whole history means calling this repeatedly
     * until it returns null.
     */
    public LockConfigurationResponseDto getPreviousLockConfiguration() {
        return previousLockConfiguration;
    }

    public void setPreviousLockConfiguration(LockConfigurationResponseDto previousLockConfiguration) {
        this.previousLockConfiguration = previousLockConfiguration;
    }
}
