/*
 * Handler that unpacks the Messages built by LockBleGattCallback and passes their fields to the
 * matching LockGattProfile process method. All GATT results therefore reach the profile on this
 * handler's thread. The switch on msg.what maps each handled GATT code to exactly one profile
 * call.
 */
package com.obririo.powerinlock.bleservices;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class LockBleMessageHandler extends Handler {
    private LockGattProfile lockGattProfile;
    private static final String TAG = "LockBleMessageHandler";

    /**
     * The no-argument Handler constructor binds to the Looper of the creating thread. It must be
     * created on a thread that has a Looper, and that thread runs every profile call.
     */
    public LockBleMessageHandler(LockGattProfile lockGattProfile) {
        this.lockGattProfile = lockGattProfile;
    }

    // message handler, responding to LockBleCommunicationService
    @Override
    public void handleMessage(Message msg) {
        Bundle b;
        int status;
        int newState;
        String charUUID;
        byte[] charValue;

        switch (msg.what) {
            case LockBleCommunicationService.GATT_CONNECTED:
                b = msg.getData();
                newState = b.getInt(LockBleCommunicationService.PARCEL_NEW_STATE);
                // Bundle.getInt returns 0 for a missing key, and 0 equals GATT_SUCCESS. The
                // callback puts a status in every connected and disconnected bundle, so the value
                // here is the real one.
                status = b.getInt(LockBleCommunicationService.PARCEL_STATUS);
                lockGattProfile.processGattConnectedMessage(status, newState);
                break;
            case LockBleCommunicationService.GATT_DISCONNECTED:
                b = msg.getData();
                newState = b.getInt(LockBleCommunicationService.PARCEL_NEW_STATE);
                status = b.getInt(LockBleCommunicationService.PARCEL_STATUS);
                lockGattProfile.processGattDisconnectedMessage(status, newState);
                break;
            case LockBleCommunicationService.GATT_SERVICES_DISCOVERED:
                b = msg.getData();
                status = b.getInt(LockBleCommunicationService.PARCEL_STATUS);
                lockGattProfile.processOnServicesDiscoveredMessage(status);
                break;
            case LockBleCommunicationService.GATT_CHARACTERISTIC_READ:
                b = msg.getData();
                charUUID = b.getString(LockBleCommunicationService.PARCEL_UUID);
                // This is null when the read failed, because the callback attaches the bytes only
                // on success. The status passed along tells the profile which case applies.
                charValue = b.getByteArray(LockBleCommunicationService.PARCEL_VALUE);
                status = b.getInt(LockBleCommunicationService.PARCEL_STATUS);
                lockGattProfile.processOnCharacteristicReadMessage(status, charUUID, charValue);
                break;
            case LockBleCommunicationService.GATT_CHARACTERISTIC_WRITE:
                b = msg.getData();
                charUUID = b.getString(LockBleCommunicationService.PARCEL_UUID);
                status = b.getInt(LockBleCommunicationService.PARCEL_STATUS);
                lockGattProfile.processOnCharacteristicWriteMessage(status, charUUID);
                break;
            case LockBleCommunicationService.GATT_CHARACTERISTIC_NOTIFY:
                b = msg.getData();
                charUUID = b.getString(LockBleCommunicationService.PARCEL_UUID);
                charValue = b.getByteArray(LockBleCommunicationService.PARCEL_VALUE);
                lockGattProfile.processOnCharacteristicChangedMessage(charUUID, charValue);
            // GATT_REMOTE_RSSI and MESSAGE have no case and end here, so this handler drops RSSI
            // readings.
            default:
                break;
        }
    }

}
