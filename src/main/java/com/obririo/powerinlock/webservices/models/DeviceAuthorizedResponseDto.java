package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

/**
 * Whether this device (sent in the X-PIL-DeviceId header) is authorized.
 */
public class DeviceAuthorizedResponseDto {

    @SerializedName("authorized")
    private boolean authorized;

    public boolean isAuthorized() {
        return authorized;
    }
}
