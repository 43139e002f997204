package com.obririo.powerinlock.models;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One row of a vehicle list: the vehicle and the locks of it found in range, keyed by serial
 * number in the order they were found.
 */
public class VehicleListItem {
   private int vehicleId;
   private String name;
   /**
    * Position of the row in its adapter, set by the adapter when the item is added.
    */
   private int listIndex;
   private LinkedHashMap<String, LockListItem> locks = new LinkedHashMap<>();

   public VehicleListItem() {
   }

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

   public int getListIndex() {
      return listIndex;
   }

   public void setListIndex(int listIndex) {
      this.listIndex = listIndex;
   }

   /**
    * A lock already held under the same serial number is replaced.
    */
   public void addLock(String serialNumber, LockListItem lock) {
      locks.put(serialNumber, lock);
   }

   /**
    * Null when no lock with this serial number has been added.
    */
   public LockListItem getLock(String serialNumber) {
      return locks.get(serialNumber);
   }

   /**
    * A new list of the locks, in the order they were added.
    */
   public ArrayList<LockListItem> getLocks() {
      return new ArrayList<>(locks.values());
   }

   public int lockCount() {
      return locks.size();
   }

   /**
    * The strongest signal among the vehicle's locks; Integer.MIN_VALUE when it has none.
    */
   public int getRssi() {
      int rssi = Integer.MIN_VALUE;
      for (LockListItem lock : locks.values()) {
         rssi = Math.max(rssi, lock.getRssi());
      }
      return rssi;
   }
}
