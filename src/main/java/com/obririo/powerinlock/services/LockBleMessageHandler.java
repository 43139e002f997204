/*
 * Unpacks each GATT message's Bundle into plain arguments and calls the matching LockGattProfile
 * method, so the profile receives typed values instead of Messages. It runs on the looper it was
 * created with. Ids and keys are LockBleCommunicationService's constants, which must match what
 * LockBleGattCallback sends.
 */
package com.obririo.powerinlock.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obririo.powerinlock.bleservices.LockGattProfile;

/**
 * Handler that forwards BLE GATT messages to the lock GATT profile
 */
public class LockBleMessageHandler extends Handler {
   private static final String TAG = "LockBleMessageHandler";

   /**
    * Must be non-null, because every handled message except RSSI calls into it.
    */
   private LockGattProfile lockGattProfile;

   public LockBleMessageHandler(LockGattProfile lockGattProfile) {
      this.lockGattProfile = lockGattProfile;
   }

   @Override
   public void handleMessage(Message msg) {
      // Ids with no case here, MESSAGE (6) among them, are dropped without effect.
      switch (msg.what) {
         case LockBleCommunicationService.GATT_CONNECTED: {
            Bundle b = msg.getData();
            // getInt returns 0 for a missing key, so a bundle without a status entry reads as 0,
            // which equals GATT_SUCCESS.
            int newState = b.getInt(LockBleCommunicationService.PARCEL_NEW_STATE);
            int status = b.getInt(LockBleCommunicationService.PARCEL_STATUS);

            lockGattProfile.processGattConnectedMessage(status, newState);
            break;
         }
         case LockBleCommunicationService.GATT_DISCONNECTED: {
            Bundle b = msg.getData();
            int newState = b.getInt(LockBleCommunicationService.PARCEL_NEW_STATE);
            int status = b.getInt(LockBleCommunicationService.PARCEL_STATUS);

            lockGattProfile.processGattDisconnectedMessage(status, newState);
            break;
         }
         case LockBleCommunicationService.GATT_SERVICES_DISCOVERED: {
            Bundle b = msg.getData();
            int status = b.getInt(LockBleCommunicationService.PARCEL_STATUS);

            lockGattProfile.processOnServicesDiscoveredMessage(status);
            break;
         }
         case LockBleCommunicationService.GATT_CHARACTERISTIC_READ: {
            Bundle b = msg.getData();
            // The UUID arrives in the lowercase string form the callback produced.
            String uuid = b.getString(LockBleCommunicationService.PARCEL_UUID);
            byte[] value = b.getByteArray(LockBleCommunicationService.PARCEL_VALUE);
            int status = b.getInt(LockBleCommunicationService.PARCEL_STATUS);

            lockGattProfile.processOnCharacteristicReadMessage(status, uuid, value);
            break;
         }
         case LockBleCommunicationService.GATT_CHARACTERISTIC_WRITE: {
            Bundle b = msg.getData();
            String uuid = b.getString(LockBleCommunicationService.PARCEL_UUID);
            int status = b.getInt(LockBleCommunicationService.PARCEL_STATUS);

            lockGattProfile.processOnCharacteristicWriteMessage(status, uuid);
            break;
         }
         case LockBleCommunicationService.GATT_REMOTE_RSSI: {
            // RSSI messages are ignored
            break;
         }
      }
   }
}
