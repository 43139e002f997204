/*
 * A write-only request body that Gson turns into JSON with the keys "deviceId" and
 * "authorizationCode", so callers set both values before sending; neither has a getter.
 */
package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

/**
 * Authorizes this device with the code the user was given.
 */
public class DeviceAuthorizationRequestDto {

    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("authorizationCode")
    private String authorizationCode;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }
}
