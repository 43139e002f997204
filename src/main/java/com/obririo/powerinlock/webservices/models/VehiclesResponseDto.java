/*
 * Wraps a list of vehicles together with a notModified flag sent alongside it.
 */
package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class VehiclesResponseDto {
	
	@SerializedName("vehicles")
    private ArrayList<VehicleDto> vehicles;
	
	/**
	 * Boxed Boolean, so it is null when the key is missing; using it directly in an if test would
	 * throw NullPointerException on unboxing.
	 */
	@SerializedName("notModified")
	private Boolean notModified;
	
	public ArrayList<VehicleDto> getVehicles() {
		return vehicles;
	}
	
	public void setVehicles(ArrayList<VehicleDto> vehicles) {
		this.vehicles = vehicles;
	}

	public Boolean getNotModified() {
		return notModified;
	}

	public void setNotModified(Boolean notModified) {
		this.notModified = notModified;
	}
}
