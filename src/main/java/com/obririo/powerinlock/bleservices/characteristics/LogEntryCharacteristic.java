/*
 * Reads one log entry from the device in two phases. readLogEntry writes the caller's control
 * command through the common GATT service, pauses, and then asks LockBleCommunicationService to
 * read the log-entry characteristic. The value of that read comes back later through
 * processOnReadLogEntryMessage. There it is decrypted with a zero IV, and the last eight bytes of
 * a 16-byte result are wrapped in LogEntryData for the listener. Every failure path reports an
 * error code: either the GATT status itself or a BleStatus value.
 */
package com.obririo.powerinlock.bleservices.characteristics;

import android.bluetooth.BluetoothGatt;

import com.obririo.powerinlock.bleservices.BleStatus;
import com.obririo.powerinlock.bleservices.CommonGattService;
import com.obririo.powerinlock.bleservices.Convert;
import com.obririo.powerinlock.bleservices.LockBleCommunicationService;
import com.obririo.powerinlock.bleservices.LockGattProfile;
import com.obririo.powerinlock.bleservices.models.ControlCommand;
import com.obririo.powerinlock.bleservices.models.LogEntryData;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogEntryCharacteristic {

    private static final Logger LOG = LoggerFactory.getLogger("LogEntryCharacteristic");

    public static final String UUID = "00001921-0000-1000-8000-00805f9b34fb";
    public static final String LOG_ENTRY_CHARACTERISTIC =            "00002bbb-0000-1000-8000-00805f9b34fb";

    private LockGattProfile lockGattProfile;
    private LockBleCommunicationService lockBleCommunicationService;

    /**
     * Shared by the control-write callback and processOnReadLogEntryMessage; a new readLogEntry
     * replaces it, so results of an earlier pending read go to the new caller.
     */
    private OnLogEntryRead currentLogEntryReadCallback;

    public LogEntryCharacteristic(LockBleCommunicationService lockBleCommunicationService, LockGattProfile lockGattProfile) {
        this.lockGattProfile = lockGattProfile;
        this.lockBleCommunicationService = lockBleCommunicationService;
    }

    public interface OnLogEntryRead {
        void onReadLogEntry(int status, LogEntryData logEntryData);
        void onReadLogEntryError(int errorCode);
    }

    /**
     * The controlCommand is written unchanged, and unlike the lock and marker writes no IV
     * exchange happens before it.
     */
    public void readLogEntry(ControlCommand controlCommand, OnLogEntryRead callback) {

        currentLogEntryReadCallback = callback;

        lockGattProfile.getCommonGattService().writeControl(controlCommand, new CommonGattService.OnControlWrite() {
            @Override
            public void onWriteControl(int status) {
                LOG.debug("Wrote Control Command for LogEntry");

                // Give Time for end device
                try {
                    // Fixed 100 ms pause before the read; an interrupt ends the pause early and is
                    // swallowed, so the read still goes ahead.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                // Only starts the read; the data arrives through processOnReadLogEntryMessage.
                lockBleCommunicationService.readCharacteristic(UUID, LOG_ENTRY_CHARACTERISTIC);
            }

            @Override
            public void onWriteControlError(int errorCode) {
                LOG.debug("Error occurred: {}", errorCode);

                currentLogEntryReadCallback.onReadLogEntryError(errorCode);
            }
        });
    }

    /**
     * A non-success status skips decryption and is forwarded to the listener as the error code.
     */
    public void processOnReadLogEntryMessage(int status, byte[] logEntryData) {
        if (currentLogEntryReadCallback != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    LogEntryData logEntry = new LogEntryData();

                    // Decrypt with a zero IV
                    byte[] iv = new byte[16];
                    // Decryption failures throw into the catch below and are reported as
                    // BleStatus.PLAINTEXT_INVALID.
                    byte[] decrypted = lockGattProfile.decrypt(logEntryData, iv);

                    if (decrypted.length == 16) {
                        // extract the last 8 bytes (64 bits) from the 16 bytes (128 bits)
                        final byte[] plaintext = Arrays.copyOfRange(decrypted, 8, 16);

                        LOG.debug (" Plaintext hex is" + Convert.bytesToHex(plaintext));

                        // Bytes 8 to 15 of the 16-byte block are kept, so LogEntryData always
                        // receives exactly 8 bytes and bytes 0 to 7 are discarded.
                        logEntry.setRawData(plaintext);

                        currentLogEntryReadCallback.onReadLogEntry(status, logEntry);
                    } else {
                        LOG.debug (" Decryption error occurred. Plaintext is invalid length.");

                        // Length failures report PLAINTEXT_INVALID_LENGTH, while any exception,
                        // from decryption or from building LogEntryData, reports PLAINTEXT_INVALID
                        // instead.
                        currentLogEntryReadCallback.onReadLogEntryError(BleStatus.PLAINTEXT_INVALID_LENGTH.getValue());
                    }
                } catch (Exception e) {
                    LOG.debug (" Error occurred " + e.getMessage());
                    currentLogEntryReadCallback.onReadLogEntryError(BleStatus.PLAINTEXT_INVALID.getValue());
                }

            } else {
                currentLogEntryReadCallback.onReadLogEntryError(status);
            }
        }
    }
}
