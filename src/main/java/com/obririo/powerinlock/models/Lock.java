/*
 * Maps one row of the ORMLite table "locks": a lock's id, name, serial number, device key and the
 * vehicle it belongs to, each exposed through plain getters and setters.
 */
package com.obririo.powerinlock.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "locks")
public class Lock {
   /**
    * id = true makes this the primary key, and ORMLite does not generate it. Callers must set it,
    * and two locks given the same id refer to the same row.
    */
   @DatabaseField(id = true)
   private int lockId;
   @DatabaseField
   private String name;
   @DatabaseField
   private String serialNumber;
   @DatabaseField
   private String lockDeviceKey;
   /**
    * Stored as a column holding the Vehicle's id. Without foreignAutoRefresh, a Lock read back
    * from the table gets a Vehicle whose id is the only field filled in.
    */
   @DatabaseField(foreign = true)
   private Vehicle vehicle;

   public int getLockId() {
      return lockId;
   }

   public void setLockId(int lockId) {
      this.lockId = lockId;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getSerialNumber() {
      return serialNumber;
   }

   public void setSerialNumber(String serialNumber) {
      this.serialNumber = serialNumber;
   }

   public String getLockDeviceKey() {
      return lockDeviceKey;
   }

   public void setLockDeviceKey(String lockDeviceKey) {
      this.lockDeviceKey = lockDeviceKey;
   }

   public Vehicle getVehicle() {
      return vehicle;
   }

   public void setVehicle(Vehicle vehicle) {
      this.vehicle = vehicle;
   }
}
