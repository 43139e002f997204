package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

/**
 * The issued token and its expiry, as "yyyy-MM-dd HH:mm:ss" text.
 */
public class AuthenticationTokenResponseDto {

    @SerializedName("authenticationToken")
    private String authenticationToken;

    @SerializedName("expires")
    private String expires;

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public String getExpires() {
        return expires;
    }
}
