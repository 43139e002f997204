/*
 * Subscribes to door-status notifications and turns each encrypted notification value into an OPEN
 * or CLOSED status for one registered listener. setDoorStatusNotification must run first, because
 * it enables notifications through LockBleCommunicationService and stores the callback. Without
 * that callback, processOnDoorStatusChangedMessage ignores every message. Each message is
 * decrypted through LockGattProfile, and only a 16-byte result whose last four bytes read as 0 or
 * 1 reaches the listener. Every other outcome is only logged.
 */
package com.obririo.powerinlock.bleservices.characteristics;

import com.obririo.powerinlock.bleservices.Convert;
import com.obririo.powerinlock.bleservices.LockBleCommunicationService;
import com.obririo.powerinlock.bleservices.LockGattProfile;
import com.obririo.powerinlock.bleservices.models.LockStatus;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoorStatusCharacteristic {

    private static final Logger LOG = LoggerFactory.getLogger("DoorStatusCharacteristic");

    /**
     * Same value as the UUID constant in the other characteristic classes here; it is passed as
     * the first argument next to DOOR_STATUS_CHARACTERISTIC.
     */
    public static final String UUID = "00001921-0000-1000-8000-00805f9b34fb";
    public static final String DOOR_STATUS_CHARACTERISTIC =          "00002bd1-0000-1000-8000-00805f9b34fb";

    private LockBleCommunicationService lockBleCommunicationService;
    private LockGattProfile lockGattProfile;
    /**
     * Null until setDoorStatusNotification runs; a later call replaces the listener, so only the
     * most recent one is notified.
     */
    private OnDoorStatusChanged doorStatusCallback;

    public DoorStatusCharacteristic(LockBleCommunicationService lockBleCommunicationService, LockGattProfile lockGattProfile) {
        this.lockBleCommunicationService = lockBleCommunicationService;
        this.lockGattProfile = lockGattProfile;
    }

    public interface OnDoorStatusChanged {
        void onDoorStatusChanged(LockStatus.DoorStatus doorStatus);
    }

    public void setDoorStatusNotification(OnDoorStatusChanged callback) {
        // Notifications are enabled before the callback is stored; the callback field alone
        // decides whether incoming messages are processed.
        lockBleCommunicationService.setCharacteristicNotification(UUID, DOOR_STATUS_CHARACTERISTIC, true);
        doorStatusCallback = callback;
    }

    public void processOnDoorStatusChangedMessage(byte[] message) {

        LOG.debug("in processOnDoorStatusChangedMessage");

        if (doorStatusCallback != null) {

            LOG.debug(" Plaintext is:  " + Convert.bytesToHex(message));

            // Decrypt with a zero IV
            try {
                final byte[] iv = new byte[16];
                final byte[] decrypted = lockGattProfile.decrypt(message, iv);

                LOG.debug (" Decrypted Status Value:  " + Convert.bytesToHex(decrypted));

                // Any decrypted length other than exactly 16 bytes is rejected without calling the
                // listener.
                if (decrypted.length == 16) {
                    // extract the last 4 bytes (32 bits) from the 16 bytes (128 bits)
                    final byte[] plaintext = Arrays.copyOfRange(decrypted, 12, 16);

                    // default to closed
                    LockStatus.DoorStatus doorStatus = LockStatus.DoorStatus.CLOSED;

                    final ByteBuffer byteBuffer = ByteBuffer.wrap(plaintext);

                    // ByteBuffer reads big-endian, so bytes 00 00 00 01 give 1, while 01 00 00 00
                    // give 16777216, which fails the check below.
                    int check = byteBuffer.getInt();

                    LOG.debug (" Plaintext hex is" + Convert.bytesToHex(plaintext));
                    LOG.debug( " Plain text int is "  + Integer.toString(check));

                    // Check if the plaintext contains a valid value to detect decryption errors
                    if (check == 0 || check == 1) {
                        // 1 maps to OPEN and 0 to CLOSED; the CLOSED default above is never
                        // delivered on its own, because the callback runs only inside this branch.
                        doorStatus = (check == 1) ?
                                LockStatus.DoorStatus.OPEN : LockStatus.DoorStatus.CLOSED;

                        doorStatusCallback.onDoorStatusChanged(doorStatus);
                    }
                    else {
                        LOG.debug (" Decryption error occurred. Plaintext is invalid. Plaintext was " + Convert.bytesToHex(plaintext));
                    }

                }
                else {
                    LOG.debug (" Decryption error occurred. Plaintext is invalid length.");
                }
            } catch (Exception e) {
                // Any failure in decryption or parsing is logged and swallowed and the listener
                // hears nothing, unlike LogEntryCharacteristic, which reports such errors.
                LOG.debug (" Error occurred " + e.getMessage());
            }
        }
    }
}
