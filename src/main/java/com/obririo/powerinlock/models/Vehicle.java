package com.obririo.powerinlock.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Persisted in the "vehicles" table; vehicleId is the primary key supplied by the web service.
 * The type and default location are stored by id only; the objects are set by
 * VehicleDtoMapper and stay null on a vehicle read from the database.
 */
@DatabaseTable(tableName = "vehicles")
public class Vehicle {
   @DatabaseField(id = true)
   private int vehicleId;
   @DatabaseField
   private String name;
   @DatabaseField
   private int vehicleTypeId;
   @DatabaseField
   private int defaultLocationId;

   private VehicleType vehicleType;
   private Location defaultLocation;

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

   public int getVehicleTypeId() {
      return vehicleTypeId;
   }

   public void setVehicleTypeId(int vehicleTypeId) {
      this.vehicleTypeId = vehicleTypeId;
   }

   public int getDefaultLocationId() {
      return defaultLocationId;
   }

   public void setDefaultLocationId(int defaultLocationId) {
      this.defaultLocationId = defaultLocationId;
   }

   public VehicleType getVehicleType() {
      return vehicleType;
   }

   public void setVehicleType(VehicleType vehicleType) {
      this.vehicleType = vehicleType;
   }

   public Location getDefaultLocation() {
      return defaultLocation;
   }

   public void setDefaultLocation(Location defaultLocation) {
      this.defaultLocation = defaultLocation;
   }
}
