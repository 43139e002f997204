/*
 * Holds one lock entry (serial number, signal strength, device address, lock id, name) and
 * implements Parcelable so it can travel in an Intent or Bundle. The Parcel constructor and
 * writeToParcel must handle the five fields in the same order.
 */
package com.obririo.powerinlock.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model used to store information about a BLE device found.
 */
public class LockListItem implements Parcelable {
   private String serialNumber;
   private int rssi;
   private String deviceAddress;
   private int lockId;
   private String name;

   /**
    * No-argument constructor for building an item field by field through the setters.
    */
   public LockListItem() {
   }

   public String getSerialNumber() {
      return serialNumber;
   }

   public void setSerialNumber(String serialNumber) {
      this.serialNumber = serialNumber;
   }

   public int getRssi() {
      return rssi;
   }

   public void setRssi(int rssi) {
      this.rssi = rssi;
   }

   public String getDeviceAddress() {
      return deviceAddress;
   }

   public void setDeviceAddress(String deviceAddress) {
      this.deviceAddress = deviceAddress;
   }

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

   /**
    * Reads in exactly the order writeToParcel writes: string, int, string, int, string. Adding a
    * field means changing both methods in step, or every later field is read from the wrong
    * position.
    */
   protected LockListItem(Parcel in) {
      serialNumber = in.readString();
      rssi = in.readInt();
      deviceAddress = in.readString();
      lockId = in.readInt();
      name = in.readString();
   }

   /**
    * Parcelable requires this static field by name. The framework uses it to rebuild single items
    * and arrays of items from a Parcel.
    */
   public static final Creator<LockListItem> CREATOR = new Creator<LockListItem>() {
      @Override
      public LockListItem createFromParcel(Parcel in) {
         return new LockListItem(in);
      }

      @Override
      public LockListItem[] newArray(int size) {
         return new LockListItem[size];
      }
   };

   @Override
   public int describeContents() {
      // Zero because no field holds a file descriptor.
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(serialNumber);
      dest.writeInt(rssi);
      dest.writeString(deviceAddress);
      dest.writeInt(lockId);
      dest.writeString(name);
   }
}
