/*
 * Describes one vehicle through its id, name, type, default location and the locks listed under
 * it. Implementing Serializable lets it be written with Java serialization. That works only if
 * VehicleTypeDto, LocationDto and LockDto are serializable too, because a non-null field of any
 * other type makes writing fail with NotSerializableException.
 */
package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class VehicleDto implements Serializable {
	
	@SerializedName("vehicleId")
	private int vehicleId;

	@SerializedName("name")
	private String name;
	
	@SerializedName("vehicleType")
	private VehicleTypeDto vehicleType;
	
	@SerializedName("defaultLocation")
	private LocationDto defaultLocation;
	
	/**
	 * ArrayList is serializable itself, so the list adds no requirement beyond its LockDto
	 * elements.
	 */
	@SerializedName("locks")
    private ArrayList<LockDto> locks;

	public int getVehicleId() {
		return vehicleId;
	}

	public void setVehicleId(int vehicleId) {
		this.vehicleId = vehicleId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public VehicleTypeDto getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(VehicleTypeDto vehicleType) {
		this.vehicleType = vehicleType;
	}

	public LocationDto getDefaultLocation() {
		return defaultLocation;
	}

	public void setDefaultLocation(LocationDto defaultLocation) {
		this.defaultLocation = defaultLocation;
	}

	public ArrayList<LockDto> getLocks() {
		return locks;
	}

	public void setLocks(ArrayList<LockDto> locks) {
		this.locks = locks;
	}
}
