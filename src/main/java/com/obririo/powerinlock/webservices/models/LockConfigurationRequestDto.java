/*
 * Carries a lock's configuration to the web service as flat integer fields, each written under the
 * JSON key named by its Gson @SerializedName. The two-argument constructor reads every setting
 * from a LockConfiguration through getValue() and zeroes a timer whose feature is off. The
 * no-argument constructor and the setters let the fields be filled one by one instead.
 */
package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;
import com.obririo.powerinlock.bleservices.models.LockConfiguration;

public class LockConfigurationRequestDto {

    @SerializedName("lockId")
    private Integer lockId;

    @SerializedName("keyFobManagement")
    private Integer keyFobManagement;

    @SerializedName("rfKeyFob")
    private Integer rfKeyFob;

    @SerializedName("rfKeyPad")
    private Integer rfKeyPad;

    @SerializedName("hardwareControl")
    private Integer hardwareControl;

    @SerializedName("buzzer")
    private Integer buzzer;

    @SerializedName("autoLocking")
    private Integer autoLocking;

    @SerializedName("autoLockingTime")
    private Integer autoLockingTime;

    @SerializedName("autoRelocking")
    private Integer autoRelocking;

    @SerializedName("autoRelockingTime")
    private Integer autoRelockingTime;

    /**
     * Leaves every field null, and Gson omits null fields when serializing unless it is configured
     * otherwise.
     */
    public LockConfigurationRequestDto() {
    }

    /**
     * lockConfiguration and the result of each of its getters must be non-null, since every value
     * is taken through getValue(); lockId is stored as given.
     */
    public LockConfigurationRequestDto(Integer lockId, LockConfiguration lockConfiguration) {

        this.lockId = lockId;
        this.keyFobManagement = lockConfiguration.getKeyFobManagement().getValue();
        this.rfKeyFob = lockConfiguration.getRfKeyFob().getValue();
        this.rfKeyPad = lockConfiguration.getRfKeyPad().getValue();
        this.hardwareControl = lockConfiguration.getHardwareControl().getValue();
        this.buzzer = lockConfiguration.getBuzzerStatus().getValue();

        this.autoLocking = lockConfiguration.getAutolocking().getValue();
        this.autoLockingTime = lockConfiguration.getAutolockTime().getValue();
        // A disabled auto-lock always sends time 0. For example, autoLocking 0 with a stored time
        // of 30 gives autoLockingTime 0, while autoLocking 1 keeps 30.
        if (autoLocking == 0) {
            autoLockingTime = 0;
        }

        this.autoRelocking = lockConfiguration.getAutoRelocking().getValue();
        this.autoRelockingTime = lockConfiguration.getAutoRelockingTime().getValue();

        // Relocking follows the same rule: the relock time is sent only when autoRelocking is
        // nonzero, and otherwise it becomes 0.
        if (autoRelocking == 0) {
            autoRelockingTime = 0;
        }
    }

    public Integer getLockId() {
        return lockId;
    }

    public void setLockId(Integer lockId) {
        this.lockId = lockId;
    }

    public Integer getAutoLocking() {
        return autoLocking;
    }

    public void setAutoLocking(Integer autoLocking) {
        this.autoLocking = autoLocking;
    }

    public Integer getHardwareControl() {
        return hardwareControl;
    }

    public void setHardwareControl(Integer hardwareControl) {
        this.hardwareControl = hardwareControl;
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

    public Integer getAutoLockingTime() {
        return autoLockingTime;
    }

    /**
     * Setters apply no check, so a time set here stays even when auto-locking is 0, unlike in the
     * converting constructor.
     */
    public void setAutoLockingTime(Integer autoLockingTime) {
        this.autoLockingTime = autoLockingTime;
    }
}
