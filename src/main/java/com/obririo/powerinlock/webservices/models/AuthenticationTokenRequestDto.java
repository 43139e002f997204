/*
 * Holds the username and password that Gson writes under the JSON names "username" and "password";
 * with setters only, other code can fill it but cannot read the fields back.
 */
package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

/**
 * Credentials posted to authorization/token.
 */
public class AuthenticationTokenRequestDto {

    @SerializedName("username")
    private String username;

    @SerializedName("password")
    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
