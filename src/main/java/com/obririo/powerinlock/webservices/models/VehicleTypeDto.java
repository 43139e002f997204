/*
 * Read-only, Serializable holder that Gson fills with a vehicle type's id and name, the same two
 * values VehicleType stores in its table.
 */
package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VehicleTypeDto implements Serializable {

    @SerializedName("vehicleTypeId")
    private int vehicleTypeId;

    @SerializedName("name")
    private String name;

    public int getVehicleTypeId() {
        return vehicleTypeId;
    }

    public String getName() {
        return name;
    }
}
