/*
 * Carries the device id and a readable device name, set through setters only and written by Gson
 * under "deviceId" and "deviceName".
 */
package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

/**
 * Asks the web service to authorize this device.
 */
public class RequestDeviceAuthorizationRequestDto {

    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("deviceName")
    private String deviceName;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
