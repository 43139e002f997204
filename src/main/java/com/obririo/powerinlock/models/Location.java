package com.obririo.powerinlock.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Persisted in the "locations" table; locationId is the primary key supplied by the web service.
 */
@DatabaseTable(tableName = "locations")
public class Location {
   @DatabaseField(id = true)
   private int locationId;
   @DatabaseField
   private String name;

   public int getLocationId() {
      return locationId;
   }

   public void setLocationId(int locationId) {
      this.locationId = locationId;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
