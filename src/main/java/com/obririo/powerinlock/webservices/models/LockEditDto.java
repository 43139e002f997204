/*
 * Request body that points a lock, by lockId, at a vehicle; vehicleId is an Integer so null can be
 * sent as well as an id.
 */
package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

public class LockEditDto {

    @SerializedName("lockId")
    private int lockId;

    @SerializedName("vehicleId")
    private Integer vehicleId;

    public void setLockId(int lockId) {
        this.lockId = lockId;
    }

    public void setVehicleId(Integer vehicleId) {
        this.vehicleId = vehicleId;
    }
}
