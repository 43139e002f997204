/*
 * Gson fills this read-only holder with the user's id, username, first and last name and the list
 * of roles, whose permissions are described by PermissionTypeDto.
 */
package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The logged-in user (users/me), also the user named on a lock event.
 */
public class UserDto {

    @SerializedName("userId")
    private int userId;

    @SerializedName("username")
    private String username;

    @SerializedName("firstName")
    private String firstName;

    @SerializedName("lastName")
    private String lastName;

    /**
     * Null when the JSON carries no "roles" key, since the field is left as Gson found it.
     */
    @SerializedName("roles")
    private List<RoleDto> roles;

    public int getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public List<RoleDto> getRoles() {
        return roles;
    }
}
