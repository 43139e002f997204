/*
 * Receives BluetoothGatt events for the connection opened by LockBleCommunicationService and turns
 * each one into an android.os.Message for the handler given at construction. Each override copies
 * the status, characteristic UUID string, value bytes or RSSI into a Bundle under the PARCEL keys
 * and sends it with a GATT what code. The processing then runs on the handler's thread instead of
 * the Bluetooth callback thread. The only state kept is that handler.
 */
package com.obririo.powerinlock.bleservices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockBleGattCallback extends BluetoothGattCallback {
    private static final Logger LOG = LoggerFactory.getLogger("LockBleGattCallback");

    /**
     * This handler is the target of every message and must be non-null: Message.obtain with a null
     * target leaves sendToTarget nothing to deliver to.
     */
    private Handler activityHandler = null;

    public LockBleGattCallback(Handler activityHandler) {
        this.activityHandler = activityHandler;
    }

    /**
     * New connection state
     * @param gatt Gatt Object
     * @param status status
     * @param newState new conn state
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        LOG.debug("In onConnectionStateChange");
        LOG.debug("status: " + status);
        LOG.debug("newState: " + newState);
        if (gatt == null) {
            LOG.debug("bluetoothGatt: null");
        }

        // Only the connected and disconnected states produce messages; connecting and
        // disconnecting are only logged. A disconnect with a non-zero status, such as a failed
        // first connect, still arrives as GATT_DISCONNECTED carrying that status.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            LOG.debug("Connected");
            // send message to activity
            Bundle b = new Bundle();
            b.putInt(LockBleCommunicationService.PARCEL_STATUS, status);
            b.putInt(LockBleCommunicationService.PARCEL_NEW_STATE, newState);
            Message msg = Message.obtain(activityHandler, LockBleCommunicationService.GATT_CONNECTED);
            msg.setData(b);
            msg.sendToTarget();

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            LOG.debug("Disconnected");
            // send message to activity
            Bundle b = new Bundle();
            b.putInt(LockBleCommunicationService.PARCEL_STATUS, status);
            b.putInt(LockBleCommunicationService.PARCEL_NEW_STATE, newState);
            Message msg = Message.obtain(activityHandler, LockBleCommunicationService.GATT_DISCONNECTED);
            msg.setData(b);
            msg.sendToTarget();
        }
    }

    /**
     * Services discovered
     *
     * @param gatt Gatt Object
     * @param status status
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        LOG.debug("In onServicesDiscovered");
        LOG.debug("status: " + status);
        if (gatt == null) {
            LOG.debug("bluetoothGatt: null");
        }

        // send message to activity
        Message msg = Message.obtain(activityHandler, LockBleCommunicationService.GATT_SERVICES_DISCOVERED);
        Bundle b = new Bundle();
        b.putInt(LockBleCommunicationService.PARCEL_STATUS, status);
        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * call-back when writing to a characteristic
     *
     * @param gatt bluetooth gatt
     * @param characteristic gatt characteristic
     * @param status operation status
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (gatt == null) {
            LOG.debug("bluetoothGatt: null");
        }

        // send message to activity
        Bundle b = new Bundle();
        b.putInt(LockBleCommunicationService.PARCEL_STATUS, status);
        // UUID.toString gives the lowercase dashed form, for example
        // "00002a26-0000-1000-8000-00805f9b34fb", so receivers must compare against strings in
        // that form.
        b.putString(LockBleCommunicationService.PARCEL_UUID, characteristic.getUuid().toString());
        if (status == BluetoothGatt.GATT_SUCCESS) {
            LOG.debug("Write Callback for - " + characteristic.getUuid().toString());
        } else {
            LOG.error("Failed to write - {}", characteristic.getUuid().toString());
        }

        // The message is sent for failed writes as well as successful ones, with the status
        // telling them apart.
        Message msg = Message.obtain(activityHandler, LockBleCommunicationService.GATT_CHARACTERISTIC_WRITE);
        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * call-back when reading from a characteristic
     *
     * @param gatt bluetooth gatt
     * @param characteristic gatt characteristic
     * @param status operation status
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (gatt == null) {
            LOG.debug("bluetoothGatt: null");
        }

        // send message to activity
        Bundle b = new Bundle();
        b.putInt(LockBleCommunicationService.PARCEL_STATUS, status);
        b.putString(LockBleCommunicationService.PARCEL_UUID, characteristic.getUuid().toString());
        if (status == BluetoothGatt.GATT_SUCCESS) {
            LOG.debug("Read Callback for - " + characteristic.getUuid().toString());
            // The value is attached only on success, so after a failed read the receiver's
            // getByteArray returns null.
            b.putByteArray(LockBleCommunicationService.PARCEL_VALUE, characteristic.getValue());
        } else {
            LOG.error("Failed to read - {}", characteristic.getUuid().toString());
        }

        // The message is sent in both cases, so a reader waiting on this UUID hears back with the
        // status either way.
        Message msg = Message.obtain(activityHandler, LockBleCommunicationService.GATT_CHARACTERISTIC_READ);
        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * call-back when reading RSSI
     *
     * @param gatt bluetooth gatt
     * @param rssi signal strength
     * @param status operation status
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt,
                                 int rssi,
                                 int status)
    {
        LOG.debug("In onReadRemoteRssi");
        // A failed RSSI read is only logged, so a caller waiting for GATT_REMOTE_RSSI receives
        // nothing in that case.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            LOG.debug("RSSI read OK");
            // send message to activity
            Bundle b = new Bundle();
            b.putInt(LockBleCommunicationService.PARCEL_RSSI, rssi);

            Message msg = Message.obtain(activityHandler, LockBleCommunicationService.GATT_REMOTE_RSSI);
            msg.setData(b);
            msg.sendToTarget();
        } else {
            LOG.debug("RSSI read err:" + status);
        }
    }

    /**
     * notify call-back handler.
     *
     * @param gatt bluetooth gatt
     * @param characteristic gatt characteristic
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        LOG.debug("in onCharacteristicChanged");
        if (gatt == null) {
            LOG.debug("bluetoothGatt: null");
        }

        // send message to activity
        Bundle b = new Bundle();
        // Notifications carry no status, so the bundle holds only the UUID and the bytes. They
        // arrive only after setCharacteristicNotification has enabled them.
        b.putString(LockBleCommunicationService.PARCEL_UUID, characteristic.getUuid().toString());
        b.putByteArray(LockBleCommunicationService.PARCEL_VALUE, characteristic.getValue());
        Message msg = Message.obtain(activityHandler, LockBleCommunicationService.GATT_CHARACTERISTIC_NOTIFY);
        msg.setData(b);
        msg.sendToTarget();
    }
}
