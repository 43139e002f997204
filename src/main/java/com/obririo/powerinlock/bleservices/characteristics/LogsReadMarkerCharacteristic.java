/*
 * Writes the logs-read marker using the same IV exchange as the lock command. The sequence is:
 * write ControlCommand.IV, wait for the hardware, read the IV, encrypt a zero-padded fixed payload
 * with it, and write the result to the marker characteristic. The steps are chained through
 * CommonGattService callbacks, so each runs only when the previous one reported success. Errors
 * from the control write or the IV read reach onWriteLogsReadMarkerError directly. The final
 * write's GATT status is delivered later by processOnWriteLogsReadMarkerMessage.
 */
package com.obririo.powerinlock.bleservices.characteristics;

import android.bluetooth.BluetoothGatt;

import com.obririo.powerinlock.bleservices.CommonGattService;
import com.obririo.powerinlock.bleservices.Convert;
import com.obririo.powerinlock.bleservices.LockBleCommunicationService;
import com.obririo.powerinlock.bleservices.LockGattProfile;
import com.obririo.powerinlock.bleservices.models.ControlCommand;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogsReadMarkerCharacteristic {

    private static final Logger LOG = LoggerFactory.getLogger("LogsReadMarkerCharacteristic");

    public static final String UUID = "00001921-0000-1000-8000-00805f9b34fb";
    public static final String LOGS_READ_MARKER_CHARACTERISTIC =     "00002bbc-0000-1000-8000-00805f9b34fb";

    private LockBleCommunicationService lockBleCommunicationService;
    private LockGattProfile lockGattProfile;

    /**
     * Pending listener shared by all steps and by processOnWriteLogsReadMarkerMessage; calling
     * writeLogsReadMarker again before completion replaces it.
     */
    private OnLogsReadMarkerWrite currentLogsReadMarkerCallback;

    /**
     * IV from the most recent readIV; it is stored in a field but used only inside the same
     * onReadIV call.
     */
    private byte[] logsReadMarkerWriteIV;

    public LogsReadMarkerCharacteristic(LockBleCommunicationService lockBleCommunicationService, LockGattProfile lockGattProfile) {
        this.lockBleCommunicationService = lockBleCommunicationService;
        this.lockGattProfile = lockGattProfile;
    }

    public interface OnLogsReadMarkerWrite {
        void onWriteLogsReadMarker(int status);
        void onWriteLogsReadMarkerError(int errorCode);
    }

    public void writeLogsReadMarker(OnLogsReadMarkerWrite callback) {

        this.currentLogsReadMarkerCallback = callback;

        // Logs read marker uses an IV so we need to generate it first.
        this.lockGattProfile.getCommonGattService().writeControl(ControlCommand.IV, new CommonGattService.OnControlWrite() {
            @Override
            public void onWriteControl(int status) {
                LOG.debug("Wrote Control Command for IV");

                // Give the IV a little time to be generated on the end node
                LockGattProfile.waitForLockHardware();

                // The IV is read only after the control write succeeded and
                // LockGattProfile.waitForLockHardware has returned.
                lockGattProfile.getCommonGattService().readIV(new CommonGattService.OnIVRead() {
                    @Override
                    public void onReadIV(int status, byte[] iv) {

                        logsReadMarkerWriteIV = iv;

                        String log = String.format("Provided Initialization Vector is: %s", Convert.bytesToHex(logsReadMarkerWriteIV));

                        LOG.debug(log);

                        final String logsReadMarkerPayload = "powerinlock";

                        // Need to Zero pad the plaintext
                        final byte[] logsReadMarkerPayloadBytes = logsReadMarkerPayload.getBytes(Charset.forName("US-ASCII"));
                        // 11 ASCII bytes go in and 16 are requested, matching the 16-byte length
                        // the decrypt paths in this package check for.
                        final byte[] plain = Convert.zeroPadFront(logsReadMarkerPayloadBytes, 16);

                        LOG.debug("Plain text hex {}", Convert.bytesToHex(plain));

                        // ENCRYPT

                        final byte[] encryptedPlainText = lockGattProfile.encrypt(plain, logsReadMarkerWriteIV);

                        // Completion of this write is reported through
                        // processOnWriteLogsReadMarkerMessage, not here.
                        lockBleCommunicationService.writeCharacteristic(UUID, LOGS_READ_MARKER_CHARACTERISTIC, encryptedPlainText);
                    }

                    @Override
                    public void onReadIVError(int errorCode) {
                        LOG.debug("Error occurred: {}", errorCode);

                        // Goes through the field, so the error reaches the most recent caller
                        // rather than necessarily the one whose request failed.
                        currentLogsReadMarkerCallback.onWriteLogsReadMarkerError(errorCode);
                    }
                });
            }

            @Override
            public void onWriteControlError(int errorCode) {
                LOG.debug("Error occurred: {}", errorCode);

                currentLogsReadMarkerCallback.onWriteLogsReadMarkerError(errorCode);
            }
        });
    }

    /**
     * GATT_SUCCESS calls onWriteLogsReadMarker, and any other status is forwarded unchanged as the
     * error code without being logged. With no listener set, the status is ignored.
     */
    public void processOnWriteLogsReadMarkerMessage(int status) {
        if (currentLogsReadMarkerCallback != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                currentLogsReadMarkerCallback.onWriteLogsReadMarker(status);
            } else {
                currentLogsReadMarkerCallback.onWriteLogsReadMarkerError(status);
            }
        }
    }
}
