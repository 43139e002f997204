/*
 * Reads two text characteristics of the device information GATT service through
 * LockBleCommunicationService and hands them to caller callbacks. A read method stores its
 * callback and starts the GATT read. The result comes back later through the matching process
 * method, which decodes the bytes as UTF-8 on success or passes only the status on failure.
 */
package com.obririo.powerinlock.bleservices;

import android.bluetooth.BluetoothGatt;

import java.nio.charset.Charset;

public class DeviceInformationGattService {
    public static final String UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String FIRMWARE_REVISION_CHARACTERISTIC = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String SERIAL_NUMBER_CHARACTERISTIC = "00002a25-0000-1000-8000-00805f9b34fb";
    private LockBleCommunicationService lockBleCommunicationService;
    /**
     * Each characteristic holds one pending callback. A second readFirmwareRevision made before
     * the first result arrives replaces it, so both results go to the newer callback.
     */
    private OnFirmwareRevisionRead currentFirmwareRevisionReadCallback;
    private OnSerialNumberRead currentSerialNumberReadCallback;
    private LockGattProfile lockGattProfile;

    public DeviceInformationGattService(LockBleCommunicationService lockBleCommunicationService,
                                        LockGattProfile lockGattProfile)
    {
        this.lockBleCommunicationService = lockBleCommunicationService;
        this.lockGattProfile = lockGattProfile;
    }

    public void readFirmwareRevision(OnFirmwareRevisionRead onFirmwareRevisionRead)
    {
        currentFirmwareRevisionReadCallback = onFirmwareRevisionRead;
        // The boolean from readCharacteristic is dropped. When the read cannot start, for example
        // with no GATT connection, the callback is never called.
        lockBleCommunicationService.readCharacteristic(UUID, FIRMWARE_REVISION_CHARACTERISTIC);
    }

    public void readSerialNumber(OnSerialNumberRead onSerialNumberRead)
    {
        currentSerialNumberReadCallback = onSerialNumberRead;
        lockBleCommunicationService.readCharacteristic(UUID, SERIAL_NUMBER_CHARACTERISTIC);
    }

    public void processOnReadFirmwareRevisionMessage(int status, byte[] value)
    {
        // A result that arrives before any readFirmwareRevision call is ignored. The callback is
        // not cleared after use, so it also receives any later result passed here.
        if (currentFirmwareRevisionReadCallback != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String firmwareRevision = new String(value, Charset.forName("UTF-8"));
                currentFirmwareRevisionReadCallback.onReadFirmwareRevision(status, firmwareRevision);
            } else {
                currentFirmwareRevisionReadCallback.onReadFirmwareRevisionError(status);
            }
        }
    }

    public void processOnReadSerialNumberMessage(int status, byte[] value)
    {
        // Same rules as the firmware path: one stored callback, ignored while null, kept after
        // each result.
        if (currentSerialNumberReadCallback != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String serialNumber = new String(value, Charset.forName("UTF-8"));
                currentSerialNumberReadCallback.onReadSerialNumber(status, serialNumber);
            } else {
                currentSerialNumberReadCallback.onReadSerialNumberError(status);
            }
        }
    }

    public interface OnFirmwareRevisionRead {
        void onReadFirmwareRevision(int status, String firmwareRevision);
        void onReadFirmwareRevisionError(int status);
    }

    public interface OnSerialNumberRead {
        void onReadSerialNumber(int status, String serialNumber);
        void onReadSerialNumberError(int status);
    }

}
