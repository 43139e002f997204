/*
 * Carries a lock's serial number and an integer initialization status under the JSON keys given by
 * @SerializedName.
 */
package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

public class LockInitializationStatusEditDto {
    /**
     * This is a primitive int, so an unset status is sent as 0 and never omitted.
     */
    @SerializedName("initializationStatus")
    private int initializationStatus;

    @SerializedName("serialNumber")
    private String serialNumber;

    public int getInitializationStatus() {
        return initializationStatus;
    }

    public void setInitializationStatus(int initializationStatus) {
        this.initializationStatus = initializationStatus;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
