/*
 * Receives GATT events on a Bluetooth binder thread and turns them into Messages for the handler
 * given at construction, so the work moves to that handler's thread. Each message carries a Bundle
 * whose ids and keys match LockBleCommunicationService's public constants, which
 * LockBleMessageHandler reads. Service discovery is forwarded whatever its status. Connection
 * changes are forwarded only for connected or disconnected states. Characteristic reads, writes
 * and RSSI reads are forwarded only on GATT_SUCCESS and are otherwise just logged.
 */
package com.obririo.powerinlock.services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GATT callback that forwards BLE events to the activity handler as messages
 */
public class LockBleGattCallback extends BluetoothGattCallback {
    private final String TAG = "LockBleGattCallback";

    private static final Logger LOG = LoggerFactory.getLogger("LockBleGattCallback");

    // Gatt callback message identifiers
    private static final int GATT_CONNECTED = 1;
    /**
     * These values must equal LockBleCommunicationService's public ids, because
     * LockBleMessageHandler switches on those.
     */
    private static final int GATT_DISCONNECTED = 2;
    private static final int GATT_SERVICES_DISCOVERED = 3;
    private static final int GATT_CHARACTERISTIC_READ = 4;
    private static final int GATT_REMOTE_RSSI = 5;
    private static final int GATT_CHARACTERISTIC_WRITE = 7;

    // Send data to UI identifiers
    private static final String PARCEL_STATUS = "STATUS";
    /**
     * Keys must equal the service's PARCEL_ constants, or the handler reads defaults such as 0 or
     * null.
     */
    private static final String PARCEL_VALUE = "VALUE";
    private static final String PARCEL_RSSI = "RSSI";
    private static final String PARCEL_UUID = "UUID";
    private static final String PARCEL_NEW_STATE = "NEWSTATE";

    /**
     * Must be non-null. Message.obtain with a null handler gives a message with no target, and
     * sendToTarget then throws NullPointerException.
     */
    private Handler activityHandler = null;

    public LockBleGattCallback(Handler h) {
        this.activityHandler = h;
    }

    @Override
    // Called when connection status changes
    public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
        debugLog("In onConnectionStateChange");
        debugLog("status: " + status);
        debugLog("newState: " + newState);

        // A null gatt is only logged. The message is still sent because it carries no reference to
        // the GATT.
        if (bluetoothGatt == null) {
            debugLog("bluetoothGatt: null");
        }

        if(newState == BluetoothProfile.STATE_CONNECTED) {
            debugLog("Connected");
            Bundle b = new Bundle();
            b.putInt(PARCEL_STATUS, status);
            b.putInt(PARCEL_NEW_STATE, newState);
            // obtain takes a pooled Message and sets its target and id. sendToTarget queues it on
            // the handler's looper.
            Message msg = Message.obtain(activityHandler, GATT_CONNECTED);
            msg.setData(b);
            msg.sendToTarget();
        }
        else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
            debugLog("Disconnected");
            Bundle b = new Bundle();
            b.putInt(PARCEL_STATUS, status);
            b.putInt(PARCEL_NEW_STATE, newState);
            Message msg = Message.obtain(activityHandler, GATT_DISCONNECTED);
            msg.setData(b);
            msg.sendToTarget();
        }
    }

    @Override
    // New services discovered
    public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
        debugLog("In onServicesDiscovered");
        debugLog("status: " + status);

        if (bluetoothGatt == null) {
            debugLog("bluetoothGatt: null");
        }

        Message msg = Message.obtain(activityHandler, GATT_SERVICES_DISCOVERED);
        Bundle b = new Bundle();
        b.putInt(PARCEL_STATUS, status);
        msg.setData(b);
        msg.sendToTarget();
    }

    @Override
    // Result of a characteristic write operation
    public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic gattCharacteristic, int status) {
        debugLog("In onCharacteristicWrite");
        if (bluetoothGatt == null) {
            debugLog("bluetoothGatt: null");
        }

        if(status == BluetoothGatt.GATT_SUCCESS) {
            debugLog("characteristic write OK");

            Bundle b = new Bundle();
            b.putInt(PARCEL_STATUS, status);
            // UUID.toString gives lowercase hex, so any receiver comparing against UUID constants
            // must use that form.
            b.putString(PARCEL_UUID, gattCharacteristic.getUuid().toString());
            Message msg = Message.obtain(activityHandler, GATT_CHARACTERISTIC_WRITE);
            msg.setData(b);
            msg.sendToTarget();
        }
        else {
            debugLog("characteristic write err:" + status);
        }
    }

    @Override
    // Result of a characteristic read operation
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic gattCharacteristic, int status) {
        debugLog("In onCharacteristicRead");
        if (bluetoothGatt == null) {
            debugLog("bluetoothGatt: null");
        }

        if(status == BluetoothGatt.GATT_SUCCESS) {
            debugLog("characteristic read OK");
            Bundle b = new Bundle();
            b.putInt(PARCEL_STATUS, status);
            b.putString(PARCEL_UUID, gattCharacteristic.getUuid().toString());
            // Sends the characteristic's value as it stands at callback time, together with its
            // UUID.
            b.putByteArray(PARCEL_VALUE, gattCharacteristic.getValue());
            Message msg = Message.obtain(activityHandler, GATT_CHARACTERISTIC_READ);
            msg.setData(b);
            msg.sendToTarget();
        }
        else {
            debugLog("characteristic read err:" + status);
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        debugLog("In onReadRemoteRssi");
        if(status == BluetoothGatt.GATT_SUCCESS) {
            debugLog("RSSI read OK");
            Bundle b = new Bundle();
            b.putInt(PARCEL_RSSI, rssi);
            Message msg = Message.obtain(activityHandler, GATT_REMOTE_RSSI);
            msg.setData(b);
            msg.sendToTarget();
        }
        else {
            debugLog("RSSI read err:" + status);
        }
    }

    private void debugLog(String text) {
        LOG.debug(text);
    }
}
