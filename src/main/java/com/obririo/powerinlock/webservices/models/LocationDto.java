/*
 * Gson fills this read-only holder with a location's id and name, and LocationDtoMapper copies
 * both into a Location; being Serializable lets it go into a Bundle.
 */
package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LocationDto implements Serializable {

    @SerializedName("locationId")
    private int locationId;

    @SerializedName("name")
    private String name;

    public int getLocationId() {
        return locationId;
    }

    public String getName() {
        return name;
    }
}
