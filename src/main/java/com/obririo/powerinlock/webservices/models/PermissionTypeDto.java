package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

/**
 * One permission of a role, such as "InitializeLock" or "ManualAuthorization".
 */
public class PermissionTypeDto {

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
