/*
 * Gson fills this read-only description of a lock from JSON: its id, name, serial number, device
 * key and the id of its vehicle.
 */
package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * vehicleId is null while the lock is assigned to no vehicle.
 */
public class LockDto implements Serializable {

    @SerializedName("lockId")
    private int lockId;

    @SerializedName("name")
    private String name;

    @SerializedName("serialNumber")
    private String serialNumber;

    @SerializedName("lockDeviceKey")
    private String lockDeviceKey;

    /**
     * Integer rather than int, so a JSON null or missing vehicleId stays null instead of becoming
     * 0.
     */
    @SerializedName("vehicleId")
    private Integer vehicleId;

    public int getLockId() {
        return lockId;
    }

    public String getName() {
        return name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getLockDeviceKey() {
        return lockDeviceKey;
    }

    public Integer getVehicleId() {
        return vehicleId;
    }
}
