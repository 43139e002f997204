package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

/**
 * The app versions the web service asks for (checkVersion), as "major.minor.patch" text.
 */
public class VersionResponse {

    @SerializedName("minimumVersionAndroid")
    private String minimumVersionAndroid;

    @SerializedName("latestVersionAndroid")
    private String latestVersionAndroid;

    public String getMinimumVersionAndroid() {
        return minimumVersionAndroid;
    }

    public String getLatestVersionAndroid() {
        return latestVersionAndroid;
    }
}
