/*
 * Holds an auth token and a device GUID together; both are set in the constructor and can be
 * replaced through setters, with no checks on null or empty values.
 */
package com.obririo.powerinlock.webservices.models;

public class AuthenticationDetails
{
    private String authToken;
    private String deviceGuid;

    public AuthenticationDetails(String authToken, String deviceGuid)
    {
        this.authToken = authToken;
        this.deviceGuid = deviceGuid;
    }

    public String getDeviceGuid() {
        return deviceGuid;
    }

    public void setDeviceGuid(String deviceGuid) {
        this.deviceGuid = deviceGuid;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
