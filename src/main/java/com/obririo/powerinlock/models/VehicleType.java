package com.obririo.powerinlock.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Persisted in the "vehicletypes" table; vehicleTypeId is the primary key supplied by the web
 * service.
 */
@DatabaseTable(tableName = "vehicletypes")
public class VehicleType {
   @DatabaseField(id = true)
   private int vehicleTypeId;
   @DatabaseField
   private String name;

   public int getVehicleTypeId() {
      return vehicleTypeId;
   }

   public void setVehicleTypeId(int vehicleTypeId) {
      this.vehicleTypeId = vehicleTypeId;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
